/*
 * Shows an analog clock theme live in a private view that redraws itself without end. loadPreview
 * creates the view once and loads the theme's resources under the theme's lock only if they are
 * not loaded. It sets the screen size only in that case and remembers the load for releasePreview.
 * Each draw takes the same lock, skips rendering when the resources are gone, shrinks the clock to
 * fit the smaller side of the view and then schedules the next draw.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

/**
 * A live preview of a clock: a view that renders the clock, centred and shrunk to fit, on each draw
 * and invalidates itself so the hands move.
 */
public class SimpleLivePreview implements ThemePreview {
    private static final String TAG = "SimpleLivePreview";

    private final AnalogClockTheme mTheme;
    private ClockView mView;
    /**
     * Set only when this preview loaded the resources, so releasePreview never releases resources
     * that another user loaded.
     */
    private boolean mLoadedResources;

    public SimpleLivePreview(AnalogClockTheme theme) {
        mTheme = theme;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public Theme getTheme() {
        return mTheme;
    }

    @Override
    public void loadPreview(Context context, ScaleRules scaleRules) {
        if (mView == null) {
            mView = new ClockView(context, mTheme);
        }
        synchronized (mTheme) {
            if (!mTheme.resourcesAreLoaded()) {
                if (!mTheme.loadResources(context, scaleRules)) {
                    Log.d(TAG, "failed to load resources of theme " + mTheme.getThemeId());
                    // The view stays created; its draws render nothing while the resources are
                    // unloaded.
                    return;
                }
                mLoadedResources = true;
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                mTheme.onScreenSizeChanged(dm.widthPixels, dm.heightPixels);
            }
        }
        mView.invalidate();
    }

    @Override
    public void releasePreview() {
        if (mLoadedResources) {
            mTheme.releaseResources();
            mLoadedResources = false;
        }
    }

    private static class ClockView extends View {
        private final AnalogClockTheme mClock;

        ClockView(Context context, AnalogClockTheme clock) {
            super(context);
            mClock = clock;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // the theme's lock keeps the resources from being released in the middle of a draw
            synchronized (mClock) {
                if (!mClock.resourcesAreLoaded()) {
                    return;
                }
                int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
                int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                int clockSize = mClock.getClockSize();
                float scale = 1f;
                // The clock only shrinks and is never enlarged: a 400 px clock in a 300x500 view
                // gives 300 / 400 = 0.75, while a 200 px clock keeps scale 1.
                if (clockSize > 0 && clockSize > Math.min(viewWidth, viewHeight)) {
                    scale = (float) Math.min(viewWidth, viewHeight) / clockSize;
                }
                // restoreToCount undoes both translations and the scale, so later drawing on this
                // canvas is unaffected.
                int save = canvas.save();
                // the clock is drawn around the centre of the theme's screen; move that to ours
                canvas.translate(getPaddingLeft() + viewWidth / 2f, getPaddingTop() + viewHeight / 2f);
                canvas.scale(scale, scale);
                canvas.translate(-mClock.getClockRenderCenterX(), -mClock.getClockRenderCenterY());
                mClock.renderBackground(canvas, 0);
                mClock.renderForeground(canvas, 0);
                canvas.restoreToCount(save);
            }
            // Called on every draw, outside the lock and even when nothing was rendered, so frames
            // keep coming and the hands move.
            invalidate();
        }
    }
}
