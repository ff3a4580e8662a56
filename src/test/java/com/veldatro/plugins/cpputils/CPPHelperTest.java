/*
 * Runs CPPHelper through a scripted Unity host. Starting the checker reports the network as
 * connected to native code, and a network change reports it as disconnected. stopCheckerThread
 * must then end the checker thread within fifteen seconds.
 */
package com.veldatro.plugins.cpputils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.veldatro.plugins.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CPPHelperTest {

    /**
     * Finds the checker by any stack frame in a nested class of CPPHelper, whose names start with
     * CPPHelper$. Returns null if none is running.
     */
    private static Thread checkerThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(CPPHelper.class.getName() + "$")) {
                    return thread;
                }
            }
        }
        return null;
    }

    @Test
    public void theNetworkStateReachesNativeCodeUntilTheCheckerStops() throws Exception {
        UnityHost host = new UnityHost();
        host.start();
        host.step("call cpputils.CPPHelper startCheckerThread @activity");
        assertTrue(host.output.contains("native: setNetworkConnected(true)"));
        host.step("network off");
        host.step("call cpputils.CPPHelper onNetworkChange @activity");
        assertTrue(host.output.contains("native: setNetworkConnected(false)"));

        // Gives the checker time to be running before it is looked up.
        host.waitFor(100);
        Thread checker = checkerThread();
        assertNotNull(checker);
        CPPHelper.stopCheckerThread();
        checker.join(15000);
        assertFalse(checker.isAlive());
    }
}
