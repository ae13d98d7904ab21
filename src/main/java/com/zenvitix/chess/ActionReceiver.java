/*
 * Handles the notification's broadcast: when the "action" extra is "action_open", MainActivity
 * opens in a new task, and any activities above an existing instance are cleared.
 */
package com.zenvitix.chess;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Action "Go!" de la notification : ouverture de l'application
		if ("action_open".equals(intent.getStringExtra("action"))) {
			Intent i = new Intent(context, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	}
}
