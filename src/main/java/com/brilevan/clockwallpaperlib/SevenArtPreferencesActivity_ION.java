package com.brilevan.clockwallpaperlib;

import android.os.Bundle;

/**
 * Settings base for the Ion wallpaper. Its service registers no theme packs, so the screen is
 * built without them. It keeps its own double-tap gate, which
 * {@link SevenArtPreferencesActivity_GestureListener_ION} checks.
 */
public abstract class SevenArtPreferencesActivity_ION extends SevenArtPreferencesActivity {

	/**
	 * Gate for the double-tap launch: false from onCreate until onPostCreate, and set false by the
	 * gesture listener just before it launches this screen.
	 */
	public static boolean bOnPostCreate = true;

	@Override
	protected boolean isExpectingServiceWithNoRegisteredPacks() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Closed before the base class builds the screen.
		bOnPostCreate = false;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		bOnPostCreate = true;
	}
}
