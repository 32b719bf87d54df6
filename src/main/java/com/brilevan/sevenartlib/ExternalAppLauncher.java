package com.brilevan.sevenartlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens pages of other apps: social pages and market pages. Each link is first offered to the
 * app that owns it (its own URI scheme); when no app takes it, the web page is opened instead.
 */
public final class ExternalAppLauncher {
	private static final String TAG = "ExternalAppLauncher";

	/** Publisher name used for the market search of all our apps. */
	private static final String PUBLISHER_NAME = "Example Studio";

	private ExternalAppLauncher() { }

	public static void openFacebookPage(Context context, String pageId) {
		open(context, "fb://page/" + pageId, "https://www.facebook.com/" + pageId);
	}

	public static void openGooglePlusPage(Context context, String id) {
		// The Google+ app takes its own web links, so the same address is offered to it first.
		String webUrl = "https://plus.google.com/" + id;
		Intent appIntent = createViewIntent(webUrl);
		appIntent.setPackage("com.google.android.apps.plus");
		open(context, appIntent, webUrl);
	}

	public static void openTwitterPage(Context context, String name) {
		open(context, "twitter://user?screen_name=" + name, "https://twitter.com/" + name);
	}

	/**
	 * Opens the market page of this application.
	 */
	public static void openAppMarketPage(Context context) {
		openMarketPage(context, context.getPackageName());
	}

	/**
	 * Opens the market page of the application with the given package name.
	 */
	public static void openMarketPage(Context context, String packageName) {
		open(context, "market://details?id=" + packageName,
				"https://play.google.com/store/apps/details?id=" + packageName);
	}

	/**
	 * Opens the market search that lists every application of the publisher.
	 */
	public static void openAllSevenArtAppsMarketPage(Context context) {
		String query = Uri.encode("pub:" + PUBLISHER_NAME);
		open(context, "market://search?q=" + query, "https://play.google.com/store/search?q=" + query);
	}

	private static void open(Context context, String appUri, String webUrl) {
		open(context, createViewIntent(appUri), webUrl);
	}

	/**
	 * Starts appIntent; if no activity takes it, starts an ACTION_VIEW of webUrl.
	 */
	private static void open(Context context, Intent appIntent, String webUrl) {
		try {
			context.startActivity(appIntent);
			return;
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "no app for " + appIntent.getData() + ", opening " + webUrl);
		}
		try {
			context.startActivity(createViewIntent(webUrl));
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "no app can open " + webUrl);
		}
	}

	private static Intent createViewIntent(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// Callers may pass a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
