/*
 * Static helpers that read the app's label, version code and version name, the device's
 * ANDROID_ID, and whether Amazon messaging or Google Play services can be used. The two version
 * getters share getPackageInfo, which logs and returns null when the app's own package cannot be
 * found.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Facts about the app and the device.
 */
public final class DeviceUtility implements RGDebugTags {

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 stands for no package info.
        return info != null ? info.versionCode : 0;
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // null when the package info could not be read.
        return info != null ? info.versionName : null;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Checks only that the Amazon messaging classes are on the classpath.
     */
    public static boolean isADMAvailable() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return true;
        } catch (ClassNotFoundException e) {
            RGPluginsLog.d("ADM is not available");
            return false;
        }
    }

    public static boolean checkPlayServices(Context context) {
        // Any other result, such as services that need an update or are disabled, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            RGPluginsLog.e(e);
            return null;
        }
    }
}
