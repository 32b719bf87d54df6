package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.brilevan.sevenartlib.PreferenceActivityExtender;

/**
 * Check box for "double tap on the wallpaper opens the settings"
 * ({@link SevenArtPreferencesActivity#KEY_DOUBLE_TAP_OPENS_PREFS}, default true).
 */
public class OpenPreferencesConfigExtender extends PreferenceActivityExtender {
	private static final boolean DEFAULT_VALUE = true;

	@Override
	public boolean isAdvancedSetting() {
		return false;
	}

	@Override
	public void buildPreferenceList(PreferenceScreen screen) {
		CheckBoxPreference pref = new CheckBoxPreference(screen.getContext());
		pref.setKey(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS);
		pref.setTitle(R.string.double_tap_pref_title);
		pref.setSummary(R.string.double_tap_pref_summary);
		pref.setDefaultValue(DEFAULT_VALUE);
		screen.addPreference(pref);
	}

	/**
	 * Keeps the check box in step when the value is changed elsewhere.
	 */
	@Override
	public void onPreferenceChanged(PreferenceScreen screen, int firstPrefIndex,
			SharedPreferences prefs, String key) {
		if (screen == null || !SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS.equals(key)
				|| firstPrefIndex >= screen.getPreferenceCount()) {
			return;
		}
		Preference pref = screen.getPreference(firstPrefIndex);
		if (pref instanceof CheckBoxPreference && key.equals(pref.getKey())) {
			boolean value = prefs.getBoolean(key, DEFAULT_VALUE);
			if (((CheckBoxPreference) pref).isChecked() != value) {
				((CheckBoxPreference) pref).setChecked(value);
			}
		}
	}
}
