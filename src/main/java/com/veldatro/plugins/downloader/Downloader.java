/*
 * Downloads one file by splitting it into at most three byte ranges, each fetched by a
 * DownloaderThread that reports back through onThreadFinish, while the calling thread sleeps in
 * waitForRanges and reports progress every half second. The size comes from the metadata or,
 * failing that, from a HEAD request, and the destination file is recreated before any range
 * starts. A range that stops short is restarted from where it stopped until its try count runs
 * out; after that all ranges are told to stop, and the download counts as a network error or a
 * refusal. The result reaches the QueueDownloader through onFileDownloadFinish, after the static
 * serverResponse and shouldRescheduleDownload have been set. This object's monitor guards the
 * range count, the thread list and the error flags, and notifyAll wakes the waiting thread.
 */
package com.veldatro.plugins.downloader;

import android.content.Context;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @Description Downloads one file in byte ranges, each on its own DownloaderThread, and checks it
 *              against its MD5.
 */
class Downloader implements ThreadCompleteListener, RGDebugTags {
    /**
     * Set while a file downloads, so the manager can tell and cancel it.
     */
    static volatile Downloader instance;
    /**
     * The failure message that the service passes on to the listener.
     */
    static volatile String serverResponse = "";
    /**
     * True when the network failed, so the service waits and resumes; false for a refusal or a
     * wrong MD5.
     */
    static volatile boolean shouldRescheduleDownload;

    private static final int MAX_THREADS = 3;
    /**
     * The range count is fileSize / MIN_RANGE_SIZE, clamped to between 1 and MAX_THREADS. So a
     * file under 128 KiB gets one range, one under 192 KiB gets two, and anything larger gets
     * three.
     */
    private static final int MIN_RANGE_SIZE = 64 * 1024;
    /**
     * The wait in waitForRanges lasts this many milliseconds, so progress and speed are reported
     * about twice a second.
     */
    private static final int REPORT_INTERVAL = 500;

    String destPath;
    Context context;
    /**
     * Read by waitForRanges and finishWithMD5Check for the progress percentage and the speed.
     */
    volatile long downloadedBytes;
    /**
     * Speed is averaged over the time since this start, so it is not the current rate.
     */
    long startTime;
    /**
     * Cleared at the start of each download; its message goes into the network-error text.
     */
    volatile Exception exceptionDuringDownload;

    private final FileMetaData metaData;
    private final QueueDownloader queueDownloader;
    private final List<DownloaderThread> threads = new ArrayList<DownloaderThread>();
    /**
     * Attempts started but not yet finished. onThreadFinish decrements it and a retry increments
     * it again under the same lock, so waitForRanges never sees zero between the two.
     */
    private int runningRanges;
    private boolean isNetworkError;
    private boolean isRefused;
    /**
     * Volatile because cancelDownload sets it from another thread while download and the range
     * threads read it.
     */
    private volatile boolean isCancelled;

    Downloader(Context context, FileMetaData metaData, QueueDownloader queueDownloader) {
        this.context = context;
        this.metaData = metaData;
        this.queueDownloader = queueDownloader;
        this.destPath = metaData.destPath;
    }

