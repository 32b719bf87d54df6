package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.SharedPreferences;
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
		addCheckBox(screen, KEY_PUSH_NOTIFICATIONS, R.string.push_notifications_pref_title,
				R.string.push_notifications_pref_summary, DEFAULT_VALUE);
	}

	@Override
	public void onPreferenceChanged(PreferenceScreen screen, int firstPrefIndex,
			SharedPreferences prefs, String key) {
		syncCheckBox(screen, firstPrefIndex, prefs, key, KEY_PUSH_NOTIFICATIONS, DEFAULT_VALUE);
	}
}
