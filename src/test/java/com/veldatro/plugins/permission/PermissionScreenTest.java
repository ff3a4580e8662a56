/*
 * Walks the PermissionManager screen through its dialogs on the UnityHost harness: the first
 * explanation, the system request, a plain denial, a denial that leads to the settings, and a case
 * where the permission is already granted. Each test starts the screen with a host.step call,
 * answers the dialogs and the permission request with further steps, and checks the dialog text
 * and requested permissions printed to host.output. setUp clears PermissionManager's static
 * permission map through reflection so that every test starts from the manifest again. The game is
 * told to start through a message to RGPermissionPlugin, which is awaited because it arrives
 * asynchronously.
 */
package com.veldatro.plugins.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.veldatro.plugins.host.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionScreenTest {
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        // each test's app is a new process, which reads the manifest's permissions anew
        Field permissionsMap = PermissionManager.class.getDeclaredField("permissionsMap");
        // The field is private, so access must be opened before it can be cleared.
        permissionsMap.setAccessible(true);
        // The target is null because the field is static; writing null leaves nothing from an
        // earlier test's reads.
        permissionsMap.set(null, null);
        host = new UnityHost();
        host.start();
    }

    @Test
    public void theScreenAsksAndStartsTheGameOnceGranted() throws Exception {
        host.step("call permission.PermissionManager startActivity @activity");
        assertTrue(host.output.contains("activity PermissionManagerActivity started"));
        // The explanation lists both permissions, each with its own reason, and offers only OK.
        assertTrue(host.output.toString(), host.output.contains("dialog: Permissions needed | The game needs these permissions to run:"
                + "\nStorage: Lets the game save its downloaded files on this device.\nPhone: Lets the game tell this device apart,"
                + " so your progress stays yours. [OK]"));
        host.step("tap dialog positive");
        // Tapping OK requests both permissions in one request, in this order.
        assertTrue(host.output.contains("permission asked: android.permission.WRITE_EXTERNAL_STORAGE,android.permission.READ_PHONE_STATE"));
        host.step("answer grant");
        assertTrue(host.waitForOutput("unity: RGPermissionPlugin.StartGame(StartGameFromAndroid)", 3000));
    }

    @Test
    public void aDenialOffersTheSettingsAndQuitClosesTheGame() throws Exception {
        host.step("call permission.PermissionManager startActivity @activity");
        host.step("tap dialog positive");
        host.step("answer never");
        // After this answer the dialog names only Storage, so only that permission is expected to
        // block the game, and the way forward is the app settings rather than a new request.
        assertTrue(host.output.toString(), host.output.contains("dialog: Permissions denied | Please allow these permissions in the app"
                + " settings to play:\nStorage: Lets the game save its downloaded files on this device. [App Settings] [Quit]"));
        host.step("tap dialog negative");
        // Quit finishes the game's activity.
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void retryAfterAFirstDenialAsksAgainAndStartsTheGameOnceGranted() throws Exception {
        host.step("call permission.PermissionManager startActivity @activity");
        host.step("tap dialog positive");
        host.step("answer deny");
        // A plain denial ends with a dialog whose buttons are Retry and Quit.
        assertTrue(host.output.get(host.output.size() - 1), host.output.get(host.output.size() - 1).endsWith("[Retry] [Quit]"));
        // Output from here on belongs to the Retry tap alone.
        int asked = host.output.size();
        host.step("tap dialog positive");
        List<String> retried = host.output.subList(asked, host.output.size());
        // The retry asks only for the storage permission, the one the denial named.
        assertTrue(retried.toString(), retried.contains("permission asked: android.permission.WRITE_EXTERNAL_STORAGE"));
        // the Retry's own request is the only one: no empty answer brings back the denial
        assertTrue(retried.toString(), retried.contains("dialog closed"));
        assertFalse(retried.toString(), retried.stream().anyMatch(line -> line.startsWith("dialog: ")));
        host.step("answer grant");
        assertTrue(host.waitForOutput("unity: RGPermissionPlugin.StartGame(StartGameFromAndroid)", 3000));
    }

    @Test
    public void withTheRequiredPermissionGrantedTheGameStartsAtOnce() throws Exception {
        // Only storage is granted, and that alone is expected to let the game start.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.step("call permission.PermissionManager startActivity @activity");
        assertTrue(host.waitForOutput("unity: RGPermissionPlugin.StartGame(StartGameFromAndroid)", 3000));
        // No permission screen activity is started in this case.
        assertTrue(shadowOf(host.app).getNextStartedActivity() == null);
    }
}
