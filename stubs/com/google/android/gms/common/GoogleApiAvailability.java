// Stand-in for Play services' availability check: Play services are there when the device has the
// package com.google.android.gms installed and enabled; making them available sends the person to
// the store's page for that package.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
    private static final String PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            boolean enabled = context.getPackageManager().getApplicationInfo(PACKAGE, 0).enabled;
            // A disabled package gives SERVICE_MISSING here, whereas Play services report
            // SERVICE_DISABLED and also check the installed version.
            return enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public void makeGooglePlayServicesAvailable(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE)));
    }
}
