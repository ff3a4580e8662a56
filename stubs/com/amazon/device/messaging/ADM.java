// Stand-in for Amazon Device Messaging: startRegister makes a registration id once and keeps it in
// the app's preferences; startUnregister drops it. Each change is handed, as ADM does, to the
// message handler service that the app's manifest declares (an ADMMessageHandlerBase).
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.UUID;

public class ADM {
    private final Context context;
    private final SharedPreferences prefs;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("adm_registration", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs.getString("registration_id", null);
    }

    public void startRegister() {
        if (getRegistrationId() == null) {
            // The id is made on the device with no server call, while real ADM obtains it from
            // Amazon's servers.
            prefs.edit().putString("registration_id", "adm-" + UUID.randomUUID()).commit();
        }
        toHandler(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, getRegistrationId());
    }

    public void startUnregister() {
        String registrationId = getRegistrationId();
        prefs.edit().remove("registration_id").commit();
        toHandler(ADMMessageHandlerBase.EXTRA_UNREGISTERED, registrationId);
    }

    private void toHandler(String extra, String registrationId) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services == null ? new ServiceInfo[0] : services) {
                if (ADMMessageHandlerBase.class.isAssignableFrom(Class.forName(service.name))) {
                    context.startService(new Intent().setClassName(context, service.name).putExtra(extra, registrationId));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
