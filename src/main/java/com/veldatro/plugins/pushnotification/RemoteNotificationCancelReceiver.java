package com.veldatro.plugins.pushnotification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A swiped-away pushed notification, or the "Cancel" action of a high-priority one: its count and
 * saved data are cleared.
 */
public class RemoteNotificationCancelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RGPushNotification.clearNotifications(context, intent.getStringExtra("message"), true);
		// The high-priority notification is ongoing, under id 1
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}
}
