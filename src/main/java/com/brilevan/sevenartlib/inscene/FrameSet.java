package com.brilevan.sevenartlib.inscene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * FrameSet represents a sequence of identically sized frames stored in a single Bitmap.
 */
public class FrameSet {

    private final RectF mDstRect;
    private Bitmap mBitmap;
    private Rect[] mFrames;
    private float mCurrentFrame;
    private int mFrameDuration;

    /**
     * Creates a new FrameSet. Before any frames can be abstracted from the given Bitmap in order to
     * be rendered, the FrameSet needs to be prepared!
     */
    public FrameSet() {
        mDstRect = new RectF();
    }

    /**
     * Prepares the FrameSet for animation - this includes abstracting a meaningful number of frames
     * from the given Bitmap, depending on the specified rowCount/columnCount config.
     * @param bitmap        the Bitmap that stores the frames
     * @param columnCount   the number of columns of frames stored in the Bitmap
     * @param rowCount      the number of rows of frames stored in the Bitmap
     * @param frameCount    the actual number of frames to be abstracted (only needs to be smaller than (columnCount * rowCount) if there are (nearly) empty rows and columns in the frame bitmap)
     * @param frameDuration the duration of a single frame in milliseconds
     */
    public void prepare(Bitmap bitmap, int columnCount, int rowCount, int frameCount, int frameDuration) {
        if(bitmap == null) {
            throw new IllegalArgumentException("bitmap is null!");
        }
        // frameCount must be at least 1, since the destination rect below is sized from
        // mFrames[0], and at most columnCount * rowCount.
        if(columnCount * rowCount < frameCount) {
            throw new IllegalArgumentException("frame count does not fit in row/column config: " + frameCount + " > " + columnCount + "*" + rowCount);
        }
        // Each frame is the bitmap size split evenly and rounded, e.g. a 400x300 bitmap with 4
        // columns and 3 rows gives 100x100 frames.
        int frameWidth = Math.round((float) bitmap.getWidth() / columnCount);
        int frameHeight = Math.round((float) bitmap.getHeight() / rowCount);
        if(frameWidth == 0 || frameHeight == 0) {
            throw new IllegalArgumentException("frameCount is too high for any frames to fit!");
        }
        mFrames = new Rect[frameCount];
        int currentFrame;
        // Frames are taken row by row, so with 4 columns frame 5 is column 1, row 1, i.e.
        // Rect(100, 100, 200, 200) in the example above.
        for(int i=0; i<mFrames.length; i++) {
            currentFrame = i % columnCount;
            mFrames[i] = new Rect(currentFrame * frameWidth, (i / columnCount) * frameHeight, currentFrame * frameWidth + frameWidth, (i / columnCount) * frameHeight + frameHeight);
        }
        // All frames share one size, so the destination rect is sized once here and only moved in
        // render().
        mDstRect.set(0, 0, mFrames[0].width(), mFrames[0].height());
        mFrameDuration = frameDuration;
        mBitmap = bitmap;
    }

    public int getFrameCount() {
        return (mFrames != null) ? mFrames.length : 0;
    }

    public int getFrameDuration() {
        return mFrameDuration;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public Rect getFrameRect(int index) {
        return (mFrames != null) ? mFrames[index] : null;
    }

    public int getCurrentFrame() {
        return (int) mCurrentFrame;
    }

    /**
     * Updates the frame position depending on the elapsed time and the frame duration.
     * @param elapsed the elapsed time (update time delta) in milliseconds
     */
    public void update(int elapsed) {
        // The position stays fractional so partial frames carry over between calls, e.g. 120 ms at
        // 50 ms per frame advances 2.4 frames. Only valid after prepare().
        float currentFrameDelta = (float) elapsed / mFrameDuration;
        mCurrentFrame += currentFrameDelta;
        // Wraps back into range and keeps the fraction, e.g. 11.4 with 10 frames becomes 1.4.
        if(mCurrentFrame >= mFrames.length) mCurrentFrame %= mFrames.length;
    }

    /**
     * Draws the current frame onto the given Canvas at the specified (x/y) position.
     * @param canvas         the Canvas to be rendered on
     * @param x              the x position to render the frame bitmap
     * @param y              the y position to render the frame bitmap
     * @param p              unused, the frame is drawn without a Paint
     */
    public void render(Canvas canvas, float x, float y, Paint p) {
        mDstRect.offsetTo(x, y);
        // Truncating the position gives the frame index, and the frame is drawn unscaled because
        // the destination rect matches the frame size.
        canvas.drawBitmap(mBitmap, mFrames[(int) mCurrentFrame], mDstRect, null);
    }

}
