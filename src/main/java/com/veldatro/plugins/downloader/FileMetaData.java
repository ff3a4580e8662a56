package com.veldatro.plugins.downloader;

/**
 * @Description Data structure for each file.
 */
public class FileMetaData {
    /**
     * Fields are public and named as the JSON keys Gson fills. The service groups files by
     * priority and downloads the levels from the user's priority up.
     */
    public int priority;
    public int fileSize;
    public String url;
    public String destPath;
    public String destInfoFile;
    public String urlInfoFile;
    public String md5;
    /**
     * Gson creates this class through the constructor that takes no arguments, so a JSON entry
     * without shouldDownload yields true.
     */
    public boolean shouldDownload = true;
    public boolean isVersionChanged = false;

    public FileMetaData() {
    }

    /**
     * @param url
     * @param destPath
     * @param priority
     * @param fileSize
     * @param md5
     * @param shouldDownload
     * @Description Constructor
     */
    public FileMetaData(String url, String destPath, int priority,
            int fileSize, boolean shouldDownload, String md5) {
        super();
        this.url = url;
        this.destPath = destPath;
        this.priority = priority;
        this.fileSize = fileSize;
        this.shouldDownload = shouldDownload;
        this.md5 = md5;
    }

    // Getters

    public String getDestInfoFile() {
        return destInfoFile;
    }

    public String getDestPath() {
        return destPath;
    }

    public int getPriority() {
        return priority;
    }

    public int getSize() {
        return fileSize;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlInfoFile() {
        return urlInfoFile;
    }

    public boolean isShouldDownload() {
        return shouldDownload;
    }

    @Override
    public String toString() {
        return "FileMetaData [url=" + url + ", destPath=" + destPath
                + ", destInfoFile=" + destInfoFile + ", urlInfoFile="
                + urlInfoFile + ", md5=" + md5 + ", priority=" + priority
                + ", fileSize=" + fileSize + ", shouldDownload="
                + shouldDownload + ", isVersionChanged=" + isVersionChanged
                + "]";
    }

}
