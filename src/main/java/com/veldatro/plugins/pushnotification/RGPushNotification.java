/*
 * Registers the device for push delivery through Firebase (with a GCM fallback) or Amazon ADM, and
 * reports each token both to a backend URL and to the game through RGUnityController. The static
 * context, regId, appId and listener are shared by all calls; registerForGCM with four arguments
 * should run first, because it creates the listener and stores the game id and push URL that
 * onRegistrationReceived later reads back from preferences. Shared preferences also hold the
 * enable state, the background flag, and the cached GCM token along with the app version it was
 * saved under. Notifications are posted only while the app is in the background, and only after a
 * displayTime delay check.
 */
package com.veldatro.plugins.pushnotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.NetworkUtil;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.Util;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/*
 * This is a class that provide the implementation for push notification for Android
 */
public class RGPushNotification implements PushNotificationListener, KeyConstants, RGDebugTags{
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static OnNotificationActionListener notificationActionListener;
	private static String regId, appId;
	protected static Context context;
	private static final String TAG = "RG_GCM: ";
	private static PushNotificationListener listener;



	/**
	 * Only a stored 2 keeps notifications disabled. Any other value, including whatever is read
	 * when nothing was stored, is rewritten as 1 (enabled).
	 */
	private static void SetNotificationState(Context context){
		RGPushNotification.context = context;
		if (Util.getIntFromSharedPref(context, "rg_is_push_notification_enabled") == 2){
			showLog("PushNotification is Disabled");
		}
		else {
			showLog("PushNotification is Enable");
			setPushNotificationState(context, true);
		}
	}
	
	
	protected static void clearLocalDataForDeveloper(Context context) {
		Util.deleteSerializedObject(context, "local_notification_file.bin");
	}

