/*
 * Connects Unity to a download service. startDownload saves its settings under
 * "rg_downloader_plugin" preferences and starts DownloaderService, passing a new DownloadManager
 * as the "listener" extra. If a Downloader and a service instance both already exist, it instead
 * installs a new manager as the service's listener. Through the listener methods, the service
 * updates the static progress and speed values that Unity polls. It also has start and finish
 * events sent as JSON to the Unity object and method registered with the callback setters. All
 * state is static, so every instance shares it.
 */
package com.veldatro.plugins.downloader;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

import java.util.Locale;

public class DownloadManager implements RGDebugTags, OnDownloadProgressListener, Constants {

    private static final long serialVersionUID = 3552149200695432922L;

    private static String filePath;

    private static String gameObjectNameOnStart = null;

    private static String gameObjectNameOnFinish = null;

    private static String methodNameOnStart = null;

    private static String methodNameOnFinish = null;

    /**
     * Set only by the service-starting branch of startDownload and cleared in
     * onDownloadProcessFinish.
     */
    static volatile DownloadManager instance;

    static String notificationMessage = "Game is Ready to Play";

    private static boolean canShowNotification = false;

    private static boolean isBackgroundDownloadEnabled = false;

    /**
     * Both values are volatile, so a value written by a listener callback is seen by getProgress
     * and getSpeedKBPerSec on any thread.
     */
    public static volatile float speedKBPerSec = 0f;

    public static volatile float progress = 0f;

    /**
     * Defaults to 1. The restart path uses the four-argument startDownload, which also passes 1,
     * because the priority is not saved to preferences.
     */
    static int userPriority = 1;

    static boolean isAppInBackground = false;

    /**
     * Reads the saved flag and caches it in the static field; 0 gives false and any other stored
     * value gives true.
     */
    public static boolean isAppInBackground(Context context) {
        int IsBackScreen = Util.getIntFromPrefrences(context, "rg_downloader_plugin", "rg_downloader_is_app_in_background", 0);
        isAppInBackground = (IsBackScreen != 0) ? true : false;
        RGPluginsLog.importantLog("RG_AssetBundle: ", "Is App in Background: " + isAppInBackground);
        return isAppInBackground;
    }

    public static void setIsAppInBackground(Context context, boolean isInBackground) {
        RGPluginsLog.d("RG_AssetBundle: ", "Set Is App in BG: isInBackground: " + isInBackground);
        // Coming back to the foreground clears the plugin's notifications before the flag is
        // saved.
        if (!isInBackground) {
            cancelNotification(context);
        }
        isAppInBackground = isInBackground;
        Util.putIntInPrefrences(context, "rg_downloader_plugin", "rg_downloader_is_app_in_background",
                isInBackground ? 1 : 0);
    }

    public static void setNotificationMessage(String msg) {
        notificationMessage = msg;
    }

    /**
     * Cancels the notifications with IDs 1, 2 and 3.
     */
    public static void cancelNotification(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(2);
        mNotificationManager.cancel(1);
        mNotificationManager.cancel(3);
    }

    /**
     * Private constructor, so instances come only from this class; each new one resets progress to
     * 0.
     */
    private DownloadManager() {
        progress = 0f;
    }

    public static float getProgress() {
        return progress;
    }

    public static float getSpeedKBPerSec() {
        return speedKBPerSec;
    }

    public static void setOnDownloadStartCallback(String _gameObjectName, String _methodName) {
        methodNameOnStart = _methodName;
        gameObjectNameOnStart = _gameObjectName;
    }

    public static void setOnDownloadFinishCallbackMethod(String _gameObjectName, String _methodName) {
        methodNameOnFinish = _methodName;
        gameObjectNameOnFinish = _gameObjectName;
    }

    public static boolean isFileDownloaded(Context context, String fileName, String MD5) {
        return Downloader.isFileDownloaded(context, fileName, MD5);
    }

    /**
     * True if either static instance exists. The overloads that take a path check only Downloader
     * and also need its destPath to match.
     */
    public static boolean isDownloadInProgress() {
        return Downloader.instance != null || DownloaderService.instance != null;
    }

    public static boolean isDownloadInProgress(String filePath) {
        return Downloader.instance != null
                && Downloader.instance.destPath.equals(filePath);
    }

    public static boolean isDownloadInProgress(FileMetaData data) {
        return Downloader.instance != null
                && Downloader.instance.destPath.equals(data.getDestPath());

    }

    public static String getDownloadInProgress() {
        if (Downloader.instance != null)
            return Downloader.instance.destPath;
        else
            return null;
    }

