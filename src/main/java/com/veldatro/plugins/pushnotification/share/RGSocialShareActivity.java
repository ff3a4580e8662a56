/*
 * Reads the message and the optional link from its intent and shares them through
 * RGSocialShareManager. With a link it uses the image share; without one it shares plain text.
 */
package com.veldatro.plugins.pushnotification.share;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by a notification's "Share via" action: shows the share picker, whose pick finishes it.
 */
public class RGSocialShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String msgToShare = getIntent().getStringExtra("msgToShare");
        String linkToShare = getIntent().getStringExtra("linkToShare");
        if (linkToShare != null) {
            RGSocialShareManager.shareImage(this, msgToShare, linkToShare, null);
        } else {
            RGSocialShareManager.sharePlainText(this, msgToShare, null);
        }
    }
}
