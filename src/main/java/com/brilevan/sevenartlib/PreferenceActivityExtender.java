package com.brilevan.sevenartlib;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * A group of settings that a settings activity adds to its screen. The activity builds every
 * extender once, into the root screen or, for advanced settings, into its advanced sub-screen,
 * and passes each changed preference key on to every extender.
 */
public abstract class PreferenceActivityExtender {

	/**
	 * @return true if the settings belong on the advanced sub-screen (the activity may still put
	 *         them on the root screen when it has no advanced screen).
	 */
	public abstract boolean isAdvancedSetting();

	/**
	 * Appends this extender's preferences to the end of the given screen.
	 */
	public abstract void buildPreferenceList(PreferenceScreen screen);

	/**
	 * Called for every changed key of the activity's shared preferences.
	 *
	 * @param screen the screen the extender built into; null if that screen does not exist
	 * @param firstPrefIndex index within screen of the first preference this extender added
	 * @param prefs the changed preferences
	 * @param key the changed key
	 */
	public abstract void onPreferenceChanged(PreferenceScreen screen, int firstPrefIndex,
			SharedPreferences prefs, String key);

	/**
	 * Appends a check box for the given key to the screen.
	 */
	protected static void addCheckBox(PreferenceScreen screen, String key, int titleResId,
			int summaryResId, boolean defaultValue) {
		CheckBoxPreference pref = new CheckBoxPreference(screen.getContext());
		pref.setKey(key);
		pref.setTitle(titleResId);
		pref.setSummary(summaryResId);
		pref.setDefaultValue(defaultValue);
		screen.addPreference(pref);
	}

	/**
	 * Keeps the check box at screen index firstPrefIndex in step when its key was changed
	 * elsewhere.
	 */
	protected static void syncCheckBox(PreferenceScreen screen, int firstPrefIndex,
			SharedPreferences prefs, String changedKey, String key, boolean defaultValue) {
		if (screen == null || !key.equals(changedKey) || firstPrefIndex >= screen.getPreferenceCount()) {
			return;
		}
		Preference pref = screen.getPreference(firstPrefIndex);
		if (pref instanceof CheckBoxPreference && key.equals(pref.getKey())) {
			boolean value = prefs.getBoolean(key, defaultValue);
			if (((CheckBoxPreference) pref).isChecked() != value) {
				((CheckBoxPreference) pref).setChecked(value);
			}
		}
	}
}
