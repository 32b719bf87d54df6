/*
 * Wallpaper service whose engine draws an AnimatedScene on a background PaintThread. On each
 * surface change the engine builds a new scene and fills it on a LoaderThread (readSceneFromXml,
 * then start), while the paint thread shows a loading screen until the scene is ready. Visibility
 * changes pause or resume painting, and a destroyed surface stops and joins the paint thread, so a
 * later surface gets a fresh thread carrying over the preview flag, offset and visibility.
 * Horizontal offset and touch down, move and up events pass to the paint thread, which forwards
 * taps to the scene.
 */
package com.brilevan.animatedscenelib;

import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class AnimatedSceneWallpaper extends WallpaperService
{
    private final String LOG_TAG = "AnimatedSceneWallpaper";
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public WallpaperService.Engine onCreateEngine()
    {
        return new AnimatedSceneWallpaperEngine();
    }
    
    class AnimatedSceneWallpaperEngine extends WallpaperService.Engine
    {
        /**
         * Created along with the engine and started in onSurfaceCreated. Thread.start may be
         * called only once per instance, so a surface created again gets a new thread.
         */
        private PaintThread mPaintThread = new PaintThread(getSurfaceHolder(), AnimatedSceneWallpaper.this);
        private boolean mVisible;
        /**
         * Kept so that a replacement paint thread can start with the last offset the system
         * reported.
         */
        private float mXOffset;
        private AnimatedScene mScene;
	/**
	 * The latest loader. onSurfaceChanged waits for it to end before replacing mScene, because run
	 * reads the engine's mScene field when it executes, not the scene that existed at creation.
	 */
	private LoaderThread mLoaderThread; 
        
        AnimatedSceneWallpaperEngine()
        {
            super();
            setTouchEventsEnabled(true);
        }

	/**
	 * Reads the scene description and starts the scene off the calling thread; the paint thread
	 * keeps drawing "Loading..." meanwhile.
	 */
	private class LoaderThread extends Thread {

		@Override
		public void run() {
                	mScene.readSceneFromXml(R.xml.scene);
                	mScene.start();
		}	

	}
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            // In preview the paint thread pins its offset at 0.5 and ignores later offset changes.
            mPaintThread.setIsPreview(isPreview());
        }
        
        @Override
        public void onDestroy()
        {
            super.onDestroy();
            // Only signals the loop to end; unlike onSurfaceDestroyed, nothing waits for the
            // thread here.
            mPaintThread.stopPainting();
        }
        
        @Override
        public void onVisibilityChanged(boolean visible)
        {
            mVisible = visible;
            // Resuming clears the wait flag and wakes the loop; pausing lets it draw one more
            // frame and then block.
            if (mVisible) mPaintThread.resumePainting();
            else mPaintThread.pausePainting();
        }
        
        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
        {
            super.onSurfaceChanged(surfaceHolder, format, width, height);
        
	    boolean startLoader = true;    
	    // Joins a loader that is still alive. An interrupt does not end the wait, because retry
	    // stays true, but it sets startLoader to false, so the existing scene is reused instead of
	    // a new one being built.
	    if (mLoaderThread != null && mLoaderThread.getState() != Thread.State.TERMINATED ) {
		boolean retry = true;
		while (retry) {
		    try {
			Log.d(LOG_TAG, "waiting for previous loader thread to finish...");
		        mLoaderThread.join();
			retry = false;	
                    } catch (InterruptedException e) {
			Log.d(LOG_TAG, "catched interrupt exception!");
			startLoader = false;
		    }
                }
	    }
		
	    if (startLoader) {
                	// Each surface change builds a new scene, so the paint thread shows the
                	// loading screen again until this one has loaded.
                	mScene = new AnimatedScene(AnimatedSceneWallpaper.this, isPreview());
                	
                	mLoaderThread = new LoaderThread();
                	mLoaderThread.start();    
            	}
	    
            // The scene is handed over before loading ends; the paint thread checks its loaded
            // flag and start time before drawing it.
            mPaintThread.setScene(mScene);
            mPaintThread.setSurfaceSize(width, height);
        }
        
        @Override
        public void onSurfaceCreated(SurfaceHolder holder)
        {
            super.onSurfaceCreated(holder);
            // A Thread can be started only once, so any state other than NEW means the previous
            // surface's thread was already used and must be replaced.
            if (mPaintThread.getState() != Thread.State.NEW) {
                // The new thread takes over the preview flag, offset and visibility of the old one.
                mPaintThread = new PaintThread(getSurfaceHolder(), AnimatedSceneWallpaper.this);
                mPaintThread.setIsPreview(isPreview());
                mPaintThread.setOffsetsChanged(mXOffset);
                if (isVisible()) mPaintThread.resumePainting();
            }
            mPaintThread.start();
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            super.onSurfaceDestroyed(surfaceHolder);
            mVisible = false; 
            // Stop first, then join, so the paint thread has finished with the canvas before the
            // surface goes away; interrupts just repeat the join.
            mPaintThread.stopPainting();
            boolean retry = true;
            while (retry) {
                try {
                    mPaintThread.join();
                    retry = false;
                } catch (InterruptedException e) {
		    Log.d(LOG_TAG, "catched interrupt exception!");
		}
            }
            
        }
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                int xPixelOffset, int yPixelOffset)
        {
            mXOffset = xOffset;
            mPaintThread.setOffsetsChanged(xOffset);
        }
        
        @Override
        public void onTouchEvent(MotionEvent event)
        {
            int action = event.getAction();
            
            // Only down, move and up are forwarded; every other action is ignored.
            if (action == MotionEvent.ACTION_DOWN) {
                mPaintThread.processTouchDown(event.getX(), event.getY());
            } else if (action == MotionEvent.ACTION_MOVE){
                mPaintThread.processTouchMove(event.getX(), event.getY());
            } else if (action == MotionEvent.ACTION_UP){
                mPaintThread.processTouchUp(event.getX(), event.getY());
            }
        }
    }
    
}
