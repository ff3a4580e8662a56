/*
 * Relays a registration id from Amazon Device Messaging to RGPushNotification's upload, so callers
 * pass only a context and the id.
 */
package com.veldatro.plugins.pushnotification;

import android.content.Context;

/**
 * Amazon Device Messaging: sends the device's registration id to the push server.
 */
public class ADMManager implements KeyConstants {

	/**
	 * Uses the game id and push URL that registerForADM saved.
	 */
	public static void sendRegIdToRelianceServer(Context context, String regId) {
		RGPushNotification.sendRegIdToRelianceServer(context, regId, RGPushNotification.getGameId(context),
				RGPushNotification.getPushNotificationURL(context));
	}
}
