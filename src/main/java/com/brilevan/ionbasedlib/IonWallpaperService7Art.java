/*
 * Sets up the wallpaper service. On creation it records the first-start time in the default shared
 * preferences and copies the double-tap setting into the static ThemeGroup field. It also
 * registers itself as a listener, so later edits of that key keep the field in step.
 */
package com.brilevan.ionbasedlib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brilevan.clockwallpaperlib.SevenArtPreferencesActivity;
import com.brilevan.clockwallpaperlib.ThemeGroup;
import com.fenvedex.engine.IonWallpaperService;

public class IonWallpaperService7Art extends IonWallpaperService
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "IonWallpaperService7Art";

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        processFirstStartPreference(prefs);
        ThemeGroup.mDoubleTapOpensSettings =
                prefs.getBoolean(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, true);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Other keys are ignored, and the default true is the same as the one read in onCreate.
        if (SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS.equals(key)) {
            ThemeGroup.mDoubleTapOpensSettings = prefs.getBoolean(key, true);
        }
    }

    @Override
    public void onDestroy() {
    }

    private void processFirstStartPreference(SharedPreferences prefs) {
        // store the time of the first start
        long firstStartTime;
        // A value stored under another type makes getLong throw ClassCastException; the key is
        // then removed and treated as absent, so it is written again below.
        try {
            firstStartTime = prefs.getLong(SevenArtPreferencesActivity.KEY_FIRST_START, 0);
        } catch (ClassCastException e) { // stored value is not a long
            Log.d(TAG, "found old first_start value in prefs, converting to new " +
                    "format");
            prefs.edit().remove(SevenArtPreferencesActivity.KEY_FIRST_START).commit();
            firstStartTime = 0;
        }
        // 0 means no time is stored yet; a stored nonzero time is kept, so only the first start is
        // recorded.
        if (firstStartTime == 0) {
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong(SevenArtPreferencesActivity.KEY_FIRST_START, System.currentTimeMillis());
            ed.commit();
        }
    }
}