	public static void clearNotification(Context context){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	/**
	 * Cancels by fixed notification ids: 3 for local and 2 for remote. When the payload is null or
	 * does not parse, nothing is cancelled and the method only logs.
	 */
	public static  void clearNotifications(Context context,String pushPayload,boolean clearPushHistory){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		showLog("pushPayload:"+pushPayload);
		JSONObject jObj = Util.getJsonObject(pushPayload);
		
		if (pushPayload != null && jObj != null){
			
			showLog("isLocal: "+Util.getBooleanFromJson(jObj, "isLocalNotification")); 
			showLog("is Local: "+jObj.toString());
			
			// When the flag is not true, the payload is handled as remote. That path also deletes
			// the saved remote-click file, so a later getDataForRemoteNotification returns null.
			if (Util.getBooleanFromJson(jObj, "isLocalNotification")) {

				if (clearPushHistory) {
					RGNotificationBuilder.clearLocalNotiHistory(context);
				}
				notificationManager.cancel(3);
				showLog("Cancelled Local Notification");
			} 
			else {

				if (clearPushHistory) {
					RGNotificationBuilder.clearRemoteNotiHistory(context);
				}
				notificationManager.cancel(2);
				clearRemoteDataForDeveloper(context);
				showLog("Cancelled Remote Notification");
			}

			return;
		}
		else{
			showLog("Cancelled All Notification");
		}
	}


	protected static void clearRemoteDataForDeveloper(Context context) {
		Util.deleteSerializedObject(context, "remote_notification_file.bin");
	}

	protected static void clearRewardDataForDeveloper(Context context) {
		Util.deleteSerializedObject(context, "file_.bin");
	}

	public static String getApplicationId(){
		return appId;
	}

	/**
	 * Reads and consumes the saved click. If one exists it returns a JSON string with pushClicked
	 * and pushData and deletes the file, so a second call returns null.
	 */
	public static String getDataForLocalNotification(Context context){
		String data =  getSavedPushData(context,"local_notification_file.bin");
		if (data != null) {
			clearLocalDataForDeveloper(context);
		}
		return data;

	}

	public static String getDataForRemoteNotification(Context context){
		String data = getSavedPushData(context,"remote_notification_file.bin");
		if (data != null) {
			clearRemoteDataForDeveloper(context);
		}
		return data;
	}

	public static String getDataForReward(Context context){

		String data = getSavedPushData(context,"file_.bin");
		if (data != null) {
			clearRewardDataForDeveloper(context);
		}
		return data;
	}

	protected static String getGameId(Context context) {
		return Util.getStringFromPref(context, "rg_game_id");

	}


	protected static String getPushNotificationURL(Context context) {
		return Util.getStringFromPref(context, "rg_push_url");
	}


	public static String getRegistrationId(){
		return regId;
	}



	/**
	 * Returns the cached GCM token, or null when none is stored or the app was upgraded since it
	 * was saved. A null result makes registerForGCM request a fresh token.
	 */
	private static String getRegistrationId(Context context){
		final SharedPreferences prefs = getSharedPref(context);

		String registrationId = prefs.getString(PROPERTY_REG_ID, "");		
		if (registrationId == null || registrationId.equals("")){
			showLog("Registration Not Found");
			return null;
		}


		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = DeviceUtility.getAppVersionCode(context);

		String registeredVersionName = prefs.getString("PROPERTY_APP_VERSION_NAME", "");
		String currentVersionName = DeviceUtility.getAppVersionName(context);

		// The cache is invalidated only when both the version code and the version name differ.
		// For example, code 5 to 6 with the name still "1.0" keeps the old token. With nothing
		// stored, the defaults MIN_VALUE and "" differ from any real version.
		if (registeredVersion != currentVersion && !registeredVersionName.equalsIgnoreCase(currentVersionName)){
			showLog("App version Changed, Will register again");
			return null;
		}
		return registrationId;
	}
	
	
	/**
	 * Yields null when the file holds no object, when the click flag is false, or when any
	 * exception occurs (it is logged). A saved but unclicked entry is not returned.
	 */
	protected static String getSavedPushData(Context context, String fileName){
		
        String data=null;
		try{
			PushNotificationData pushNotificationData = (PushNotificationData) Util.deserializeObject(context, fileName);
			if (pushNotificationData != null && pushNotificationData.isPushMsgClicked) {
				
				
				JSONObject jActionObj = new JSONObject();
				jActionObj.put("pushClicked", pushNotificationData.isPushMsgClicked);
				jActionObj.put("pushData", pushNotificationData.pushData);
				
				data= jActionObj.toString();

			}
		}
        
		catch (Exception e){
			showErrorLog(e.getMessage());
		}
		return data;
	}
	
	private static SharedPreferences getSharedPref(Context context){
		return context.getSharedPreferences(RGPushNotification.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	public static boolean isAppInBackground(Context context) {
		RGPushNotification.context = context;

		boolean isInBackground = false;
		try{

			// The value is written by setIsGameInBackground as 1 or 0. Any value above 0 counts as
			// background.
			int isBackground = Util.getIntFromSharedPref(context, "rg_push_isAppInBackground");
			showLog("Returning app state: "+isBackground);

			isInBackground = isBackground > 0 ? true : false;
		}	
		catch(Exception e){
			e.printStackTrace();

		}
		return isInBackground;

	}


	public static boolean isFCMAvailable(){
		boolean isAvailable = true;
		try {
			// Checks whether the Firebase class is present by reflection, so the method still
			// returns false instead of failing when the library is not packaged.
			Class.forName("com.google.firebase.FirebaseApp");
					
		} catch (ClassNotFoundException e) {
			isAvailable = false;
			showLog("FCM is not available");
		}
		return isAvailable;
	}
	
	
	public static boolean isNotificationEnabled(Context context) {
		RGPushNotification.context = context;
		return (Util.getIntFromSharedPref(context, "rg_is_push_notification_enabled") != 2);
		
	}
	
	
	/**
	 * Always returns null. If ADM has no token yet, registration starts asynchronously. The
	 * "rg_reg_id" preference value is still sent straight away, so it may come from an earlier
	 * registration.
	 */
	public static String registerForADM(Context context, String gameId, String pushNotificationURL){

		showLog("Registering for Amazon Push Notification");


		RGPushNotification.context = context;

		saveGameId(context, gameId);
		savePushNotificationURL(context, pushNotificationURL);

		if (!DeviceUtility.isADMAvailable()){
			showErrorLog("ADM is Not Available in This Device");
		}
		else {

			ADM adm = new ADM(context);
			if (adm.getRegistrationId() == null) {
				adm.startRegister();
			}
			ADMManager.sendRegIdToRelianceServer(context, Util.getStringFromPref(context, "rg_reg_id"));

		}
		return null;
	}

	/**
	 * Returns the FCM token only when Play Services reports SUCCESS. Otherwise it asks Play
	 * Services to resolve the problem, which casts context to Activity. A non-Activity context
	 * therefore throws, the exception is caught here, and null is returned. Linkage errors are
	 * caught too, so a build without these libraries gets null rather than a crash.
	 */
	public static  String registerForFCM(Context context) {
		try {

			FirebaseApp.initializeApp(context);
			
			int availableService = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

			if (availableService == ConnectionResult.SUCCESS) {
				showLog("Reach here");
				// getToken can return null before Firebase has generated a token. Callers treat
				// null as "no token", which triggers the GCM fallback.
				return FirebaseInstanceId.getInstance().getToken();

			} else {

				GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable((Activity)context);

				return null;
			}
		}
		catch (UnsatisfiedLinkError e){
			e.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		catch (NoClassDefFoundError e){
			e.printStackTrace();
		}
		catch (Error e){
			e.printStackTrace();
		}

		return null;
	}

	
	/**
	 * Game id and URL are written before the listener runs, because onRegistrationReceived reads
	 * them from preferences. The listener is called even with a null token: the server call is
	 * skipped and the game receives "". An empty FCM result then falls back to GCM using appId as
	 * the sender id.
	 */
	public static String registerForGCM(final Context context,final String appId,String gameId, String pushNotificationURL)  {

		SetNotificationState(context);
		RGPushNotification.context = context;
		listener = new RGPushNotification();
		RGPushNotification.appId = appId;
		/*** Save GameId And PUSH URL IN STORAGE **/
		saveGameId(context, gameId);
		savePushNotificationURL(context, pushNotificationURL);

		regId = registerForFCM(context);
		
		listener.onRegistrationReceived(context, regId);

		showLog("Device FCM Token: "+((regId == null) ? "Null" : regId));
		if  (regId == null || regId.isEmpty()){
			registerForGCM(context, appId);
		}
		return regId;
	}

	/**
	 * The work runs on the UI thread, so context must be an Activity. The listener is always
	 * called with the cached value, which may be null. When a new registration is started,
	 * registerWithGCM calls the listener again once the token arrives.
	 */
	public static void registerForGCM(final Context context, final String appId)  {

		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {

				try{	
					if (DeviceUtility.checkPlayServices(context)) {

						GoogleCloudMessaging.getInstance(context);                

						regId = getRegistrationId(context);

						if (regId == null  || regId.isEmpty()){
							
							registerWithGCM(context, appId);
						}	
					} else {
						Log.w(TAG, TAG +"No valid Google Play Services Found");
					}
					listener.onRegistrationReceived(context, regId);
					showLog("Saved Registration Id" + regId);
				}
				catch (UnsatisfiedLinkError e){
					e.printStackTrace();
				}
				catch (Exception e){
					e.printStackTrace();
				}
				catch (NoClassDefFoundError e){
					e.printStackTrace();
				}
				catch (Error e){
					e.printStackTrace();
				}
			}
		});
	}



	/**
	 * gcm.register blocks, so it runs on a new thread. On success the token is stored with the
	 * current app version, then the listener is notified. Failures are only printed, and regId
	 * keeps whatever value it had before.
	 */
	private static void registerWithGCM(final Context context,
			final String senderId) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				showLog("Start Registration with google Server");


				try {

					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					showLog("GCM Project ID:"+senderId);
					regId = gcm.register(senderId);
										
					showLog("Device Registered Successfully, \n" + regId);
					storeRegId(context, regId);

					if (listener != null) {
						listener.onRegistrationReceived(context, regId);
					}
				}

				catch (UnsatisfiedLinkError e){
					e.printStackTrace();
				}
				catch (Exception e){
					e.printStackTrace();
				}
				catch (NoClassDefFoundError e){
					e.printStackTrace();
				}
				catch (Error e){
					e.printStackTrace();
				}

			}
		}).start();

	}


	private static void saveGameId(Context context, String gameId) {

		Util.putStringInSharedPref(context, "rg_game_id", gameId);
	}



	private static void savePushNotificationURL(Context context,
			String pushNotificationURL) {
		Util.putStringInSharedPref(context, "rg_push_url", pushNotificationURL);
	}


	/**
	 * The fixed script name is appended directly to the base URL, so the stored URL must already
	 * end with a path separator. Model, manufacturer and language are URI-encoded; version name,
	 * regId and gameId are appended as given.
	 */
	public static void sendRegIdToRelianceServer(Context context, String regId, String gameId, String pushNotificationURL) {

		if (regId  == null || regId.isEmpty()){
			showErrorLog("Reg Id is null or empty");
		}
		else {

			StringBuilder url = new StringBuilder();
			url.append(pushNotificationURL + "enterDetailsAndroid1.0.php");
			url.append("?app=" + DeviceUtility.getAppVersionName(context));				
			url.append("&dev=" + Uri.encode(Build.MODEL));
			url.append("&os=" + "Android_v" + Build.VERSION.SDK_INT);
			url.append("&reg=" + regId);
			url.append("&imi=" + DeviceUtility.getAndroidId(context));
			url.append("&manf=" + Uri.encode(Build.MANUFACTURER));
			url.append("&sdk=" + Build.VERSION.SDK_INT);
			url.append("&lan=" + Uri.encode(Locale.getDefault().getLanguage()));
			url.append("&gid=" + gameId);

			NetworkUtil.sendGetRequestToURL(url.toString(), context);
		}
	}


	/**
	 * A null or empty token is sent as "", so the game callback always receives a string.
	 */
	private static void sendRegIdToUnity(String regId) {
		if (regId  == null || regId.isEmpty()){
			RGUnityController.onRemoteRegistration("");
		}
		else {
			RGUnityController.onRemoteRegistration(regId);
		}
	}


	public static void setIsGameInBackground(Context context,boolean flag) {
		RGPushNotification.context= context;

		try {
			showLog("Set App in Background: "+flag);
			// The flag is stored as 1 or 0. If the write throws, 0 (foreground) is written
			// instead, and showNotification then drops incoming notifications.
			Util.putIntInSharedPref(context, "rg_push_isAppInBackground", flag ? 1 : 0 );

		} catch (Exception e) {
			showLog("Set App in Background: "+flag+", occured Exception");
			Util.putIntInSharedPref(context, "rg_push_isAppInBackground", 0);
		}		
	}


	public static void setPushNotificationState(Context context,boolean isEnable) {

		RGPushNotification.context= context;
		showLog("Setting push notification state: "+isEnable);
		// 1 = enabled, 2 = disabled
		Util.putIntInSharedPref(context, "rg_is_push_notification_enabled", isEnable ? 1 : 2);

	}

	private static boolean shouldDelayNotification(Bundle intent) {
		String payload = intent.getString(RGPushNotification.EXTRA_MESSAGE);

		return shouldDelayNotification(payload);
	}


	/**
	 * A positive numeric displayTime means the notification is scheduled instead of shown. For
	 * example, "30" delays it, while "0", empty or missing shows it immediately. Non-numeric text
	 * throws NumberFormatException; in showNotification the outer catch absorbs this, so nothing
	 * is shown.
	 */
	public static boolean shouldDelayNotification(String payload) {
		boolean shouldDelay = false;

		JSONObject payloadObj = Util.getJsonObject(payload);

		if (payloadObj == null) {
			showErrorLog("Payload Data is null, No Notification in Drawer will be shown");
		}
		else {

			String displayTime = Util.getStringFromJson(payloadObj, "displayTime");

			long delayCount = (displayTime != null && !displayTime.isEmpty()) ? Long.parseLong(displayTime) : 0;

			if (delayCount > 0){
				shouldDelay = true;
			}
		}

		return shouldDelay;
	}


	public static  void showErrorLog(String msg) {
		Log.e("RG_PushNotification: ", "RG_PushNotification: " + msg);

	}

	public static  void showLog(String msg) {
		Log.d("RG_PushNotification: ", "RG_PushNotification: " + msg);

	}

	/**
	 * There are three outcomes. In the foreground the notification is dropped. With a delay it is
	 * scheduled under RGNotificationBuilder.notificationId. Otherwise it is built, any earlier
	 * notification of the same kind is cancelled without clearing its history, and the new one is
	 * posted under notificationId.
	 */
	public static void  showNotification(Context context,String payload,boolean isLocal) {
			

		try{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			showLog("FCMService.showNotification()->>" + payload);

			if (!isAppInBackground(context)){
				showLog("App is In Foreground, So Ignored Notification");

			}		
			else if (shouldDelayNotification(payload)){
				RGNotificationBuilder.scheduleNotification(context, payload, RGNotificationBuilder.notificationId);
			}
			else {		


				Notification notification =  (isLocal) ? RGNotificationBuilder
						.getLocalNotification(context, payload) :
							RGNotificationBuilder.getRemoteNotification(context, payload);

						if (notification == null) {
							showErrorLog("Notification is Null");
						} 
						else {
							
							clearNotifications(context, payload, false);
							notificationManager.notify(RGNotificationBuilder.notificationId, notification);
						}                

			}       
		}
		catch (Exception e){
			showErrorLog(e.getMessage());
		}
	}




	/**
	 * Saving the version code and name next to the token lets getRegistrationId detect an app
	 * upgrade. commit writes synchronously; this method is called on the background registration
	 * thread.
	 */
	private static void storeRegId(Context context, String regId) {

		int appVersion = DeviceUtility.getAppVersionCode(context);

		showLog("Saving reg Id on App version: "+appVersion) ;

		SharedPreferences prefs = getSharedPref(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.putString("PROPERTY_APP_VERSION_NAME", DeviceUtility.getAppVersionName(context));


		editor.commit();

		showLog("Saved New Reg Id successfully");

	}

	public static void unregisterFromADM(Context context){

		try{
			ADM adm = new ADM(context);
			adm.startUnregister();
		}
		catch (Exception e){
			showErrorLog(e.getMessage());
		}
	}

	/**
	 * The listener is created lazily because unregistering may happen without a registerForGCM
	 * call earlier in the process.
	 */
	public static  void unregisterFromGCM(Context context) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		try {
			gcm.unregister();
			if (listener == null) {
				listener = new RGPushNotification();
			}
			listener.onUnregistrationReceived(context);
		} catch (IOException e) {
			showErrorLog(e.getMessage());
		}
	}
	
	@Override
	public void onRegistrationReceived(Context context, String regId) {

		RGPushNotification.context = context;
		showLog("new Registration Id "+ regId);

		// Game id and URL come from preferences, not from static fields, so values saved during
		// registration are used.
		sendRegIdToRelianceServer(context, regId, getGameId(context), getPushNotificationURL(context));

		sendRegIdToUnity(regId);

	}

	@Override
	public void onUnregistrationReceived(Context context) {
		showLog("Unregistered from GCM Successfully");
	}

}
