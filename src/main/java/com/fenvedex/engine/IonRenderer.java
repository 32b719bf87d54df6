/*
 * OpenGL wallpaper renderer that delegates all work to IonLib: Init with the pack flag when the
 * surface is created, Resize on size changes, and one Step per frame. Frames are throttled to
 * start at least 30 ms apart.
 */
package com.fenvedex.engine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class IonRenderer implements GLWallpaperService.Renderer
{
    private long startTime;
    /**
     * False unless the one-argument constructor sets it; passed to IonLib.Init.
     */
    private boolean initFromPack;

    public IonRenderer() {}

    public IonRenderer(boolean initFromPack)
    {
        this.initFromPack = initFromPack;
    }

    public void release() {}

    @Override
    public void onDrawFrame(GL10 gl)
    {
        long endTime=System.currentTimeMillis();
        long diff=endTime-startTime;
        // diff is time since the previous Step began; for example 12 ms gives an 18 ms sleep,
        // capping the rate near 33 fps.
        if(diff<30)
        {
            try { Thread.sleep(30-diff); }
            catch (InterruptedException e) { e.printStackTrace(); }
        }
        startTime=System.currentTimeMillis();
        IonLib.Step();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        IonLib.Resize(width,height);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        IonLib.Init(initFromPack);
        // Sets the reference time so that the first frame's throttle counts from initialization.
        startTime=System.currentTimeMillis();
    }

    protected void postSceneInit() {}
}
