/*
 * Checks that RGVideoPlayer shows a clip in a VideoSurfaceView placed over the activity, reports
 * whether it is playing through pause and resume, and removes the view and releases its
 * MediaPlayer when the clip ends or is stopped. The tests issue plugin calls through a UnityHost
 * and find the view with shownVideo. The second test plays a clip in a newly built activity and
 * checks that the clip's end is handled against that activity, not the first one.
 */
package com.veldatro.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.veldatro.plugins.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * This assumes the player adds its view as the decor view's last child; any other last child
     * makes the cast throw.
     */
    private static VideoSurfaceView shownVideo(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return (VideoSurfaceView) decor.getChildAt(decor.getChildCount() - 1);
    }

    @Test
    public void playPauseResumeAndStopTheVideoView() throws Exception {
        UnityHost host = new UnityHost();
        host.start();
        host.step("call videoplayer.RGVideoPlayer playVideo @activity intro.mp4");
        assertTrue(host.output.contains("view added: VideoSurfaceView"));
        assertTrue(RGVideoPlayer.isPlaying());
        MediaPlayer player = shownVideo(host.activity).mediaPlayer;

        host.step("call videoplayer.RGVideoPlayer pauseVideo");
        assertFalse(RGVideoPlayer.isPlaying());
        host.step("call videoplayer.RGVideoPlayer resumeVideo");
        assertTrue(RGVideoPlayer.isPlaying());
        // the clip's end removes the view and releases its player
        host.step("wait 2500");
        assertTrue(host.output.contains("view removed: VideoSurfaceView"));
        assertFalse(RGVideoPlayer.isPlaying());
        // ShadowMediaPlayer reaches END only after release(), so this shows that the player was
        // released and not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // A name with extra dots plays as well.
        host.step("call videoplayer.RGVideoPlayer playVideo @activity boss.level2.mp4");
        assertTrue(RGVideoPlayer.isPlaying());
        player = shownVideo(host.activity).mediaPlayer;
        host.step("call videoplayer.RGVideoPlayer stopVideo @activity");
        // The removal is the last output line, so stopVideo takes the view off right away instead
        // of waiting for the clip's end.
        assertEquals("view removed: VideoSurfaceView", host.output.get(host.output.size() - 1));
        assertFalse(RGVideoPlayer.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void theClipsEndRemovesTheViewFromARecreatedActivity() throws Exception {
        UnityHost host = new UnityHost();
        host.start();
        host.step("call videoplayer.RGVideoPlayer playVideo @activity intro.mp4");
        host.step("wait 2500");

        // the game's activity is recreated, as on rotation, and plays a video in the new one
        Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
        // The direct call uses the new activity, since the host's commands still act on the old
        // one.
        RGVideoPlayer.playVideo(recreated, "intro.mp4");
        VideoSurfaceView video = shownVideo(recreated);
        // Robolectric makes no GL surface, so the renderer's onSurfaceCreated is called by hand
        // with null arguments.
        ReflectionHelpers.<GLSurfaceView.Renderer>getField(video, "mRenderer").onSurfaceCreated(null, null);
        assertTrue(RGVideoPlayer.isPlaying());
        host.waitFor(2500);
        // The view is detached from the recreated activity, not only from the first one.
        assertNull(video.getParent());
    }
}
