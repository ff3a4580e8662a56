/*
 * Drives the force-update web view and the web dialog through the UnityHost harness on a 1000 by
 * 600 display, checking the layouts, the pages loaded and the messages that reach the game. Each
 * test sends text commands with host.step and then asserts on the lines the host collects in
 * host.output. Replies from page script reach the game asynchronously, so they are awaited with
 * waitForOutput rather than checked at once. The static debug flag that one test turns on is reset
 * after every test.
 */
package com.veldatro.plugins.forceupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.veldatro.plugins.host.UnityHost;
import com.veldatro.plugins.utilities.RGPluginsLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        host.start();
        // The real display size drives the margin arithmetic in the tests: the view's margins are
        // derived from these 1000 and 600 pixels.
        Display display = ((WindowManager) host.app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRealWidth(1000);
        shadowOf(display).setRealHeight(600);
    }

    @After
    public void tearDown() {
        // RGPluginsLog.isDebug is static and outlives the test, so leaving it on would change the
        // logging that later tests see.
        RGPluginsLog.isDebug = false;
    }

    @Test
    public void theForceUpdatePageShowsInsideItsMarginsReportsItsButtonAndShowsAgainAfterAHide() throws Exception {
        // The arguments 80 and 50 give the page 80% of 1000 and 50% of 600 pixels, so the expected
        // margins are (1000-800)/2 = 100 at the sides and (600-300)/2 = 150 at top and bottom.
        host.step("call forceupdate.ForceUpdateWebView showHTMLView @activity 80 50");
        assertTrue(host.output.toString(), host.output.contains("view added: LinearLayout [WebView margins 100,150,100,150]"));
        assertTrue(host.output.contains("web page loading: https://staging.studio.example/forceupdate/forceupdate.html"));
        host.step("js onButtonClicked update");
        assertTrue(host.waitForOutput("unity: RGPluginManager.onWebViewButtonClicked(update)", 3000));
        // hideProgressBar is the call that removes the page's layout, which the next assertion
        // sees as the same LinearLayout leaving.
        host.step("call forceupdate.ForceUpdateWebView hideProgressBar @activity");
        assertTrue(host.output.contains("view removed: LinearLayout [WebView margins 100,150,100,150]"));
        // With 60% of the width, 600 pixels wide, the side margins grow to (1000-600)/2 = 200
        // while top and bottom stay at 150.
        host.step("call forceupdate.ForceUpdateWebView showHTMLView @activity 60 50");
        assertTrue(host.output.contains("view added: LinearLayout [WebView margins 200,150,200,150]"));
        // Marks where the output stands, so that only the lines of the repeated call are compared.
        int shown = host.output.size();
        // Showing again while the view is already up is expected to add nothing and only return
        // null.
        host.step("call forceupdate.ForceUpdateWebView showHTMLView @activity 60 50");
        assertEquals("[returned null]", host.output.subList(shown, host.output.size()).toString());
    }

    @Test
    public void theWebDialogShowsWhenItsPageLoadsAndReportsToTheGame() throws Exception {
        host.step("call forceupdate.WebViewDialog showDialog @activity https://game.example/offer.html 50 80 Shop OnOffer");
        assertTrue(host.output.contains("web page loading: https://game.example/offer.html"));
        // Before the page reports that it has finished, no dialog may be showing, whether or not
        // one has been built.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        host.step("page finished");
        // The dialog appears only once the page has finished loading.
        assertTrue(WebViewDialog.dialog.isShowing());
        host.step("js onButtonClicked buy");
        // The dialog's last two arguments name the game object and the method, so the button reply
        // arrives as Shop.OnOffer.
        assertTrue(host.waitForOutput("unity: Shop.OnOffer(buy)", 3000));

        // Debug logging must be on for the message awaited below to be written to ShadowLog.
        RGPluginsLog.isDebug = true;
        host.step("page error");
        // Polls the log every 20 ms for up to 3 s, because the error is handled off the test
        // thread.
        long end = System.currentTimeMillis() + 3000;
        while (ShadowLog.getLogsForTag("RG_AssetBundle: ").stream()
                .noneMatch(log -> log.msg.endsWith("Message is null, so not sending message to unity"))) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
