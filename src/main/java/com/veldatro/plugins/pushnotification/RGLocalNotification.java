/*
 * Schedules and cancels local notifications with AlarmManager. Each public showLocalNotification_
 * variant builds a JSON payload with a category, message and pushData, then passes it to the
 * private scheduler. The scheduler marks the payload local, wraps it in a broadcast to
 * RGLocalNotificationReceiver, and sets a wakeup alarm that many milliseconds from now. Cancelling
 * rebuilds a matching PendingIntent, so it needs the same notificationId that was used when
 * scheduling. Building the visible notification is delegated to RGNotificationBuilder.
 */
package com.veldatro.plugins.pushnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veldatro.plugins.utilities.Util;

import org.json.JSONObject;

public class RGLocalNotification implements KeyConstants{





	/**
	 * Android matches PendingIntents by component and request code and ignores extras, so the
	 * empty message still finds the alarm scheduled under notificationId.
	 */
	public static void cancelLocalNotification(Context ctx, int notificationId){
		RGPushNotification.showLog("Cancelling Local Notification, Id:"+notificationId);
		AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(ctx.getApplicationContext(), RGLocalNotificationReceiver.class);
		notificationIntent.putExtra("message", "");
        notificationIntent.putExtra("category", "rg_local_notification");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(pendingIntent);
		RGPushNotification.showLog("Cancelled Local Notification");
	}

	
	protected static Notification getNotification(Context context, Bundle bundle) {
		return RGNotificationBuilder.getLocalNotification(context, bundle);
	}
	
	/**
	 * The delay is relative to wall-clock now, so a delay of 60000 at time T fires at T+60000, and
	 * RTC_WAKEUP wakes a sleeping device. Scheduling again with the same id replaces the earlier
	 * alarm, because FLAG_UPDATE_CURRENT reuses the same PendingIntent and overwrites its extras.
	 */
	private static void showLocalNotification(Context context, JSONObject notificationData, int notificationId, long delayInMillis) {
		if(!RGPushNotification.isNotificationEnabled(context)){
			RGPushNotification.showLog("NotificationState is Disabled, So ignoring Push Notification Scheduling");
			return;
		}
		RGPushNotification.showLog("Data: "+notificationData.toString() + ", timeInMillis:  "+delayInMillis+", Id: "+notificationId);
		// The builder reads this flag to use notification id 3, the local counter and the local
		// save file.
		Util.putValueInJsonObject(notificationData, "isLocalNotification", true);
		
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(context.getApplicationContext(), RGLocalNotificationReceiver.class);
		notificationIntent.putExtra("message", notificationData.toString());
        notificationIntent.putExtra("category", "rg_local_notification");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		long targetTime = System.currentTimeMillis() + delayInMillis;
		alarmManager.set(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
		RGPushNotification.showLog("Local Notification Scheduled");
	}
	
	/**
	 * imageNameLocal names a drawable resource. The builder cuts it at the first dot, so
	 * "banner.png" loads the drawable "banner".
	 */
	public static void showLocalNotification_Image(Context context, String title, String imageNameLocal, String pushData, int notificationId, long timeInMillis) {
		JSONObject notificationPayload = new JSONObject();
		Util.putValueInJsonObject(notificationPayload, "category", "image_local");
		Util.putValueInJsonObject(notificationPayload, "message", title);
		Util.putValueInJsonObject(notificationPayload, "pushData", pushData);
		Util.putValueInJsonObject(notificationPayload, "imageNameLocal", imageNameLocal);
		showLocalNotification(context, notificationPayload, notificationId, timeInMillis);
	}	
	
	/**
	 * Setting highPriority to "no" keeps the builder at default priority.
	 */
	public static void showLocalNotification_Message(Context context, String msg, String pushData, int notificationId, long timeInMillis) {
		JSONObject notificationPayload = new JSONObject();
		Util.putValueInJsonObject(notificationPayload, "category", "message");
		Util.putValueInJsonObject(notificationPayload, "message", msg);
		Util.putValueInJsonObject(notificationPayload, "pushData", pushData);
		Util.putValueInJsonObject(notificationPayload, "highPriority", "no");
		showLocalNotification(context, notificationPayload, notificationId, timeInMillis);
	}
	
	/**
	 * The builder rejects a url payload whose url is empty, and then nothing is shown when the
	 * alarm fires.
	 */
	public static void showLocalNotification_URL(Context context, String title, String url, String pushData, int notificationId, long timeInMillis) {
		JSONObject notificationPayload = new JSONObject();
		Util.putValueInJsonObject(notificationPayload, "category", "url");
		Util.putValueInJsonObject(notificationPayload, "message", title);
		Util.putValueInJsonObject(notificationPayload, "pushData", pushData);
		Util.putValueInJsonObject(notificationPayload, "highPriority", "no");
		Util.putValueInJsonObject(notificationPayload, "url", url);
		showLocalNotification(context, notificationPayload, notificationId, timeInMillis);
	}	
	
}
