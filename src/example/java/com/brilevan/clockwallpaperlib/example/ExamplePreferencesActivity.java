package com.brilevan.clockwallpaperlib.example;

import com.brilevan.clockwallpaperlib.SevenArtPreferencesActivity;

/**
 * Settings of the library example: a clock wallpaper, so smooth seconds can be chosen, and
 * the push notifications of its CloudMessagingBridge can be turned off.
 */
public class ExamplePreferencesActivity extends SevenArtPreferencesActivity {

	@Override
	protected AppConfig getApplicationConfig() {
		AppConfig config = new AppConfig();
		config.isClockWallpaper = true;
		config.supportsPushNotifications = true;
		return config;
	}
}
