package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.brilevan.sevenartlib.PreferenceActivityExtender;

/**
 * Check box that turns the push notifications of {@link CloudMessagingBridge} on and off
 * ({@link #KEY_PUSH_NOTIFICATIONS}, default true). Shown on the root screen.
 */
public class PushNotificationsExtender extends PreferenceActivityExtender {
	public static final String KEY_PUSH_NOTIFICATIONS = "pref_key_push_notifications";
	private static final boolean DEFAULT_VALUE = true;

	/**
	 * @return true if push notifications may be shown (default SharedPreferences).
	 */
	public static boolean isEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_PUSH_NOTIFICATIONS, DEFAULT_VALUE);
	}

	@Override
	public boolean isAdvancedSetting() {
		return false;
	}

	@Override
	public void buildPreferenceList(PreferenceScreen screen) {
		CheckBoxPreference pref = new CheckBoxPreference(screen.getContext());
		pref.setKey(KEY_PUSH_NOTIFICATIONS);
		pref.setTitle(R.string.push_notifications_pref_title);
		pref.setSummary(R.string.push_notifications_pref_summary);
		pref.setDefaultValue(DEFAULT_VALUE);
		screen.addPreference(pref);
	}

	/**
	 * Keeps the check box in step when the value is changed elsewhere.
	 */
	@Override
	public void onPreferenceChanged(PreferenceScreen screen, int firstPrefIndex,
			SharedPreferences prefs, String key) {
		if (screen == null || !KEY_PUSH_NOTIFICATIONS.equals(key)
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