    /**
     * Downloads the file on the calling thread and tells the QueueDownloader how it ended.
     */
    void download() {
        // Published so the manager can cancel this download; it is cleared again before any result
        // is reported.
        instance = this;
        exceptionDuringDownload = null;
        startTime = System.currentTimeMillis();
        // Example: with no size in the metadata, a HEAD request that gets a 404 yields 0 and
        // isRefused. If the server can't be reached the result is -1. A 2xx reply without a length
        // also yields -1 from getContentLength and is treated like an unreachable server.
        int fileSize = metaData.fileSize > 0 ? metaData.fileSize : getFileSizeFromServer();
        if (fileSize > 0 && !isCancelled) {
            // Recreates the destination so that the bytes of an earlier attempt are gone before
            // any range starts.
            Util.deleteFile(destPath);
            Util.createFile(destPath);
            startRanges(fileSize);
            waitForRanges(fileSize);
        }
        instance = null;
        // A cancellation wins over every other outcome and is reported as both failed and
        // cancelled.
        if (isCancelled) {
            serverResponse = "Download cancelled by user";
            queueDownloader.onFileDownloadFinish(true, true);
        } else if (fileSize <= 0 || isRefused || isNetworkError) {
            // A negative size means the server was never reached. A 2xx reply whose length is 0
            // sets neither flag and takes the refusal path.
            isNetworkError = isNetworkError || fileSize < 0;
            // Only network errors ask the service to retry later, and only on those is the partial
            // file kept.
            shouldRescheduleDownload = isNetworkError;
            if (!isNetworkError) {
                Util.deleteFile(destPath);
            }
            serverResponse = getFailureMessage();
            queueDownloader.onFileDownloadFinish(true, false);
        } else {
            finishWithMD5Check();
        }
    }

    private void finishWithMD5Check() {
        String md5 = getMD5(destPath);
        if (metaData.md5 != null && !metaData.md5.isEmpty() && !metaData.md5.equalsIgnoreCase(md5)) {
            RGPluginsLog.d("RG_AssetBundle: ", "MD5 mismatch for " + destPath + ": " + md5);
            Util.deleteFile(destPath);
            shouldRescheduleDownload = false;
            serverResponse = "MD5 mismatch for " + metaData.url;
            queueDownloader.onFileDownloadFinish(true, false);
        } else {
            Util.putStringInPrefrences(context, "rg_downloader_md5", metaData.url, md5);
            reportProgress(100f, downloadedBytes);
            queueDownloader.onFileDownloadFinish(false, false);
        }
    }

    private String getFailureMessage() {
        if (isNetworkError) {
            return exceptionDuringDownload != null ? "Network error: " + exceptionDuringDownload.getMessage()
                    : "Internet is not connected";
        }
        return "Server refused the download of " + metaData.url;
    }

