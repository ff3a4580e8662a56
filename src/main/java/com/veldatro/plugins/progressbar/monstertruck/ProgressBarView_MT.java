/*
 * Spins a circle image with a fixed loading-text image over it, both scaled to the circle's size.
 * The constructor decodes two images and takes the first one's width as the base size for both. It
 * also scales the per-frame rotation step. resetPosition places the circle through the inherited
 * setPosition and moves the text to the resulting bitmapLeft and bitmapTop. drawProgressBar runs a
 * thread that redraws every 20 ms while shouldDraw holds, then redraws once more so onDraw clears
 * the canvas.
 */
package com.veldatro.plugins.progressbar.monstertruck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;

import com.veldatro.plugins.progressbar.RGProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class ProgressBarView_MT extends RGProgressBarView implements RGDebugTags {

    private static int baseProgressBarWidth;
    private Bitmap bitmapCircle;
    private Bitmap bitmapLoadingText;
    /**
     * Degrees turned per onDraw call; it starts at 1 and is scaled in the constructor.
     */
    private float degreeToRotate = 1;
    private float rotateDegrees;
    private Matrix matrixProgressBar = new Matrix();

    public int right;
    private float progressBarCenterX;
    private float progressBarCenterY;
    private Matrix matrixLoadingText = new Matrix();

    public ProgressBarView_MT(Context context, byte[]... images) {
        super(context);

        // images needs at least two entries: index 0 is the circle, index 1 the text.
        bitmapCircle = BitmapFactory.decodeByteArray(images[0], 0, images[0].length);
        RGPluginsLog.importantLog("RG_Utils: ", "First Image Loaded Successfully, Height:" + bitmapCircle.getHeight());

        bitmapLoadingText = BitmapFactory.decodeByteArray(images[1], 0, images[1].length);
        RGPluginsLog.importantLog("RG_Utils: ", "Second Image Loaded Successfully, Height:" + bitmapLoadingText.getHeight());

        // Static, so all instances share it, and each constructor overwrites it.
        baseProgressBarWidth = bitmapCircle.getWidth();
        degreeToRotate = getScaledWidth(degreeToRotate);

        bitmapCircle = resizeProgressBarImage(bitmapCircle, context);
        // The text image is forced to the same square size as the circle, so a wide text image is
        // squeezed.
        bitmapLoadingText = resizeProgressBarImage(bitmapLoadingText, context);
        progressBarCenterX = bitmapCircle.getWidth() / 2.0f;
        progressBarCenterY = bitmapCircle.getHeight() / 2.0f;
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
                shouldDraw = true;
                // Marks the thread as alive and is cleared only after the loop exits.
                isProgressBarRunning = true;
                while (shouldDraw) {
                    try {
                        Thread.sleep(sleepTimeValue);
                        postInvalidate();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // One more redraw after shouldDraw turns false lets onDraw take the clearing
                // branch.
                postInvalidate();
                isProgressBarRunning = false;
            }
        }).start();
    }

    @Override
    protected void resetPosition(String position, int padding) {
        // Padding is scaled before positioning, like the other sizes.
        int scaledPadding = (int) getScaledWidth(padding);
        setPosition(bitmapCircle, position, scaledPadding);
        matrixLoadingText.reset();
        // The text is only translated, never rotated; until resetPosition runs, its matrix is the
        // identity and it draws at the origin.
        matrixLoadingText.postTranslate(bitmapLeft, bitmapTop);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shouldDraw) {
            matrixProgressBar.reset();
            // Rotating about the bitmap's own center before translating keeps it spinning in
            // place.
            matrixProgressBar.postRotate(rotateDegrees, progressBarCenterX, progressBarCenterY);
            matrixProgressBar.postTranslate(bitmapLeft, bitmapTop);
            canvas.drawBitmap(bitmapCircle, matrixProgressBar, paintBitmap);
            // The step is added per onDraw call, so spin speed follows the redraw rate.
            rotateDegrees += degreeToRotate;
            canvas.drawBitmap(bitmapLoadingText, matrixLoadingText, paintBitmap);
        } else {
            // CLEAR mode sets every pixel to transparent, wiping the last drawn frame.
            canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR); // Clear canvas
        }
    }

}
