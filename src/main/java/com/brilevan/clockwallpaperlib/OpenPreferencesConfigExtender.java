/*
 * Adds one check box for the double-tap key to the regular, non-advanced settings and keeps it
 * matched to the stored value when preferences change.
 */
package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.PreferenceScreen;

import com.brilevan.sevenartlib.PreferenceActivityExtender;

/**
 * Check box for "double tap on the wallpaper opens the settings"
 * ({@link SevenArtPreferencesActivity#KEY_DOUBLE_TAP_OPENS_PREFS}, default true).
 */
public class OpenPreferencesConfigExtender extends PreferenceActivityExtender {
	/**
	 * Shared by building and syncing, so an unset key shows checked both when the box is first
	 * built and when it is synced later.
	 */
	private static final boolean DEFAULT_VALUE = true;

	@Override
	public boolean isAdvancedSetting() {
		// False keeps this box with the regular settings.
		return false;
	}

	@Override
	public void buildPreferenceList(PreferenceScreen screen) {
		addCheckBox(screen, SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS,
				R.string.double_tap_pref_title, R.string.double_tap_pref_summary, DEFAULT_VALUE);
	}

	@Override
	public void onPreferenceChanged(PreferenceScreen screen, int firstPrefIndex,
			SharedPreferences prefs, String key) {
		syncCheckBox(screen, firstPrefIndex, prefs, key,
				SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, DEFAULT_VALUE);
	}
}
