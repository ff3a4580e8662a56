/*
 * Holds one range's inputs. Both byte bounds are inclusive: Downloader.startRanges sets endByte to
 * the range's last byte.
 */
package com.veldatro.plugins.downloader;

/**
 * One byte range of a file, as a DownloaderThread takes it.
 */
class ThreadJsonData {
    String url;
    String fileName;
    int startByte;
    int endByte;
    int totalDownloadedBytes;
    int threadId;
}
