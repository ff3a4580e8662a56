/*
 * Shows one shared WebView, which loads a fixed force-update page, centred over the activity's
 * content view, and removes it again. Button taps in the page come back through the "Android"
 * JavaScript bridge and are forwarded to Unity. getWebView builds the WebView lazily once and
 * keeps it in a static field, so showHTMLView and hideProgressBar both act on that same instance.
 * showHTMLView wraps it in a full-screen transparent LinearLayout whose margins come from screen
 * percentages. hideProgressBar takes that wrapper, or a bare WebView, out of the content view on
 * the UI thread.
 */
package com.veldatro.plugins.forceupdate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

/**
 * This class handle the WebView
 */
public class ForceUpdateWebView {

    /**
     * WebView object
     */
    private static WebView webView;

    /**
     * To get the webview
     *
     * @param context context
     * @return webview object
     */
    public static View getWebView(Context context) {

        // The WebView is built only on the first call. Later calls return the same instance with
        // its current page state, still tied to the context passed the first time.
        if (webView == null) {
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            // A fresh instance serves as the bridge object, so page JavaScript can call
            // Android.onButtonClicked.
            webView.addJavascriptInterface(new ForceUpdateWebView(), "Android");
            webView.loadUrl("https://staging.studio.example/forceupdate/forceupdate.html");
        }
        return webView;
    }

    /**
     * Removes the first WebView in the content view, or the layout that holds it
     * @param context context
     */
    public static void hideProgressBar(Context context) {

        try {

            ViewGroup decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            if (webView != null) {
                final ViewGroup layout = decorView.findViewById(android.R.id.content);
                // Posting runs the removal on the UI thread through the layout's message queue.
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            // This matches either a WebView added straight to the content view or
                            // the LinearLayout that showHTMLView wraps around the shared WebView.
                            // Only the first match is removed, and the WebView stays inside the
                            // removed wrapper.
                            if (layout.getChildAt(i) instanceof WebView || layout.getChildAt(i) == webView.getParent()) {
                                layout.removeViewAt(i);
                                layout.postInvalidateDelayed(100);
                                break;
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To show the HTML View
     */
    public static void showHTMLView(final Context context, final int width, final int height) {

        Activity activity = (Activity) context;
        // View changes must happen on the UI thread, so the whole attach step runs there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Activity activity = (Activity) context;
                ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();

                ViewGroup contentView = decorView.findViewById(android.R.id.content);

                // Nothing to do while the layout that holds the WebView is shown. After a hide the
                // WebView still hangs in the removed layout, so it is taken out before it is added.
                if (contentView.indexOfChild((View) getWebView(context).getParent()) < 0) {
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }

                    // Left and right margins are equal, and so are top and bottom. Example: a
                    // screen width of 1080 with width 80 gives (1080 - 864) / 2 = 108 px on each
                    // side, and a width of 100 gives zero margins.
                    int leftMargin = (((Util.getScreenWidth(context) - (width * Util.getScreenWidth(context) / 100)) / 2));
                    int topMargin = (((Util.getScreenHeight(context) - (height * Util.getScreenHeight(context) / 100)) / 2));
                    int rightMargin = (((Util.getScreenWidth(context) - (width * Util.getScreenWidth(context) / 100)) / 2));
                    int bottomMargin = (((Util.getScreenHeight(context) - (height * Util.getScreenHeight(context) / 100)) / 2));

                    LinearLayout linearLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    linearLayout.setLayoutParams(layoutParams);
                    linearLayout.setBackgroundColor(Color.TRANSPARENT);
                    linearLayout.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    webViewParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                    // getWebView returns the same instance checked above, now without a parent, so
                    // addView accepts it.
                    linearLayout.addView(getWebView(context), webViewParams);
                    contentView.addView(linearLayout);
                }
            }
        });
    }

    /**
     * To get the javascript messages
     * @param data data
     */
    @JavascriptInterface
    public void onButtonClicked(String data){
        Log.d("TAG", "onButtonClicked: " + data);
        // The raw string from the page goes to onWebViewButtonClicked on Unity's RGPluginManager
        // object. The WebView invokes this method on its own background thread, not the UI thread.
        UnityController.sendMessageToUnity("RGPluginManager", "onWebViewButtonClicked", data);
    }
}
