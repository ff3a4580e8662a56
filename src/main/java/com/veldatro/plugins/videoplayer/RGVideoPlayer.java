/*
 * Plays a video from the app's res/raw resources on top of an activity's window and lets callers
 * pause, resume, stop and query it through static methods. playVideo records the activity, then on
 * the UI thread builds either a GL-backed VideoSurfaceView (API 14 and up) or a plain VideoView
 * and adds it to the window's decor view. The last view built is kept in a static field that the
 * control methods act on. The single instance serves as the completion listener, whose callback
 * stops playback and removes the view.
 */
package com.veldatro.plugins.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.veldatro.plugins.utilities.RGPluginsLog;

public final class RGVideoPlayer implements MediaPlayer.OnCompletionListener {
    public static final String TAG = "RG_VideoPlayer: ";
    /**
     * Activity last given to playVideo; onCompletion passes it to stopVideo, which casts it to
     * Activity.
     */
    private static Context context;
    /**
     * Created once and reused as the completion listener for every view; it is null until
     * playVideo first runs, so calling getVideoView before that registers a null listener.
     */
    private static RGVideoPlayer instance;
    /**
     * Most recently built view; stopVideo removes it from the window but leaves the field set, so
     * the control methods keep pointing at it until another view is built.
     */
    private static View view;

    private RGVideoPlayer(Context i_context) {
        context = i_context;
    }

    private static void createInstance(Context i_context) {
        if (instance == null) {
            instance = new RGVideoPlayer(i_context);
        }
        // The latest activity, which must be the one playVideo adds the view to, so onCompletion
        // removes the view from that window.
        context = i_context;
    }

    private static String getFilePathFromRawFolder(Context i_context, String i_fileName) {

        // The video is looked up by name in the res/raw resource directory,
        // so any file extension is stripped first.

        if (i_fileName.contains(".")) {
            // Everything from the first dot on is dropped, e.g. "intro.mp4" becomes "intro" and
            // "a.b.mp4" becomes "a".
            i_fileName = i_fileName.substring(0, i_fileName.indexOf('.'));
        }

        int resourceID = i_context.getResources().getIdentifier(i_fileName, "raw", i_context.getPackageName());
        // getIdentifier gives 0 when no resource matches; the miss is only logged, and a URI
        // ending in "/0" is still returned.
        if (resourceID <= 0) {
            Log.d(TAG, "No resource found with name: " + i_fileName);
        }

        return "android.resource://" + i_context.getPackageName() + "/" + resourceID;
    }

