/*
 * Adds one check box for the smooth-seconds key to the advanced settings and keeps it matched to
 * the stored value when preferences change.
 */
package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.PreferenceScreen;

import com.brilevan.sevenartlib.PreferenceActivityExtender;

/**
 * Check box for smoothly moving second hands of clock themes
 * ({@link SevenArtPreferencesActivity#KEY_SMOOTH_SECONDS}, default false). An advanced setting.
 */
public class SmoothSecondsExtender extends PreferenceActivityExtender {
	/**
	 * Shared by building and syncing, so an unset key shows unchecked both when the box is first
	 * built and when it is synced later.
	 */
	private static final boolean DEFAULT_VALUE = false;

	@Override
	public boolean isAdvancedSetting() {
		// True places this box with the advanced settings.
		return true;
	}

	@Override
	public void buildPreferenceList(PreferenceScreen screen) {
		addCheckBox(screen, SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS,
				R.string.smooth_seconds_pref_title, R.string.smooth_seconds_pref_summary, DEFAULT_VALUE);
	}

	@Override
	public void onPreferenceChanged(PreferenceScreen screen, int firstPrefIndex,
			SharedPreferences prefs, String key) {
		syncCheckBox(screen, firstPrefIndex, prefs, key, SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS,
				DEFAULT_VALUE);
	}
}
