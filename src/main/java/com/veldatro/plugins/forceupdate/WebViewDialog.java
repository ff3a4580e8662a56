package com.veldatro.plugins.forceupdate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.UnityController;
import com.veldatro.plugins.utilities.Util;

/**
 * It Handle WebView from Native side
 */

public class WebViewDialog extends WebViewClient {

    /**
     * Reference of dialogs
     */
    protected static AlertDialog dialog;

    /**
     * Reference of webview objects
     */
    protected static WebView webView;

    /**
     * Width of Native Browser's View
     */
    private static int dialogWidth;

    /**
     * Height of Native Browser's View
     */
    private static int dialogHeight;

    /**
     * Unity Namespace object
     */
    private static String unityGameObject;

    /**
     * Function name, to make response
     */
    private static String unityFunction;

    /**
     * To create the Dialog
     *
     * @param context interface of the current state of the application environment
     */
    public static AlertDialog createDialog(Context context, String urlAddress) {

        // One instance serves as both the page client and the JavaScript bridge, so load callbacks
        // and button clicks share the static Unity target.
        WebViewDialog myWebViewClient = new WebViewDialog();
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(myWebViewClient, "Android");
        webView.setWebViewClient(myWebViewClient);
        webView.loadUrl(urlAddress);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(webView);
        builder.setCancelable(false);
        // This local dialog is separate from the static field; showDialog stores the returned
        // dialog there, and onPageFinished shows it.
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses the size computed in showDialog, so that size must be set before this call.
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        return dialog;
    }

    /**
     * To dismiss the dialog
     */
    public static void dismissDialog() {

        // Safe to call before any dialog exists; only a showing dialog is cancelled.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * To show the dialog
     *
     * @param context          interface of the current state of the application environment.
     * @param urlAddress       web address
     * @param heightPercentage Height of the dialog box.
     * @param widthPercentage  Width of the dialog box.
     */
    public static void showDialog(Context context, String urlAddress, int heightPercentage, int widthPercentage, String unityGameObject, String unityFunction) {
        try {
            // Closes any previous dialog before its static reference is replaced.
            dismissDialog();
            RGPluginsLog.d("WebViewDialog.showDialog()->>urlAddress:" + urlAddress);
            RGPluginsLog.d("WebViewDialog.showDialog()->>heightPercentage:" + heightPercentage);
            RGPluginsLog.d("WebViewDialog.showDialog()->>widthPercentage:" + widthPercentage);
            // Percentages of the screen size, for example 1920 * 50 / 100 = 960 px.
            dialogWidth = Util.getScreenWidth(context) * widthPercentage / 100;
            dialogHeight = Util.getScreenHeight(context) * heightPercentage / 100;
            // Stored statically so the page callbacks report to the most recent caller.
            WebViewDialog.unityGameObject = unityGameObject;
            WebViewDialog.unityFunction = unityFunction;
            // A non-Activity context fails this cast, and the catch then reports an empty result
            // to Unity.
            Activity activity = (Activity) context;
            dialog = createDialog(context, urlAddress);

        } catch (Exception e) {

        	// Uses the parameters passed in, so the failure reaches the caller even if the static
        	// fields were not yet set.
        	UnityController.sendMessageToUnity(unityGameObject, unityFunction, "");
            e.printStackTrace();
        }
    }

    /**
     * To get the javascript messages
     * @param data data
     */
    @JavascriptInterface
    public void onButtonClicked(String data){
        Log.d("TAG", "onButtonClicked: " + data);
        UnityController.sendMessageToUnity(unityGameObject, unityFunction, data);
    }

    /**
     * To get callback once loading complete
     *
     * @param view WebView object
     * @param url  URL
     */
    public void onPageFinished(final WebView view, final String url) {

        // The dialog is shown only after the page has loaded, and only if showDialog stored it.
        if (dialog != null) {
            RGPluginsLog.d("WebViewDialog.onPageFinished()->>Web View Load Complete");
            // The size is applied again before show, because the size set on the dialog in
            // createDialog may not take effect.
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
            dialog.show();
        }
    }

    /**
     * To receive any error on loading in Deprecated API
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

    	Log.d("TAG", "Received error in Deprecated API, Web View");
        // Load errors report an empty payload, the same one showDialog's catch sends.
        UnityController.sendMessageToUnity(unityGameObject, unityFunction, "");
    }

    /**
     * To receive any error on loading in New API
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

        Log.d("TAG", "Received error in New API, Web View");
        UnityController.sendMessageToUnity(unityGameObject, unityFunction, "");
    }
}