    /**
     * Asks the server for the file's length. Returns 0 for a refusal, -1 when the server could not
     * be reached.
     */
    private int getFileSizeFromServer() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(metaData.url).openConnection();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                isRefused = true;
                return 0;
            }
            return connection.getContentLength();
        } catch (Exception e) {
            exceptionDuringDownload = e;
            RGPluginsLog.e("RG_AssetBundle: ", e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private synchronized void startRanges(int fileSize) {
        // Example: 200000 bytes / 65536 = 3 ranges, so rangeSize = ceil(200000 / 3) = 66667. That
        // gives 0–66666, 66667–133333 and 133334–199999, with endByte inclusive and the last range
        // clipped to the file size.
        int threadCount = Math.max(1, Math.min(MAX_THREADS, fileSize / MIN_RANGE_SIZE));
        int rangeSize = (fileSize + threadCount - 1) / threadCount;
        for (int i = 0; i < threadCount; i++) {
            ThreadJsonData range = new ThreadJsonData();
            range.url = metaData.url;
            range.fileName = destPath;
            range.startByte = i * rangeSize;
            range.endByte = Math.min(fileSize, (i + 1) * rangeSize) - 1;
            range.threadId = i;
            startRange(range, 0);
        }
    }

    private synchronized void startRange(ThreadJsonData range, int tryCount) {
        DownloaderThread thread = new DownloaderThread(range, this);
        thread.tryCount = tryCount;
        threads.add(thread);
        // Counted before the thread starts. Its onThreadFinish is synchronized and can only run
        // once this method has released the lock.
        runningRanges++;
        thread.start();
    }

    /**
     * Reports progress and speed until every range has ended or the download is cancelled.
     */
    private synchronized void waitForRanges(int fileSize) {
        while (runningRanges > 0 && !isCancelled) {
            try {
                // wait releases the lock so onThreadFinish and cancelDownload can run; their
                // notifyAll ends the wait early.
                wait(REPORT_INTERVAL);
            } catch (InterruptedException e) {
                RGPluginsLog.e("RG_AssetBundle: ", e);
            }
            // Example: 50000 of 200000 bytes gives 25%. The cap keeps the value at most 100 even
            // if the byte count overshoots.
            reportProgress(Math.min(100f, downloadedBytes * 100f / fileSize), downloadedBytes);
        }
    }

    private void reportProgress(float progress, long bytes) {
        DownloaderService service = DownloaderService.instance;
        if (service != null) {
            service.updateProgress(progress);
            // Elapsed time is at least 1 ms, which avoids a division by zero. Example: 1024000
            // bytes in 2000 ms gives 1000 KB / 2 s = 500 KB/s.
            long elapsed = Math.max(1, System.currentTimeMillis() - startTime);
            service.updateSpeed(bytes / 1024f / (elapsed / 1000f));
        }
        queueDownloader.onProgress(progress);
    }

    /**
     * A range that ended short of its last byte starts again from where it stopped until its try
     * count runs out.
     */
    @Override
    public synchronized void onThreadFinish(DownloaderThread thread, boolean isError, boolean isStopped) {
        runningRanges--;
        threads.remove(thread);
        // Ranges that were stopped, or that ended during a cancellation, are only counted off. A
        // range counts as unfinished while its startByte has not passed endByte.
        if (!isStopped && !isCancelled && thread.startByte <= thread.endByte) {
            if (!thread.isTryCountExceeds()) {
                RGPluginsLog.d("RG_AssetBundle: ", "Retrying " + thread);
                ThreadJsonData rest = new ThreadJsonData();
                rest.url = thread.urlString;
                rest.fileName = thread.filePath;
                rest.startByte = thread.startByte;
                rest.endByte = thread.endByte;
                rest.totalDownloadedBytes = thread.totalDownlaodedBytes;
                rest.threadId = thread.id;
                // The new attempt resumes at the thread's current startByte and inherits its try
                // count, so tries add up across restarts.
                startRange(rest, thread.tryCount);
            } else if (isError || thread.totalDownlaodedBytes > 0) {
                // An exception, or a server that broke off; one that sent nothing refused
                isNetworkError = true;
                stopThreads();
            } else {
                isRefused = true;
                stopThreads();
            }
        }
        // Wakes waitForRanges after every finish, including retries, so it rechecks the range
        // count and the cancel flag at once.
        notifyAll();
    }

    private synchronized void stopThreads() {
        for (DownloaderThread thread : threads) {
            thread.shouldStopThread = true;
        }
    }

    void cancelDownload(Context context) {
        RGPluginsLog.d("RG_AssetBundle: ", "Cancelling download of " + destPath);
        synchronized (this) {
            // Setting the flag under the lock and calling notifyAll makes waitForRanges return
            // straight away, without waiting for the ranges to report that they stopped.
            isCancelled = true;
            stopThreads();
            notifyAll();
        }
    }

    static String getSavedMD5(Context context, String url) {
        // Returns the hash that finishWithMD5Check stored for this URL, or null if there is none.
        return Util.getStringFromPrefrences(context, "rg_downloader_md5", url, null);
    }

    static boolean isFileDownloaded(Context context, String fileName, String md5) {
        // A null expected MD5 always gives false, so an entry without a hash is never treated as
        // already downloaded.
        return md5 != null && Util.isFileExists(fileName) && md5.equalsIgnoreCase(getMD5(fileName));
    }

    /**
     * Lower-case hex MD5 of the file, or null when it can't be read.
     */
    static String getMD5(String filePath) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(filePath);
            // Reads the file in 8 KB chunks so memory use doesn't grow with the file size. Each
            // digest byte becomes two lower-case hex digits, 32 characters in all. Any exception,
            // such as a missing file, gives null.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ENGLISH, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            RGPluginsLog.e("RG_AssetBundle: ", e);
            return null;
        } finally {
            Util.closeStream(in);
        }
    }
}
