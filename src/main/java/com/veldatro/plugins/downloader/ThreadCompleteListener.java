/*
 * Callback through which a DownloaderThread hands back each attempt, with flags for an error and
 * for a requested stop.
 */
package com.veldatro.plugins.downloader;

/**
 * Told when a DownloaderThread ends an attempt at its range.
 */
interface ThreadCompleteListener {

    void onThreadFinish(DownloaderThread thread, boolean isError, boolean isStopped);
}
