/*
 * Handles the opening of a pushed or local notification. It records the click in the saved
 * notification file and clears the notification history. It then opens either the payload's URL or
 * the app's launch activity and cancels the shown notifications. Last, it passes the pushData
 * string to the Unity side. onReceive covers remote notifications, and openNotification takes
 * isLocal so the same steps can serve local ones.
 */
package com.veldatro.plugins.pushnotification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;

/**
 * A tap on a pushed notification, or its "Open Game" action.
 */
public class RemoteNotificationOpenedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		openNotification(context, intent, false);
	}

	/**
	 * Marks the saved data as clicked, opens the URL or the game, and hands the pushData to the
	 * game.
	 */
	static void openNotification(Context context, Intent intent, boolean isLocal) {
		String category = intent.getStringExtra("category");
		JSONObject notificationData = Util.getJsonObject(intent.getStringExtra("message"));
		// Both the category extra and a parseable message are required; without either, nothing is
		// saved, opened or sent.
		if (category == null || notificationData == null) {
			RGPushNotification.showErrorLog("Opened notification has no payload");
			return;
		}
		String pushData = Util.getStringFromJson(notificationData, "pushData");
		// Matched case-sensitively, unlike the "url" check below. isLocal wins the file choice, so
		// a local reward uses the local file but still goes to sendRewardDataToUnity.
		boolean isReward = category.equals("reward");
		// The same file that savePushDataForDeveloper chose
		String fileName = isLocal ? "local_notification_file.bin" : isReward ? "file_.bin" : "remote_notification_file.bin";
		PushNotificationData data = (PushNotificationData) Util.deserializeObject(context, fileName);
		// When the file is missing, a fresh record gets this payload. An existing record keeps its
		// saved pushData and only gains the clicked flag.
		if (data == null) {
			data = new PushNotificationData();
			data.pushData = pushData;
		}
		data.isPushMsgClicked = true;
		Util.serializeObject(context, data, fileName);

		if (isLocal) {
			RGNotificationBuilder.clearLocalNotiHistory(context);
		} else {
			RGNotificationBuilder.clearRemoteNotiHistory(context);
		}

		Intent openIntent = category.equalsIgnoreCase("url")
				? new Intent(Intent.ACTION_VIEW, Uri.parse(Util.getStringFromJson(notificationData, "url")))
				: context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (openIntent != null) {
			// Required when starting an activity from a receiver's context, which is not an
			// Activity.
			openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(openIntent);
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed IDs by kind: 3 for local, 1 and 2 for remote.
		if (isLocal) {
			notificationManager.cancel(3);
		} else {
			notificationManager.cancel(1);
			notificationManager.cancel(2);
		}

		// Unity is told last, after the launch intent has been sent.
		if (isReward) {
			RGUnityController.sendRewardDataToUnity(context, pushData);
		} else if (isLocal) {
			RGUnityController.onLocalNotificationOpened(pushData);
		} else {
			RGUnityController.onRemoteNotificationOpened(pushData);
		}
	}
}