    /**
     * Turns native debug logging on if the config file text contains the token in any letter case.
     * It never turns logging off, and read failures only print a trace.
     */
    private static void checkRGDebugFlag() {
        String configData = null;
        String fileName = "RGPluginsConfig.txt";
        try {
            configData = Util.readFileFromExternalStorage(fileName);

            if (configData != null && !configData.isEmpty()) {
                if (configData.toLowerCase(Locale.getDefault()).contains("abdownloadernativelogs")) {
                    RGPluginsLog.isDebug = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startDownload(Context ctx, String filePath, boolean canShowNotification,
            boolean isRGBackgroundDownloadEnabled) {
        startDownload(ctx, filePath, canShowNotification, isRGBackgroundDownloadEnabled, 1);
    }

    public static void startDownload(Context ctx, String filePath, boolean canShowNotification,
            boolean isRGBackgroundDownloadEnabled, int userPriority) {
        RGPluginsLog.d("RG_AssetBundle: ", "Downloadmanager->>startDownload");
        RGPluginsLog.d("RG_AssetBundle: ", "filePath: " + filePath);
        RGPluginsLog.d("RG_AssetBundle: ", "canShowNotification: " + canShowNotification);
        RGPluginsLog.d("RG_AssetBundle: ", "isBackgroundDownloadEnabled: " + isRGBackgroundDownloadEnabled);
        RGPluginsLog.d("RG_AssetBundle: ", "userPriority: " + userPriority);
        // Progress is reset before anything else, so polling during startup reads 0.
        progress = 0f;
        checkRGDebugFlag();

        DownloadManager.filePath = filePath;
        DownloadManager.canShowNotification = canShowNotification;
        DownloadManager.isBackgroundDownloadEnabled = isRGBackgroundDownloadEnabled;
        DownloadManager.userPriority = userPriority;

        // Saved so that startDownload(Context) can restart with the same path and flags.
        Util.putStringInPrefrences(ctx, "rg_downloader_plugin", "file_json_downloader", filePath);
        Util.putIntInPrefrences(ctx, "rg_downloader_plugin", "rg_ab_can_show_notification", canShowNotification == true ? 1
                : 0);
        Util.putIntInPrefrences(ctx, "rg_downloader_plugin", "isRGBackgroundDownloadEnabled",
                isRGBackgroundDownloadEnabled == true ? 1 : 0);

        // Both instances must exist. If only one of them does, the else branch starts the service
        // again.
        if (DownloaderService.instance != null && Downloader.instance != null) {
            RGPluginsLog.d("RG_AssetBundle: ", "Another Download is in progress");
            // The new manager replaces the running service's listener, so progress and events from
            // the current download reach this class. The static instance is not changed here.
            DownloaderService.managerListener = new DownloadManager();
        } else {
            instance = null;
            instance = new DownloadManager();
            RGPluginsLog.d("RG_AssetBundle: ", "Starting Download Process from Download Manager");
            // Stores an empty string under rg_notification_action before the service starts.
            Util.putStringInPrefrences(ctx, "rg_downloader_plugin", "rg_notification_action", "");

            Intent intent = new Intent(ctx.getApplicationContext(), DownloaderService.class);
            intent.putExtra("listener", instance);
            intent.putExtra("canShowNotification", canShowNotification);
            intent.putExtra("isRGBackgroundDownloadEnabled", isRGBackgroundDownloadEnabled);
            ctx.startService(intent);
        }
    }

    // Restarts the download with the settings saved in preferences
    static void startDownload(Context ctx) {
        // If nothing was saved, the path defaults to "" and both flags default to true, because
        // the missing ints read as 1.
        filePath = Util.getStringFromPrefrences(ctx, "rg_downloader_plugin", "file_json_downloader", "");
        canShowNotification = Util.getIntFromPrefrences(ctx, "rg_downloader_plugin", "rg_ab_can_show_notification", 1) == 1 ? true
                : false;
        isBackgroundDownloadEnabled = Util.getIntFromPrefrences(ctx, "rg_downloader_plugin",
                "isRGBackgroundDownloadEnabled", 1) == 1 ? true : false;

        startDownload(ctx, filePath, canShowNotification, isBackgroundDownloadEnabled);
    }

    @Override
    public void onNetowrkSpeedUpdate(float speedKBPerSec) {
        DownloadManager.speedKBPerSec = speedKBPerSec;
    }

    @Override
    public void onProgressUpdate(float progress) {
        DownloadManager.progress = progress;
    }

    @Override
    public void onDownloadProcessFinish(String requestUrl, String destinationPath, String message, int requestId,
            boolean success) {

        RGPluginsLog.d("RG_AssetBundle: ", "onDownloadProcessFinish callback called");
        // Only this exact message forces progress to 100; any other finish leaves the last
        // reported value.
        if (message != null && message.equals("Priority List Download Complete"))
            progress = 100;
        // The instance is cleared before Unity is notified, whether or not the download succeeded.
        instance = null;
        UnityMessageJson unityData = new UnityMessageJson(requestUrl, destinationPath, message, requestId, success);
        RGPluginsLog.d("RG_AssetBundle: ", "Message: " + unityData.toString());
        // Both names must be non-null and non-empty, or the event is only logged. The start
        // callback uses the same rule.
        if (methodNameOnFinish != null && gameObjectNameOnFinish != null && !methodNameOnFinish.isEmpty()
                && !gameObjectNameOnFinish.isEmpty()) {
            UnityController.sendMessageToUnity(gameObjectNameOnFinish, methodNameOnFinish, unityData.getJsonString());
        } else {
            RGPluginsLog.d("RG_AssetBundle: ", "methodName or gameObjectName is Empty");
        }

    }

    @Override
    public void onDownloadStart(String requestUrl, String destinationPath, String message, int requestId) {
        RGPluginsLog.d("RG_AssetBundle: ", "onDownloadStart callback called");
        // Start messages always report isFailed as false.
        UnityMessageJson unityData = new UnityMessageJson(requestUrl, destinationPath, message, requestId, false);
        RGPluginsLog.d("RG_AssetBundle: ", "Message: " + unityData.toString());
        if (methodNameOnStart != null && gameObjectNameOnStart != null && !methodNameOnStart.isEmpty()
                && !gameObjectNameOnStart.isEmpty()) {
            UnityController.sendMessageToUnity(gameObjectNameOnStart, methodNameOnStart, unityData.getJsonString());
        } else {
            RGPluginsLog.d("RG_AssetBundle: ", "methodName or gameObjectName is Empty");
        }
    }

    public static String getMD5(Context context, String url) {
        return Downloader.getSavedMD5(context, url);
    }

    public static void cancelDownloadInProgress(Context context) {
        // The static field is read once, so the null check and the cancel call use the same
        // object.
        Downloader downloader = Downloader.instance;
        if (downloader != null)
            downloader.cancelDownload(context);
    }

}
