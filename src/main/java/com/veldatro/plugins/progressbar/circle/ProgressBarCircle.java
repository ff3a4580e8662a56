/*
 * Spins one bitmap in a corner of the view. The constructor decodes the first image and keeps its
 * raw width as the base size. It scales the image to a square, takes its center as the pivot, and
 * right-aligns it. drawProgressBar starts a background thread that asks for a redraw every 20 ms
 * while shouldDraw is true. Each onDraw rotates the bitmap about its center, places it, and turns
 * it 4 degrees further.
 */
package com.veldatro.plugins.progressbar.circle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.veldatro.plugins.progressbar.RGProgressBar;
import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class ProgressBarCircle extends RGProgressBarView implements RGDebugTags {

    private int padding = 5;
    /**
     * Static, so all instances share it, and each constructor overwrites it with its own first
     * image's width.
     */
    private static int baseProgressBarWidth;
    private Bitmap bitmapProressBar;
    private int bitmapTop, bitmapLeft;
    private float rotateDegrees;
    private Matrix matrixProgressBar = new Matrix();
    public int right;
    private float progressBarCenterX;
    private float progressBarCenterY;

    public ProgressBarCircle(Context context, byte[]... images) {
        super(context);

        // Only images[0] is read; decodeByteArray returns null for undecodable bytes, and the
        // getHeight call on the next line then throws.
        bitmapProressBar = BitmapFactory.decodeByteArray(images[0], 0, images[0].length);
        RGPluginsLog.importantLog("RG_Utils: ", "First Image Loaded Successfully, Height:" + bitmapProressBar.getHeight());

        baseProgressBarWidth = bitmapProressBar.getWidth();
        padding = (int) getScaledWidth(padding);

        // Both sides come from the base width, so a non-square source image comes out square.
        bitmapProressBar = resizeProgressBarImage(bitmapProressBar,context);
        progressBarCenterX = bitmapProressBar.getWidth() / 2.0f;
        progressBarCenterY = bitmapProressBar.getHeight() / 2.0f;
        // Right-aligns the image inside the scaled padding, e.g. screen 1080, scaled image 100,
        // padding 5 gives left 975.
        bitmapLeft = RGProgressBar.getScreenWidth(context) - bitmapProressBar.getWidth() - padding;
    }

    private Bitmap resizeProgressBarImage(Bitmap mBitmapProressBar, Context context) {
        return Bitmap.createScaledBitmap(mBitmapProressBar, (int) getScaledWidth(baseProgressBarWidth), (int) getScaledWidth(baseProgressBarWidth), true);
    }

    @Override
    protected void drawProgressBar() {
        new Thread(new Runnable() {
            int sleepTimeValue = 20;

            @Override
            public void run() {
                // Set before the loop so the loop runs and onDraw starts painting; clearing it
                // elsewhere ends this thread.
                shouldDraw = true;
                while (shouldDraw) {
                    try {
                        Thread.sleep(sleepTimeValue);
                        // postInvalidate can be called off the UI thread; it queues onDraw on the
                        // UI thread.
                        postInvalidate();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void resetPosition(String position, int padding) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shouldDraw) {
            matrixProgressBar.reset();
            // Rotation comes first, about the pivot in bitmap coordinates; translating first would
            // swing the image around a screen point instead.
            matrixProgressBar.postRotate(rotateDegrees, progressBarCenterX, progressBarCenterY);
            matrixProgressBar.postTranslate(bitmapLeft, bitmapTop);
            canvas.drawBitmap(bitmapProressBar, matrixProgressBar, paintBitmap);
            // The angle grows once per onDraw call and is never wrapped, so speed depends on how
            // often the view is drawn.
            rotateDegrees += 4;
        }
    }

}
