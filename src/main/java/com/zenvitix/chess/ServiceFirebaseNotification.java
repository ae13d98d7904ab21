/*
 * Receives Firebase Cloud Messaging messages and shows each usable one as a local high-priority
 * notification. onMessageReceived takes the title and body from the data payload and falls back to
 * the notification payload's body only when there is no data payload. sendNotification builds a
 * tap intent to MainActivity and, on Android 8 and later, a channel that carries the sound. It
 * picks a small icon from words in the body, adds a "Go!" action that broadcasts to
 * ActionReceiver, and posts under a fixed id.
 */
package com.zenvitix.chess;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class ServiceFirebaseNotification extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * The channel is created with this id and the builder posts to the same id; if the two differ,
     * the notification is not shown on Android 8 and later.
     */
    private static final String CHANNEL_ID = "10001";

    private static final CharSequence CHANNEL_SIREN_NAME = "Push notification ChessExpress";
    private static final String CHANNEL_SIREN_DESCRIPTION = "Push notification ChessExpress";


    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.i(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> params        = remoteMessage.getData();
            String              titre         = "ChessExpress";
            String              messageBody   = "";
            // A missing key returns null, so toString throws and the catch keeps the default:
            // title "ChessExpress", body "".
            try{titre       =  params.get("title").toString();}catch (Exception e) {}
            try{messageBody =  params.get("body").toString();}catch (Exception e) {}
            Log.i(TAG, "Titre : " + titre);
            // A data message with no body, or an empty one, posts nothing.
            if(!"".equals(messageBody)) {
                sendNotification(titre, messageBody);

            }
        }
        else {
            // Reached only when the data payload is empty; the notification payload's body is then
            // shown under the fixed title "Notification".
            Log.w(TAG, "Push notification KO");
            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                sendNotification("Notification", remoteMessage.getNotification().getBody());
            }
        }

    }
    private void sendNotification(String titre, String messageBody) {

        // With CLEAR_TOP, any activities above an existing MainActivity in the task are finished
        // when the notification is tapped.
        final Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;
        // Android 12 and later require a mutability flag. Older versions use FLAG_ONE_SHOT, so
        // that PendingIntent can be sent only once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        // The sound is the raw resource "beep" in this app's package. It is set on the channel for
        // Android 8 and later, and on the builder below for older versions.
        Uri defaultSoundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.beep);

        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        //Si Android est >= 8, création d'un canal
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Android keeps the importance and sound a channel had when it was first created, so
            // recreating the channel with this id on each notification does not change them.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_SIREN_NAME, importance);
            mChannel.setLightColor(Color.GRAY);
            mChannel.enableLights(true);
            mChannel.setDescription(CHANNEL_SIREN_DESCRIPTION);
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            mChannel.setSound(defaultSoundUri, attributes);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }

        // Create Pending Intents.
        final Intent actionGo = new Intent(this, ActionReceiver.class);
        // Request code 1 differs from the 0 used for the activity intent, and the broadcast
        // carries the extra "action" = "action_open".
        actionGo.putExtra("action","action_open");
        PendingIntent actionGoIntent;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            actionGoIntent = PendingIntent.getBroadcast(this, 1 , actionGo,PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            actionGoIntent = PendingIntent.getBroadcast(this, 1 , actionGo,PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The branches are tested in order, and the first phrase found in the body picks the icon.
        // A body holding both "vient de gagner" and "jouer" gets rb, a body holding only "jouer"
        // gets fb, and one with no listed phrase keeps pb.
        int imageIdSmall = R.drawable.pb;
        if (messageBody.contains("vient de perdre")) {
            imageIdSmall = R.drawable.pb;
        }
        else if (messageBody.contains("vient de gagner")) {
            imageIdSmall = R.drawable.rb;
        }
        else if (messageBody.contains("challenges !")) {
            imageIdSmall = R.drawable.cb;
        }
        else if (messageBody.contains("Collecter vos points du jour !")) {
            imageIdSmall = R.drawable.db;
        }
        else if (messageBody.contains("non terminée") || messageBody.contains("terminer")) {
            imageIdSmall = R.drawable.tb;
        }
        else if (messageBody.contains("jouer") || messageBody.contains("défier") || messageBody.contains("jouant")) {
            imageIdSmall = R.drawable.fb;
        }

        int imageIdAction = R.drawable.pouce;

            // Auto-cancel removes the notification when it is tapped; the lights and priority set
            // here only take effect below Android 8, where there is no channel.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(imageIdSmall)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.logo))
                .setTicker("Notification")
                .setContentTitle(titre)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 300, 1000)
                .setWhen(System.currentTimeMillis())
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .addAction(imageIdAction, "Go!", actionGoIntent);

        //Si Android < 8 : son sur la notification
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            notificationBuilder.setSound(defaultSoundUri);
        }

        if (mNotificationManager != null) {
            // With the fixed id 1, a new notification replaces any earlier one still shown.
            mNotificationManager.notify(1, notificationBuilder.build());
        }


    }

}
