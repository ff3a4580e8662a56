/*
 * Turns JSON payloads, carried as a "message" string, into Android notifications, and schedules
 * server payloads for later delivery. prepareNotification parses the payload, loads icons, sets
 * the priority, validates the payload, saves pushData to a file and chooses a style. The local and
 * remote entry points then attach the open and delete intents. Working state lives in static
 * fields, so one build is not independent of the next: getRemoteNotification reads the priority
 * left by prepareNotification, and callers read notificationId after a build. Local and remote
 * counts persist in shared preferences until reset.
 */
package com.veldatro.plugins.pushnotification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.veldatro.plugins.pushnotification.share.RGSocialShareActivity;
import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.NetworkUtil;
import com.veldatro.plugins.utilities.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class RGNotificationBuilder implements KeyConstants {

	private static String pushMessage;
	private static Bitmap largeIcon;
	private static int smallIconId,largeIconId;
	/**
	 * Set as a side effect of a build: 1 for a high-priority remote payload, 2 for other remote
	 * payloads, 3 for a local payload.
	 */
	public static int notificationId;
	/**
	 * Holds the priority of the last prepared payload. getDeleteIntent and getRemoteNotification
	 * read it after prepareNotification has set it.
	 */
	private static int notificationPriority = NotificationCompat.PRIORITY_DEFAULT;
	/**
	 * Marked volatile because the download thread writes it while the building thread reads it.
	 */
	private static volatile Bitmap largeImage;
	/**
	 * getLargeImage polls this flag until the download thread sets it.
	 */
	private static volatile boolean isImageDownloaded;


    /**
     * Clearing history only resets the stored counter.
     */
    public static void clearLocalNotiHistory(Context context){
        resetLocalNotiCount(context);
    }

    public static void clearRemoteNotiHistory(Context context){
        resetRemoteNotiCount(context);
    }

	private static NotificationCompat.BigTextStyle getBigTextStyle(Context context, JSONObject notificationData){
		NotificationCompat.BigTextStyle generalStyle = new NotificationCompat.BigTextStyle();
		generalStyle.bigText(Util.getStringFromJson(notificationData, "message"));
		return generalStyle;
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name, which yields null here.
	 */
	private static Bitmap getBitmapFromImageName(Context context, String imageName){
		
		int imageId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
		if(imageId > 0){
			return BitmapFactory.decodeResource(context.getApplicationContext().getResources(), imageId);
		}else{
			return null;
		}
	}

	/**
	 * Delete intents for a given receiver use request code 1001 plus the notification's priority,
	 * with FLAG_UPDATE_CURRENT. The receiver therefore gets the extras of the most recently built
	 * notification of that priority, so the high-priority Cancel and an ordinary swipe keep apart.
	 */
	private static PendingIntent getDeleteIntent(Context context, JSONObject notificationData, Class<?> receiverClass){
		Intent cancelIntent = new Intent(context.getApplicationContext(), receiverClass);
		cancelIntent.putExtra("message", notificationData.toString());
		return PendingIntent.getBroadcast(context.getApplicationContext(), 1001 + notificationPriority, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	

	/**
	 * The flag is set to false before the thread starts, and the finally block sets it to true
	 * whether decoding worked or not. A waiter is therefore released once the thread ends. A null
	 * or blank url sets the flag to true at once, and the image keeps whatever value it already
	 * had.
	 */
	public static void getImageFromURL(final String url) {
        try {
            if (url != null && !url.trim().isEmpty()) {
            	isImageDownloaded = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        InputStream in = null;
                        try {
                            in = new URL(url).openStream();
                            largeImage = BitmapFactory.decodeStream(in);
                        } catch (MalformedURLException me) {
                            me.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        } catch(Exception e){
                            e.printStackTrace();
                        }finally{
                            Util.closeStream(in);
                            isImageDownloaded = true;
                        }
                    }
                }).start();
            } else {
            	isImageDownloaded = true;
            }
        }catch(Exception e){
            e.printStackTrace();
            isImageDownloaded = true;
        }
    }
	
	private static NotificationCompat.Style getImageStyle(Context context, JSONObject notificationData, boolean isLocal) {
		// Cleared first so that a failed download cannot reuse the bitmap of an earlier
		// notification.
		largeImage = null;
		NotificationCompat.BigPictureStyle imageStyle = null;
		largeImage = getLargeImage(context, notificationData, isLocal);
		if (largeImage != null) {
			imageStyle = new NotificationCompat.BigPictureStyle();
			imageStyle.bigPicture(largeImage);
		}
		return imageStyle;
	}
	
	/**
	 * Fallback order: the image downloaded from imageUrl (remote payloads only), then the drawable
	 * named by imageNameLocal, then rg_push_notification_image. It returns null if none of these
	 * exists. The calling thread polls every 100 ms for as long as the download takes.
	 */
	private static Bitmap getLargeImage(Context context, JSONObject notificationData, boolean isLocal){
		if (isLocal) {
			isImageDownloaded = true;
		} else {
			String imageUrl = Util.getStringFromJson(notificationData, "imageUrl");
			RGNotificationBuilder.getImageFromURL(imageUrl);
		}
		// Wait until the download thread has finished
		while (!isImageDownloaded) {
			try {
				System.out.println("RG_GCM: Waiting for Download");
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		System.out.println("RG_GCM: Download Finish");
		if(largeImage == null) {
			String imageName = Util.getStringFromJson(notificationData, "imageNameLocal");
			if (imageName != null && !imageName.trim().isEmpty()) {
				// The name is cut at the first dot, so "a.b.png" becomes "a".
				if(imageName.contains(".")){
					imageName = imageName.substring(0, imageName.indexOf('.'));
				}
				largeImage = getBitmapFromImageName(context, imageName);
			}
		}
		
		if (largeImage == null) {
			largeImage = getBitmapFromImageName(context, "rg_push_notification_image");
		}		
		return largeImage;
	}
	
	protected static Notification getLocalNotification(Context context, Bundle bundle) {
		String remoteMessageStr = bundle.getString("message");
		return getLocalNotification(context, remoteMessageStr);
	}

	/**
	 * Returns null when the string is not JSON or prepareNotification rejects the payload. The
	 * public version is built before it is attached, so the lock-screen copy is a plain snapshot
	 * of the same content.
	 */
	protected static Notification getLocalNotification(Context context, String remoteMessageStr) {
		Notification notification = null;
		JSONObject notificationData = Util.getJsonObject(remoteMessageStr);
		if (notificationData != null) {
			NotificationCompat.Builder notificationBuilder = prepareNotification(context, notificationData);
			if (notificationBuilder != null) {
				notificationBuilder.setContentIntent(getPendingIntent(context, notificationData, LocalNotificationOpenedReceiver.class));
				notificationBuilder.setDeleteIntent(getDeleteIntent(context, notificationData, LocalNotificationCancelReceiver.class));
				notificationBuilder.setPublicVersion(notificationBuilder.build());
				notification = notificationBuilder.build();
			}
		}
		return notification;
	}

    private static int getNotificationCount(Context context, String sharedPrefKey){
        return Util.getIntFromSharedPref(context, sharedPrefKey);
    }

	/**
	 * Only called after isPushPayloadValid has passed, so category is non-empty here. image_url
	 * downloads an image, image_local uses drawables, and every other category, including unknown
	 * ones, gets big text.
	 */
	private static NotificationCompat.Style getNotificationStyle(Context context, JSONObject notificationData) {
		String category = Util.getStringFromJson(notificationData, "category");
		if(category.equalsIgnoreCase("image_url")){
			return getImageStyle(context, notificationData, false);
		}else if(category.equalsIgnoreCase("image_local")){
			return getImageStyle(context, notificationData, true);
		}else if(category.equalsIgnoreCase("message")){
			return getBigTextStyle(context, notificationData);
		}else if(category.equalsIgnoreCase("reward")){
			return getBigTextStyle(context, notificationData);
		}else if(category.equalsIgnoreCase("url")){	
			return getBigTextStyle(context, notificationData);
		}		
		return getBigTextStyle(context, notificationData);
	}

	private static PendingIntent getPendingIntent(Context context, JSONObject notificationData, Class<?> receiverClass){
		Intent notificationIntent = new Intent(context.getApplicationContext(), receiverClass);
		notificationIntent.putExtra("category", Util.getStringFromJson(notificationData, "category"));
		notificationIntent.putExtra("message", notificationData.toString());
		// The fixed request code 1001 with FLAG_UPDATE_CURRENT makes every content intent for one
		// receiver the same PendingIntent. Tapping an older notification therefore delivers the
		// extras of the most recent build.
		return PendingIntent.getBroadcast(context.getApplicationContext(), 1001, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static Notification getRemoteNotification(Context context, Bundle bundle) {
		String remoteMessageStr = bundle.getString("message");
		return getRemoteNotification(context, remoteMessageStr);
	}

	/**
	 * Returns null for non-JSON or rejected payloads. The branch depends on notificationPriority
	 * as prepareNotification just set it. A high-priority notification gets Cancel and Open Game
	 * actions, stays ongoing and uses id 1. Any other notification gets content and delete intents
	 * and uses id 2.
	 */
	public static Notification getRemoteNotification(Context context, String remoteMessageStr) {
		RGPushNotification.showLog("Message From Server: " + remoteMessageStr);
		Notification builtNotification = null;
		JSONObject notificationData = Util.getJsonObject(remoteMessageStr);
		if (notificationData == null) {
			RGPushNotification.showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
			return builtNotification;
		}
		NotificationCompat.Builder notificationBuilder = prepareNotification(context, notificationData);
		if (notificationBuilder == null) {
			RGPushNotification.showErrorLog("Builder is null, No Notification");
		}else{
			if(notificationPriority == NotificationCompat.PRIORITY_HIGH){
				notificationBuilder.addAction(android.R.drawable.ic_delete, "Cancel", getDeleteIntent(context, notificationData, RemoteNotificationCancelReceiver.class));				
				notificationBuilder.addAction(android.R.drawable.ic_media_play, "Open Game", getPendingIntent(context, notificationData, RemoteNotificationOpenedReceiver.class));
				notificationBuilder.setOngoing(true);
				notificationId = 1;
			}else{
				notificationId = 2;
				notificationBuilder.setContentIntent(getPendingIntent(context, notificationData, RemoteNotificationOpenedReceiver.class));
				notificationBuilder.setDeleteIntent(getDeleteIntent(context, notificationData, RemoteNotificationCancelReceiver.class));					
			}
			notificationBuilder.setPublicVersion(notificationBuilder.build());
			builtNotification = notificationBuilder.build();
		}
		return builtNotification;
	}

    /**
     * The count is incremented before it is read, so the first notification after a reset shows 1.
     */
    private static int getTotalLocalNotiCount(Context context){
        increaseNotificationCount(context, "rg_notification_count_local");
        return getNotificationCount(context, "rg_notification_count_local");
    }

    private static int getTotalRemoteNotiCount(Context context){
        increaseNotificationCount(context, "rg_notification_count_remote");
        return getNotificationCount(context, "rg_notification_count_remote");
    }

    private static void increaseNotificationCount(Context context, String sharedPrefKey){
        int count = getNotificationCount(context, sharedPrefKey);
        Util.putIntInSharedPref(context, sharedPrefKey, ++count);
    }
	
	/**
	 * A payload is valid when its category is non-empty and, for url, url is non-empty, or, for
	 * reward, pushData is non-empty. Other categories need nothing more. For example,
	 * {"category":"url"} without a url logs the problem and returns false.
	 */
	private static boolean isPushPayloadValid(JSONObject notificationData){
		boolean isValid = false;
		String category = Util.getStringFromJson(notificationData, "category");
		if (category == null || category.isEmpty()) {
			return isValid;
		}
		
		String categoryValue = "valid"; 
		
		if(category.equalsIgnoreCase("url")){
			categoryValue = Util.getStringFromJson(notificationData, "url");
		} else if(category.equalsIgnoreCase("reward")){
			categoryValue = Util.getStringFromJson(notificationData, "pushData");
		}
		
		if(categoryValue == null || categoryValue.isEmpty()){
			RGPushNotification.showLog("Category: "+category + ", Value: "+categoryValue);
		}else{
			isValid = true;
		}
		return isValid;
	}

	@SuppressLint("DefaultLocale")
	private static NotificationCompat.Builder prepareNotification(Context context, JSONObject notificationData) {
        NotificationCompat.Builder notificationBuilder = null;
        pushMessage = Util.getStringFromJson(notificationData, "message");
		largeIcon = getBitmapFromImageName(context, "rg_push_large_icon");
		smallIconId = context.getResources().getIdentifier("rg_push_small_icon", "drawable", context.getPackageName());
		largeIconId = context.getResources().getIdentifier("rg_push_large_icon", "drawable", context.getPackageName());

		String priority = Util.getStringFromJson(notificationData, "highPriority");

		// Reset on every call so that a high priority from the previous payload does not carry
		// over. The value is trimmed and compared in lower case, so " YES " counts as high.
		notificationPriority = NotificationCompat.PRIORITY_DEFAULT;
		if(priority != null && priority.trim().toLowerCase().equals("yes")){
			notificationPriority = NotificationCompat.PRIORITY_HIGH;
		}

		if (pushMessage == null) {
            RGPushNotification.showErrorLog("Push Message is Null, Unable to show notification");
		}else if (largeIcon == null) {
            RGPushNotification.showErrorLog("Large Icon Bitmap not found");
		} else if (smallIconId <= 0) {
            RGPushNotification.showErrorLog("Small Icon Bitmap not found");
		} else {
			if (!isPushPayloadValid(notificationData)) {
				return notificationBuilder;
			}
			savePushDataForDeveloper(notificationData, context);
			notificationBuilder = new NotificationCompat.Builder(context);
			// The later setPriority(PRIORITY_MAX) in this chain overrides notificationPriority on
			// the builder. The field still decides the delete intent request code and the remote
			// actions.
			notificationBuilder.setAutoCancel(true)
			.setContentTitle("1 New Message")
			.setContentText(pushMessage)
			.setSubText(DeviceUtility.getApplicationName(context))
			.setDefaults(Notification.DEFAULT_ALL)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setNumber(getTotalRemoteNotiCount(context))
            .setTicker(pushMessage)
			.setPriority(notificationPriority)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.setPriority(Notification.PRIORITY_MAX)
			.setStyle(getNotificationStyle(context, notificationData));

			// On Lollipop and newer only the tinted small icon is set. The large icon is used only
			// on older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				RGPushNotification.showLog("Setting bg color for Lollipop in Notification: #607d8b");
				notificationBuilder.setColor(Color.parseColor("#607d8b"));
				notificationBuilder.setSmallIcon(smallIconId);
			} else {
				notificationBuilder.setLargeIcon(largeIcon);
				notificationBuilder.setSmallIcon(smallIconId);
			}

			// A local payload replaces the remote count shown above with its own incremented local
			// count.
			if (Util.getBooleanFromJson(notificationData, "isLocalNotification")) {
				notificationId = 3;
                notificationBuilder.setNumber(getTotalLocalNotiCount(context));
			}



			// The Share action appears only when msgToShare is non-empty. linkToShare is
			// downloaded on this thread to external storage as the app name plus ".png", and the
			// path is added only if the file was saved.
			if (Util.getBooleanFromJson(notificationData, "canShare")) {
				Intent receiverIntent = new Intent(context.getApplicationContext(), RGSocialShareActivity.class);
				String msgToShare = Util.getStringFromJson(notificationData, "msgToShare");
				String linkToShare = Util.getStringFromJson(notificationData, "linkToShare");
				if (msgToShare == null || msgToShare.isEmpty()) {
					RGPushNotification.showErrorLog("msgToShare is Empty, so did not show Share Button");
				}else{
					if(linkToShare != null && !linkToShare.isEmpty()){
						String imageFilePath = Util.getExternalStoragePath() + File.separator + DeviceUtility.getApplicationName(context)+".png";
						boolean isFileCreated = NetworkUtil.downloadFileFromURL(linkToShare, imageFilePath);
						RGPushNotification.showLog("File Saved in to disk by Can share: "+isFileCreated);
						if(isFileCreated){
							receiverIntent.putExtra("linkToShare", imageFilePath);
						}
					}
					receiverIntent.putExtra("msgToShare", msgToShare);
					PendingIntent receiverPendingIntent = PendingIntent.getActivity(context, 0, receiverIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					notificationBuilder.addAction(android.R.drawable.ic_menu_share, "Share via", receiverPendingIntent);
				}
            }
        }
		return notificationBuilder;
	}

    public static void resetLocalNotiCount(Context context){
        Util.putIntInSharedPref(context, "rg_notification_count_local", 0);
    }

    public static void resetRemoteNotiCount(Context context){
        Util.putIntInSharedPref(context, "rg_notification_count_remote", 0);
    }
	
	/**
	 * A local payload always uses local_notification_file.bin, even when its category is reward.
	 * Otherwise reward uses file_.bin, compared case-sensitively, and everything else uses
	 * remote_notification_file.bin. isPushMsgClicked starts false.
	 */
	private static void savePushDataForDeveloper(JSONObject notificationData, Context context) {
		String fileName = "remote_notification_file.bin";
		if (Util.getStringFromJson(notificationData, "category").equals("reward")) {
			fileName = "file_.bin";
		}
		PushNotificationData obj = new PushNotificationData();
		obj.pushData = Util.getStringFromJson(notificationData, "pushData");
		obj.isPushMsgClicked = false;
		if (Util.getBooleanFromJson(notificationData, "isLocalNotification")) {
			fileName = "local_notification_file.bin";
		}
		Util.serializeObject(context, obj, fileName);
		RGPushNotification.showLog("Message Saved For Developer: "+fileName);
	}
	
	/**
	 * Only the bundle's message extra is used.
	 */
	public static void scheduleNotification(Context context, Bundle bundle, Notification notification, int notificationId) {
		String message = bundle.getString("message");
		scheduleNotification(context, message, notificationId);
	}
	
	/**
	 * displayTime is an absolute wall-clock time in milliseconds, unlike the relative delay of
	 * local notifications. If it is missing, the time is 0, which lies in the past, so the alarm
	 * fires immediately. A non-numeric value makes Long.parseLong throw NumberFormatException.
	 * displayTime is removed before re-sending, so the delivered payload carries no schedule. The
	 * broadcast gets the same action as an incoming GCM message.
	 */
	public static void scheduleNotification(Context context, String message, int notificationId) {
		JSONObject notificationData = Util.getJsonObject(message);
		if (notificationData == null) {
			RGPushNotification.showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
			return;
		}
		String dateTimeInMillis = Util.getStringFromJson(notificationData, "displayTime"); 
		long timeInMillis = 0;
		if(dateTimeInMillis != null && !dateTimeInMillis.isEmpty()){
			timeInMillis = Long.parseLong(dateTimeInMillis);
		}
		RGPushNotification.showLog("Server Notification: TimeInMillis: "+timeInMillis);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(context.getApplicationContext(), GCMBroadcastReceiver.class);
		notificationData.remove("displayTime");
		notificationIntent.putExtra("message", notificationData.toString());
		notificationIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
		RGPushNotification.showLog("Server Notification Scheduled");
	}
	
}
