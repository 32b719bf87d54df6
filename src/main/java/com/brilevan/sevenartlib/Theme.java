package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A drawable wallpaper layer: reads its properties from a theme file, loads and releases its
 * bitmaps, and renders background and foreground for the current screen size and scroll offsets.
 */
public interface Theme {

    String getThemeId();

    String getTitle();

    String getDescription();

    /**
     * Null or empty unless the theme must be bought.
     */
    String getProductId();

    /**
     * Reads the theme file (id, title, ...); returns false if it cannot be read.
     */
    boolean readBasicProperties(Context context);

    boolean loadResources(Context context, ScaleRules scaleRules);

    void releaseResources();

    boolean resourcesAreLoaded();

    boolean isResourcesUpdateNeeded(Context context);

    int getCanvasWidth();

    void renderBackground(Canvas canvas, int timeElapsed);

    void renderForeground(Canvas canvas, int timeElapsed);

    void onScreenSizeChanged(int width, int height);

    void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep);

    void onTouchDown(float x, float y);

    void onTouchMove(float x, float y);

    void onTouchUp(float x, float y);

    ThemePreview createPreview();
}
