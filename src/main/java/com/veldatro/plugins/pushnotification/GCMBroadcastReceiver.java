package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a push payload, or one that scheduleNotification delayed, in the "message" extra.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RGPushNotification.showNotification(context, intent.getStringExtra(RGPushNotification.EXTRA_MESSAGE), false);
	}
}
