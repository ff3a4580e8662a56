/*
 * Serializable record of a notification's payload and whether it was tapped. The fixed
 * serialVersionUID keeps saved files readable while the fields stay compatible.
 */
package com.veldatro.plugins.pushnotification;

import java.io.Serializable;

/**
 * A notification's data for the game, saved to a file until the game reads it.
 */
public class PushNotificationData implements Serializable {

	private static final long serialVersionUID = 1L;

	public String pushData;
	public boolean isPushMsgClicked;
}
