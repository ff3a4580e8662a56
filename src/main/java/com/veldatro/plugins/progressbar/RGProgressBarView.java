/*
 * Abstract base for the game-specific progress bars. The constructor measures the screen against a
 * 1080x720 design size and stores static scale factors. Subclasses turn design-space sizes into
 * pixels with getScaledWidth and getScaledHeight. setPosition places a bitmap's top-left corner in
 * full-screen pixels for a named corner or the center.
 */
package com.veldatro.plugins.progressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;

import java.util.Locale;

abstract public class RGProgressBarView extends View {


    /**
     * Design size that art and offsets are laid out in. The scale factors are the screen size
     * divided by these values.
     */
    private static int baseWidth = 1080;
    private static int baseHeight = 720;
    /**
     * Static, so every instance shares them and each new view overwrites them with the current
     * screen size. They stay 0 until the first view is built.
     */
    private static float scaleFactorForWidth = 0;
    private static float scaleFactorForHeight = 0;
    protected Paint paintBitmap;
    protected int bitmapTop;
    protected int bitmapLeft;
    public static boolean isProgressBarRunning;
    /**
     * Cleared by RGProgressBar.hideProgressBar to stop drawing without detaching the view.
     */
    protected boolean shouldDraw;

    public RGProgressBarView(Context context) {
        super(context);
        // Example: a 1920x1080 landscape screen gives 1920/1080 ≈ 1.778 for width and 1080/720 =
        // 1.5 for height.
        scaleFactorForWidth = getScaleFactorWidth(context, baseWidth);
        scaleFactorForHeight = getScaleFactorHeight(context, baseHeight);
        paintBitmap = new Paint();
        // Dithering, anti-aliasing and bitmap filtering smooth the bitmaps when they are drawn
        // scaled.
        paintBitmap.setDither(true);
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);
    }

    /**
     * Example: with a height factor of 1.5, a design height of 100 becomes 150 pixels.
     */
    public static float getScaledHeight(float height) {
        return scaleFactorForHeight * height;
    }

    public static float getScaledWidth(float width) {
        return scaleFactorForWidth * width;
    }

    /**
     * Draw the Progress bar on the App Canvas.
     */
    abstract protected void drawProgressBar();

    protected float getScaleFactorHeight(Context context, int baseHeight) {
        // The float cast avoids integer division. Without it, 1080/720 would give 1 instead of
        // 1.5.
        float scaleFactorHeight = RGProgressBar.getScreenHeight(context) / (float) baseHeight;
        RGProgressBar.printLog("baseHeight: " + baseHeight + ",ScreenHeight: " +
                RGProgressBar.getScreenHeight(context) + ", ScaleFactorHeight: " + scaleFactorHeight);
        return scaleFactorHeight;
    }

    protected float getScaleFactorWidth(Context context, int baseWidth) {
        float scaleFactorWidth = RGProgressBar.getScreenWidth(context) / (float) baseWidth;
        RGProgressBar.printLog("baseWidth: " + baseWidth + ",ScreenWidth: " +
                RGProgressBar.getScreenWidth(context) + ", ScaleFactorWidth: " + scaleFactorWidth);
        return scaleFactorWidth;
    }

    /**
     * Set the Position where to show the Progress bar.
     *
     * @param position: Position of Progress Bar can be one of them:
     *                  CENTER
     *                  RIGHT_TOP
     *                  LEFT_TOP
     *                  RIGHT_BOTTOM
     *                  LEFT_BOTTOM
     * @param padding   : padding to set the view from corner or center
     */
    protected abstract void resetPosition(String position, int padding);

    /**
     * Uses the full screen size, not this view's own bounds. A position string that matches no
     * case leaves bitmapLeft and bitmapTop unchanged.
     */
    public void setPosition(Bitmap bitmap, String position, int padding) {

        // Matching is case-insensitive and uses the English locale, so "CENTER" and "center" both
        // work.
        switch (position.toLowerCase(Locale.ENGLISH)) {
            case "center":
                // Padding is ignored when centering. Example: a 1920x1080 screen with a 200x100
                // bitmap gives left 860 and top 490.
                this.bitmapLeft = RGProgressBar.getScreenWidth(this.getContext()) / 2 - bitmap.getWidth() / 2;
                this.bitmapTop = RGProgressBar.getScreenHeight(this.getContext()) / 2 - bitmap.getHeight() / 2;
                break;
            case "left_bottom":
                this.bitmapLeft = padding;
                this.bitmapTop = RGProgressBar.getScreenHeight(this.getContext()) - bitmap.getHeight() - padding;
                break;
            case "left_top":
                this.bitmapLeft = padding;
                this.bitmapTop = padding;
                break;
            case "right_top":
                this.bitmapLeft = RGProgressBar.getScreenWidth(this.getContext()) - bitmap.getWidth() - padding;
                this.bitmapTop = padding;
                break;

            case "right_bottom":
                // Example: a 1920x1080 screen, a 200x100 bitmap and padding 20 give left
                // 1920-200-20 = 1700 and top 1080-100-20 = 960.
                this.bitmapLeft = RGProgressBar.getScreenWidth(this.getContext()) - bitmap.getWidth() - padding;
                this.bitmapTop = RGProgressBar.getScreenHeight(this.getContext()) - bitmap.getHeight() - padding;
                break;
        }
    }
}
