package com.brilevan.sevenartlib;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Gives the factor by which a bitmap of a given size is scaled when a theme loads it. The default
 * rule upscales so that the bitmap covers the screen (see AbstractTheme.calculateScaleFactor);
 * override {@link #getScaleFactor(int, int)} for other rules.
 */
public class ScaleRules {
    private final int mScreenWidth;
    private final int mScreenHeight;

    public ScaleRules(Resources res) {
        DisplayMetrics dm = res.getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
    }

    /**
     * @return the factor for a source bitmap of the given size; 1 keeps it as it is
     */
    public float getScaleFactor(int bitmapWidth, int bitmapHeight) {
        return AbstractTheme.calculateScaleFactor(bitmapWidth, bitmapHeight, mScreenWidth, mScreenHeight);
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }
}
