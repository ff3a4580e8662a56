/*
 * Builds the notification from the alarm intent's extras through
 * RGLocalNotification.getNotification and posts it, or logs an error when that returns null.
 */
package com.veldatro.plugins.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm that RGLocalNotification schedules; posts the local notification.
 */
public class RGLocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notification = RGLocalNotification.getNotification(context, intent.getExtras());
		if (notification == null) {
			RGPushNotification.showErrorLog("Local Notification is Null");
		} else {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting under the id held in RGNotificationBuilder.notificationId replaces any
			// notification already shown with that id.
			notificationManager.notify(RGNotificationBuilder.notificationId, notification);
		}
	}
}
