/*
 * Draws a full-width bar at the bottom of the screen with a scooter image sliding along it, plus a
 * colored fill that reaches the scooter's center. The constructor derives scale factors from the
 * real screen size against a 1080x720 base. It scales both images and fixes their vertical
 * positions. A background thread in RGProgressBar calls setTranslateX to move the fill edge and
 * the scooter. onDraw paints the bar, the scooter, then the fill, and draws nothing until
 * setTranslateX has been called once.
 */
package com.veldatro.plugins.progressbar.hoteltran2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class ProgressBarView extends View {

    private int padding = 5;
    private static int baseScooterSize = 198;
    private static int baseWidth = 1080;
    private static int baseHeight = 720;
    private static int baseProgressBar = 26;
    /**
     * Static and public, so every instance and the static getWidth share whatever the last
     * constructor computed.
     */
    public static float scalefactorWidth;
    public static float scalefactorHeight;

    private Matrix matrixScooter = new Matrix();
    private Matrix matrixProgressBar = new Matrix();
    private Paint paintBitmap;
    private Paint paintColor;
    private Rect rectProgressBarFill;
    private Bitmap bitmapScooter;
    private Bitmap bitmapProressBar;
    private int scooterTopPos;
    public int right;
    private boolean shouldDraw;

    public ProgressBarView(Context context, Bitmap progressBarImage, Bitmap scooterImage) {
        super(context);
        scalefactorWidth = getScaleFactorWidth(context, baseWidth);
        scalefactorHeight = getScaleFactorHeight(context, baseHeight);
        // Padding scales with screen height, e.g. on a 1440-pixel-high screen 5 becomes 10.
        padding = (int) getHeight(padding);

        bitmapScooter = scooterImage;
        bitmapScooter = resizeScooterImage(bitmapScooter);
        // The scooter's bottom edge sits on the screen's bottom edge.
        scooterTopPos = RGProgressBar.getScreenHeight(context) - bitmapScooter.getHeight();

        bitmapProressBar = progressBarImage;
        bitmapProressBar = resizeProgressBarImage(bitmapProressBar, context);
        int bitmapTop = RGProgressBar.getScreenHeight(context) - bitmapProressBar.getHeight();
        // The bar is also bottom-aligned and never moves horizontally.
        matrixProgressBar.setTranslate(0, bitmapTop);

        // The fill is inset by the padding above and below inside the bar; its left edge stays at
        // 0 and its right edge is set in setTranslateX.
        rectProgressBarFill = new Rect(0, bitmapTop + padding, 0, 0);
        rectProgressBarFill.bottom = bitmapTop + bitmapProressBar.getHeight() - padding;

        paintBitmap = new Paint();
        paintBitmap.setDither(true);
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);

        paintColor = new Paint();
        paintColor.setDither(true);
        paintColor.setAntiAlias(true);
        paintColor.setFilterBitmap(true);
        paintColor.setColor(Color.parseColor("#61003f"));
    }

    private float getScaleFactorHeight(Context context, int baseHeigh) {
        return (float) RGProgressBar.getScreenHeight(context) / baseHeigh;
    }

    private float getScaleFactorWidth(Context context, int baseWidth) {
        return (float) RGProgressBar.getScreenWidth(context) / baseWidth;
    }

    private float getHeight(float mHeight) {
        return mHeight * scalefactorHeight;
    }

    public static float getWidth(float mWidth) {
        return mWidth * scalefactorWidth;
    }

    private Bitmap resizeScooterImage(Bitmap mBitmapScooter) {
        // The scooter is a square of 198 base pixels scaled by height, e.g. 198 on a 720-high
        // screen.
        return Bitmap.createScaledBitmap(mBitmapScooter, (int) getHeight(baseScooterSize), (int) getHeight(baseScooterSize), true);
    }

    private Bitmap resizeProgressBarImage(Bitmap mBitmapProressBar, Context context) {
        // The bar is stretched to the full screen width, and only its 26-pixel height is scaled.
        return Bitmap.createScaledBitmap(mBitmapProressBar, RGProgressBar.getScreenWidth(context), (int) getHeight(baseProgressBar), true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shouldDraw) {
            canvas.drawBitmap(bitmapProressBar, matrixProgressBar, paintBitmap);
            canvas.drawBitmap(bitmapScooter, matrixScooter, paintBitmap);
            // The fill is drawn last, so it paints over the scooter where they overlap.
            canvas.drawRect(rectProgressBarFill, paintColor);
        }
    }

    public void setTranslateX(float dx) {
        shouldDraw = true;
        rectProgressBarFill.right = (int) dx;
        // Subtracting half the scooter width centers the scooter on dx, the same x where the fill
        // ends.
        matrixScooter.setTranslate(dx - (bitmapScooter.getWidth() / 2), scooterTopPos);
    }
}
