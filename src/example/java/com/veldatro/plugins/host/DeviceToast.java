/*
 * Stands in for Toast.makeText under Robolectric. The shadow builds the toast, then the
 * framework's transient_notification layout is inflated, its message TextView gets the text, and
 * the layout becomes the toast's view; UnityHost later reads each toast's text from that view.
 */
package com.veldatro.plugins.host;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The device's text toast: as on a device for an app that targets SDK 28, Toast.makeText gives
 * the framework's own transient_notification view with the text set. Named in
 * robolectric.properties, so the host and the tests both have it.
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        // Inflated with no parent, so the layout's root is used as it is.
        View view = LayoutInflater.from(context).inflate(com.android.internal.R.layout.transient_notification, null);
        ((TextView) view.findViewById(android.R.id.message)).setText(text);
        toast.setView(view);
        return toast;
    }
}
