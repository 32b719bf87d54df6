package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Draws one GLOBAL background bitmap. 
 * <p>
 * ! NOTE: this class has no following prefs:
 * <li>CFG_BG_COLOR
 * <li>CFG_SCROLL_OFFSET
 */
public class StaticBitmapTheme extends AbstractTheme
{
	private Bitmap mBitmap;
	

	public StaticBitmapTheme()
	{
	}
	
	public StaticBitmapTheme(int nResourceId)
	{
		super(nResourceId);
	}


	@Override
	protected Rect performResourceLoading(Context context, ScaleRules scaleRules)
	{
		// NOTE: there is no background color, i.e there is no need to load

		Bitmap bmp = getReader().loadBitmap(context, scaleRules, "main");
		// A missing "main" bitmap is fatal here rather than reported through the return value.
		if(null == bmp)
		{
			throw new RuntimeException("no main bitmap specified");
		}
		
		mBitmap = bmp;
		
		// The returned bounds are the bitmap's full loaded size.
		return new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
	}
	
	@Override
	protected void performResourceReleasing()
	{
		// NOTE: there is no background color, i.e there is no need to release
		
		if(null != mBitmap)
		{
			mBitmap.recycle();
			// Nulling the field makes a second release a no-op.
			mBitmap = null;
		}
	}

	/**
	 * Draws the source rect scaled into the dest rect. The bitmap must be loaded first.
	 */
	@Override
	public synchronized void renderBackground(final Canvas canvas, int nTimeElapsed)
	{
		// MAIN bitmap
		
		// NOTE 1: scroll offset ignored by design
		// NOTE 2: must be callable ONLY during theme drawable zone
		
		// bitmap BACKGROUND is NOT affected by GLOBAL offset
		// IMPLEMENTATION: draw MAIN background
		canvas.drawBitmap(mBitmap, getSourceRect(), getDestRect(), null/*paint*/);
	}

	@Override
	public void renderForeground(Canvas canvas, int nTimeElapsed)
	{
		// draw nothing 
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}
}
