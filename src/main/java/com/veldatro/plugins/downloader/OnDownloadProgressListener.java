/*
 * Callbacks through which the service reports a download's start, its progress, its speed in KB
 * per second, and its final result with a failure flag and the request id.
 */
package com.veldatro.plugins.downloader;

import java.io.Serializable;

/**
 * Receives the download's progress and results. Serializable, because it reaches the service as
 * an Intent extra.
 */
public interface OnDownloadProgressListener extends Serializable {

    void onNetowrkSpeedUpdate(float speedKBPerSec);

    void onProgressUpdate(float progress);

    void onDownloadStart(String requestUrl, String destinationPath, String message, int requestId);

    void onDownloadProcessFinish(String requestUrl, String destinationPath, String message, int requestId,
            boolean isFailed);
}
