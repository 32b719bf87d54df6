package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.preference.Preference;

import com.brilevan.recommendedappslib.RecommendedAppsProvider;
import com.brilevan.sevenartlib.ExternalAppLauncher;

/**
 * Settings item for one recommended app: its title and description; a click opens its market
 * page.
 */
public class RecommendedAppPreference extends Preference {
	private final RecommendedAppsProvider.App mApp;

	public RecommendedAppPreference(Context context, RecommendedAppsProvider.App app) {
		super(context);
		mApp = app;
		setKey("pref_key_rec_app_" + app.getPackageName());
		setTitle(app.getTitle());
		setSummary(app.getDescription());
		// Nothing to store, it is a link.
		setPersistent(false);
	}

	@Override
	protected void onClick() {
		ExternalAppLauncher.openMarketPage(getContext(), mApp.getPackageName());
	}
}
