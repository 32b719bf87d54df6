/*
 * Supplies the base preferences activity with this app's settings: a recommended-apps descriptor
 * with a default raw resource, double-tap to open settings, and not a clock wallpaper.
 */
package com.brilevan.andamanwallpaper;

import com.brilevan.clockwallpaperlib.SevenArtPreferencesActivity_ION;

public class AndamanPreferencesActivity extends SevenArtPreferencesActivity_ION
{
    public AppConfig getApplicationConfig()
    {
        AppConfig config = new AppConfig();
        config.recommendedAppsDescriptor = "flowerparade";
        config.recommendedAppsDefaultResId = R.raw.default_rec_apps;
        config.usesDoubleTapToOpenSettings = true;
        config.isClockWallpaper = false;
        return config;
    }
}
