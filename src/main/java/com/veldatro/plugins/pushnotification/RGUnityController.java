/*
 * Delivers push events to the host app: the registration token, and opened local, remote or reward
 * notifications. Each event goes first to the native OnNotificationActionListener set on
 * RGPushNotification, and otherwise to the Unity GameObject "RGPluginManager" by message. Delivery
 * runs on its own background thread and is retried with growing delays until one path accepts it.
 */
package com.veldatro.plugins.pushnotification;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class RGUnityController implements KeyConstants{
	
	
	private static final String GAME_OBJECT = "RGPluginManager"; // GameObject Name
	private static final String METHOD_REMOTE_REGISTRATION="OnPushNotificationRegistration";
	private static final String METHOD_REMOTE_NOTI_OPENED="OnRemoteNotificationOpened";
	private static final String METHOD_LOCAL_NOTI_OPENED="OnLocalNotificationOpened";
	private static final String METHOD_REWARD_NOTI_OPENED="OnRewardNotificationOpened";
	
			
	public static void onLocalNotificationOpened(String pushNotificationData) {
		tryToSendPushDataToApplication(METHOD_LOCAL_NOTI_OPENED, pushNotificationData);
	}

	public static void onRemoteNotificationOpened(String pushNotificationData) {

		tryToSendPushDataToApplication(METHOD_REMOTE_NOTI_OPENED, pushNotificationData);
	}

	/**
	 * The native listener is called directly here, because sendPushDataToNative declines
	 * registration messages; the retry loop then sends them only to Unity.
	 */
	public static void onRemoteRegistration(String regId){
		if (RGPushNotification.notificationActionListener != null) {
			RGPushNotification.notificationActionListener.onRemoteRegistration(regId);
		}

		tryToSendPushDataToApplication(METHOD_REMOTE_REGISTRATION, regId);
	}

	/**
	 * Returns false when Unity is absent, or on UnsatisfiedLinkError and other exceptions, which
	 * leads to a retry. NoClassDefFoundError and other Errors return true, so the retry loop stops
	 * after logging.
	 */
	public static boolean sendMessageToUnity(final String functionName,String message){	
		boolean isExecuted = false;

		try{
			Class.forName("com.unity3d.player.UnityPlayer");			

		}
		catch( Exception e ) 
		{

			RGPushNotification.showErrorLog(e.getMessage());
			return isExecuted;
		}

		try {

			UnityPlayer.UnitySendMessage(GAME_OBJECT, functionName, message);			
			RGPushNotification.showLog("Message Sent To Unity");

			isExecuted = true;
		}
		catch (UnsatisfiedLinkError e){
			isExecuted = false;
			RGPushNotification.showErrorLog(e.getMessage());
		}
		catch (Exception e){
			isExecuted = false;
			RGPushNotification.showErrorLog(e.getMessage());
		}
		catch (NoClassDefFoundError e){
			isExecuted = true;
			RGPushNotification.showErrorLog(e.getMessage());
		}
		catch (Error e){
			isExecuted = true;
			RGPushNotification.showErrorLog(e.getMessage());
		}

		return isExecuted;
	}

	/**
	 * Every non-registration event, whether local, remote or reward, goes to the same
	 * onNotificationOpened callback. It returns true only when a listener is set.
	 */
	private static boolean sendPushDataToNative(String functionName,String message){
		boolean isExecuted = false;

		if (!functionName.equalsIgnoreCase(METHOD_REMOTE_REGISTRATION) ){
			if (RGPushNotification.notificationActionListener != null){
				RGPushNotification.notificationActionListener.onNotificationOpened(message);
				isExecuted = true;
			}
			else{
				RGPushNotification.showLog("RGPushNotification.notificationActionListener is Empty or Null");
			}			
		}
		else{
			isExecuted = false;
		}
		return isExecuted;
	}

	public static void sendRewardDataToUnity(Context context, String pushData) {
		tryToSendPushDataToApplication(METHOD_REWARD_NOTI_OPENED,pushData);		
	}
	
	
	/**
	 * Makes at most six attempts: the first, then five retries after sleeps of 5, 25, 125, 625 and
	 * 3125 seconds. The delay starts at 1000 ms and is multiplied by 5 before each sleep, about 65
	 * minutes in total. Native delivery is tried before Unity on every attempt.
	 */
	public static void tryToSendPushDataToApplication(final String functionName,final String message){
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				
				int retryCount = 0;
				long retryTime = 1000;
				do{
					
					RGPushNotification.showLog("Retrying To Send Reward data To Application/Game, Message:" + message);
					if (RGUnityController.sendPushDataToNative(functionName,message) 
							|| RGUnityController.sendMessageToUnity(functionName,message)){
						
						break;
					}
					else if (retryCount < 5){
						retryCount++;
						retryTime *= 5;					
						try {
							Thread.sleep(retryTime);
						} catch (InterruptedException e) {
							RGPushNotification.showErrorLog(e.getMessage());
						}
					}					
					else{
						RGPushNotification.showLog("Retry " + 5 + " time, Stoping thread");
						break;
					}
					
					
				}while(true);
			}
		}) .start();
		
	}
	
}
