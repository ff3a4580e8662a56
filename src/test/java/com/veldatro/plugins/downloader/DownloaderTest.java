/*
 * Drives DownloadManager end to end against a LocalServer that serves random files from a
 * temporary www folder, with downloads written to out. Each test writes a JSON list of url,
 * destPath, priority and optional md5, then starts the download through a scripted Unity host. It
 * then waits on the host's output for Unity callback messages, notification lines and the service
 * stop. DownloadManager's static state carries across steps, so tearDown clears the background
 * flag and waits for any running download to end.
 */
package com.veldatro.plugins.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.veldatro.plugins.host.LocalServer;
import com.veldatro.plugins.host.UnityHost;
import com.veldatro.plugins.utilities.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UnityHost host;
    private LocalServer server;
    private File www;
    private File out;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        host.start();
        www = folder.newFolder("www");
        out = folder.newFolder("out");
        server = new LocalServer(www);
        // Unity callbacks appear in the host output as Game.OnStart(...) and Game.OnFinish(...),
        // which the assertions match against.
        DownloadManager.setOnDownloadStartCallback("Game", "OnStart");
        DownloadManager.setOnDownloadFinishCallbackMethod("Game", "OnFinish");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        DownloadManager.setIsAppInBackground(host.app, false);
        // Waits up to 10 seconds so a download still running does not spill into the next test.
        long end = System.currentTimeMillis() + 10000;
        while (DownloadManager.isDownloadInProgress() && System.currentTimeMillis() < end) {
            host.waitFor(50);
        }
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes.
        new Random(size).nextBytes(bytes);
        Files.write(new File(www, name).toPath(), bytes);
        return bytes;
    }

    private String entry(String name, int priority, String md5) {
        // Builds one list entry; the md5 key is left out when md5 is null.
        return "{\"url\":\"" + server.url(name) + "\",\"destPath\":\"" + out + "/" + name + "\",\"priority\":" + priority
                + (md5 == null ? "" : ",\"md5\":\"" + md5 + "\"") + "}";
    }

    private void startDownload(boolean canShowNotification, String... entries) throws Exception {
        String list = folder.getRoot() + "/list.json";
        Util.writeFile(list, "[" + String.join(",", entries) + "]");
        DownloadManager.startDownload(host.activity, list, canShowNotification, true);
        // Runs the host's pending work so the start takes effect before the test begins waiting.
        host.pump();
    }

    private StatusBarNotification[] activeNotifications() {
        return ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    private byte[] downloaded(String name) throws Exception {
        return Files.readAllBytes(new File(out, name).toPath());
    }

    @Test
    public void downloadsAPriorityListByteForByteWithCallbacks() throws Exception {
        // 300000 bytes, large enough that the assertion below expects more than one ranged request
        // for it.
        byte[] big = serve("big.bin", 300000);
        byte[] small = serve("small.bin", 5000);
        byte[] info = serve("info.json", 40);
        startDownload(false, entry("big.bin", 1, null), entry("small.bin", 1, null), entry("info.json", 2, null));
        assertTrue(host.waitForOutput("All files download successfully", 20000));
        assertArrayEquals(big, downloaded("big.bin"));
        assertArrayEquals(small, downloaded("small.bin"));
        assertArrayEquals(info, downloaded("info.json"));
        assertEquals(100f, DownloadManager.getProgress(), 0f);
        String unity = host.output.toString();
        assertTrue(unity.contains("Game.OnStart({\"url\":\"http:\\/\\/127.0.0.1"));
        assertTrue(unity.contains("\"message\":\"Start Download\""));
        assertTrue(unity.contains("\"message\":\"File Download Complete\""));
        // The priority list message carries requestId 1, and the final all-files message carries
        // -1.
        assertTrue(unity.contains("\"message\":\"Priority List Download Complete\",\"requestId\":1,\"isFailed\":false"));
        assertTrue(unity.contains("\"message\":\"All files download successfully\",\"requestId\":-1,\"isFailed\":false"));
        int bigRanges = 0;
        for (String range : server.ranges()) {
            bigRanges += range.startsWith("/big.bin") ? 1 : 0;
        }
        assertTrue(bigRanges > 1);
        assertTrue(host.waitForOutput("service DownloaderService stopped", 10000));
    }

    @Test
    public void aWrongMd5ReportsFailureAndDeletesTheFile() throws Exception {
        serve("small.bin", 5000);
        // With the app in the background and notifications allowed, the failure must still leave
        // no notification behind.
        DownloadManager.setIsAppInBackground(host.app, true);
        startDownload(true, entry("small.bin", 1, "00000000000000000000000000000000"));
        // The entry's md5 is expected to mismatch the served bytes, so the file fails verification
        // and is deleted.
        assertTrue(host.waitForOutput("MD5 mismatch", 10000));
        assertTrue(host.waitForOutput("service DownloaderService stopped", 10000));
        assertTrue(host.output.toString().contains("small.bin\",\"requestId\":1,\"isFailed\":true"));
        assertFalse(new File(out, "small.bin").exists());
        assertFalse(host.isServiceRunning(DownloaderService.class));
        assertEquals(0, activeNotifications().length);
    }

    @Test
    public void anEmptyListOrPathEndsTheServiceAndTheNextListDownloads() throws Exception {
        String list = folder.getRoot() + "/list.json";
        // An empty array and unparseable text must each end with a No files message, requestId 0,
        // and the service stopping. from limits each wait to output written after this start.
        for (String content : new String[]{"[]", "not json"}) {
            int from = host.output.size();
            Util.writeFile(list, content);
            DownloadManager.startDownload(host.activity, list, false, true);
            assertTrue(host.waitForOutput("\"message\":\"No files to download\",\"requestId\":0,\"isFailed\":true", 5000, from));
            assertTrue(host.waitForOutput("service DownloaderService stopped", 10000, from));
            assertFalse(DownloadManager.isDownloadInProgress());
        }
        // An empty path starts nothing, so the next assertion holds right after pump.
        DownloadManager.startDownload(host.activity, "", false, true);
        host.pump();
        assertFalse(DownloadManager.isDownloadInProgress());
        serve("small.bin", 5000);
        // The manager must still accept a new list after those failures.
        startDownload(false, entry("small.bin", 1, null));
        assertTrue(host.waitForOutput("All files download successfully", 10000));
    }

    @Test
    public void isFileDownloadedAndGetMD5AfterADownload() throws Exception {
        serve("small.bin", 5000);
        // The hash is taken from the served source file, so it matches what gets downloaded.
        String md5 = Downloader.getMD5(www + "/small.bin");
        startDownload(false, entry("small.bin", 1, md5));
        assertTrue(host.waitForOutput("All files download successfully", 10000));
        assertTrue(DownloadManager.isFileDownloaded(host.app, out + "/small.bin", md5));
        // A wrong hash makes isFileDownloaded false even though the file exists.
        assertFalse(DownloadManager.isFileDownloaded(host.app, out + "/small.bin", "ffff"));
        // This getMD5 is looked up by the URL the file came from.
        assertEquals(md5, DownloadManager.getMD5(host.app, server.url("small.bin")));
    }

    @Test
    public void cancelFromTheProgressNotificationReachesUnityAndStopsTheService() throws Exception {
        serve("big.bin", 300000);
        // 200 ms per chunk keeps the download running long enough for the tap to land
        // mid-transfer.
        server.delayPerChunk = 200;
        DownloadManager.setIsAppInBackground(host.app, true);
        startDownload(true, entry("big.bin", 1, null));
        assertTrue(host.waitForOutput("notification 1: RG Plugins | Downloading", 5000));
        // Action 0 of progress notification 1 is the cancel action.
        host.step("tap notification 1 action 0");
        assertTrue(host.waitForOutput("Download cancelled by user", 10000));
        assertTrue(host.waitForOutput("service DownloaderService stopped", 10000));
        assertFalse(host.isServiceRunning(DownloaderService.class));
        // The service's static instance must be cleared once it stops.
        assertNull(DownloaderService.instance);
        assertEquals(0, activeNotifications().length);
    }

    @Test
    public void aNetworkFailureInTheBackgroundLeavesOnlyTheRetryNotification() throws Exception {
        serve("big.bin", 300000);
        server.delayPerChunk = 100;
        // Every response is cut short, which outlasts the retries, so the download fails.
        server.cutShort = 100;
        DownloadManager.setIsAppInBackground(host.app, true);
        startDownload(true, entry("big.bin", 1, null));
        assertTrue(host.waitForOutput("notification 1: RG Plugins | Downloading", 5000));
        assertTrue(host.waitForOutput("notification 3: RG Plugins | Error occured in Downloading", 20000));
        host.waitFor(100);
        // Progress notification 1 is removed, and only error notification 3 stays.
        assertEquals(1, activeNotifications().length);
        assertEquals(3, activeNotifications()[0].getId());
    }

    @Test
    public void inTheBackgroundNotificationsShowAndResumeRestartsAfterANetworkFailure() throws Exception {
        byte[] big = serve("big.bin", 300000);
        DownloadManager.setIsAppInBackground(host.app, true);
        server.delayPerChunk = 200;
        startDownload(true, entry("big.bin", 1, null));
        assertTrue(host.waitForOutput("notification 1: RG Plugins | Downloading", 10000));
        // Notification 2 announces completion while in the background.
        assertTrue(host.waitForOutput("notification 2: RG Plugins | Game is Ready to Play", 20000));
        assertTrue(host.waitForOutput("service DownloaderService stopped", 10000));

        server.delayPerChunk = 0;
        serve("small.bin", 5000);
        // With the network off, the next start fails and raises notification 3 with a Resume
        // Download action, even though this start asked for no notifications.
        host.setNetwork(false);
        // Clears the completion notification left by the first download.
        DownloadManager.cancelNotification(host.app);
        startDownload(false, entry("small.bin", 1, null));
        assertTrue(host.waitForOutput("notification 3: RG Plugins | Error occured in Downloading | actions: [Resume Download]", 10000));

        host.setNetwork(true);
        int resumed = host.output.size();
        // Tapping Resume removes notification 3 and restarts the list. resumed limits the waits to
        // output written after the tap.
        host.step("tap notification 3 action 0");
        assertTrue(host.output.contains("notification 3 gone"));
        assertTrue(host.waitForOutput("All files download successfully", 10000, resumed));
        assertEquals(5000, new File(out, "small.bin").length());
        // the restart keeps the saved choice of no notifications
        assertFalse(host.output.subList(resumed, host.output.size()).toString().contains("Game is Ready to Play"));
        // The first download's file is untouched by the second list.
        assertArrayEquals(big, downloaded("big.bin"));
    }

    @Test
    public void downloadTestProbeSendsARangedRequest() throws Exception {
        serve("big.bin", 300000);
        // DownloadTest.Start issues a single probe request; the assertion expects exactly the
        // range 0-8000.
        DownloadTest.Start(server.url("big.bin"), out + "/probe.bin");
        long end = System.currentTimeMillis() + 5000;
        while (server.ranges().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("[/big.bin bytes=0-8000]", server.ranges().toString());
    }

    @Test
    public void prioritiesDownloadInOrderOverAGapFromTheUserPriorityOn() throws Exception {
        serve("third.bin", 10);
        serve("first.bin", 10);
        serve("zero.bin", 10);
        // Priorities 3, 0 and 1, with no 2 in between. With no start priority given, priority 0 is
        // skipped and 1 runs before 3.
        startDownload(false, entry("third.bin", 3, null), entry("zero.bin", 0, null), entry("first.bin", 1, null));
        assertTrue(host.waitForOutput("All files download successfully", 10000));
        List<String> requests = server.requests();
        assertTrue(requests.indexOf("/first.bin") < requests.indexOf("/third.bin"));
        assertFalse(requests.contains("/zero.bin"));
        assertFalse(new File(out, "zero.bin").exists());
        assertTrue(host.waitForOutput("service DownloaderService stopped", 10000));

        int from = host.output.size();
        // The extra argument 0 starts from priority 0 and reuses the same list file, so zero.bin
        // now downloads before first.bin. lastIndexOf looks only at this second run.
        DownloadManager.startDownload(host.activity, folder.getRoot() + "/list.json", false, true, 0);
        assertTrue(host.waitForOutput("All files download successfully", 10000, from));
        requests = server.requests();
        assertTrue(requests.lastIndexOf("/zero.bin") < requests.lastIndexOf("/first.bin"));
        assertTrue(new File(out, "zero.bin").exists());
    }

    @Test
    public void aBrokenRangeResumesWhereItStoppedUntilItsTryCountRunsOut() throws Exception {
        byte[] small = serve("small.bin", 5000);
        final List<Boolean> failures = new ArrayList<>();
        // Records each file's isFailed in place of the queue's own handling.
        QueueDownloader queue = new QueueDownloader(host.app, null) {
            @Override
            void onFileDownloadFinish(boolean isFailed, boolean isCancelledByUser) {
                failures.add(isFailed);
            }
        };
        FileMetaData meta = new FileMetaData(server.url("small.bin"), out + "/small.bin", 1, 5000, true, null);
        // The next two responses are cut short.
        server.cutShort = 2;
        new Downloader(host.app, meta, queue).download();
        // Each cut response delivers half its range, and the Downloader asks for the rest. 0-4999
        // breaks at 2500, 2500-4999 breaks at 3750, and the third range completes, so the file is
        // whole.
        assertEquals("[/small.bin bytes=0-4999, /small.bin bytes=2500-4999, /small.bin bytes=3750-4999]",
                server.ranges().toString());
        assertArrayEquals(small, downloaded("small.bin"));

        // Every response now breaks, so this run uses up its whole try count.
        server.cutShort = 100;
        new Downloader(host.app, meta, queue).download();
        // Three ranges from the first run plus five tries in this one.
        assertEquals(3 + 5, server.ranges().size());
        // The first run succeeded and the second failed.
        assertEquals("[false, true]", failures.toString());
        // A failed file leaves the static reschedule flag set.
        assertTrue(Downloader.shouldRescheduleDownload);
    }
}
