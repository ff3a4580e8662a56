/*
 * Receives Firebase Cloud Messaging messages and turns the "message" entry of the data payload
 * into a notification through RGPushNotification. When the message, its data map or that entry is
 * missing or empty, it only writes a log line.
 */
package com.veldatro.plugins.firebasecloudmessaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.veldatro.plugins.pushnotification.RGPushNotification;

import java.util.Map;

/**
 * Firebase Cloud Messaging Service
 */
public class FCMService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage == null) {
            RGPushNotification.showLog("FCMService.onMessageReceived()->>RemoteMessage is null, so returning");
        } else {
            RGPushNotification.showLog("FCMService.onMessageReceived()->>Now process push data");
            Map<String, String> dataMap = remoteMessage.getData();
            if (dataMap != null) {
                String mMessage = dataMap.get("message");
                // An empty string counts as no message, so showNotification only ever gets a
                // non-empty text.
                if (mMessage != null && !mMessage.isEmpty()) {
                    RGPushNotification.showNotification(this, dataMap.get("message"), false);
                } else {
                    RGPushNotification.showLog("FCMService.onMessageReceived()->>No data in message tag");
                }
            } else {
                RGPushNotification.showLog("FCMService.onMessageReceived()->>Remote message map is null");
            }
        }
    }
}
