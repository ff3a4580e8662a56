/*
 * Checks the progress spinner views on a 1080 by 720 display: the MonsterTrucks and Drones2
 * spinners chosen by setImagesAndLayout, the hoteltran2 bar and its worker thread, and the corner
 * arithmetic of setPosition. setUp writes a 50 by 50 PNG to a temporary folder so that image paths
 * can be passed on host.step command lines. It also clears RGProgressBar's cached static view so
 * that each test builds its own. Tests read the view back from the activity's content frame and
 * inspect its bitmapLeft, bitmapTop and shouldDraw fields directly, using host.waitFor pauses to
 * let the spinner's background work start or stop before asserting.
 */
package com.veldatro.plugins.progressbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldatro.plugins.host.UnityHost;
import com.veldatro.plugins.progressbar.circle.ProgressBarCircle;
import com.veldatro.plugins.progressbar.monstertruck.ProgressBarView_MT;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UnityHost host;
    private String png;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        host.start();
        Display display = ((WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRealWidth(1080);
        shadowOf(display).setRealHeight(720);
        File file = folder.newFile("spinner.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 50 by 50 bitmap is enough, because the position checks depend only on its
            // size.
            Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        png = file.getPath();
        // setImagesAndLayout keeps the first view it made for the rest of the process
        Field view = RGProgressBar.class.getDeclaredField("progressBarView");
        view.setAccessible(true);
        // The target is null because the field is static.
        view.set(null, null);
    }

    /**
     * The last child of the content frame is the most recently added view, which is the spinner
     * just shown.
     */
    private RGProgressBarView shownView() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        return (RGProgressBarView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void monsterTrucksSpinnerShowsAtTheCornerAndHides() throws Exception {
        host.step("call progressbar.RGProgressBar setImagesAndLayout @activity MonsterTrucks " + png + " " + png);
        host.step("call progressbar.RGProgressBar showProgressBar @activity RIGHT_BOTTOM 20");
        assertTrue(host.output.contains("view added: ProgressBarView_MT"));
        RGProgressBarView view = shownView();
        // RIGHT_BOTTOM with margin 20 places the 50-pixel bitmap at 1080 - 50 - 20 = 1010 across
        // and 720 - 50 - 20 = 650 down.
        assertEquals(1080 - 50 - 20, view.bitmapLeft);
        assertEquals(720 - 50 - 20, view.bitmapTop);
        // The running state is checked only after a pause, because the spinner starts running
        // after showProgressBar returns.
        host.waitFor(100);
        assertTrue(RGProgressBar.isProgressBarRunning());
        host.step("call progressbar.RGProgressBar hideProgressBar @activity");
        host.waitFor(100);
        assertFalse(RGProgressBar.isProgressBarRunning());

        // the game's activity is recreated, as on rotation, and shows the spinner again
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // Showing on the new activity is expected to move the same view into that activity's
        // content frame.
        RGProgressBar.showProgressBar(recreated, "CENTER", 0);
        assertEquals(recreated.findViewById(android.R.id.content), view.getParent());
        RGProgressBar.hideProgressBar(recreated);
        // Lets the spinner stop before the test ends.
        host.waitFor(100);
    }

    @Test
    public void drones2SpinnerIsTheCircleView() throws Exception {
        // The layout name Drones2 selects ProgressBarCircle, where MonsterTrucks selected
        // ProgressBarView_MT.
        host.step("call progressbar.RGProgressBar setImagesAndLayout @activity Drones2 " + png + " " + png);
        host.step("call progressbar.RGProgressBar showProgressBar @activity LEFT_TOP 10");
        assertTrue(host.output.contains("view added: ProgressBarCircle"));
        assertTrue(shownView() instanceof ProgressBarCircle);
        // The circle starts drawing asynchronously, so this polls up to 100 times, 20 ms apart.
        for (int i = 0; i < 100 && !shownView().shouldDraw; i++) {
            host.waitFor(20);
        }
        assertTrue(shownView().shouldDraw);
        host.step("call progressbar.RGProgressBar hideProgressBar @activity");
        // Hiding clears shouldDraw at once, with no wait.
        assertFalse(shownView().shouldDraw);
    }

    /**
     * Counts live threads that are running code of an inner or anonymous class of the hoteltran2
     * bar, found by the "$" after its class name. The break counts each thread only once, even if
     * several of its frames match.
     */
    private static int hotelBarThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(com.veldatro.plugins.progressbar.hoteltran2.RGProgressBar.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void hotelBarShowsAndIsDestroyed() throws Exception {
        host.step("call progressbar.hoteltran2.RGProgressBar show @activity " + png + " " + png);
        assertTrue(host.output.contains("view added: ProgressBarView"));
        host.waitFor(50);
        // a second show replaces the bar, and the first bar's thread ends with it
        host.step("call progressbar.hoteltran2.RGProgressBar show @activity " + png + " " + png);
        host.waitFor(100);
        // Exactly one bar thread remains after two shows.
        assertEquals(1, hotelBarThreads());
        host.step("call progressbar.hoteltran2.RGProgressBar destroy @activity");
        assertTrue(host.output.contains("view removed: ProgressBarView"));
        host.waitFor(100);
        // After destroy, no such thread remains.
        assertEquals(0, hotelBarThreads());
    }

    @Test
    public void setPositionPlacesTheBitmapAtEachCorner() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The view takes its two images as byte arrays, here the same PNG twice.
        RGProgressBarView view = new ProgressBarView_MT(host.activity, new byte[][]{
                java.nio.file.Files.readAllBytes(new File(png).toPath()), java.nio.file.Files.readAllBytes(new File(png).toPath())});
        // The mixed-case names check that position matching ignores case.
        String[] positions = {"CENTER", "left_top", "Right_Top", "LEFT_BOTTOM", "RIGHT_BOTTOM"};
        // For a 200 by 100 bitmap with margin 20, CENTER gives (1080-200)/2 = 440 and (720-100)/2
        // = 310, right gives 1080-200-20 = 860, and bottom gives 720-100-20 = 600.
        int[][] expected = {{440, 310}, {20, 20}, {860, 20}, {20, 600}, {860, 600}};
        Locale locale = Locale.getDefault();
        // a Turkish device lower-cases I to a dotless i
        Locale.setDefault(new Locale("tr", "TR"));
        // The locale is restored in finally so that a failed assertion cannot leave the Turkish
        // locale set for later tests.
        try {
            for (int i = 0; i < positions.length; i++) {
                view.setPosition(bitmap, positions[i], 20);
                assertEquals(positions[i], expected[i][0], view.bitmapLeft);
                assertEquals(positions[i], expected[i][1], view.bitmapTop);
            }
        } finally {
            Locale.setDefault(locale);
        }
        // An unknown name changes nothing: a right-bottom placement with margin 5 would give 875
        // and 615, so 860 and 600 are the values left by the loop's last call.
        view.setPosition(bitmap, "middle", 5);
        assertEquals(860, view.bitmapLeft);
        assertEquals(600, view.bitmapTop);
    }
}
