/*
 * Delivers a string to a named Unity game object through UnityPlayer.UnitySendMessage on a
 * background thread, retrying after growing pauses when delivery fails. The public entry stores
 * the target in a static field and starts the thread, which checks its inputs and then calls the
 * private attempt method until it reports success or the retry limit is reached.
 */
package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

public class UnityController implements RGDebugTags {

	/**
	 * Shared by every sender thread and read at each attempt, so a later call naming another
	 * object also retargets earlier threads still retrying.
	 */
	private static String gameObject;

	public static void sendMessageToUnity(String i_gameObject, String i_function, String i_jsonData){

		gameObject=i_gameObject;
		tryToSendMessageToUnity(i_function, i_jsonData);
	}

	/**
	 * Returns true, which stops the retries, on success and also when the Unity player class is
	 * missing or another Error occurs; only an UnsatisfiedLinkError or an Exception returns false.
	 */
	private static boolean sendMessageToUnity(String i_function, String i_jsonData){

		try {
			Class.forName("com.unity3d.player.UnityPlayer");

		}catch(Exception lException){
			RGPluginsLog.e("RG_AssetBundle: ",lException);
			return true;
		}
		try {
			UnityPlayer.UnitySendMessage(gameObject,i_function,i_jsonData);
			RGPluginsLog.importantLog("RG_AssetBundle: ","Message Sent To Unity");
			return true;
		}catch (UnsatisfiedLinkError e) {
			RGPluginsLog.e("RG_AssetBundle: ", e.getMessage());
		}catch (Exception e) {
			RGPluginsLog.e("RG_AssetBundle: ", e.getMessage());
		}catch (NoClassDefFoundError e) {
			RGPluginsLog.e("RG_AssetBundle: ", e.getMessage());
			return true;
		}catch (Error e) {
			RGPluginsLog.d("RG_AssetBundle: ", e.getMessage());
			return true;
		}
		return false;

	}


	private static void tryToSendMessageToUnity(final String i_function, final String i_jsonData){

		new Thread(new Runnable() {

			@Override
			public void run() {
				int lCounter=0,lMaxAttempt=5;
				long lWaitTime=1000;
				boolean isSent=false;
				if(i_jsonData==null || i_jsonData.isEmpty()){
					RGPluginsLog.e("RG_AssetBundle: ","Message is null, so not sending message to unity");
					return;
				}

				if(i_function==null || i_function.isEmpty() || gameObject==null || gameObject.isEmpty()){
					RGPluginsLog.e("RG_AssetBundle: ","Function/gameobject is null, so not sending message to unity");
					return;
				}

				do{

					isSent=sendMessageToUnity(i_function, i_jsonData);
					if(isSent){
						return;
					}else{
						RGPluginsLog.e("RG_AssetBundle: ","Retrying To Send Reward data To Application/Game");
						if(lCounter>=lMaxAttempt){
							RGPluginsLog.e("RG_AssetBundle: ","Retry "+lMaxAttempt+" time, Stoping thread");
							return;
						}
						lCounter++;
						// The wait grows before each sleep, giving 5 s, 25 s, 125 s, 625 s, then
						// 3125 s; when the sixth attempt fails, the thread ends.
						lWaitTime=lWaitTime*5;
						try {
							Thread.sleep(lWaitTime);
						} catch (InterruptedException e) {
							RGPluginsLog.e("RG_AssetBundle: ",e);
						}
					}

				}while(true);
			}
		}).start();

	}

}
