/*
 * Keeps one shared progress-bar view for the whole app and controls it through static calls.
 * setImagesAndLayout must run first: it builds the view once from a game name and two encoded
 * images, and showProgressBar only logs a message while no view exists. showProgressBar attaches
 * that view to the activity's content layout on the UI thread, positions it, then starts drawing.
 * hideProgressBar clears the view's draw flag and asks for a redraw, leaving the view attached.
 * The screen-size helpers give full display pixels, which the view uses both for scaling and
 * placement.
 */
package com.veldatro.plugins.progressbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldatro.plugins.progressbar.circle.ProgressBarCircle;
import com.veldatro.plugins.progressbar.monstertruck.ProgressBarView_MT;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class RGProgressBar implements RGDebugTags {
    /**
     * Created once and reused across activities; it stays non-null after the first successful
     * build, so later image sets are ignored.
     */
    private static RGProgressBarView progressBarView;

    /**
     * The game name string must match a constant exactly, because valueOf is case-sensitive and
     * throws IllegalArgumentException for any other text.
     */
    private enum GameName {Drones2, Hotel_Transylvania_2, MonsterTrucks}

    /**
     * Returns the Screen Height for all android OS's.
     */
    @SuppressLint("NewApi")
    public static int getScreenHeight(Context context) {

        int height;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outPoint = new Point();

        // includes window decorations (statusbar bar/menu bar)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealSize reports the whole display, including system bars. For example, a
            // 1080x1920 portrait phone yields 1920 here.
            display.getRealSize(outPoint);
            height = outPoint.y;
        } else {
            height = display.getHeight();
        }
        return height;
    }

    /**
     * Returns the Screen Width for all android OS's.
     */
    @SuppressLint("NewApi")
    public static int getScreenWidth(Context context) {

        int width;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point outPoint = new Point();
        // includes window decorations (statusbar bar/menu bar)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            printLog("getScreenWidth->>API is 17");
            // The width follows the same rule as getScreenHeight, so placement math uses the same
            // full-display frame on both axes.
            display.getRealSize(outPoint);
            width = outPoint.x;
        } else {
            printLog("API is less than 17");
            width = display.getWidth();
        }
        return width;
    }
    /**
     * Only Drones2 and MonsterTrucks build a view here. Any other constant leaves the result null,
     * so progressBarView stays null and a later setImagesAndLayout call builds again.
     */
    private static RGProgressBarView getView(Context context, String gameName, byte[]... images) {
        RGProgressBarView progressView = null;
        GameName name = GameName.valueOf(gameName);
        switch (name) {
            case Drones2:
                progressView = new ProgressBarCircle(context, images);
                break;

            case MonsterTrucks:
                progressView = new ProgressBarView_MT(context, images);
                break;
        }

        return progressView;
    }

    public static void hideProgressBar(final Context context) {
        try {
            // The cast needs an Activity; any exception here, such as a ClassCastException, is
            // caught below and only printed.
            ViewGroup rootView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            if (null != progressBarView) {
                // Only lowers the view's shouldDraw flag. The view is not removed, so a later
                // showProgressBar finds it already attached.
                stopProgressBar();
                final ViewGroup layout = rootView.findViewById(android.R.id.content);

                // Posting runs the check on the layout's message queue, after pending layout work.
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        int count = layout.getChildCount();
                        for (int i = 0; i < count; i++) {
                            if (layout.getChildAt(i) instanceof RGProgressBarView) {
                                // A redraw is requested 100 ms later if any direct child is a
                                // progress view; the loop stops at the first one found.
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
     * True from the first successful setImagesAndLayout onward, because the view is never cleared.
     */
    public static boolean isImagesAlreadyInitialized() {
        return (progressBarView != null);
    }

    public static boolean isProgressBarRunning() {
        return RGProgressBarView.isProgressBarRunning;
    }

    public static void printLog(String msg) {
        RGPluginsLog.d("RG_Utils: ", msg);
    }


    /**
     * @param gameName    : The game name you want to set the images and design against.
     * @param firstImage  : First image of the progress bar.
     * @param secondImage : Second image of the progress bar.
     */
    public static void setImagesAndLayout(Context context, final String gameName, final byte[] firstImage,
                                          final byte[] secondImage) {
        // The null check makes repeated calls harmless: the first successful call fixes the game
        // and images.
        if (progressBarView == null) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Initializing ProgressBar View Start" + ", gameName:" + gameName);
            progressBarView = getView(context, gameName, firstImage, secondImage);
        }
    }

    /**
     * @param position : Position of Progress Bar can be one of them:
     *
     *                 CENTER
     *                 RIGHT_TOP
     *                 LEFT_TOP
     *                 RIGHT_BOTTOM
     *                 LEFT_BOTTOM
     * @param padding  : padding to set the view from corner or center
     */
    public static void showProgressBar(final Context context, final String position,
                                       final int padding) {
        // Three cases apply: no view yet, a run already flagged, or a fresh start on the UI
        // thread.
        if (progressBarView == null) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Please set images first");
        } else if (progressBarView != null && progressBarView.isProgressBarRunning) {
            RGPluginsLog.importantLog("RG_ProgressBar", "Progress Bar is already running");
        } else {
            RGPluginsLog.importantLog("RG_ProgressBar", "Start Showing Progress bar");
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup vg = ((Activity) context).getWindow()
                            .getDecorView().findViewById(android.R.id.content);
                    // Re-showing reuses the already attached view instead of adding it twice. A view
                    // still in another activity's layout is taken out of it first.
                    if (vg.indexOfChild(progressBarView) < 0) {
                        if (progressBarView.getParent() != null) {
                            ((ViewGroup) progressBarView.getParent()).removeView(progressBarView);
                        }
                        vg.addView(progressBarView);
                    }
                    // Position is set before drawing so that the first frame already uses the new
                    // corner and padding.
                    progressBarView.resetPosition(position, padding);
                    progressBarView.drawProgressBar();
                }
            });
        }
    }

    private static void stopProgressBar() {
        // Callers must ensure the view exists; hideProgressBar checks for null before calling
        // this.
        progressBarView.shouldDraw = false;
    }
}
