// Stand-in for Amazon's message handler base: a Service that ADM starts with a registration
// change; a new id goes to onRegistered, a dropped one to onUnregistered.
package com.amazon.device.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ADMMessageHandlerBase extends Service {
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    /**
     * The name is ignored here; the real base is an IntentService that runs the callbacks on a
     * worker thread.
     */
    protected ADMMessageHandlerBase(String className) {
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.hasExtra(EXTRA_REGISTRATION_ID)) {
            onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
        } else {
            onUnregistered(intent.getStringExtra(EXTRA_UNREGISTERED));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
