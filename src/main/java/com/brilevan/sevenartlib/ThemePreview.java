package com.brilevan.sevenartlib;

import android.content.Context;
import android.view.View;

/**
 * A view showing one theme. The theme object is shared with the running wallpaper, so a preview
 * loads the theme's resources only if they are not loaded, and releases only what it loaded.
 */
public interface ThemePreview {

    /**
     * The preview's view; available after {@link #loadPreview(Context, ScaleRules)}.
     */
    View getView();

    Theme getTheme();

    void loadPreview(Context context, ScaleRules scaleRules);

    void releasePreview();
}
