/*
 * Downloads one byte range of a URL into a file with an HTTP Range request, writing each chunk at
 * its own offset so several of these threads can fill one file. StartDownload does the work,
 * either on this thread through run or when called directly. It moves startByte forward as bytes
 * land, so calling it again after a failure asks only for the rest of the range. Every call,
 * whether it ends normally, by exception or with no network, adds one to tryCount and calls
 * onThreadFinish on the listener. That listener is also the Downloader whose downloadedBytes total
 * the thread adds to.
 */
package com.veldatro.plugins.downloader;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * @Description Download Threads.
 */
class DownloaderThread extends Thread implements RGDebugTags {
    /**
     * Compared with tryCount in isTryCountExceeds; a stop request sets tryCount straight to this
     * value so the thread counts as used up.
     */
    private static final int MAX_TRY_COUNT = 5; // per thread
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIME_OUT = 5000;
    /**
     * One direct buffer of 524288 bytes per call, reused for every read.
     */
    private static final int BUFFER_SIZE = 512 * 1024;
    /**
     * Inclusive range sent in the Range header; startByte doubles as the next write offset and
     * grows as data arrives.
     */
    int startByte, endByte;
    int totalDownlaodedBytes;
    String urlString;
    String filePath;
    int id = 0;
    boolean isErrorInDownload;
    boolean isThreadAlive = true;
    int tryCount = 0;
    private ThreadCompleteListener listener;
    private Downloader downloader;
    /**
     * Checked once per read in the copy loop, so a stop takes effect after the current read
     * returns.
     */
    boolean shouldStopThread;

    /**
     * Rebuilds a thread from stored ThreadJsonData, carrying over its range, byte count and id.
     */
    public DownloaderThread(ThreadJsonData threadJsonData,
            ThreadCompleteListener threadCompleteListener) {

        this(threadJsonData.url, threadJsonData.fileName,
                threadJsonData.startByte, threadJsonData.endByte,
                threadJsonData.totalDownloadedBytes,
                threadJsonData.threadId, threadCompleteListener);
    }

    /**
     * @param url
     * @param fileName
     * @param startByte
     * @param endByte
     * @param totalDownlaodedBytes
     * @param threadId
     * @param listener
     * @Description Constructor
     */
    public DownloaderThread(String url, String fileName, int startByte,
            int endByte, int totalDownlaodedBytes, int threadId,
            ThreadCompleteListener listener) {
        this.urlString = url;
        this.startByte = startByte;
        this.endByte = endByte;
        this.filePath = fileName;
        this.id = threadId;
        this.totalDownlaodedBytes = totalDownlaodedBytes;
        this.listener = listener;
        // The listener must be a Downloader, or this cast throws ClassCastException.
        this.downloader = (Downloader) listener;
    }

    /**
     * @Description Starts download of chunk, got assigned by its parent Thread
     */
    public void StartDownload() {
        isThreadAlive = true;
        isErrorInDownload = false;
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        if (Util.isNetworkConnected(downloader.context)) {
            RGPluginsLog.d("RG_AssetBundle: ", "Starting Thread: " + id);
            try {
                URL url = new URL(urlString);
                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                // Uses the current startByte, so a second call resumes where the last one stopped,
                // e.g. bytes=1048576-2097151 after the first 1048576 bytes of a 0-2097151 range.
                connection.setRequestProperty("Range", "bytes=" + startByte
                        + "-" + endByte);
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("Content-Type",
                        "multipart/form-data");
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(READ_TIME_OUT);
                connection.connect();
                int responseCode = connection.getResponseCode();
                // Any status outside 200-299 ends the attempt here, though the finally block still
                // counts the try and calls the listener.
                if (responseCode / 100 != 2) {
                    RGPluginsLog.d("RG_AssetBundle: ", "Error in Network Connection");
                    return;
                }
                inputStream = connection.getInputStream();
                ReadableByteChannel readableByteChannel = Channels
                        .newChannel(inputStream);
                Util.createFile(filePath);
                // Mode "rw" lets several threads write their own regions of the same file without
                // truncating it.
                randomAccessFile = new RandomAccessFile(filePath, "rw");
                FileChannel fileChannel = randomAccessFile.getChannel();
                RGPluginsLog.d("RG_AssetBundle: ",
                        "Content length: " + connection.getContentLength()
                        + ", Thread ID: " + id);
                ByteBuffer buffer = ByteBuffer
                        .allocateDirect(BUFFER_SIZE);
                while (true) {
                    final long bytesRead = readableByteChannel
                            .read(buffer);
                    if (bytesRead < 0) {
                        break;
                    }
                    // Tested after the read, so bytes from that last read are dropped rather than
                    // written.
                    if (shouldStopThread) {
                        isErrorInDownload = true;
                        tryCount = MAX_TRY_COUNT;
                        break;
                    }
                    if (bytesRead > 0) {
                        ((Buffer) buffer).flip();
                        // Seeking before every write places this chunk at its own offset even if
                        // another thread moved the shared file position.
                        fileChannel.position(startByte);
                        fileChannel.write(buffer);
                        startByte += bytesRead;
                        totalDownlaodedBytes += bytesRead;
                        // Locks on the Downloader because every thread of that download adds to
                        // the same counter.
                        synchronized (downloader) {
                            downloader.downloadedBytes += bytesRead;
                        }
                        ((Buffer) buffer).clear();
                    } else {
                        RGPluginsLog
                                .d("RG_AssetBundle: ",
                                        "Less Than 0 bytes read from url, Read Bytes: "
                                        + bytesRead);
                        // A read of zero bytes ends the copy loop for this call.
                        Thread.sleep(1);
                        break;
                    }
                }
                if (RGPluginsLog.isDebug) {
                    RGPluginsLog
                            .d("RG_AssetBundle: ",
                                    " Time Elapsed for Thread: "
                                    + id
                                    + " : "
                                    + ((System.currentTimeMillis() - downloader.startTime) / 1000.0f));
                }

            } catch (Exception exception) {
                downloader.exceptionDuringDownload = exception;
                RGPluginsLog.e("RG_AssetBundle: ", exception);
                isErrorInDownload = true;
            } finally {
                // Runs on every path out of the try, including the early return for a bad status.
                tryCount += 1;
                isThreadAlive = false;
                listener.onThreadFinish(this, isErrorInDownload,
                        shouldStopThread);
                Util.closeStream(inputStream);
                Util.closeStream(randomAccessFile);
            }

        } else {
            // With no network the attempt still counts as a try and is reported as an error.
            RGPluginsLog.d("RG_AssetBundle: ", "Internet is not Connected for Thread : " + id);
            isThreadAlive = false;
            isErrorInDownload = true;
            tryCount += 1;
            listener.onThreadFinish(this, isErrorInDownload, shouldStopThread);
        }
    }

    /**
     * @return boolean
     * @Description returns true if the try count of the thread reaches the
     *              max try count
     */
    public boolean isTryCountExceeds() {
        return tryCount >= MAX_TRY_COUNT;
    }

    @Override
    public void run() {
        // StartDownload already clears isThreadAlive in its own finally or else branch; this keeps
        // the flag false after run returns.
        isThreadAlive = true;
        StartDownload();
        isThreadAlive = false;
    }

    @Override
    public String toString() {
        return "DownloaderThread [id=" + id + ", startByte=" + startByte
                + ", endByte=" + endByte + ", urlString=" + urlString
                + ", fileName=" + filePath + ", isErrorInDownload="
                + isErrorInDownload + ", isThreadAlive=" + isThreadAlive
                + ", tryCount=" + tryCount + "]";
    }
}
