// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which no
// reachable registry serves. Here it is a plain value: whoever plays the host (a test, say) builds
// one with the public constructor and hands it to FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final String from;
	private final Map<String, String> data;
	private final Notification notification;

	/**
	 * data may be null (read as empty). The notification part is null when both notificationTitle
	 * and notificationBody are null.
	 */
	public RemoteMessage(String from, Map<String, String> data, String notificationTitle, String notificationBody) {
		this.from = from;
		this.data = data == null
				? Collections.<String, String>emptyMap()
				: Collections.unmodifiableMap(new HashMap<String, String>(data));
		this.notification = (notificationTitle == null && notificationBody == null)
				? null
				: new Notification(notificationBody);
	}

	public String getFrom() {
		return from;
	}

	/** Never null. */
	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Notification {

		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
