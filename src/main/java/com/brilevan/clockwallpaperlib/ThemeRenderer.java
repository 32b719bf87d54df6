/*
 * Runs a render loop on its own thread. Each pass locks the surface canvas, draws the theme's
 * background then its foreground with the milliseconds since the last frame, posts the canvas, and
 * then blocks on this object while paused. The thread starts paused: it draws one frame and waits.
 * resumePainting makes it draw continuously, pausePainting makes it wait after the next frame, and
 * stopPainting ends the loop. setTheme and frame drawing share the surface holder lock, so a theme
 * swap happens between frames.
 */
package com.brilevan.clockwallpaperlib;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.brilevan.sevenartlib.Theme;

public class ThemeRenderer extends Thread {

	private static final String TAG = "ThemeRenderer";

	private static final boolean REPORT_FPS = false;

	private static final int FPS_REPORT_TIME = 5000;

	private final SurfaceHolder mSurfaceHolder;
	/**
	 * While true, the loop waits on this object after every frame.
	 */
	private boolean mWaitState;
	private boolean mRunState;

	private Theme mTheme;
	private long mLastUpdateTime;
	private long mLastFpsMeasureStartTime;
	private int mCollectedFramesCount;

	public ThemeRenderer(SurfaceHolder surfaceHolder) {
		mSurfaceHolder = surfaceHolder;
		mWaitState = true;
		// Set here, not in run, so a stopPainting before the thread runs is kept.
		mRunState = true;
	}

	public void resumePainting() {
		mWaitState = false;
		// Resetting the timestamps keeps the paused time from being counted as elapsed time in the
		// first frame after resuming.
		mLastFpsMeasureStartTime = SystemClock.uptimeMillis();
		mLastUpdateTime = SystemClock.uptimeMillis();
		synchronized (this) {
			notify();
		}
	}

	public void pausePainting() {
		mWaitState = true;
		synchronized (this) {
			notify();
		}
	}

	public void stopPainting() {
		mRunState = false;
		mWaitState = false;
		synchronized (this) {
			notify();
		}
	}

	public void setTheme(Theme theme) {
		synchronized (mSurfaceHolder) {
			mTheme = theme; //this assignment should be atomic
		}
	}

	public Theme getTheme() {
		return mTheme;
	}

	@Override
	// this method overrides Thread.run() and is invoked in a parallel thread
	public void run() {
		mLastFpsMeasureStartTime = SystemClock.uptimeMillis();
		mLastUpdateTime = SystemClock.uptimeMillis();

		Canvas canvas = null;

		while (mRunState) {
			try {
				canvas = mSurfaceHolder.lockCanvas();

				if (canvas != null) {
					synchronized (mSurfaceHolder) {
						long nowTime = SystemClock.uptimeMillis();
						// For example, frames at 1000 ms and 1016 ms give 16.
						int timeElapsed = (int) (nowTime - mLastUpdateTime);
						mLastUpdateTime = nowTime;

						// If the theme is null or not loaded, nothing is drawn, but the locked
						// canvas is still posted.
						boolean resourcesAreLoaded = mTheme != null && mTheme.resourcesAreLoaded();

						if (REPORT_FPS) {
							++mCollectedFramesCount;

							if (mLastUpdateTime - mLastFpsMeasureStartTime >= FPS_REPORT_TIME) {
								// For example, 300 frames over 5000 ms gives 300 / 5.0 = 60.
								int fps = (int)(mCollectedFramesCount / (FPS_REPORT_TIME / 1000f));
								Log.d(TAG, "Average frames per second rendered: " + fps);

								mCollectedFramesCount = 0;
								mLastFpsMeasureStartTime = mLastUpdateTime;
							}
						}

						if (resourcesAreLoaded) {
							mTheme.renderBackground(canvas, timeElapsed);
							mTheme.renderForeground(canvas, timeElapsed);
						}
					}
				}
			} finally {
				// this code unlocks canvas and forces redrawing
				if (canvas != null) {
					try {
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					} catch (IllegalArgumentException e) {
						Log.d(TAG, "ignoring invalid render operation, stopping rendering");
						// After a failed post, the loop ends once this pass is finished.
						mRunState = false;
					}
				}
			}

			// wait only if we have nothing to render
			synchronized (this) {
				// Blocks until resumePainting, pausePainting or stopPainting calls notify; while
				// the flag is false, frames are drawn back to back.
				if (mWaitState) {
					try {
						wait();
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
