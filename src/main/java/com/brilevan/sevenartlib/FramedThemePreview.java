/*
 * Renders a single frame of a theme into a screen-sized bitmap and shows it scaled in an
 * ImageView, framed by grey padding when the preview frame is switched on. loadPreview creates the
 * view on its first call, loads the theme's resources under the theme's lock only when they are
 * not already loaded, and records that it did so; releasePreview drops the bitmap and releases the
 * resources only in that case. getView returns null until loadPreview has run.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * A still picture of a theme: background then foreground rendered at screen size into a bitmap,
 * shown scaled in an ImageView, with a plain frame around it while
 * {@link AbstractTheme#isPreviewFrameVisible()}.
 */
public class FramedThemePreview implements ThemePreview {
    private static final String TAG = "FramedThemePreview";
    private static final int FRAME_COLOR = Color.rgb(220, 220, 220);
    private static final int FRAME_WIDTH_DP = 6;

    private final AbstractTheme mTheme;
    private ImageView mImageView;
    private Bitmap mPreviewBitmap;
    /**
     * True only while this preview is the one that loaded the theme's resources; releasePreview
     * checks it so that resources loaded by someone else stay loaded.
     */
    private boolean mLoadedResources;

    public FramedThemePreview(AbstractTheme theme) {
        mTheme = theme;
    }

    @Override
    public View getView() {
        return mImageView;
    }

    @Override
    public Theme getTheme() {
        return mTheme;
    }

    @Override
    public void loadPreview(Context context, ScaleRules scaleRules) {
        if (mImageView == null) {
            mImageView = new ImageView(context);
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (AbstractTheme.isPreviewFrameVisible()) {
            // Dp to pixels, rounded: at density 1.5, 6 * 1.5 + .5 = 9.5, which truncates to 9 px
            // on every side.
            int frame = (int) (FRAME_WIDTH_DP * dm.density + .5f);
            mImageView.setPadding(frame, frame, frame, frame);
            mImageView.setBackgroundColor(FRAME_COLOR);
        } else {
            mImageView.setPadding(0, 0, 0, 0);
            mImageView.setBackgroundColor(Color.TRANSPARENT);
        }

        synchronized (mTheme) {
            if (!mTheme.resourcesAreLoaded()) {
                if (!mTheme.loadResources(context, scaleRules)) {
                    Log.d(TAG, "failed to load resources of theme " + mTheme.getThemeId());
                    // Leaves the previous bitmap shown and mLoadedResources unchanged.
                    return;
                }
                mLoadedResources = true;
                // The size is set only when this preview did the load; a theme that was already
                // loaded keeps its own size.
                mTheme.onScreenSizeChanged(dm.widthPixels, dm.heightPixels);
            }
            // a theme loaded by the wallpaper keeps the size it was given there
            int width = mTheme.getScreenWidth() > 0 ? mTheme.getScreenWidth() : dm.widthPixels;
            int height = mTheme.getScreenHeight() > 0 ? mTheme.getScreenHeight() : dm.heightPixels;
            // A 1080x1920 screen gives 1080 * 1920 * 4 = 8,294,400 bytes for this bitmap.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // like the wallpaper's surface canvas: theme bitmaps are drawn at their pixel size
            canvas.setDensity(Bitmap.DENSITY_NONE);
            mTheme.renderBackground(canvas, 0);
            mTheme.renderForeground(canvas, 0);
            setPreviewBitmap(bitmap);
        }
    }

    @Override
    public void releasePreview() {
        setPreviewBitmap(null);
        if (mLoadedResources) {
            mTheme.releaseResources();
            mLoadedResources = false;
        }
    }

    private void setPreviewBitmap(Bitmap bitmap) {
        Bitmap old = mPreviewBitmap;
        mPreviewBitmap = bitmap;
        if (mImageView != null) {
            mImageView.setImageBitmap(bitmap);
        }
        // The old bitmap is recycled only after the view points at the new one, so the view never
        // draws a recycled bitmap.
        if (old != null) {
            old.recycle();
        }
    }
}
