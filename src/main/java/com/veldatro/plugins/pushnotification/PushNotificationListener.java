/*
 * Callbacks for registration changes: one for a new id, delivered with a context, and one for
 * losing the registration.
 */
package com.veldatro.plugins.pushnotification;

import android.content.Context;

/**
 * Told when the device registers with, or unregisters from, the push service.
 */
public interface PushNotificationListener {

	void onRegistrationReceived(Context context, String regId);

	void onUnregistrationReceived(Context context);
}
