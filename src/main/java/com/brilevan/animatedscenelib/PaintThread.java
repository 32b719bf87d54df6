/*
 * Render loop that draws an AnimatedScene onto a SurfaceHolder's canvas. Each pass locks the
 * canvas, draws the scene if it is loaded and started (otherwise a black screen with a centered
 * "Loading..."), posts the canvas, and logs frames per second about every five seconds. After a
 * frame in the wait state the thread blocks on its own monitor until resumePainting,
 * pausePainting, stopPainting, setSurfaceSize or setOffsetsChanged notifies it, which yields at
 * least one more frame. Scene replacement and drawing both hold the SurfaceHolder's lock, so a
 * scene is never swapped mid-frame. Taps are passed to the scene with the current size and offset.
 */
package com.brilevan.animatedscenelib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;

public class PaintThread extends Thread
{
    private final String LOG_TAG = "PaintThread";
    /**
     * Milliseconds; a rate is logged once at least this much time has passed since the window
     * opened.
     */
    private static final int FPS_REPORT_TIME = 5000;
    private final SurfaceHolder mSurfaceHolder;
    private final Context mContext;
    private final Paint mDebugPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private boolean mRunState;
    /**
     * When true, the loop blocks after drawing a frame instead of drawing the next one at once.
     */
    private boolean mWaitState;
    private AnimatedScene mScene;
    private int mWidth;
    private int mHeight;
    /**
     * Horizontal scroll position handed to the scene; fixed at 0.5 in preview.
     */
    private float mXOffset;
    private int mCollectedFramesCount;
    private long mLastFpsMeasureStartTime;
    private boolean mIsPreview;

    public PaintThread(final SurfaceHolder surfaceHolder, final Context context)
    {
        mSurfaceHolder = surfaceHolder;
        mContext = context;
        
        mDebugPaint.setColor(Color.RED);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(15);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        
        // Starts paused. It draws one frame and then waits for resumePainting. Set running here,
        // not in run(), so a stopPainting that comes before run() begins is kept.
        mWaitState = true;
        mRunState = true;
    }
    
    public void resumePainting()
    {
        mWaitState = false;
        // Restarts the FPS window and its frame count so time spent paused is not counted.
        mLastFpsMeasureStartTime = System.currentTimeMillis();
        mCollectedFramesCount = 0;
        synchronized(this)
        {
            // notify must be called while holding the monitor that run waits on, or it throws.
            this.notify();
        }
    }
    
    public void pausePainting()
    {
        mWaitState = true;
        synchronized(this)
        {
            this.notify();
        }
    }
    
    public void stopPainting()
    {
        mRunState = false;
        // Clearing the wait flag as well keeps the loop from blocking again, so it finishes its
        // pass and exits because mRunState is false.
        mWaitState = false;
        synchronized(this)
        {
            this.notify();
        }
    }
    
    public void setIsPreview(boolean isPreview)
    {
        mIsPreview = isPreview;
        // Preview has no page scrolling, so the scene is drawn at the middle offset.
        if (mIsPreview) { mXOffset = 0.5f; }
    }
    
    public void setScene(final AnimatedScene scene)
    {
        // Same lock the draw block holds, so a new scene takes effect only between frames.
        synchronized (mSurfaceHolder)
        {
            mScene = scene;
        }
    }
    
    public void setSurfaceSize(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        
        // wake up the paint thread...
        synchronized(this)
        {
           // Wakes a paused thread so that one frame is drawn at the new size.
           this.notify();
        }
    }
    
    public void setOffsetsChanged(float xOffset)
    {
        if (mIsPreview) { mXOffset = 0.5f; }
        else { mXOffset = xOffset; }
        
        // wake up the paint thread...
        synchronized(this)
        {
           this.notify();
        }
    }
    
    public void processTouchDown(float x, float y)
    {
        // mScene stays null until setScene, and taps arriving before then are dropped.
        if (mScene != null) {
            // The last argument is true for touch down and false for touch up.
            mScene.onTap(x, y, mWidth, mHeight, mXOffset, true);
        }
    }
    
    public void processTouchUp(float x, float y)
    {
        if (mScene != null) {
            mScene.onTap(x, y, mWidth, mHeight, mXOffset, false);
        }
    }
    
    public void processTouchMove(float x, float y)
    {
    }
    
    @Override
    public void run()
    {
        Canvas c;
        mLastFpsMeasureStartTime = System.currentTimeMillis();
        
        while (mRunState)
        {
            c = null;
            try
            {
                c = mSurfaceHolder.lockCanvas();
                if (c != null)
                {
                    synchronized (mSurfaceHolder)
                    {                        
                        // A scene is drawn only when it reports loaded and has a nonzero start
                        // time.
                        if (mScene != null && mScene.mIsLoaded == true && mScene.mStartTime != 0l)
                        {
                            mScene.draw(c, mWidth, mHeight, mXOffset);
                        }
                        else
                        {
                            c.drawColor(Color.BLACK);
                            c.drawText("Loading...", mWidth / 2, mHeight / 2, mTextPaint);
                        }
                        
                        // FPS measuring...
                        ++mCollectedFramesCount;
                        long delta = System.currentTimeMillis() - mLastFpsMeasureStartTime;
                        // Example: 300 frames counted over 5000 ms logs 300 * 1000 / 5000 = 60
                        // fps, collected during 5.0s.
                        if ( delta >= FPS_REPORT_TIME)
                        {
                            float deltaF = delta / 1000f;
			    Log.d(LOG_TAG, "fps: " + (int)(mCollectedFramesCount * 1000 / delta) + " collected during: " + deltaF + "s");
                            mLastFpsMeasureStartTime = System.currentTimeMillis();
                            mCollectedFramesCount = 0;
                        }
                    }
                }
            }
            finally
            {
                // Posting in finally returns the canvas to the surface even if drawing throws.
                if (c != null)
                {
                    mSurfaceHolder.unlockCanvasAndPost(c);
                }
            }
            
            // in "wait" state, wait for notification
            synchronized(this)
            {
                // There is no sleep in the loop, so outside the wait state the next frame starts
                // immediately; any exception from wait is swallowed and the loop checks mRunState
                // again.
                if (mWaitState)
                {
                    try
                    {
                        this.wait();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }
}
