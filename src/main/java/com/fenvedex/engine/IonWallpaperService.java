/*
 * Gives the GL wallpaper service an engine that renders through its own IonRenderer, which is
 * registered with the base GLEngine in the constructor. Outside the preview, touches also pass to
 * a GestureDetector so the gesture listener can react, for example to a double tap. After the base
 * engine's own teardown in onDestroy, the renderer is released.
 */
package com.fenvedex.engine;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.brilevan.clockwallpaperlib.SevenArtPreferencesActivity_GestureListener_ION;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * GL wallpaper whose engine draws through an IonRenderer. Outside preview, touches go to a
 * GestureDetector, so a double tap can open the settings.
 */
public class IonWallpaperService extends GLWallpaperService
{
    @Override
    public Engine onCreateEngine()
    {
        return new IonEngine();
    }

    public class IonEngine extends GLEngine
    {
        private final IonRenderer mRenderer;
        private GestureDetector mGestureDetector;

        public IonEngine()
        {
            super();
            mRenderer = new IonRenderer();
            setRenderer(mRenderer);
            setTouchEventsEnabled(true);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            // In preview no detector is built, so mGestureDetector stays null and onTouchEvent
            // skips the gesture step.
            if (!isPreview())
            {
                mGestureDetector = new GestureDetector(IonWallpaperService.this,
                        new SevenArtPreferencesActivity_GestureListener_ION(IonWallpaperService.this));
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event)
        {
            if (mGestureDetector != null)
            {
                mGestureDetector.onTouchEvent(event);
            }
            // The base engine gets every event, whether or not the detector saw it.
            super.onTouchEvent(event);
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            mRenderer.release();
        }
    }
}
