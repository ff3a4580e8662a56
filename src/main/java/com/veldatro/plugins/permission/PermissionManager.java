package com.veldatro.plugins.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.UnityController;

import java.util.HashMap;

public class PermissionManager {

    /**
     * Manifest meta-data entries holding comma-separated permission names.
     */
    private static final String KEY_REQUIRED_PERMISSIONS = "rg_permissions_required";
    private static final String KEY_OPTIONAL_PERMISSIONS = "rg_permissions_optional";

    private static HashMap<String, PermissionInfo> permissionsMap;

    /**
     * To get the meta data from AndroidManifest.xml
     *
     * @param context context
     * @param key     key
     * @return value of the key
     */
    private static String getMetaData(Context context, String key) {
        try {
            // Returns null on any failure, including when the application has no meta-data bundle,
            // because the resulting NullPointerException is caught below.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            return bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            printLog("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (Exception e) {
            printLog("Failed to load meta-data, Message: " + e.getMessage());
        } catch (Error e) {
            printLog("Failed to load meta-data, Message: " + e.getMessage());
        }
        return null;
    }

    /**
     * Get description of the permission
     *
     * @param context    Activity Context
     * @param permission Permission name
     * @return Permission Description
     */
    private static String getPermissionDescription(Context context, String permission) {

        String description;
        // Only these permissions have built-in text; any other permission gets null.
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                description = context.getString(R.string.rg_perm_desc_read_phone_state);
                break;
            case Manifest.permission.GET_ACCOUNTS:
                description = context.getString(R.string.rg_perm_desc_get_accounts);
                break;
            case Manifest.permission.RECORD_AUDIO:
                description = context.getString(R.string.rg_perm_desc_record_audio);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                description = context.getString(R.string.rg_perm_desc_access_fine_location);
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                description = context.getString(R.string.rg_perm_desc_access_coarse_location);
                break;
            case Manifest.permission.CAMERA:
                description = context.getString(R.string.rg_perm_desc_camera);
                break;
            case Manifest.permission.BLUETOOTH:
                description = context.getString(R.string.rg_perm_desc_bluetooth);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                description = context.getString(R.string.rg_perm_desc_write_external_storage);
                break;
            default:
                description = null;
                break;
        }
        return description;
    }

    /**
     * Get name of the permission
     *
     * @param context    Activity Context
     * @param permission Permission name
     * @return Permission Name
     */
    private static String getPermissionName(Context context, String permission) {

        String name;
        // Must list the same cases as getPermissionDescription; a null name here causes
        // parsePermissions to drop the permission.
        switch (permission) {
            case Manifest.permission.READ_PHONE_STATE:
                name = context.getString(R.string.rg_perm_name_read_phone_state);
                break;
            case Manifest.permission.GET_ACCOUNTS:
                name = context.getString(R.string.rg_perm_name_get_accounts);
                break;
            case Manifest.permission.RECORD_AUDIO:
                name = context.getString(R.string.rg_perm_name_record_audio);
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                name = context.getString(R.string.rg_perm_name_access_fine_location);
                break;
            case Manifest.permission.ACCESS_COARSE_LOCATION:
                name = context.getString(R.string.rg_perm_name_access_coarse_location);
                break;
            case Manifest.permission.CAMERA:
                name = context.getString(R.string.rg_perm_name_camera);
                break;
            case Manifest.permission.BLUETOOTH:
                name = context.getString(R.string.rg_perm_name_bluetooth);
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                name = context.getString(R.string.rg_perm_name_write_external_storage);
                break;
            default:
                name = null;
                break;
        }
        return name;
    }

    /**
     * To get the Permission Map
     *
     * @param context Activity Context
     * @return PermissionMap
     */
    protected static HashMap<String, PermissionInfo> getPermissionsMap(Context context) {

        // Parsed once per process; later changes to the manifest meta-data are not seen until
        // restart.
        if (permissionsMap == null) {
            permissionsMap = parseAllPermissionsFromManifest(context);
        }
        return permissionsMap;
    }

    /**
     * Check Required Permissions are Granted
     *
     * @param context Activity Context
     * @param map     Permission Map
     * @return If permission is granted or not
     */
    protected static boolean isAllRequiredPermissionsGranted(Context context, HashMap<String, PermissionInfo> map) {
        // An empty map, or one with no required entries, counts as all granted.
        for (PermissionInfo info : map.values()) {
            if (info.isRequired() && !isPermissionGranted(context, info.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the current Permission exists in the list of permissions
     *
     * @param permission current Permission
     * @return If permission exist or not
     */
    private static boolean isPermissionExistInManifest(Context context, String permission) {

        boolean isExist = false;
        try {
            // Any lookup failure yields false, so the permission is treated as not declared.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            //check if permission is declared in manifest
            if (packageInfo.requestedPermissions != null) {
                for (String requestedPermission : packageInfo.requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        isExist = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExist;
    }

    /**
     * Check Permission is Granted or not
     *
     * @param context    Activity Context
     * @param permission Permission Name
     * @return If Permission is granted or not
     */
    protected static boolean isPermissionGranted(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Launch Game
     *
     * @param activity Activity object
     */
    protected static void launchGame(Activity activity) {
        if (activity != null) {
            // With a null activity nothing is finished, and Unity is still told to start.
            activity.finish();
        }
        UnityController.sendMessageToUnity("RGPermissionPlugin", "StartGame", "StartGameFromAndroid");
        printLog("Send Game Launch message to unity");
    }

    /**
     * Parse All Permissions from Maninfest
     *
     * @param context Activity Context
     * @return Permission Map
     */
    private static HashMap<String, PermissionInfo> parseAllPermissionsFromManifest(Context context) {

        String requiredPermissionString = getMetaData(context, KEY_REQUIRED_PERMISSIONS);
        String optionalPermissionString = getMetaData(context, KEY_OPTIONAL_PERMISSIONS);

        // Parse Required Permissions
        HashMap<String, PermissionInfo> requiredMap = parsePermissions(context, requiredPermissionString, true);

        // Parse Optional Android Permission
        HashMap<String, PermissionInfo> optionalMAp = parsePermissions(context, optionalPermissionString, false);

        // Create Hash Map which comprises of both optional and required permissions
        permissionsMap = new HashMap<>();
        // Optional entries are added last, so a permission listed in both meta-data entries ends
        // up as not required.
        permissionsMap.putAll(requiredMap);
        permissionsMap.putAll(optionalMAp);

        return permissionsMap;
    }

    /**
     * Parsing of the Permissions
     *
     * @param context           Activity Context
     * @param permissionsString Permission Array String
     * @param isRequired        If Permission is required or not
     * @return Permission Info Map
     */
    private static HashMap<String, PermissionInfo> parsePermissions(Context context, String permissionsString, boolean isRequired) {
        HashMap<String, PermissionInfo> permissions = new HashMap<>();
        if (permissionsString != null) {
            // Split for Comma
            permissionsString = permissionsString.replaceAll(" ", "");
            String[] permArray = permissionsString.split(",");
            if (permArray != null) {
                for (String permission : permArray) {
                    // A permission is kept only if the manifest declares it and it has a built-in
                    // display name.
                    if (isPermissionExistInManifest(context, permission)) {
                        String permissionName = getPermissionName(context, permission);
                        String permissionDesc = getPermissionDescription(context, permission);
                        if (permissionName != null) {
                            permissions.put(permission, new PermissionInfo(permission, permissionName, permissionDesc, isRequired));
                        } else {
                            printLog("Permission description is not exist in Plugin, Please add in Jar file");
                        }
                    } else {
                        printLog("Permission is not declared in manifest, Permission: " + permission);
                    }
                }
            }
        }
        return permissions;
    }

    /**
     * To print the log data
     *
     * @param msg msg
     */
    private static void printLog(String msg) {
        Log.d("RG_Permission", msg);
    }

    /**
     * Launch Permission Activity
     *
     * @param context Activity Context
     */
    public static void startActivity(Context context) {

        // If nothing required is missing, the game starts right away and the permission screen is
        // skipped.
        if (isAllRequiredPermissionsGranted(context, getPermissionsMap(context))) {
            launchGame(null);
        } else {
            // Set before the activity starts, so the permission screen can reach its caller. The
            // context must be an Activity, or the cast throws.
            PermissionManagerActivity.parentActivity = (Activity) context;
            Intent permissionIntent = new Intent(context, PermissionManagerActivity.class);
            ((Activity) context).startActivity(permissionIntent);
        }
    }
}
