/*
 * Handles the removal of a pushed notification. It clears the notification's entry through
 * clearNotifications, then parses the message as JSON and also cancels notification 1 only when
 * the highPriority field reads yes.
 */
package com.veldatro.plugins.pushnotification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;

/**
 * A swiped-away pushed notification, or the "Cancel" action of a high-priority one: its count and
 * saved data are cleared.
 */
public class RemoteNotificationCancelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		RGPushNotification.clearNotifications(context, message, true);
		// The high-priority notification is ongoing, under id 1; a swipe of another one leaves it
		JSONObject payload = Util.getJsonObject(message);
		// The match trims spaces and ignores case, so " Yes " counts. A missing field defaults to
		// an empty string, and a message that isn't JSON gives null; both leave notification 1 in
		// place.
		if (payload != null && Util.getStringFromJson(payload, "highPriority", "").trim().equalsIgnoreCase("yes")) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1);
		}
	}
}
