/*
 * Sends a tap on a local notification down the same openNotification path that pushed
 * notifications use, with the third argument set to true.
 */
package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A tap on a local notification.
 */
public class LocalNotificationOpenedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RemoteNotificationOpenedReceiver.openNotification(context, intent, true);
	}
}
