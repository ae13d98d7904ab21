package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.zenvitix.chess.ServiceFirebaseNotification;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The push service's part, which Firebase plays on a phone: builds a RemoteMessage and hands it to
 * ServiceFirebaseNotification started under Robolectric, then prints the notification it posted.
 *
 * Run: mvn -B test -Dtest=PushExample   (-Dpush.body="..." for the text; -Dpush.form=notification
 * sends it as a notification body instead of data title/body)
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushExample {

	@Test
	public void push() {
		String body = System.getProperty("push.body", "Alice vient de gagner contre l'IA !");
		RemoteMessage message;
		if ("notification".equals(System.getProperty("push.form"))) {
			message = new RemoteMessage("example", null, "ChessExpress", body);
		} else {
			Map<String, String> data = new HashMap<>();
			data.put("title", "ChessExpress");
			data.put("body", body);
			message = new RemoteMessage("example", data, null, null);
		}

		Robolectric.buildService(ServiceFirebaseNotification.class).create().get().onMessageReceived(message);

		Context context = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (shadowOf(nm).size() == 0) {
			System.out.println("[PushExample] no notification posted");
			return;
		}
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		System.out.println("[PushExample] notification on channel " + n.getChannelId()
				+ ": \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\""
				+ ", icon " + context.getResources().getResourceEntryName(n.getSmallIcon().getResId())
				+ ", action " + n.actions[0].title);
	}
}
