/*
 * Runs one list of FileMetaData on a new thread. Each entry is downloaded in order by a fresh
 * Downloader, unless it is marked not to download or its file already matches its MD5. The
 * Downloader calls onFileDownloadFinish and onProgress on that same thread, and the first failed
 * or cancelled file ends the list. The service hears onListDownloadStart once, then
 * onListDownloadFinish after each file, with flags for failure, completion of the list and
 * cancellation. cancelProcess may be called from another thread: it stops the loop between files
 * and cancels the Downloader in hand.
 */
package com.veldatro.plugins.downloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.NetworkUtil;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.util.List;

/**
 * @Description Downloads one priority level's files in list order on its own thread, reporting
 *              each file's end to the service.
 */
class QueueDownloader implements RGDebugTags {
    /**
     * Set by the service from the caller's flags; notifications also need the app in background.
     */
    static volatile boolean canShowNotification;

    /**
     * The entry in hand, which the service reports on.
     */
    volatile FileMetaData currMetaData;

    private final Context context;
    private final DownloaderService service;
    private volatile Downloader downloader;
    private volatile boolean isCancelled;
    private boolean isFileFailed;
    private boolean isFileCancelled;

    QueueDownloader(Context context, DownloaderService service) {
        this.context = context;
        this.service = service;
    }

    void startDownload(final List<FileMetaData> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadList(list);
            }
        }).start();
    }

    private void downloadList(List<FileMetaData> list) {
        // The list must not be empty, since get(0) throws before the service hears anything.
        currMetaData = list.get(0);
        service.onListDownloadStart();
        for (int i = 0; i < list.size() && !isCancelled; i++) {
            FileMetaData metaData = list.get(i);
            boolean isLast = i == list.size() - 1;
            currMetaData = metaData;
            // A skipped entry that is last in the list still finishes the list, so the service
            // always gets its completion call.
            if (!metaData.shouldDownload || Downloader.isFileDownloaded(context, metaData.destPath, metaData.md5)) {
                RGPluginsLog.d("RG_AssetBundle: ", "Skipping " + metaData);
                if (isLast) {
                    finishList();
                }
                continue;
            }
            if (metaData.urlInfoFile != null && metaData.destInfoFile != null) {
                // The info file is fetched first, on this same thread, when both its URL and its
                // destination are set.
                NetworkUtil.downloadFileFromURL(metaData.urlInfoFile, metaData.destInfoFile);
            }
            downloader = new Downloader(context, metaData, this);
            // Blocks until the file ends. Every path through download calls onFileDownloadFinish,
            // so the flags below describe this file.
            downloader.download();
            // Cleared so that a later cancelProcess does not target a Downloader that has already
            // finished.
            downloader = null;
            if (isFileCancelled || isFileFailed) {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);
                service.onListDownloadFinish(true, false, isFileCancelled);
                return;
            }
            if (isLast) {
                finishList();
            } else {
                // A file that succeeded but is not the last one is reported with the list not yet
                // complete.
                service.onListDownloadFinish(false, false, false);
            }
        }
    }

    private void finishList() {
        if (shouldShowNotification()) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(1);
            // Replaces the progress notification with completion notification 2.
            manager.notify(2, getNotificationBuilder(DownloadManager.notificationMessage).build());
        }
        service.onListDownloadFinish(false, true, false);
    }

    /**
     * Called by the Downloader when its file has ended.
     */
    void onFileDownloadFinish(boolean isFailed, boolean isCancelledByUser) {
        // Overwritten for each file, so the flags hold only the most recent file's result.
        isFileFailed = isFailed;
        isFileCancelled = isCancelledByUser;
    }

    /**
     * Keeps the progress notification up to date while the app is in the background.
     */
    void onProgress(float progress) {
        if (shouldShowNotification()) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The cast truncates, so 42.7 shows as "Downloading 42%" on a progress bar set to 42
            // of 100.
            manager.notify(1, getNotificationBuilder("Downloading " + (int) progress + "%")
                    .setOngoing(true)
                    .setProgress(100, (int) progress, false)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", getPendingIntentForCancel())
                    .build());
        }
    }

    private PendingIntent getPendingIntentForCancel() {
        Intent cancelIntent = new Intent(context, NotificationActionReceiver.class);
        cancelIntent.setAction("rg_open_notification_cancel");
        // Request code 0 with FLAG_UPDATE_CURRENT means every progress update reuses and refreshes
        // the same PendingIntent instead of creating a new one.
        return PendingIntent.getBroadcast(context, 0, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    void cancelProcess() {
        isCancelled = true;
        // Read once into a local, because the download thread may set the field to null between
        // the check and the call.
        Downloader current = downloader;
        if (current != null) {
            current.cancelDownload(context);
        }
    }

    private boolean shouldShowNotification() {
        return canShowNotification && DownloadManager.isAppInBackground(context);
    }

    private NotificationCompat.Builder getNotificationBuilder(String text) {
        // When the named icon resource isn't found (an id of 0 or below), the system download icon
        // is used instead.
        int smallIconId = Util.getResIDFromName(context, "rg_push_small_icon");
        return new NotificationCompat.Builder(context)
                .setContentTitle(DeviceUtility.getApplicationName(context))
                .setContentText(text)
                .setSmallIcon(smallIconId > 0 ? smallIconId : android.R.drawable.stat_sys_download);
    }
}
