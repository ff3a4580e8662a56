package com.veldatro.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldatro.plugins.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void playPauseResumeAndStopTheVideoView() throws Exception {
        UnityHost host = new UnityHost();
        host.start();
        host.step("call videoplayer.RGVideoPlayer playVideo @activity intro.mp4");
        assertTrue(host.output.contains("view added: VideoSurfaceView"));
        assertTrue(RGVideoPlayer.isPlaying());

        host.step("call videoplayer.RGVideoPlayer pauseVideo");
        assertFalse(RGVideoPlayer.isPlaying());
        host.step("call videoplayer.RGVideoPlayer resumeVideo");
        assertTrue(RGVideoPlayer.isPlaying());
        // the clip's end removes the view
        host.step("wait 2500");
        assertTrue(host.output.contains("view removed: VideoSurfaceView"));
        assertFalse(RGVideoPlayer.isPlaying());

        host.step("call videoplayer.RGVideoPlayer playVideo @activity boss.level2.mp4");
        assertTrue(RGVideoPlayer.isPlaying());
        host.step("call videoplayer.RGVideoPlayer stopVideo @activity");
        assertEquals("view removed: VideoSurfaceView", host.output.get(host.output.size() - 1));
        assertFalse(RGVideoPlayer.isPlaying());
    }
}
