// Stand-in for Play services' cloud messaging: register makes a registration id once per install
// and keeps it in the app's preferences; unregister drops it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String regId = prefs.getString("registration_id", null);
        // The id is made locally with no network call, while the real register blocks on the
        // network and refuses the main thread.
        if (regId == null) {
            regId = "gcm-" + UUID.randomUUID();
            prefs.edit().putString("registration_id", regId).commit();
        }
        return regId;
    }

    public void unregister() throws IOException {
        prefs.edit().remove("registration_id").commit();
    }
}
