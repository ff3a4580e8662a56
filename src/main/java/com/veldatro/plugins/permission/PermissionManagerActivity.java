package com.veldatro.plugins.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Translucent activity that keeps the user here until every required permission is granted. It
 * cycles between an education dialog that requests permissions and an app settings dialog for
 * permissions that can no longer be requested.
 */
@RequiresApi(Build.VERSION_CODES.HONEYCOMB)
public class PermissionManagerActivity extends Activity {
    private HashMap<String, PermissionInfo> permissionsMap;
    private AlertDialog appSettingsDialog;
    private AlertDialog educationDialog;
    /**
     * Static so that the static closeGame and the dialog key listener can reach the live instance.
     * It is set in onCreate.
     */
    private static Activity currentActivity;
    private boolean isErrorInPermission = false;
    /**
     * Set only when this activity is launched through startActivity. closeGame finishes it along
     * with this activity.
     */
    protected static Activity parentActivity;
    private static final int REQUEST_CODE = 2460003;

    /**
     * launches activity after validating permissions.
     *
     * @param context activity context
     */
    public static void startActivity(Context context) {
        // When nothing is missing, the game launches directly with no activity to finish.
        // Otherwise the context is cast to Activity, so a non-Activity context throws
        // ClassCastException.
        if (PermissionManager.isAllRequiredPermissionsGranted(
                context, PermissionManager.getPermissionsMap(context))) {
            PermissionManager.launchGame(null);
        } else {
            parentActivity = (Activity) context;
            Intent intent = new Intent(context, PermissionManagerActivity.class);
            ((Activity) context).startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d("TAG", "Back Key Pressed");
        Util.showToast(this, "Sorry! You Cannot Go Back At This Stage", Toast.LENGTH_SHORT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is built translucent and
        // fullscreen.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        currentActivity = this;
        permissionsMap = PermissionManager.getPermissionsMap(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on first show, after returning from app settings, and after the system
        // permission prompt closes, so the state is re-evaluated each time.
        if (!PermissionManager
                .isAllRequiredPermissionsGranted(this, permissionsMap)) {
            // Passing true also counts optional permissions that have never been asked.
            if (canAskPermissions(permissionsMap, true)) {
                // Skips building a second dialog if one is already up, for example one shown by
                // onRequestPermissionsResult just before this resume.
                if (!(educationDialog != null && educationDialog.isShowing())) {
                    showEducationDialog(true);
                }
            } else {
                if (!(appSettingsDialog != null && appSettingsDialog.isShowing())) {
                    showAppSettingsDialog();
                }
            }
        } else {
            PermissionManager.launchGame(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The rationale flag is read after the user answers. A denied permission that reports no
        // rationale can only be granted from app settings.
        if (requestCode == REQUEST_CODE) {
            for (String permission : permissions) {
                PermissionInfo pInfo = permissionsMap.get(permission);
                pInfo.setCanShowRationalDialog(canShowRationalDialog(pInfo.getName()));
                pInfo.setHasAskedAlready(this, true);
            }
        } else {
            printLog("Request Code is not matched: " + requestCode);
        }

        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            printLog("Permission Check: " + permissionInfo.toString());
        }

        if (PermissionManager.isAllRequiredPermissionsGranted(this, permissionsMap)) {
            printLog("All Required Permissions Granted, Allowing game to Procees");
            PermissionManager.launchGame(this);
        } else {
            // From now on the education dialog uses the settings wording with Retry and Quit.
            // Nothing resets this flag.
            isErrorInPermission = true;
            // Passing false means optional permissions that were already asked no longer keep the
            // request loop going.
            if (canAskPermissions(permissionsMap, false)) {
                showEducationDialog(false);
            } else {
                printLog("Show App settings dialog");
                showAppSettingsDialog();
            }
        }
    }

    /**
     * Ask Permissions available in App Manifest.
     *
     * @param isForced flag to verify whether to permissions are forced to be asked or not.
     */
    private void askPermissions(boolean isForced) {
        String[] permissions = getPermissionsToAsk();
        // An empty list means nothing is left to request, so the game proceeds.
        if (permissions == null || permissions.length <= 0) {
            PermissionManager.launchGame(this);
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
        }
    }

    /**
     * Check whether we can ask permission for given permission info.
     *
     * @param permissionInfo permission info
     * @param askOptional flag to say either we need to take optional permissions for consideration
     * @return returns true if permission can be asked, false otherwise
     */
    private boolean canAskPermission(PermissionInfo permissionInfo, boolean askOptional) {
        // Ask when the permission is not granted and is either required, or optional and not asked yet.
        // If it was asked already, ask only when the rationale can still be shown.
        boolean canAsk = false;
        if (!PermissionManager.isPermissionGranted(this, permissionInfo.getName())) {
            if (permissionInfo.isRequired() || (askOptional && !permissionInfo.isHasAskedAlready(this))) {
//              condition of permission should be asked.
                if (permissionInfo.isHasAskedAlready(this)) { //has asked already
                    // Once a permission has been asked, a false rationale means the user chose not
                    // to be asked again. The system would not show the prompt, so it is not
                    // counted.
                    if (canShowRationalDialog(permissionInfo.getName())) {
                        canAsk = true;
                    }
                } else {
                    canAsk = true;
                }
            }
        }
        return canAsk;
    }

    /**
     * Check whether we can ask permission for all permission info in permissionMap.
     *
     * @param permissionsMap permission info map
     * @param askOptional flag to say either we need to take optional permissions for consideration
     * @return returns true if permission can be asked, false otherwise
     */
    private boolean canAskPermissions(HashMap<String, PermissionInfo> permissionsMap, boolean askOptional) {
        boolean canAsk = false;
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (canAskPermission(permissionInfo, askOptional)) {
                canAsk = true;
                break;
            }
        }
        return canAsk;
    }

    private boolean canShowRationalDialog(String permissionName) {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName);
    }

    private DialogInterface.OnKeyListener getOnKeyListener() {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key is consumed, not only Back. Together with setCancelable(false), the
                // dialog can only be left through its buttons.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Util.showToast(currentActivity, "Sorry! You Cannot Go Back At This Stage", Toast.LENGTH_SHORT);
                }
                // Return true to say that you have handled the event and that it should not be passed further
                // Return false if you have not handled the event and you want the onKey() event that called this handler to propagate
                return true;
            }
        };
    }

    /**
     * Utility Method to create permission array to ask for, it will choose following permissions:
     * Required permission that has not granted.
     * Optional permission that has not granted and cannot show rational dialog.
     * @return permission to ask
     */
    private String[] getPermissionsToAsk() {
        // The optional check uses the rationale flag stored by onRequestPermissionsResult, not a
        // fresh query. An optional permission that was denied while a rationale was still allowed
        // is left out.
        ArrayList<String> permissionsToAsk = new ArrayList<>();
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (!PermissionManager.isPermissionGranted(this, permissionInfo.getName())) {
                if (permissionInfo.isRequired()) {
                    permissionsToAsk.add(permissionInfo.getName());
                } else {
                    if (!permissionInfo.isCanShowRationalDialog()) {
                        permissionsToAsk.add(permissionInfo.getName());
                    }
                }
            }
        }
        // Returns an empty array, never null, when nothing qualifies.
        return permissionsToAsk.toArray(new String[permissionsToAsk.size()]);
    }

    /**
     * Utility Method to generate string for required and optional permissions.
     * @param permissionInfoHashMap permission information map
     * @param isIncludeOptionalPermission : flag to check if is include optional permission
     * @return returns text with all required/optional permission information
     */
    private String prepareTextForEducationPopup(HashMap<String, PermissionInfo> permissionInfoHashMap, boolean isIncludeOptionalPermission) {
        // Only ungranted permissions are listed, required ones first, then optional. The output is
        // HTML for Html.fromHtml, with each entry like "<br/><b>Name</b>: message". A null map
        // yields an empty string.
        StringBuilder requiredPermissionsMessage = new StringBuilder();
        StringBuilder optionalPermissionsMessage = new StringBuilder();
        if (permissionInfoHashMap != null) {
            for (PermissionInfo permissionInfo : permissionInfoHashMap.values()) {
                if (!PermissionManager.isPermissionGranted(this, permissionInfo.getName())) {
                    if (permissionInfo.isRequired()) {
//                    Requied Permission
                        requiredPermissionsMessage.append("<br/><b>" + permissionInfo.getDisplayableName() + "</b>: ");
                        requiredPermissionsMessage.append(permissionInfo.getEducationMessage());
                    } else {
//                    Optional Permission
                        if (isIncludeOptionalPermission) {
                            optionalPermissionsMessage.append("<br/><b>" + permissionInfo.getDisplayableName() + "</b>: ");
                            optionalPermissionsMessage.append(permissionInfo.getEducationMessage());
                        }
                    }
                }
            }
        }
        return requiredPermissionsMessage.toString() + optionalPermissionsMessage.toString();
    }

    private static void printLog(String msg) {
        Log.d("RG_Permission", msg);
    }

    /**
     * This Method is called when permission denied
     * Options are go to app settings and allow permissions
     * OR Quit from Game
     */
    private void showAppSettingsDialog() {
        String message = getString(R.string.app_settings_popup_message);
        // Only required permissions are listed here, since optional ones don't block the game.
        message += prepareTextForEducationPopup(permissionsMap, false);
        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setTitle(R.string.app_settings_popup_title);
        builder.setMessage(Html.fromHtml(message));
        builder.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
        builder.setNegativeButton(R.string.rg_quit, new AppSettingsPopupDialogListener());
        builder.setCancelable(false);

        // Kept in a field so onPause can dismiss it and onResume can tell whether it is still
        // showing.
        appSettingsDialog = builder.create();
        appSettingsDialog.setOnKeyListener(getOnKeyListener());
        appSettingsDialog.show();
    }

    /**
     * This method is called when none of permission denied forever.
     * this should be default way if permission is denied.
     *
     * @param isIncludeOptionalPermission flag to check if is include optional permission
     */
    private void showEducationDialog(boolean isIncludeOptionalPermission) {
        String message;
        // On the first request the dialog offers only OK. After a failed attempt it switches to
        // the settings wording and adds Quit.
        if (isErrorInPermission) {
            message = getString(R.string.app_settings_popup_message);
            message += prepareTextForEducationPopup(permissionsMap, isIncludeOptionalPermission);
        } else {
            message = getString(R.string.education_popup_message);
            message += prepareTextForEducationPopup(permissionsMap, isIncludeOptionalPermission);
        }
        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setMessage(Html.fromHtml(message));
        builder.setCancelable(false);
        if (isErrorInPermission) {
            builder.setTitle(R.string.app_settings_popup_title);
            builder.setPositiveButton(R.string.rg_retry, new EducationPopupDialogListener());
            builder.setNegativeButton(R.string.rg_quit, new EducationPopupDialogListener());
        } else {
            builder.setTitle(R.string.education_popup_title);
            builder.setPositiveButton(android.R.string.ok, new EducationPopupDialogListener());
        }

        educationDialog = builder.create();
        educationDialog.setOnKeyListener(getOnKeyListener());
        educationDialog.show();
    }

    @Override
    protected void onPause() {
        printLog("Called pause");
        super.onPause();
        // Dismissed when leaving, for example to app settings. onResume rebuilds whichever dialog
        // the current state calls for.
        if (appSettingsDialog != null) {
            appSettingsDialog.dismiss();
        }
        if (educationDialog != null) {
            educationDialog.dismiss();
        }
    }

    /**
     * Finishes both this activity and the activity that launched it.
     */
    private static void closeGame(Context context) {
        if (currentActivity != null) {
            currentActivity.finish();
        }
        if (parentActivity != null) {
            parentActivity.finish();
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // Opening settings pauses this activity. On return, onResume checks the
                    // permissions again.
                    Util.openAppSettings(((AlertDialog) dialog).getContext());
                    dialog.dismiss();
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    printLog("BUTTON_NEGATIVE Pressed");
                    closeGame(((AlertDialog) dialog).getContext());
                    break;

                case AlertDialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private class EducationPopupDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // The answer arrives in onRequestPermissionsResult under REQUEST_CODE.
                    askPermissions(true);
                    dialog.dismiss();
                    break;

                case AlertDialog.BUTTON_NEGATIVE:
                    closeGame(((AlertDialog) dialog).getContext());
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;

                case AlertDialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }
}
