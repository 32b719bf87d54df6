/*
 * Base for themes that read a theme description through a ThemeReader, then load bitmaps sized for
 * the screen, and map a canvas that may be wider than the screen onto it by a horizontal offset.
 * loadResources sets the order: it returns early if nothing changed, releases the old resources,
 * rereads the description when the orientation changed or a reread was forced, and then lets the
 * subclass load bitmaps and report its canvas rect. Force flags, together with the last screen
 * size and orientation, decide when this work is repeated. The screen-size and offset callbacks
 * keep a source rect on the canvas and a destination rect on the screen for drawing.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

public abstract class AbstractTheme implements Theme {
    private static final String TAG = "AbstractTheme";
    /**
     * 0 means no resource; readBasicProperties then refuses to load.
     */
    private int mResourceId;
    private ThemeReader mReader;
    private boolean mResourcesAreLoaded;
    /**
     * These flags are set when the resource id changes or a read fails, and are cleared only after
     * a successful load or read.
     */
    private boolean mForceResLoadFlag;
    private boolean mForceXmlLoadFlag;
    /**
     * Display size at the last successful load; it is 0 until then, which also counts as needing a
     * reload.
     */
    private int mLastResUpdateScreenWidth;
    private int mLastResUpdateScreenHeight;
    private int mLastThemeXmlUpdateOrientation;
    /**
     * Width of the rect the subclass returned on the last successful load, which sets how far the
     * source rect can scroll.
     */
    private int mUsedCanvasWidth;
    private final Rect mSourceRect = new Rect();
    private final Rect mDestRect = new Rect();
    private int mWidth;
    private int mHeight;
    private float mXOffset;
    /**
     * Static, so one setting applies to every theme instance.
     */
    private static boolean sPreviewFrameVisible = true;

    public AbstractTheme() {
        init(0);
    }

    public AbstractTheme(int resourceId) {
        init(resourceId);
    }

    private void init(int resourceId) {
        mResourcesAreLoaded = false;
        mXOffset = 0;
        setResourceId(resourceId);
    }

    /**
     * Replaces the reader before reading, so the getters below answer from the new reader even
     * when the read fails. A success records the orientation it was read for; any of the three
     * caught failures sets the force flag, so the next load reads again.
     */
    private boolean readTheme(Context context) {
        mReader = createThemeReader();
        boolean readFinished = false;
        try {
            mReader.read(context, mResourceId);
            readFinished = true;
        } catch (Resources.NotFoundException e) {
            Log.d(TAG, "failed to read theme: no resource found");
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "got exception while reading theme: " + e.getMessage());
        } catch (ThemeReader.ParseException e) {
            Log.d(TAG, "failed to read theme: " + e.getMessage());
        }
        if (readFinished) {
            mLastThemeXmlUpdateOrientation = context.getResources().getConfiguration().orientation;
        } else {
            forceThemeXmlUpdateOnNextLoad();
        }
        return readFinished;
    }

    /**
     * Only a real change forces both reloads; setting the same id again keeps whatever is loaded.
     */
    public void setResourceId(int resourceId) {
        if (mResourceId != resourceId) {
            mResourceId = resourceId;
            forceResourceUpdateOnNextLoad();
            forceThemeXmlUpdateOnNextLoad();
        }
    }

    public int getResourceId() {
        return mResourceId;
    }

    /**
     * These getters return null, or 0, until readTheme has created a reader.
     */
    public String getProductId() {
        return mReader != null ? mReader.getProductId() : null;
    }

    public int getVirtualPrice() {
        return mReader != null ? mReader.getVirtualPrice() : 0;
    }

    public String getThemeId() {
        return mReader != null ? mReader.getThemeId() : null;
    }

    public String getDescription() {
        return mReader != null ? mReader.getDescription() : null;
    }

    public String getTitle() {
        return mReader != null ? mReader.getTitle() : null;
    }

    /**
     * True when nothing is loaded, a reload was forced, or the display size differs from the one
     * recorded at the last successful load.
     */
    public synchronized boolean isResourcesUpdateNeeded(Context context) {
        if (!resourcesAreLoaded() || mForceResLoadFlag)
            return true;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (mLastResUpdateScreenWidth == 0 || mLastResUpdateScreenWidth != width)
            return true;
        return mLastResUpdateScreenHeight == 0 || mLastResUpdateScreenHeight != height;
    }

    public synchronized void forceResourceUpdateOnNextLoad() {
        mForceResLoadFlag = true;
    }

    /**
     * Rereads after a forced update, or when the orientation differs from the one recorded at the
     * last successful read.
     */
    public synchronized boolean isThemeXmlUpdateNeeded(Context context) {
        return mForceXmlLoadFlag ||
                mLastThemeXmlUpdateOrientation != context.getResources().getConfiguration().orientation;
    }

    public synchronized void forceThemeXmlUpdateOnNextLoad() {
        mForceXmlLoadFlag = true;
    }

    /**
     * Old resources are released before any new read, so a failed load leaves nothing loaded and
     * mForceResLoadFlag unchanged, and the next call tries again. The screen size is recorded and
     * the flag cleared only at the end, after the subclass has returned a non-empty canvas rect.
     */
    public final synchronized boolean loadResources(Context context, ScaleRules scaleRules) {
        if (context == null)
            throw new IllegalArgumentException("Context parameter cannot be null");

        if (!isResourcesUpdateNeeded(context)) {
            Log.d(TAG, "detected not needed resource update");
            return true;
        }

        releaseResources();

        if (!readBasicProperties(context)) {
            return false;
        }

        Rect canvasRect = performResourceLoading(context, scaleRules);
        if (canvasRect == null || canvasRect.isEmpty()) {
            Log.d(TAG, getThemeId() + " invalid canvas rect specified, loading aborted");
            return false;
        }
        mUsedCanvasWidth = canvasRect.width();
        mResourcesAreLoaded = true;
        mLastResUpdateScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        mLastResUpdateScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        mForceResLoadFlag = false;
        return true;
    }

    public final synchronized void releaseResources() {
        performResourceReleasing();
        mResourcesAreLoaded = false;
    }

    /**
     * Returns false when no resource id is set. Otherwise it reads only when needed, and when no
     * read is needed success stays true.
     */
    public boolean readBasicProperties(Context context) {
        if (mResourceId == 0) {
            Log.d(TAG, "theme resource id not specified");
            return false;
        }
        // read basic properties such as the theme title
        boolean success = true;
        if (isThemeXmlUpdateNeeded(context))
            success = readTheme(context);
        // A failed read keeps the flag that readTheme set, so the next load reads again.
        if (success) mForceXmlLoadFlag = false;
        return success;
    }

    /**
     * Relies on a reader created by an earlier read of the theme.
     */
    public Bitmap createBitmap(Context context, ScaleRules scaleRules, String tag) {
        ThemeReader reader = getReader();
        return reader.loadBitmap(context, scaleRules, tag);
    }

    protected ThemeReader getReader() {
        return mReader;
    }

    /**
     * Called again on every read; subclasses return their own reader to handle extra tags.
     */
    protected ThemeReader createThemeReader() {
        return new BasicThemeReader();
    }

    public boolean resourcesAreLoaded() {
        return mResourcesAreLoaded;
    }

    public void onTouchDown(float x, float y) {
        //do nothing
    }

    public void onTouchMove(float x, float y) {
        //do nothing
    }

    public void onTouchUp(float x, float y) {
        //do nothing
    }

    // screen size changed, update destination rect and offsets
    @Override
    public void onScreenSizeChanged(int width, int height) {
        onScreenSizeChanged(width, height, false);
    }

    /**
     * With skipCanvasRecalculation the new size is stored but the rects stay as they were.
     * Otherwise the current x offset is applied again, so the visible part keeps the same relative
     * position.
     */
    protected void onScreenSizeChanged(int width, int height, boolean skipCanvasRecalculation) {
        mWidth = width;
        mHeight = height;
        if (!skipCanvasRecalculation) {
            mDestRect.set(0, 0, width, height);
            onBackgroundOffsetsChanged(mXOffset, 1, 1f, 1f);
        }
    }

    // reposition background when offsets changed
    @Override
    public void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep) {
        // The source window slides over the part of the canvas that is wider than the screen. For
        // example, canvas 1440, screen 720 and xOffset 0.5 give overflow 720, offset 360 and the
        // source rect (360, 0, 1080, height). yOffset and the steps are not used.
        mXOffset = xOffset;
        int overflow = mUsedCanvasWidth - mWidth;
        int offset = (int) (mXOffset * overflow);
        mSourceRect.set(offset, 0, mWidth + offset, mHeight);
    }

    public static Bitmap fitBitmapToScreenIfNeeded(Context context, Bitmap bmp) {
        throw new RuntimeException("this function is deprecated!");
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        // Rounds to nearest: width 101 at scale 0.5 gives (int) (50.5 + 0.5) = 51. A scale of
        // exactly 1 returns the input bitmap object itself.
        if (scale != 1) {
            return Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scale + .5F), (int) (bitmap.getHeight() * scale + .5f), true);
        } else {
            return bitmap;
        }
    }

    // returns 1f if no upscaling is needed
    protected static float calculateScaleFactor(int origWidth, int origHeight, int screenWidth, int screenHeight) {
        // When both sides are smaller than the screen, the larger ratio wins, so the image covers
        // the screen: 800x600 on 1080x1920 gives ratios 1.35 and 3.2, so it fits height with
        // factor 3.2. Equal ratios choose height. When only one side is smaller, that side is
        // fitted and the other may then exceed the screen.
        boolean scaleToFitHeight = origHeight < screenHeight;
        boolean scaleToFitWidth = origWidth < screenWidth;
        if (scaleToFitHeight && scaleToFitWidth) {
            if ((float) screenWidth / origWidth > (float) screenHeight / origHeight) {
                scaleToFitWidth = true;
                scaleToFitHeight = false;
            } else {
                scaleToFitWidth = false;
                scaleToFitHeight = true;
            }
        }
        float factor;
        if (scaleToFitHeight) {
            factor = (float) screenHeight / origHeight;
            Log.d(TAG, "Scaling to fit height, origHeight: " + origHeight +
                    " screenHeight: " + screenHeight);
        } else if (scaleToFitWidth) {
            Log.d(TAG, "Scaling to fit width, origWidth: " + origWidth +
                    " screenWidth: " + screenWidth);
            factor = (float) screenWidth / origWidth;
        } else {
            factor = 1;
        }
        return factor;
    }

    /**
     * These return the live rect objects, which change on the next size or offset callback.
     */
    public Rect getSourceRect() {
        return mSourceRect;
    }

    public Rect getDestRect() {
        return mDestRect;
    }

    public int getCanvasWidth() {
        return mUsedCanvasWidth;
    }

    public int getScreenWidth() {
        return mWidth;
    }

    public int getScreenHeight() {
        return mHeight;
    }

    public static void setPreviewFrameVisible(boolean visible) {
        sPreviewFrameVisible = visible;
    }

    public static boolean isPreviewFrameVisible() {
        return sPreviewFrameVisible;
    }

    public ThemePreview createPreview() {
        return new FramedThemePreview(this);
    }

    /**
     * Must load the bitmaps and return the canvas rect; a null or empty rect makes loadResources
     * fail.
     */
    protected abstract Rect performResourceLoading(Context context, ScaleRules scaleRules);

    /**
     * Runs under the lock of releaseResources, which also calls it at the start of every reload.
     */
    protected abstract void performResourceReleasing();
}
