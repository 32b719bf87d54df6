/*
 * Draws a semi-transparent grey rounded box near the top of the screen holding a multi-line hint,
 * and fades it out once it is tapped. performResourceLoading must run before onScreenSizeChanged,
 * because the box layout needs the hint lines and display density loaded there.
 * onScreenSizeChanged places the box in density-scaled units, then shrinks the text until the
 * widest line fits and wraps the box around it. A touch released inside the box sets the hiding
 * flag, and renderBackground then lowers both paints' alpha each frame until it reaches zero and
 * drawing stops.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.ScaleRules;

public class SettingsHintTheme extends AbstractTheme {

    public static final int HEIGHT_FROM_TOP = 159;
    public static final int MARGIN_TOP = 84;
    public static final int HIDE_TIME = 300;
    private static final int HINT_TEXT_MARGIN = 10;

    private final Paint mPaint = new Paint(); // For the background
    private final Paint mTextPaint = new Paint(); // For the texts
    private final RectF mRect = new RectF();
    private String[] mHint;

    private float mDensity;
    private float mRadius;
    private boolean mIsHiding;

    public SettingsHintTheme(int allowedTime) {
        super(allowedTime);

        mPaint.setColor(Color.argb(200, 128, 128, 128)); // A semi transparent gray
        mPaint.setStyle(Paint.Style.FILL);

        mTextPaint.setColor(Color.rgb(230, 230, 230));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setAntiAlias(true);
    }

    @Override
    protected void performResourceReleasing() {
        // Nothing
    }

    @Override
    public synchronized void renderBackground(Canvas canvas, int renderTime) {
        if (!isHintVisible()) {
            return;
        }

        if (mIsHiding) {
            // Alpha falls at a rate of 255 per HIDE_TIME of render time, rounded to nearest: from
            // 200 with renderTime 30, 200 - 25.5 + 0.5 gives 175. The text paint takes the same
            // value, so both fade together from the background's level.
            int alpha = (int) (mPaint.getAlpha() - renderTime * 255f / HIDE_TIME + 0.5f);
            // Clamping to zero and clearing the flag ends the fade; once both alphas are zero,
            // isHintVisible returns false and later frames draw nothing.
            if (alpha <= 0) {
                alpha = 0;
                mIsHiding = false;
            }
            mPaint.setAlpha(alpha);
            mTextPaint.setAlpha(alpha);
        }
        canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
        // Draw the text itself
        float lineheight = -mTextPaint.ascent() + mTextPaint.descent();
        // Gives the first baseline so the block sits around the box centre; with two lines the
        // first baseline is centerY minus descent and the second is one line height lower.
        float currentY = mRect.centerY() - mTextPaint.descent() - (mHint.length - 2) * lineheight / 2;
        for (String line : mHint) {
            canvas.drawText(line, mRect.centerX(), currentY, mTextPaint);
            currentY += lineheight;
        }
    }

    @Override
    public void renderForeground(Canvas canvas, int renderTime) {

    }

    @Override
    public void onScreenSizeChanged(int width, int height) {
        super.onScreenSizeChanged(width, height);

        // Others were set in the performResourceLoading method
        int top = (int) (MARGIN_TOP * mDensity + 0.5f);
        int bottom = top + (int) (75 * mDensity + 0.5f);
        int laterals = (int) (5 * mDensity + 0.5f);
        mRadius = (10 * mDensity);
        mRect.set(laterals, top, width - laterals, bottom);

        adjustRectAndHintToFit();
    }

    /**
     * Shrinks the text size by one pixel per recursive call until the widest line plus a margin on
     * each side fits strictly inside the box, then narrows the box evenly around the text.
     */
    private void adjustRectAndHintToFit() {
        Rect bounds = new Rect();
        int maxWidth = 0;
        for (String line : mHint) {
            mTextPaint.getTextBounds(line, 0, line.length(), bounds);
            if (bounds.width() > maxWidth) {
                maxWidth = bounds.width();
            }
        }
        int margin = (int) (HINT_TEXT_MARGIN * mDensity + 0.5f);

        // HORIZONTAL ADJUST
        float spaceToSpare = mRect.width() - (maxWidth + (2 * margin));
        if (spaceToSpare > 0) { // The rectangle is wide enough; shrink it around the text
            mRect.left += spaceToSpare / 2;
            mRect.right -= spaceToSpare / 2;
        } else { // The rectangle is not wide enough; shrink the text and retry
            mTextPaint.setTextSize(mTextPaint.getTextSize() - 1);
            adjustRectAndHintToFit();
            return;
        }
        // VERTICAL ADJUST
        float totalHeight = -mTextPaint.ascent() + mTextPaint.descent();
        // The box is only ever made taller here, never shorter, so it keeps its 75 dp minimum
        // height.
        spaceToSpare = mRect.height() - (totalHeight * mHint.length + 2 * margin);
        if (spaceToSpare < 0) {
            mRect.bottom += -spaceToSpare; // Increase height
        }
    }

    @Override
    protected Rect performResourceLoading(Context context, ScaleRules scaleRules) {
        String hint = context.getResources().getString(R.string.open_settings_hint);
        mHint = hint.split("\n");

        mDensity = context.getResources().getDisplayMetrics().density;
        mTextPaint.setTextSize(16 * mDensity);

        return new Rect(0, 0, 10, 10);
    }

    /**
     * Rebuilds the hint with newline separators between lines, or returns null before resources
     * are loaded.
     */
    public String getHintText() {
        if (mHint == null) {
            return null;
        }
        String hintText = "";
        for (int i = 0; i < mHint.length; i++) {
            hintText += mHint[i] + (i == mHint.length - 1 ? "" : "\n");
        }
        return hintText;
    }

    public boolean isHintVisible() {
        // The paint alpha values are lowered to zero while hiding
        if (mPaint.getAlpha() != 0 || mTextPaint.getAlpha() != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isHiding() {
        return mIsHiding;
    }

    @Override
    public void onTouchDown(float touchX, float touchY) {
        super.onTouchDown(touchX, touchY);
        // Do nothing
    }

    @Override
    public void onTouchUp(float touchX, float touchY) {
        super.onTouchUp(touchX, touchY);
        // Only a release inside the box, in its final adjusted bounds, starts the fade.
        if (mRect.contains(touchX, touchY)) {
            mIsHiding = true;
        }
    }
}
