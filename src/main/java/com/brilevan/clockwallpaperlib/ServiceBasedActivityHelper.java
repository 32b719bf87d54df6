package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.ThemePack;

import java.util.List;

/**
 * Helper for activities that work on the theme packs of the running wallpaper service. The packs
 * exist only while the service runs (it registers them in its onCreate).
 */
public class ServiceBasedActivityHelper {
	private static final String TAG = "ServiceActivityHelper";

	private final List<ThemePack> mPackList;

	private ServiceBasedActivityHelper(List<ThemePack> packList) {
		mPackList = packList;
	}

	/**
	 * @param activity the activity to help
	 * @param expectingNoPacks true if the activity can work when no packs are registered
	 * @return the helper, or null when no packs are registered and expectingNoPacks is false; the
	 *         activity is then finished, as it has nothing to show.
	 */
	public static ServiceBasedActivityHelper create(Activity activity, boolean expectingNoPacks) {
		List<ThemePack> packs = SevenArtWallpaper.getRegisteredThemePackList();
		if (packs.isEmpty() && !expectingNoPacks) {
			Log.d(TAG, "no theme packs registered (wallpaper service not running), closing "
					+ activity.getClass().getSimpleName());
			activity.finish();
			return null;
		}
		return new ServiceBasedActivityHelper(packs);
	}

	/**
	 * @return the registered packs; empty when none are registered.
	 */
	public List<ThemePack> getPackList() {
		return mPackList;
	}

	public void trackAnalyticsPageView(String page) {
		if (SevenArtWallpaper.ANALYTICS_TRACKING_ENABLED) {
			GoogleAnalyticsTracker.getInstance().trackPageView(page);
		}
	}

	public void dispatchAnalytics() {
		if (SevenArtWallpaper.ANALYTICS_TRACKING_ENABLED) {
			GoogleAnalyticsTracker.getInstance().dispatch();
		}
	}
}
