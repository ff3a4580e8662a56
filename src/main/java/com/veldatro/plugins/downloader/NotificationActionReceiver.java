/*
 * Handles the two download notification actions. Every action first removes the download
 * notification. Retry starts the download again through DownloadManager. Cancel records the action
 * in preferences and then stops the running download.
 */
package com.veldatro.plugins.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

/**
 * Handles the download notification's actions: Resume restarts the download with the saved
 * settings, cancel stops it.
 */
public class NotificationActionReceiver extends BroadcastReceiver implements RGDebugTags {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        RGPluginsLog.d("RG_AssetBundle: ", "Notification action: " + action);
        DownloadManager.cancelNotification(context);
        if ("rg_open_notification_retry".equals(action)) {
            // The intent carries nothing but its action, so the restart depends on what
            // DownloadManager.startDownload reads from the context.
            DownloadManager.startDownload(context);
        } else if ("rg_open_notification_cancel".equals(action)) {
            // Read by DownloaderService.onCreate, so a restarted service stops at once
            Util.putStringInPrefrences(context, "rg_downloader_plugin", "rg_notification_action", action);
            // The preference is written before the cancel call, so it is already in place if the
            // service starts again.
            DownloadManager.cancelDownloadInProgress(context);
        }
    }
}
