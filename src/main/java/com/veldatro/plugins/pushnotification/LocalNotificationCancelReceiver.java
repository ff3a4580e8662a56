/*
 * When a local notification is dismissed, clears its entry through clearNotifications using the
 * message extra, then calls clearLocalDataForDeveloper.
 */
package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A swiped-away local notification: its count and saved data are cleared.
 */
public class LocalNotificationCancelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RGPushNotification.clearNotifications(context, intent.getStringExtra("message"), true);
		RGPushNotification.clearLocalDataForDeveloper(context);
	}
}
