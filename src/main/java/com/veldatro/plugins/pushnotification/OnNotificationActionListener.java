/*
 * Two callbacks: one for the registration id once it is obtained, and one for the payload of a
 * notification the user opened.
 */
package com.veldatro.plugins.pushnotification;

/**
 * Set by a native caller on RGPushNotification.notificationActionListener to receive push events
 * before Unity does.
 */
public interface OnNotificationActionListener {

	void onRemoteRegistration(String regId);

	void onNotificationOpened(String pushData);
}
