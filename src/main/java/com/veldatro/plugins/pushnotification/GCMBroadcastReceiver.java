/*
 * Starts one thread per broadcast and passes the message extra to
 * RGPushNotification.showNotification. This lets onReceive return at once instead of blocking the
 * main thread on picture downloads.
 */
package com.veldatro.plugins.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a push payload, or one that scheduleNotification delayed, in the "message" extra. The
 * notification is built on a thread of its own, as it may download pictures.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A missing extra is passed on as null.
				RGPushNotification.showNotification(context, intent.getStringExtra(RGPushNotification.EXTRA_MESSAGE), false);
			}
		}).start();
	}
}
