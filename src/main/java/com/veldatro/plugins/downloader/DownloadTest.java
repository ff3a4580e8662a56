/*
 * Probes a URL with one ranged GET request on a new thread and logs only the HTTP response code.
 * The file name is stored in ThreadJsonData but is never written to. Start returns as soon as the
 * thread is launched.
 */
package com.veldatro.plugins.downloader;

import com.veldatro.plugins.utilities.RGPluginsLog;

import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTest {

    public static void Start(String strUrl, String strFileName) {


        final ThreadJsonData threadJsonData = new ThreadJsonData();
        threadJsonData.fileName = strFileName;
        threadJsonData.url = strUrl;
        threadJsonData.startByte = 0;
        // HTTP byte ranges include both ends, so 0 to 8000 asks for 8001 bytes.
        threadJsonData.endByte = 8000;




        Thread downloadThread = new Thread(new Runnable() {

            @Override
            public void run() {

                HttpURLConnection httpUrlConnection = null;
                try {

                    URL url = new URL(threadJsonData.url);
                    httpUrlConnection = (HttpURLConnection) url.openConnection();
                    // For these values the header reads "bytes=0-8000".
                    httpUrlConnection.setRequestProperty("Range", "bytes=" + threadJsonData.startByte + "-"
                            + threadJsonData.endByte);
                    httpUrlConnection.setRequestProperty("Connection", "keep-alive");
                    httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data");
                    // Both the connect and read timeouts are 10 seconds, so a stalled server fails
                    // the probe instead of hanging the thread.
                    httpUrlConnection.setConnectTimeout(10000);
                    httpUrlConnection.setReadTimeout(10000);
                    httpUrlConnection.connect();

                    // A server that honours the range answers 206; one that ignores it answers 200
                    // with the full body, which is never read.
                    RGPluginsLog.d("RG_AssetBundle: ", "Response, "+ httpUrlConnection.getResponseCode());

                }catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    // The connection is null here only if opening it failed, for example when the
                    // URL could not be parsed. Otherwise it is disconnected on both success and
                    // error.
                    if (httpUrlConnection != null) {
                        httpUrlConnection.disconnect();
                    }
                }


            }
        });

        // start download thread
        downloadThread.start();


    }
}
