/*
 * Draws an analog clock: a dial bitmap centered on the screen, with hour, minute and second hand
 * bitmaps rotated to the current time around their own pivot points. Loading asks an
 * AnalogClockThemeReader for the four bitmaps and the three pivots, scaled either by ScaleRules or
 * by a fixed factor set beforehand, and reports the dial size as the canvas. Screen size changes
 * move the clock center to the middle of the screen, and each background frame recomputes the hand
 * angles before drawing.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.Time;

public class AnalogClockTheme extends AbstractTheme {
    private static final String TAG = "AnalogClockTheme";
    protected Bitmap mDialBitmap;
    protected Bitmap mHourBitmap;
    protected Bitmap mMinuteBitmap;
    protected Bitmap mSecondBitmap;
    protected static final Paint SMOOTH_PAINT = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused for every hand on each frame and reset before each use.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Buffers of this instance, so instances drawn on other threads don't mix them. Every
     * renderBackground overwrites them from the current time.
     */
    private final float[] mHandAngles = new float[3];
    private final Time mTime = new Time();

    private Point mHourCenter;
    private Point mMinuteCenter;
    private Point mSecondCenter;
    /**
     * 0 means scale with the ScaleRules passed to loading; any other value is used as a fixed
     * factor instead.
     */
    private float mRulesOverrideScaleFactor;
    private int mClockRadius;
    private int mCenterX;
    private int mCenterY;
    private int mDialRadius;
    /**
     * Static, so the setting applies to every clock theme.
     */
    private static boolean mSmoothSeconds = false;

    public AnalogClockTheme() {
    }

    public AnalogClockTheme(int resourceId) {
        super(resourceId);
    }

    public synchronized int getDialSize() {
        return mDialBitmap != null ? mDialBitmap.getWidth() : 0;
    }


    @Override
    protected ThemeReader createThemeReader() {
        return new AnalogClockThemeReader();
    }

    @Override
    public ThemePreview createPreview() {
        return new SimpleLivePreview(this);
    }

    /**
     * Takes effect on the next resource load.
     */
    protected void setBitmapsLoadingScaleFactor(float scaleFactor) {
        mRulesOverrideScaleFactor = scaleFactor;
    }

    @Override
    protected Rect performResourceLoading(Context context, ScaleRules scaleRules) {
        AnalogClockThemeReader reader = (AnalogClockThemeReader) getReader();
        Bitmap[] bitmaps = new Bitmap[4]; //0-dial, 1-hour, 2-minute, 3-second
        Point[] handCenters = new Point[3];
        if (mRulesOverrideScaleFactor == 0) {
            reader.createBitmaps(context, scaleRules, bitmaps, handCenters);
        } else {
            reader.createBitmaps(context, mRulesOverrideScaleFactor, bitmaps, handCenters);
        }

        mDialBitmap = bitmaps[0];
        mHourBitmap = bitmaps[1];
        mMinuteBitmap = bitmaps[2];
        mSecondBitmap = bitmaps[3];
        // An odd width loses one pixel: a 301-pixel dial gives radius 150 and clock size 300.
        mDialRadius = getDialSize() / 2;
        setClockSize(mDialRadius * 2);
        mHourCenter = handCenters[0];
        mMinuteCenter = handCenters[1];
        mSecondCenter = handCenters[2];

        // The dial size is returned as the canvas rect, so the base class takes the dial width as
        // its canvas width.
        return new Rect(0, 0, mDialBitmap.getWidth(), mDialBitmap.getHeight());
    }

    @Override
    protected void performResourceReleasing() {
        // getClockBitmaps builds a new array from the four current fields, which are nulled once
        // their bitmaps are recycled.
        for (Bitmap bmp : getClockBitmaps()) {
            if (bmp != null) bmp.recycle();
        }
        mDialBitmap = mHourBitmap = mMinuteBitmap = mSecondBitmap = null;
    }

    protected synchronized void setClockSize(int size) {
        mClockRadius = size / 2;
        updateClockRenderPosition();
    }

    public synchronized int getClockSize() {
        return mClockRadius * 2;
    }

    @Override
    public void onScreenSizeChanged(int width, int height) {
        super.onScreenSizeChanged(width, height);
        updateClockRenderPosition();
    }

    /**
     * Uses the screen size stored by the base class; it runs both after a size change and when the
     * clock size is set.
     */
    private void updateClockRenderPosition() {
        mCenterX = getScreenWidth() / 2;
        mCenterY = getScreenHeight() / 2;
    }

    @Override
    public synchronized void renderForeground(Canvas canvas, int frameNumber) {
    }

    @Override
    public synchronized void renderBackground(Canvas canvas, int frameNumber) {
        // Each hand is first rotated about its pivot inside its own bitmap, then translated so the
        // pivot lands on the clock center. postRotate followed by postTranslate applies the two
        // steps in that order.
        renderClockDial(canvas, frameNumber);
        updateHandAngles();
        mMatrix.reset();
        mMatrix.postRotate(mHandAngles[0], mHourCenter.x, mHourCenter.y);
        mMatrix.postTranslate(mCenterX - mHourCenter.x,
                mCenterY - mHourCenter.y);
        canvas.drawBitmap(mHourBitmap, mMatrix, SMOOTH_PAINT);
        mMatrix.reset();
        mMatrix.postRotate(mHandAngles[1], mMinuteCenter.x, mMinuteCenter.y);
        mMatrix.postTranslate(mCenterX - mMinuteCenter.x,
                mCenterY - mMinuteCenter.y);
        canvas.drawBitmap(mMinuteBitmap, mMatrix, SMOOTH_PAINT);
        mMatrix.reset();
        mMatrix.postRotate(mHandAngles[2], mSecondCenter.x, mSecondCenter.y);
        mMatrix.postTranslate(mCenterX - mSecondCenter.x,
                mCenterY - mSecondCenter.y);
        canvas.drawBitmap(mSecondBitmap, mMatrix, SMOOTH_PAINT);
    }

    protected void renderClockDial(Canvas canvas, int frameNumber) {
        canvas.drawBitmap(mDialBitmap, mCenterX - mDialRadius, mCenterY -
                mDialRadius, null);
    }

    public int getClockRenderPositionX() {
        return mCenterX - mClockRadius;
    }

    public int getClockRenderPositionY() {
        return mCenterY - mClockRadius;
    }

    public int getClockRenderCenterX() {
        return mCenterX;
    }

    public int getClockRenderCenterY() {
        return mCenterY;
    }

    public Bitmap[] getClockBitmaps() {
        return new Bitmap[]{mDialBitmap, mHourBitmap, mMinuteBitmap, mSecondBitmap};
    }

    public static boolean isSmoothSecondsEnabled() {
        return mSmoothSeconds;
    }

    public static void setSmoothSecondsEnabled(boolean smoothSeconds) {
        AnalogClockTheme.mSmoothSeconds = smoothSeconds;
    }


    private void updateHandAngles() {
        // At 14:30:15 the minutes are 30.25 and the hours 2.504, giving 75.1 degrees for the hour
        // hand, 181.5 for the minute hand and 90 for the second hand.
        long time = System.currentTimeMillis();
        mTime.setToNow();
        float minutes = mTime.minute + mTime.second / 60.0f;
        float hours = (mTime.hour >= 12 ? mTime.hour - 12 : mTime.hour)
                + minutes / 60.0f;
        mHandAngles[0] = 360.0f * hours / 12.0f;
        mHandAngles[1] = 360.0f * minutes / 60.0f;
        mHandAngles[2] = 360.0f * mTime.second / 60.0f;
        int millis = (int) (time % 1000);
        // Smooth mode spreads 6 degrees per second over the milliseconds, so 500 ms adds 3
        // degrees. Otherwise the hand jumps once per second, and the two windows below take off
        // 0.6 and then 0.3 degrees.
        if (mSmoothSeconds) {
            mHandAngles[2] += (millis * 6) / 1000f;
        } else {
            // pull the second hand slightly back shortly after a tick

            if (millis > 50 && millis <= 100) {
                mHandAngles[2] -= 0.6f;
            }
            if (millis > 150 && millis < 200) {
                mHandAngles[2] -= 0.3f;
            }
        }
    }

}
