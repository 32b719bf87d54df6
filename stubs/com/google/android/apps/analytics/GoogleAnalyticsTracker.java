package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the Google Analytics tracker SDK, an outside service. It logs what it is asked to
 * track and sends nothing.
 */
public class GoogleAnalyticsTracker {
	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		Log.d(TAG, "session started for " + accountId);
	}

	public void trackPageView(String page) {
		Log.d(TAG, "page view " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public boolean dispatch() {
		return false;
	}

	public void stopSession() {
		Log.d(TAG, "session stopped");
	}
}
