/*
 * Shows an explanation dialog for one runtime permission unless it is already granted. The neutral
 * button triggers the system request, whose result arrives in the host activity's
 * onRequestPermissionsResult with REQUEST_CODE. The last dialog shown is kept in a static field so
 * cancelDialog can close it later.
 */
package com.veldatro.plugins.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

/**
 * Explains one permission before Android asks for it. The neutral button asks, the negative button
 * closes. The context must be an Activity.
 */
public final class PermissionDialog implements RGDebugTags {
    private static final int REQUEST_CODE = 2460004;
    /**
     * Holds only the latest dialog; each request replaces it.
     */
    private static AlertDialog dialog;

    public static void requestForPermission(final Context context, final String permission, final String title,
                                            final String description, final String negativeBtnTxt,
                                            final String neutralBtnTxt) {
        if (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            RGPluginsLog.d("Permission already granted: " + permission);
            return;
        }
        // A non-Activity context fails here with ClassCastException.
        final Activity activity = (Activity) context;
        // The dialog is built and shown on the UI thread, so callers may be on any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(description)
                        .setNeutralButton(neutralBtnTxt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // An AlertDialog button closes the dialog after its listener runs,
                                // so no dismiss is needed here.
                                ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
                            }
                        })
                        .setNegativeButton(negativeBtnTxt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                            }
                        })
                        .create();
                dialog.show();
            }
        });
    }

    public static void cancelDialog() {
        // Does nothing when no dialog was ever shown or it is already closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
