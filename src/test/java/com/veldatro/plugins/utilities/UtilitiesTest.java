/*
 * Exercises the utilities plugin's helpers under Robolectric, partly through a UnityHost that runs
 * text commands the way a game calls the plugin and collects what they show in host.output.
 * Dialog, toast, permission and network-state tests drive Util through host steps and read the
 * resulting output lines or Robolectric's shadows. File, preference, JSON and serialization tests
 * call Util, NetworkUtil and RGPluginsLog directly. Those tests write into a TemporaryFolder or
 * the app's storage. setUp starts a fresh host for every test, and tearDown clears the static
 * debug flag so it cannot carry into the next test.
 */
package com.veldatro.plugins.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.veldatro.plugins.host.LocalServer;
import com.veldatro.plugins.host.UnityHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Each test gets a new folder, deleted afterwards, for the files the helpers write.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UnityHost host;

    @Before
    public void setUp() {
        host = new UnityHost();
        host.start();
    }

    @After
    public void tearDown() {
        // isDebug is static, so a value set by the debug-flag test would otherwise outlive that
        // test.
        RGPluginsLog.isDebug = false;
    }

    @Test
    public void showDialogShowsBothButtonsAndATapClosesIt() throws Exception {
        // The empty last argument is the title, which is why the output has nothing between
        // "dialog:" and the bar.
        host.step("call utilities.Util showDialog @activity 'Hello there' OK Cancel ''");
        assertTrue(host.output.contains("dialog:  | Hello there [OK] [Cancel]"));
        host.step("tap dialog negative");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showToastShowsTheText() throws Exception {
        host.step("call utilities.Util showToast @activity 'Level saved' 0");
        assertTrue(host.output.contains("toast: Level saved"));
    }

    @Test
    public void permissionDialogAsksOnlyWhileNotGranted() throws Exception {
        String call = "call utilities.Util requestForPermission @activity android.permission.READ_PHONE_STATE Phone "
                + "'To keep your progress' Later Allow";
        host.step(call);
        // While the permission is not granted, the first call shows the explanation dialog rather
        // than the system request.
        assertTrue(host.output.contains("dialog: Phone | To keep your progress [Later] [Allow]"));
        // Tapping the neutral button is what sends the system request; the next assertion reads
        // the permissions of that last request.
        host.step("tap dialog neutral");
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        // The permission is still not granted, so the same call brings up the dialog again, and
        // cancelPermissionDialog must dismiss it.
        host.step(call);
        AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
        Util.cancelPermissionDialog();
        assertFalse(asked.isShowing());

        host.step("answer grant");
        host.step(call);
        // Once the permission is granted, the call shows no new dialog, so the latest dialog is
        // still the one from the second call.
        assertEquals(asked, ShadowDialog.getLatestDialog());
    }

    @Test
    public void downloadFileFromURLWritesTheFileOrFails() throws Exception {
        File root = folder.newFolder("www");
        Files.write(new File(root, "pic.png").toPath(), new byte[]{1, 2, 3});
        LocalServer server = new LocalServer(root);
        try {
            // Neither out nor out/sub exists yet, so a successful download must create the parent
            // folders itself.
            String dest = folder.getRoot() + "/out/sub/pic.png";
            assertTrue(NetworkUtil.downloadFileFromURL(server.url("pic.png"), dest));
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dest).toPath()));
            assertFalse(NetworkUtil.downloadFileFromURL(server.url("missing.png"), folder.getRoot() + "/out/missing.png"));
            // A failed download returns false and must leave no partial file at the destination.
            assertFalse(new File(folder.getRoot(), "out/missing.png").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void sendMessageToUnityReachesUnityButAnEmptyMessageDoesNot() throws Exception {
        UnityController.sendMessageToUnity("GameManager", "OnEmpty", "");
        UnityController.sendMessageToUnity("GameManager", "OnHello", "hi");
        // The message can arrive after the call returns, so the test waits up to 2000 ms for it to
        // appear in the output.
        assertTrue(host.waitForOutput("unity: GameManager.OnHello(hi)", 2000));
        // OnEmpty is checked only after OnHello has arrived, so a forwarded empty message would
        // have had time to show.
        assertFalse(host.output.toString().contains("OnEmpty"));
    }

    @Test
    public void debugFlagWritesTheLogFileOnlyWhenSet() throws Exception {
        // the log stream stays open for the rest of a process; this test's app is a new one
        java.lang.reflect.Field stream = RGPluginsLog.class.getDeclaredField("logsFile");
        stream.setAccessible(true);
        // Clearing the static logsFile field drops any stream that an earlier test left open.
        stream.set(null, null);
        File log = new File(Environment.getExternalStorageDirectory(), "RGLogs/ABDownloaderLogs.txt");
        Util.setDebugFlag(false);
        RGPluginsLog.d("quiet line");
        // With the flag off, logging must not even create the log file.
        assertFalse(log.exists());
        Util.setDebugFlag(true);
        RGPluginsLog.d("loud line");
        // Each logged line is written with the "RG_Utils: " prefix.
        assertTrue(Util.readFile(log.getPath()).contains("RG_Utils: loud line"));
    }

    @Test
    public void extractZipFileSkipsAnEntryThatLeavesTheFolder() throws Exception {
        File zip = folder.newFile("assets.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("empty/"));
            out.closeEntry();
            for (String name : new String[]{"levels/one.txt", "../escape.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
                out.closeEntry();
            }
        }
        File dest = new File(folder.getRoot(), "new/out");
        // The destination new/out does not exist yet, so the extraction has to create it.
        assertTrue(Util.extractZipFile(zip.getPath(), dest.getPath(), 1024));
        // The "empty/" entry has no data and must come out as a directory, not a file.
        assertTrue(new File(dest, "empty").isDirectory());
        // Each entry's content is its own name, so the text read back names the entry it came
        // from.
        assertEquals("levels/one.txt", Util.readFile(dest + "/levels/one.txt"));
        // "../escape.txt" would resolve to new/escape.txt, one level above new/out, so that entry
        // must not be written.
        assertFalse(new File(folder.getRoot(), "new/escape.txt").exists());
    }

    @Test
    public void fileHelpersWriteCopyMeasureAndDelete() throws Exception {
        String path = folder.getRoot() + "/a/b/data.txt";
        // The content is 8 + 1 + 8 = 17 bytes, which is the length checked two lines below.
        assertTrue(Util.writeFile(path, "line one\nline two"));
        // readFile joins the lines without their line breaks, so the newline written above does
        // not come back.
        assertEquals("line oneline two", Util.readFile(path));
        assertEquals(17, Util.getFileLength(path));
        String copy = folder.getRoot() + "/a/copy.txt";
        // If each of the 20 copies leaked its two files, the count would grow by 40, so a margin
        // of 10 catches a leak.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertTrue(Util.copyFile(path, copy));
        }
        // each copy closes both of its files
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 10);
        assertEquals("line oneline two", Util.readFile(copy));
        assertEquals("copy.txt", Util.getFileName(copy));
        assertTrue(Util.deleteFile(copy));
        assertFalse(Util.isFileExists(copy));
        // Deleting a file that is already gone returns false.
        assertFalse(Util.deleteFile(copy));
        Util.saveFileInExternalStorage("saves", "slot.txt", "gold=5");
        // The folder and file name given to save are joined into the relative path that the read
        // call takes.
        assertEquals("gold=5", Util.readFileFromExternalStorage("saves/slot.txt"));

        Util.writeFile(new File(host.app.getExternalFilesDir("Docs2"), "note.txt").getPath(), "remember");
        assertEquals("remember", Util.readFileFromExternalStorage(host.app, "Docs2", "note.txt"));
        // Reading from the wrong folder returns null, and the next line checks that the read does
        // not create the file either.
        assertNull(Util.readFileFromExternalStorage(host.app, "Docs", "note.txt"));
        assertFalse(new File(host.app.getExternalFilesDir("Docs"), "note.txt").exists());
    }

    @Test
    public void preferenceAndJsonHelpersKeepValuesAndFallBack() throws Exception {
        Util.putStringInPrefrences(host.app, "game", "name", "Ada");
        // The int helpers take no preferences name, unlike the string and float helpers.
        Util.putIntInSharedPref(host.app, "level", 7);
        Util.putFloatInPrefrences(host.app, "game", "volume", 0.5f);
        assertEquals("Ada", Util.getStringFromPrefrences(host.app, "game", "name", null));
        assertEquals(7, Util.getIntFromSharedPref(host.app, "level"));
        assertEquals(0.5f, Util.getFloatFromPrefrences(host.app, "game", "volume", 1f), 0f);
        // A key that is missing gives back the default passed in, here 3.
        assertEquals(3, Util.getIntFromPrefrences(host.app, "game", "missing", 3));
        assertTrue(Util.isStringValid("Ada"));
        assertFalse(Util.isStringValid(""));
        assertFalse(Util.isStringValid(null));

        JSONObject json = Util.getJsonObject("{\"coins\":2.9,\"vip\":true}");
        Util.putValueInJsonObject(json, "name", "Ada");
        // coins is 2.9 and the int helper gives 2, so the value is truncated, not rounded.
        assertEquals(2, Util.getIntValueFromJson(json, "coins"));
        assertTrue(Util.getBooleanFromJson(json, "vip"));
        assertEquals("Ada", Util.getStringFromJson(json, "name"));
        // A missing int key gives -1, while the string helper on the next line returns the default
        // it is given.
        assertEquals(-1, Util.getIntValueFromJson(json, "missing"));
        assertEquals("none", Util.getStringFromJson(json, "missing", "none"));
        // Text that is not JSON gives null rather than an exception.
        assertNull(Util.getJsonObject("not json"));
    }

    @Test
    public void serializeAndDeserializeRoundTrip() {
        ArrayList<String> saved = new ArrayList<>();
        saved.add("sword");
        Util.serializeObject(host.app, saved, "inventory.bin");
        assertEquals(saved, Util.deserializeObject(host.app, "inventory.bin"));
        Util.deleteSerializedObject(host.app, "inventory.bin");
        // After the stored object is deleted, deserializing returns null.
        assertNull(Util.deserializeObject(host.app, "inventory.bin"));
    }

    @Test
    public void isMobileDataConnectionIsFalseOnlyWhileWifiIsConnected() throws Exception {
        String call = "call utilities.Util isMobileDataConnection @activity";
        host.step(call);
        host.step("network on");
        host.step(call);
        host.step("network off");
        host.step(call);
        // The whole output is exactly these three results, so neither starting the host nor the
        // network steps add lines; only a connected network makes the call return false.
        assertEquals(java.util.Arrays.asList("returned true", "returned false", "returned true"), host.output);
    }

    @Test
    public void readValueFromMetaDataReadsTheManifest() {
        // The expected value is the rg_permissions_required meta-data entry in the test app's
        // manifest.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, Util.readValueFromMetaData(host.app, "rg_permissions_required"));
    }

    @Test
    public void screenSizeAndScaledHeightFollowTheDisplay() {
        Display display = ((WindowManager) host.app.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRealWidth(2048);
        shadowOf(display).setRealHeight(1440);
        assertEquals(2048, Util.getScreenWidth(host.app));
        assertEquals(1440, Util.getScreenHeight(host.app));
        // At a real height of 1440, a height of 150 scales to 300, twice its value.
        assertEquals(300f, Util.getScaledHeight(host.app, 150), 0.01f);
    }
}
