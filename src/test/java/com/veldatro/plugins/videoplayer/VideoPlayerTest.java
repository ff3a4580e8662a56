package com.veldatro.plugins.videoplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;

import com.veldatro.plugins.host.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void playPauseResumeAndStopTheVideoView() throws Exception {
        UnityHost host = new UnityHost();
        host.start();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app,
                Uri.parse("android.resource://com.veldatro.plugins/0")), new ShadowMediaPlayer.MediaInfo(60000, 0));
        host.step("call videoplayer.RGVideoPlayer playVideo @activity intro.mp4");
        assertTrue(host.output.contains("view added: VideoSurfaceView"));

        // what the GL thread does once the view's surface exists
        ViewGroup decor = (ViewGroup) host.activity.getWindow().getDecorView();
        VideoSurfaceView view = (VideoSurfaceView) decor.getChildAt(decor.getChildCount() - 1);
        Field renderer = VideoSurfaceView.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        ((VideoRender) renderer.get(view)).onSurfaceCreated(null, null);
        assertTrue(RGVideoPlayer.isPlaying());

        host.step("call videoplayer.RGVideoPlayer pauseVideo");
        assertFalse(RGVideoPlayer.isPlaying());
        host.step("call videoplayer.RGVideoPlayer resumeVideo");
        assertTrue(RGVideoPlayer.isPlaying());
        host.step("call videoplayer.RGVideoPlayer stopVideo @activity");
        assertTrue(host.output.contains("view removed: VideoSurfaceView"));
        assertFalse(RGVideoPlayer.isPlaying());
    }
}
