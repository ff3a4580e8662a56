/*
 * Checks SocialClass sharing on the UnityHost harness: a text share that offers a chooser, a text
 * share that goes straight to its only target, an image share, and the Social_Share activity's
 * bundled video. setUp installs a chat app that accepts text, images and video, and some tests
 * install more targets. The send intents that leave the app are read back from host.output,
 * including their target, type, stream and extras.
 */
package com.veldatro.plugins.socialshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.veldatro.plugins.host.UnityHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SocialShareTest {
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        host.start();
        // Every test has at least this one target for each type.
        host.installApp("com.example.chat", "Chat", "text/*", "image/*", "video/*");
    }

    @Test
    public void shareTextOffersEveryTargetAndStartsThePickedOne() throws Exception {
        host.installApp("com.example.mail", "Mail", "text/*");
        host.step("call socialshare.SocialClass OnSocialShareText @activity 'Play with me' Invite null");
        // With two text targets the chooser lists both, and tapping item 1 sends to Mail.
        assertTrue(host.output.contains("dialog: Choose App to share |  items: <Chat> <Mail>"));
        host.step("tap dialog item 1");
        assertTrue(host.output.toString(), host.output.contains(
                "intent for another app: android.intent.action.SEND to com.example.mail type text/* SUBJECT=Invite TEXT=Play with me"));
    }

    @Test
    public void shareTextWithOneTargetStartsItDirectly() throws Exception {
        host.step("call socialshare.SocialClass OnSocialShareText @activity 'Play with me' Invite null");
        // With only the chat app able to take text, the send intent starts without a dialog.
        assertTrue(host.output.toString(), host.output.contains(
                "intent for another app: android.intent.action.SEND to com.example.chat type text/* SUBJECT=Invite TEXT=Play with me"));
    }

    @Test
    public void shareImageTextSendsTheFile() throws Exception {
        host.step("call socialshare.SocialClass OnSocialShareImageText @activity Look Screenshot /tmp/shot.png null");
        // The path is sent as a file URI in STREAM, with the subject and text as extras.
        assertTrue(host.output.toString(), host.output.contains("intent for another app: android.intent.action.SEND to "
                + "com.example.chat type image/* STREAM=file:///tmp/shot.png SUBJECT=Screenshot TEXT=Look"));
    }

    @Test
    public void theShareActivitySharesTheBundledVideo() throws Exception {
        // The activity is started from the application context, not from an activity, so it needs
        // the new-task flag.
        host.app.startActivity(new Intent(host.app, Social_Share.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        File video = new File(host.app.getExternalCacheDir(), "VideoShare.mp4");
        // The asset is copied byte for byte into the external cache before it is shared.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/game_video.mp4")), Files.readAllBytes(video.toPath()));
        assertTrue(host.output.toString(), host.output.contains("intent for another app: android.intent.action.SEND to "
                + "com.example.chat type video/* STREAM=" + Uri.fromFile(video) + " SUBJECT=Video Share TEXT=Video"));
    }
}