    public static View getVideoView(Context i_context, String i_fileName) {
        Log.d(TAG, TAG + "FileName: " + i_fileName);
        String lFileName = getFilePathFromRawFolder(i_context, i_fileName);
        View lVideoView = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.d(TAG, TAG + "Playing Video with API >= 14");
            try {
                // The constructor reports a load failure by throwing, which the catch turns into a
                // null return, so playVideo adds nothing.
                lVideoView = new VideoSurfaceView(i_context, lFileName);

                ((VideoSurfaceView) lVideoView).mediaPlayer.setOnCompletionListener(instance);
                view = lVideoView;
            } catch (Exception e) {
                e.printStackTrace();
                lVideoView = null;
            }
        } else {
            Log.d(TAG, TAG + "Playing Video with API < 14");
            // This branch calls start right here, while the surface branch above does not call
            // start in this method.
            lVideoView = new VideoView(i_context);
            ((VideoView) lVideoView).setVideoURI(Uri.parse(lFileName));
            lVideoView.requestFocus();

            ((VideoView) lVideoView).setOnCompletionListener(instance);
            ((VideoView)lVideoView).setZOrderOnTop(true);
            
            ((VideoView) lVideoView).start();
            view = lVideoView;
        }
        return lVideoView;
    }

    public static boolean isPlaying() {
        if (view != null) {
            if (view instanceof VideoSurfaceView) {
                VideoSurfaceView lVideoSurfaceView = (VideoSurfaceView) view;
                // True only when a player exists and is playing; after stopVideo has released and
                // nulled the player, this gives false.
                if (lVideoSurfaceView.mediaPlayer != null && lVideoSurfaceView.mediaPlayer.isPlaying()) {
                    return lVideoSurfaceView.mediaPlayer.isPlaying();
                }
            } else if (view instanceof VideoView) {
                VideoView lVideoView = (VideoView) view;
                return lVideoView.isPlaying();
            }
        }
        return false;
    }

    public static void pauseVideo() {

        if (view != null) {
            if (view instanceof VideoSurfaceView) {
                VideoSurfaceView lVideoSurfaceView = (VideoSurfaceView) view;
                if (lVideoSurfaceView.mediaPlayer != null && lVideoSurfaceView.mediaPlayer.isPlaying()) {
                    lVideoSurfaceView.mediaPlayer.pause();
                }
            } else if (view instanceof VideoView) {
                VideoView lVideoView = (VideoView) view;
                lVideoView.pause();
            }
        }

    }

    public static void playVideo(Context i_context, String i_fileName) {

        final Context context = i_context;
        final String fileName = i_fileName;
        // Runs before the UI task is posted so that the completion listener exists when
        // getVideoView registers it.
        createInstance(i_context);

        // i_context must be an Activity; otherwise this cast throws ClassCastException to the
        // caller.
        final Activity activity = (Activity) i_context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is built and attached inside the UI-thread task because Android views
                // must be created and added on that thread.
                ViewGroup lGroup = ((ViewGroup) activity.getWindow().getDecorView());
                View lView = getVideoView(context, fileName);
                // null when the video could not be loaded
                if (lView != null) {
                    lGroup.addView(lView);
                }
            }
        });

    }

    public static void resumeVideo() {

        if (view != null) {
            if (view instanceof VideoSurfaceView) {
                VideoSurfaceView lVideoSurfaceView = (VideoSurfaceView) view;
                // Starts the player only when it exists and is not playing, so a call while
                // playing or after stopVideo does nothing; the VideoView branch calls resume every
                // time.
                if (lVideoSurfaceView.mediaPlayer != null && !lVideoSurfaceView.mediaPlayer.isPlaying()) {

                    lVideoSurfaceView.mediaPlayer.start();
                }
            } else if (view instanceof VideoView) {
                VideoView lVideoView = (VideoView) view;
                lVideoView.resume();
            }
        }

    }

    /**
     * Stops and releases the player right away on the calling thread, but posts the view removal
     * to the UI thread, where it reads the static view field when it runs.
     */
    public static void stopVideo(Context i_context) {
        try {
            if (view != null) {
                if (view instanceof VideoSurfaceView) {
                    VideoSurfaceView lVideoSurfaceView = (VideoSurfaceView) view;
                    if (lVideoSurfaceView.mediaPlayer != null && lVideoSurfaceView.mediaPlayer.isPlaying()) {
                        lVideoSurfaceView.mediaPlayer.stop();
                    }
                    // The view is going, so its player is released; a stopped view has none.
                    if (lVideoSurfaceView.mediaPlayer != null) {
                        lVideoSurfaceView.mediaPlayer.release();
                        // Nulling the field makes isPlaying, pauseVideo and resumeVideo skip this
                        // view afterwards.
                        lVideoSurfaceView.mediaPlayer = null;
                    }
                } else if (view instanceof VideoView) {
                    VideoView lVideoView = (VideoView) view;
                    lVideoView.stopPlayback();
                }
                final Activity activity = (Activity) i_context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup lGroup = ((ViewGroup) activity.getWindow().getDecorView());
                        lGroup.removeView(view);
                    }
                });

            }
        } catch (IllegalStateException i_exception) {
            // IllegalStateException from the player calls and any other failure, such as a context
            // that is not an Activity, are logged instead of thrown.
            RGPluginsLog.e(i_exception);
        } catch (Exception i_exception) {
            RGPluginsLog.e(i_exception);
        }
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mp) {
        Log.d(TAG, "On Completion Listener Called, Video Finished, Removinf Video View from Main Window");
        // Uses the activity from the latest playVideo call, not the player that finished, so it
        // stops whichever view is current.
        stopVideo(context);
    }
}
