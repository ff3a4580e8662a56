/*
 * Two HTTP helpers built on HttpURLConnection. The first is a fire-and-forget GET whose only
 * output is a log line. The second is a blocking download that streams a response body into a
 * file. Both catch every exception, log it, and disconnect when done.
 */
package com.veldatro.plugins.utilities;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls for the push server and for files that notifications share.
 */
public final class NetworkUtil implements RGDebugTags {

    /**
     * Sends the GET on its own thread, since callers include the UI thread. Only the status is
     * logged.
     */
    public static void sendGetRequestToURL(final String url, Context context) {
        // Each call starts a fresh thread and returns at once, so the caller never learns the
        // result.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // getResponseCode sends the request and waits for the status; the body is
                    // never read.
                    RGPluginsLog.importantLog("RG_Utils: ", "Server response: " + connection.getResponseCode() + " for " + url);
                } catch (Exception e) {
                    RGPluginsLog.e(e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the calling thread. Returns true only when the server answered 2xx and the file was
     * written.
     */
    public static boolean downloadFileFromURL(String url, String filePath) {
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Integer division keeps the status class: 206 gives 2 and passes, while 304 gives 3
            // and fails.
            if (connection.getResponseCode() / 100 != 2) {
                RGPluginsLog.d("Download failed with " + connection.getResponseCode() + " for " + url);
                return false;
            }
            in = connection.getInputStream();
            // Runs only after a 2xx, so a failed request creates no directories or file.
            Util.createParentDirectories(filePath);
            // false truncates any existing file. If the stream breaks mid-copy, the exception path
            // returns false.
            out = new FileOutputStream(filePath, false);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (Exception e) {
            RGPluginsLog.e(e);
            return false;
        } finally {
            // Runs on every return, including the early false, so the connection is always
            // released.
            Util.closeStream(in);
            Util.closeStream(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
