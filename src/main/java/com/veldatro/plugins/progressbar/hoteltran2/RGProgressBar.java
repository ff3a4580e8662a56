/*
 * Shows and removes the hoteltran2 progress bar on an Activity's content view through static
 * calls. show first calls destroy, then on the UI thread decodes both images, builds a
 * ProgressBarView, adds it to android.R.id.content and starts fillProgressBar's animation thread.
 * The current view is kept in progressBarView. destroy clears the shared run flag and posts the
 * removal of a ProgressBarView child. The screen-size helpers read the real display size on API 17
 * and above.
 */
package com.veldatro.plugins.progressbar.hoteltran2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class RGProgressBar implements RGDebugTags {
	/**
	 * Volatile so the animation thread's identity check sees a replacement made on the UI thread.
	 */
	public static volatile ProgressBarView progressBarView;
	private static boolean shouldRunThread;

	public static void destroy(Context context) {
		try {
			// The context must be an Activity; any other context throws here, and the catch below
			// only prints it.
			ViewGroup layout = (ViewGroup) ((Activity) context).getWindow().getDecorView();

			if (progressBarView != null) {
				stopProgressBar(progressBarView);
				final ViewGroup view = layout.findViewById(android.R.id.content);
				// Removal is posted to the view's queue, so it runs on the UI thread later, not
				// during this call.
				view.post(new Runnable() {
					@Override
					public void run() {
						// Only the first ProgressBarView child is removed; the break also avoids
						// continuing over indices shifted by the removal.
						for (int i = 0; i < view.getChildCount(); i++) {
							if (view.getChildAt(i) instanceof ProgressBarView) {
								view.removeViewAt(i);
								view.invalidate();
								printLog("remove view");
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

	private static void fillProgressBar(final ProgressBarView progressBar, final Activity activity) {
		// The scooter travels 100 pixels past the right edge before wrapping.
		final int screenWidth = getScreenWidth(activity) + 100;

		new Thread(new Runnable() {
			// Speed is set so one screen width plus 100 takes 15000 ms of sleep, e.g. width 1080
			// gives 1180/15000 ≈ 0.079 px/ms, or about 0.79 px per 10 ms step.
			float translateValue = ((float) getScreenWidth(activity) + 100) / 15000;
			int sleepTimeValue = 10;
			float translateX = 0.0f;

			@Override
			public void run() {
				shouldRunThread = true;
				// A later show replaces progressBarView, which ends this bar's thread too.
				while (shouldRunThread && progressBar == progressBarView) {
					try {
						Thread.sleep(sleepTimeValue);
						if (translateX >= screenWidth) {
							// Wrapping to -100 lets the scooter re-enter from off the left edge.
							translateX = -100.0f;
						}
						// setTranslateX runs on this background thread, and postInvalidate then
						// queues the redraw on the UI thread.
						progressBar.setTranslateX(translateX);
						progressBar.postInvalidate();
						translateX += translateValue * sleepTimeValue;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

	}

	@SuppressLint("NewApi")
	public static int getScreenHeight(Context c) {
		int screenHeight = 0;
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		Point realScreenSize = new Point();

		// getRealSize gives the full display size including system bar areas; older APIs fall back
		// to getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			// 17 and above

			printLog("getScreenHeight->>API is 17");
			d.getRealSize(realScreenSize);
			screenHeight = realScreenSize.y;
		}
		else{
			// <17

			printLog("API is less than 17");
			screenHeight = d.getHeight();

		}

		return screenHeight;
	}

	@SuppressLint("NewApi")
	public static int getScreenWidth(Context c) {
		int width = 0;
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		Point realScreenSize = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
			// 17 and above

			d.getRealSize(realScreenSize);
			width = realScreenSize.x;
		}
		else{
			// <17

			width = d.getWidth();
		}

		return width;
	}

	public static void printLog(String str){
		RGPluginsLog.importantLog("RG_Utils: ", str);
	}

	public static void show(final Context context, final byte[] progressBarImage, final byte[] scooterImage) {
		// The new view is appended after any old one. Whichever order the queued runnables take,
		// the posted removal, which takes the first ProgressBarView child, hits the older view.
		destroy(context);
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup view = (ViewGroup) activity.getWindow().getDecorView();
				view = view.findViewById(android.R.id.content);

				// decodeByteArray returns null for undecodable data, and the later resize then
				// throws.
				Bitmap bitmapProgressBar = BitmapFactory.decodeByteArray(progressBarImage, 0, progressBarImage.length);
				System.out.println(bitmapProgressBar);
				Bitmap bitmapScooter = BitmapFactory.decodeByteArray(scooterImage, 0, scooterImage.length);
				System.out.println(bitmapScooter);
				progressBarView = new ProgressBarView(context, bitmapProgressBar, bitmapScooter);
				view.addView(progressBarView);
				// The thread starts only after progressBarView is assigned, so its identity check
				// holds from the first pass.
				fillProgressBar(progressBarView, activity);
			}
		});
	}

	private static void stopProgressBar(ProgressBarView progressBarView) {
		// The parameter is unused; clearing the shared flag stops every running fill thread.
		shouldRunThread = false;
	}
}
