/*
 * GL surface view that owns a MediaPlayer for a video URI and hands it to a VideoRender drawing on
 * an OpenGL ES 2.0 context, keeping the player in step with the view's pause and resume.
 */
package com.veldatro.plugins.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;

public class VideoSurfaceView extends GLSurfaceView {

    /**
     * Package-private so RGVideoPlayer can pause, stop, release and null it directly.
     */
    MediaPlayer mediaPlayer = null;

    private VideoRender renderer;

    public VideoSurfaceView(Context context, String i_filePath) {
        super(context);

        try {
            // Must come before setRenderer, which requires the client version to be set first.
            setEGLContextClientVersion(2);
            setZOrderOnTop(true);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse(i_filePath));

            renderer = new VideoRender(context);
            renderer.setMediaPlayer(mediaPlayer);
            setRenderer(renderer);

        } catch (Exception e) {
            e.printStackTrace();
            // A view without a renderer can't show anything, so the caller hears of the failure
            throw new IllegalStateException("Unable to load video " + i_filePath, e);
        }
    }

    @Override
    public void onPause() {
        System.out.println("pause");
        mediaPlayer.pause();
        // The pause is also queued to the GL thread before super.onPause is called.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mediaPlayer.pause();

                
            }
        });
        super.onPause();
    }

    @Override
    public void onResume() {
        System.out.println("resume");
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The renderer is handed the player again on each resume before playback restarts
                // on the GL thread.
                renderer.setMediaPlayer(mediaPlayer);
                if(!mediaPlayer.isPlaying()){
                mediaPlayer.start();
                }
            }
        });
        super.onResume();
    }

}
