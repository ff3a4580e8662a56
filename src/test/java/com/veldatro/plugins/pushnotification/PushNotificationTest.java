/*
 * Exercises RGPushNotification and RGLocalNotification end to end on the UnityHost harness:
 * registration with GCM and ADM, how each push category is shown, scheduled and local
 * notifications, taps, swipes, sharing and the stored registration id. A LocalServer serves a copy
 * of the plugin's notification image from a temporary folder and records the request paths it
 * receives, acting as both the registration endpoint and the source of image URLs. Pushes are
 * delivered as "message=" payloads with host.push followed by host.pump. What the system shows is
 * read from Robolectric's NotificationManager shadow or from the lines in host.output. The tests
 * see id 1 for high-priority notifications, 2 for remote ones and 3 for local ones.
 */
package com.veldatro.plugins.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.amazon.device.messaging.ADM;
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
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UnityHost host;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        host.start();
        File www = folder.newFolder("www");
        // The image is copied so that the server can serve it as /pic.png.
        Files.copy(Paths.get("src/main/res/drawable/rg_push_notification_image.png"), new File(www, "pic.png").toPath());
        server = new LocalServer(www);
        // Pushes show only while the game is in the background, as
        // aPushInTheForegroundShowsNothing checks, so every test starts from that state.
        RGPushNotification.setIsGameInBackground(host.app, true);
    }

    @After
    public void tearDown() {
        // Stops the server so that it does not outlive the test.
        server.stop();
    }

    /**
     * Polls the server's recorded requests every 20 ms for up to 5 s and returns the first one
     * whose path starts with the prefix, or null if none arrived in time.
     */
    private String waitForRequest(String start) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (String request : server.requests()) {
                if (request.startsWith(start)) {
                    return request;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void push(String payload) throws Exception {
        // The payload goes in under the key "message", and pumping runs the receiver before the
        // caller asserts.
        host.push("message=" + payload);
        host.pump();
    }

    private Notification shown(int id) {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    private int shownCount() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts active notifications, so a notification that replaced another under the same id
        // counts only once.
        return manager.getActiveNotifications().length;
    }

    @Test
    public void registerForGCMSendsTheTokenToTheServerAndUnity() throws Exception {
        // Without Play services installed, registration is expected to return null and open the
        // store page instead.
        shadowOf(host.app.getPackageManager()).removePackage("com.google.android.gms");
        assertNull(RGPushNotification.registerForGCM(host.activity, "sender-1", "game-42", server.url("")));
        host.pump();
        assertTrue(host.output.contains("intent for another app: android.intent.action.VIEW market://details?id=com.google.android.gms"));
        host.installPackage("com.google.android.gms", "Google Play services");
        // Once the package exists, the same call returns the token, which both Unity and the
        // server receive.
        String token = RGPushNotification.registerForGCM(host.activity, "sender-1", "game-42", server.url(""));
        assertTrue(host.waitForOutput("unity: RGPluginManager.OnPushNotificationRegistration(" + token + ")", 3000));
        String request = waitForRequest("/enterDetailsAndroid1.0.php?app=1.0&dev=");
        // The token is sent as reg, and the game id comes last as gid.
        assertTrue(request, request.contains("&reg=" + token + "&imi="));
        assertTrue(request, request.endsWith("&gid=game-42"));
        // Only one request in all, so the failed first attempt sent nothing.
        assertEquals(1, server.requests().size());
    }

    @Test
    public void unregisterFromGCMTellsTheListenerEvenAsTheFirstCall() throws Exception {
        Field listener = RGPushNotification.class.getDeclaredField("listener");
        listener.setAccessible(true);
        // Clearing the static listener makes the first unregister run with no registration before
        // it.
        listener.set(null, null);
        RGPushNotification.unregisterFromGCM(host.app);
        RGPushNotification.registerForGCM(host.activity, "sender-1", "game-42", server.url(""));
        RGPushNotification.unregisterFromGCM(host.app);
        // Both unregisters, the one before and the one after a registration, must log success.
        assertEquals(2, ShadowLog.getLogsForTag("RG_PushNotification: ").stream()
                .filter(log -> log.msg.endsWith("Unregistered from GCM Successfully")).count());
    }

    @Test
    public void registerForADMSendsTheIdThatADMMadeAndUnregisterDropsIt() throws Exception {
        RGPushNotification.registerForADM(host.app, "game-42", server.url(""));
        host.pump();
        // A new ADM object reads back the id that the earlier registration produced.
        String id = new ADM(host.app).getRegistrationId();
        String request = waitForRequest("/enterDetailsAndroid1.0.php");
        assertTrue(request, request.contains("&reg=" + id + "&") && request.endsWith("&gid=game-42"));
        // The id is also saved in preferences under rg_reg_id, and unregistering removes it.
        assertEquals(id, Util.getStringFromPref(host.app, "rg_reg_id"));
        RGPushNotification.unregisterFromADM(host.app);
        host.pump();
        assertNull(Util.getStringFromPref(host.app, "rg_reg_id"));
    }

    @Test
    public void aBackgroundPushShowsInItsCategorysStyle() throws Exception {
        push("{\"category\":\"message\",\"message\":\"Energy is full\",\"pushData\":\"energy\"}");
        // The message, url and reward categories use BigTextStyle, while the two image categories
        // use BigPictureStyle.
        assertTrue(host.output.contains("notification 2: 1 New Message | Energy is full | BigTextStyle"));
        push("{\"category\":\"url\",\"message\":\"New levels\",\"url\":\"https://game.example/levels\"}");
        assertTrue(host.output.contains("notification 2: 1 New Message | New levels | BigTextStyle"));
        push("{\"category\":\"reward\",\"message\":\"Free gems\",\"pushData\":\"gems=5\"}");
        assertTrue(host.output.contains("notification 2: 1 New Message | Free gems | BigTextStyle"));
        // image_local names a bundled image, while image_url fetches its image from the server, as
        // the request check below confirms.
        push("{\"category\":\"image_local\",\"message\":\"Look\",\"imageNameLocal\":\"rg_push_large_icon.png\"}");
        assertTrue(host.output.contains("notification 2: 1 New Message | Look | BigPictureStyle"));
        push("{\"category\":\"image_url\",\"message\":\"Sale\",\"imageUrl\":\"" + server.url("pic.png") + "\"}");
        assertTrue(host.output.contains("notification 2: 1 New Message | Sale | BigPictureStyle"));
        assertTrue(server.requests().contains("/pic.png"));
        // All five remote pushes used id 2, so each one replaced the last and only one remains.
        assertEquals(1, shownCount());

        push("{\"category\":\"message\",\"message\":\"Tell friends\",\"canShare\":true,\"msgToShare\":\"Join me\"}");
        // canShare adds a Share via action.
        assertTrue(host.output.contains("notification 2: 1 New Message | Tell friends | BigTextStyle | actions: [Share via]"));

        push("{\"category\":\"message\",\"message\":\"Boss is here\",\"highPriority\":\"yes\"}");
        // highPriority gives id 1, Cancel and Open Game actions, and the ongoing flag, which lets
        // it survive the swipe in aSwipeClearsTheCountAndTheSavedData.
        assertTrue(host.output.contains("notification 1: 1 New Message | Boss is here | BigTextStyle | actions: [Cancel] [Open Game]"));
        assertTrue((shown(1).flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void aPushInTheForegroundShowsNothing() throws Exception {
        RGPushNotification.setIsGameInBackground(host.app, false);
        push("{\"category\":\"message\",\"message\":\"Energy is full\"}");
        assertEquals(0, shownCount());
    }

    @Test
    public void aPushWithADisplayTimeAheadShowsWhenItsAlarmFiresWithoutBlockingTheMainThread() throws Exception {
        // The display time is an absolute epoch time in milliseconds, here half a second ahead.
        long displayTime = System.currentTimeMillis() + 500;
        push("{\"category\":\"image_url\",\"message\":\"Later\",\"imageUrl\":\"" + server.url("pic.png") + "\","
                + "\"canShare\":true,\"msgToShare\":\"Join me\",\"linkToShare\":\"" + server.url("pic.png") + "\","
                + "\"displayTime\":\"" + displayTime + "\"}");
        // Nothing shows before the display time, because the push is held for an alarm.
        assertEquals(0, shownCount());
        // Each chunk of the image now takes 1.5 s to arrive, so a download on the main thread
        // would hold up pump.
        server.delayPerChunk = 1500;
        // Sleeping 600 ms puts the alarm's due time, 500 ms after the push, in the past, so the
        // next pump fires it.
        Thread.sleep(600);
        long start = System.currentTimeMillis();
        host.pump();
        assertTrue(host.output.contains("alarm fires"));
        // pump returning in under a second shows that the slow image fetch runs off the main
        // thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
        // The notification appears once the delayed download completes, within the 6 s allowed.
        assertTrue(host.waitForOutput("notification 2: 1 New Message | Later | BigPictureStyle | actions: [Share via]", 6000));
    }

    @Test
    public void localNotificationsShowWhenDueUnlessCancelled() throws Exception {
        RGLocalNotification.showLocalNotification_Message(host.app, "Come back", "msg-data", 11, 300);
        RGLocalNotification.showLocalNotification_URL(host.app, "Read news", "https://game.example/news", "url-data", 12, 300);
        // Cancelling id 12 before it is due means Read news never shows, as the last assertion
        // checks.
        RGLocalNotification.cancelLocalNotification(host.app, 12);
        host.pump();
        // Straight after scheduling, nothing is shown yet.
        assertEquals(0, shownCount());
        assertTrue(host.waitForOutput("notification 3: 1 New Message | Come back | BigTextStyle", 3000));
        RGLocalNotification.showLocalNotification_Image(host.app, "Chest", "rg_push_notification_image.png", "img-data", 13, 100);
        // The image notification reuses local id 3 and is shown in BigPictureStyle.
        assertTrue(host.waitForOutput("notification 3: 1 New Message | Chest | BigPictureStyle", 3000));
        assertFalse(host.output.toString().contains("Read news"));
    }

    @Test
    public void tappingANotificationOpensTheGameOrUrlAndHandsItsDataOnce() throws Exception {
        RGLocalNotification.showLocalNotification_Message(host.app, "Come back", "msg-data", 11, 0);
        // Even with a delay of 0 the notification arrives asynchronously, so the test waits for it
        // to show.
        host.waitForOutput("notification 3:", 2000);
        host.step("tap notification 3");
        assertTrue(host.output.contains("the game opens"));
        assertTrue(host.waitForOutput("unity: RGPluginManager.OnLocalNotificationOpened(msg-data)", 3000));
        // The data comes back as JSON with pushClicked set.
        assertEquals("{\"pushClicked\":true,\"pushData\":\"msg-data\"}", RGPushNotification.getDataForLocalNotification(host.app));
        // A second read returns null, because the data is handed over only once.
        assertNull(RGPushNotification.getDataForLocalNotification(host.app));

        push("{\"category\":\"url\",\"message\":\"New levels\",\"url\":\"https://game.example/levels\",\"pushData\":\"levels\"}");
        host.step("tap notification 2");
        // A url push opens its link in another app as well as reporting to Unity.
        assertTrue(host.output.contains("intent for another app: android.intent.action.VIEW https://game.example/levels"));
        assertTrue(host.waitForOutput("unity: RGPluginManager.OnRemoteNotificationOpened(levels)", 3000));
        assertEquals("{\"pushClicked\":true,\"pushData\":\"levels\"}", RGPushNotification.getDataForRemoteNotification(host.app));
        assertNull(RGPushNotification.getDataForRemoteNotification(host.app));

        push("{\"category\":\"reward\",\"message\":\"Free gems\",\"pushData\":\"gems=5\"}");
        host.step("tap notification 2");
        // Each category reports through its own Unity method and is read back through its own
        // getter.
        assertTrue(host.waitForOutput("unity: RGPluginManager.OnRewardNotificationOpened(gems=5)", 3000));
        assertEquals("{\"pushClicked\":true,\"pushData\":\"gems=5\"}", RGPushNotification.getDataForReward(host.app));
        assertNull(RGPushNotification.getDataForReward(host.app));
        // The taps removed every notification.
        assertEquals(0, shownCount());
    }

    @Test
    public void aSwipeClearsTheCountAndTheSavedData() throws Exception {
        RGLocalNotification.showLocalNotification_Message(host.app, "Come back", "msg-data", 11, 0);
        assertTrue(host.waitForOutput("notification 3:", 2000));
        // Showing the local notification adds to its count and saves its data to a file.
        assertEquals(1, Util.getIntFromSharedPref(host.app, "rg_notification_count_local"));
        assertTrue(Util.deserializeObject(host.app, "local_notification_file.bin") instanceof PushNotificationData);
        host.step("swipe notification 3");
        // A swipe resets the count to zero and deletes the saved data.
        assertEquals(0, Util.getIntFromSharedPref(host.app, "rg_notification_count_local"));
        assertNull(Util.deserializeObject(host.app, "local_notification_file.bin"));

        push("{\"category\":\"message\",\"message\":\"Energy is full\",\"pushData\":\"energy\"}");
        assertEquals(2, Util.getIntFromSharedPref(host.app, "rg_notification_count_remote"));
        host.step("swipe notification 2");
        assertEquals(0, Util.getIntFromSharedPref(host.app, "rg_notification_count_remote"));
        assertEquals(0, shownCount());

        push("{\"category\":\"message\",\"message\":\"Boss is here\",\"highPriority\":\"yes\"}");
        push("{\"category\":\"message\",\"message\":\"Energy is full\",\"pushData\":\"energy\"}");
        host.step("swipe notification 2");
        // The high-priority notification on id 1 survives the swipe of id 2.
        assertEquals(1, shownCount());
        // Action 0 of id 1 is Cancel, which removes it.
        host.step("tap notification 1 action 0");
        assertEquals(0, shownCount());
    }

    @Test
    public void withNotificationsOffNoLocalNotificationIsScheduled() {
        // With notifications turned off, scheduling a local notification sets no alarm at all.
        RGPushNotification.setPushNotificationState(host.app, false);
        RGLocalNotification.showLocalNotification_Message(host.app, "Come back", "msg-data", 11, 0);
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void shareViaListsTheTargetsAndAPickSendsTextAndImage() throws Exception {
        // Two apps that accept images make the share dialog offer a choice.
        host.installApp("com.example.chat", "Chat", "image/*");
        host.installApp("com.example.mail", "Mail", "image/*");
        push("{\"category\":\"message\",\"message\":\"Tell friends\",\"canShare\":true,\"msgToShare\":\"Join me\","
                + "\"linkToShare\":\"" + server.url("pic.png") + "\"}");
        host.step("tap notification 2 action 0");
        assertTrue(host.output.contains("activity RGSocialShareActivity started"));
        // The dialog lists Chat then Mail, so item 1 picks Mail.
        assertTrue(host.output.contains("dialog: Share via |  items: <Chat> <Mail>"));
        host.step("tap dialog item 1");
        // The shared image is written to external storage under this name before it is sent.
        String image = Util.getExternalStoragePath() + "/RG Plugins.png";
        assertTrue(new File(image).length() > 0);
        assertTrue(host.output.toString(), host.output.contains("intent for another app: android.intent.action.SEND to "
                + "com.example.mail/.ShareActivity type image/* STREAM=" + Uri.fromFile(new File(image)) + " TEXT=Join me"));
    }

    @Test
    public void payloadsWithoutTheirCategorysFieldShowNothing() throws Exception {
        // Each payload lacks what its category needs: the first has no category, the url push has
        // no url, the reward has no pushData, and the last display time is not a number.
        push("{\"message\":\"No category\"}");
        push("{\"category\":\"url\",\"message\":\"No url\"}");
        push("{\"category\":\"reward\",\"message\":\"No data\"}");
        push("{\"category\":\"message\",\"message\":\"Soon\",\"displayTime\":\"5s\"}");
        assertEquals(0, shownCount());
        AlarmManager alarmManager = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        // None of these payloads scheduled an alarm either.
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aStoredRegistrationIdIsDroppedOnlyWhenVersionCodeAndNameBothChanged() throws Exception {
        // The private methods are reached through reflection, and because they are static the
        // calls take a null target.
        Method store = RGPushNotification.class.getDeclaredMethod("storeRegId", Context.class, String.class);
        Method read = RGPushNotification.class.getDeclaredMethod("getRegistrationId", Context.class);
        store.setAccessible(true);
        read.setAccessible(true);
        store.invoke(null, host.app, "stored-id");
        assertEquals("stored-id", read.invoke(null, host.app));

        SharedPreferences prefs = host.app.getSharedPreferences("RGPushNotification", Context.MODE_PRIVATE);
        // A different stored version code on its own keeps the id.
        prefs.edit().putInt("appVersion", 5).commit();
        assertEquals("stored-id", read.invoke(null, host.app));
        prefs.edit().putString("PROPERTY_APP_VERSION_NAME", "0.9").commit();
        // Once the stored version name differs as well, the id is dropped.
        assertNull(read.invoke(null, host.app));
    }
}
