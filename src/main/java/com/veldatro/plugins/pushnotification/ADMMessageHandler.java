/*
 * Service that the Amazon messaging library calls with registration changes. A new id is stored
 * before it is uploaded, and an unregistration clears the stored id without telling the push
 * server.
 */
package com.veldatro.plugins.pushnotification;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.veldatro.plugins.utilities.Util;

/**
 * Amazon Device Messaging hands the device's registration id to this service: it is stored under
 * rg_reg_id, where registerForADM reads it, and sent to the push server.
 */
public class ADMMessageHandler extends ADMMessageHandlerBase {

	public ADMMessageHandler() {
		super(ADMMessageHandler.class.getName());
	}

	@Override
	protected void onRegistered(String registrationId) {
		Util.putStringInSharedPref(this, "rg_reg_id", registrationId);
		ADMManager.sendRegIdToRelianceServer(this, registrationId);
	}

	@Override
	protected void onUnregistered(String registrationId) {
		// Storing null leaves later reads of rg_reg_id with no id.
		Util.putStringInSharedPref(this, "rg_reg_id", null);
	}
}
