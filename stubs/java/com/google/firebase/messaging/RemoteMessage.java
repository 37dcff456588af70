/*
 * Stand-in for RemoteMessage of Firebase Cloud Messaging, written from this project's calls (not
 * the library's code). A message is a Bundle of text fields: the notification's title and body
 * under "gcm.notification.title" and "gcm.notification.body", and the data payload under any other
 * key not starting with "google." or "gcm." (and other than "from", "collapse_key",
 * "message_type").
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	public static final String KEY_TITLE = "gcm.notification.title";
	public static final String KEY_BODY = "gcm.notification.body";

	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = new Bundle(bundle);
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
					|| key.equals("collapse_key") || key.equals("message_type"))
				continue;
			Object value = bundle.get(key);
			if (value != null)
				data.put(key, value.toString());
		}
		return data;
	}

	/** The notification part, or null when the message has neither title nor body. */
	public Notification getNotification() {
		String title = bundle.getString(KEY_TITLE);
		String body = bundle.getString(KEY_BODY);
		return title == null && body == null ? null : new Notification(title, body);
	}

	public static class Notification {
		private final String title;
		private final String body;

		Notification(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}
	}
}
