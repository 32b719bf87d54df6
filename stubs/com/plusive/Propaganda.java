package com.plusive;

import android.app.Activity;
import android.util.Log;

/**
 * STAND-IN for the Propaganda ad SDK, an outside ad service. start marks it running and shows no
 * ad; isRunning reports that.
 */
public class Propaganda {
	private static final String TAG = "Propaganda";
	private static boolean sRunning;

	public static void start(Activity activity) {
		Log.d(TAG, "ad SDK started by " + activity);
		sRunning = true;
	}

	public static boolean isRunning(Activity activity) {
		return sRunning;
	}
}
