/*
 * Pushes network connectivity and the advertising ID into native code through the two native
 * setters. startCheckerThread reports the current connectivity, then starts a background loop that
 * rechecks and reports it at a growing interval until stopCheckerThread clears shouldRunThread.
 * onNetworkChange reports connectivity at once and resets the interval, so the shared static
 * timeToSleep is read by the loop and written by both. initilizeAdvertiserId looks up the ID on
 * its own thread and sends it only if a lookup result comes back.
 */
package com.veldatro.plugins.cpputils;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

public class CPPHelper {

    /**
     * Set true when the checker thread is started, and cleared by stopCheckerThread.
     */
    private static volatile boolean shouldRunThread;

    /**
     * Sleep interval in milliseconds. Each loop pass adds 500 before sleeping, so the waits run
     * 10500, 11000, 11500 and so on until onNetworkChange sets it back to 10000.
     */
    private static int timeToSleep = 10000;

    public static native void setNetworkConnected(boolean isConnected);
    public static native void setAdvertiserId(String advertiserId);

    /**
     * The advertising ID lookup blocks, so it runs on a new thread. Error is caught as well as
     * Exception, so any failure only prints a trace and no ID is sent.
     */
    private static void initilizeAdvertiserId() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Util.context);
                    // Only a non-null Info is used; the ID it returns is passed through as is,
                    // even if it is null.
                    if (adInfo != null) {
                        String advertisingId = adInfo.getId();
                        CPPHelper.setAdvertiserId(advertisingId);
                    }
                } catch (Error e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //------------------------------------------- NETWORK CHANGE BLOCK ----------------------------------------

    public static void onNetworkChange(Context context) {
        try {
            // Resetting here restarts the interval growth, so the checker's next sleep is 10500
            // ms. A sleep already in progress is not cut short.
            timeToSleep = 10000;
            setNetworkConnected(Util.isNetworkConnected(context));
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startCheckerThread() {
        startCheckerThread(Util.context);
    }

    public static void startCheckerThread(final Context context) {
        // Connectivity is reported before the running check, so a repeated call still refreshes
        // the native value.
        setNetworkConnected(Util.isNetworkConnected(context));

        // If the flag is already set, this call only logs and starts no second thread.
        if (shouldRunThread) {
            RGPluginsLog.d("Network Check Thread is already running");
        } else {
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {

                    while (shouldRunThread==true) {

                        try {
                            timeToSleep = timeToSleep+500;
                            // An interrupted sleep only prints a trace; the loop still reports
                            // connectivity and goes on.
                            Thread.sleep(timeToSleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // After stopCheckerThread, the loop finishes its current sleep and sends
                        // this one last report before it sees the cleared flag.
                        setNetworkConnected(Util.isNetworkConnected(context));
                    }
                }
            });

            // The flag is set before start so the loop's first condition test passes.
            shouldRunThread = true;
            thread.start();
        }
    }

    public static void stopCheckerThread() {
        // The loop does not stop at once; it exits at its next condition check, after its current
        // sleep and report.
        shouldRunThread = false;
    }

    //----------------------------------- NETWORK CHANGE BLOCK ----------------------------------------
}
