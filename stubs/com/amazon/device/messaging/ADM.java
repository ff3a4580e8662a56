// Stand-in for Amazon Device Messaging: startRegister makes a registration id once and keeps it in
// the app's preferences; startUnregister drops it.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    private final SharedPreferences prefs;

    public ADM(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("adm_registration", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs.getString("registration_id", null);
    }

    public void startRegister() {
        if (getRegistrationId() == null) {
            prefs.edit().putString("registration_id", "adm-" + UUID.randomUUID()).commit();
        }
    }

    public void startUnregister() {
        prefs.edit().remove("registration_id").commit();
    }
}
