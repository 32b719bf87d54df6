/*
 * Opens the wallpaper's preferences activity on a double tap, when the double-tap option is on.
 * The constructor builds one explicit intent from the running package name and a per-package
 * activity class suffix, and onDoubleTap reuses it for each launch. The static
 * SevenArtPreferencesActivity.bOnPostCreate flag gates launches: that activity sets it false in
 * onCreate and true in onPostCreate, so taps made before a launched screen finishes creating start
 * nothing more.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SevenArtPreferencesActivity_GestureListener extends GestureDetector.SimpleOnGestureListener {
	private final Intent my_intent = new Intent();
	private Context mCxt;
		
	public SevenArtPreferencesActivity_GestureListener(Context cxt) {
		mCxt = cxt;
		// Stays empty for a package not listed below, so the target class name then equals the
		// package name itself.
		String PrefActivityClassNameAddition = "";
		final String package_name = cxt.getPackageName();
		switch (package_name) {
			case "com.brilevan.skatingrinkwallpaper": PrefActivityClassNameAddition = ".SkatingRinkPreferencesActivity"; break;
			case "com.brilevan.flowerparadewallpaper": PrefActivityClassNameAddition = ".FlowerParadePreferencesActivity"; break;
			case "com.brilevan.keraladreamwallpaper": PrefActivityClassNameAddition = ".KeralaPreferencesActivity"; break;
			case "com.brilevan.happywitchwallpaper": PrefActivityClassNameAddition = ".HappyWitchPreferencesActivity"; break;
			case "com.brilevan.flyingworld": PrefActivityClassNameAddition = ".FlyingWorldPreferencesActivity"; break;
			case "com.brilevan.fairyparty": PrefActivityClassNameAddition = ".FairyPartyPreferencesActivity"; break;
			case "com.brilevan.valentinesrinkwallpaper": PrefActivityClassNameAddition = ".ValentinesRinkPreferencesActivity"; break;
			case "com.brilevan.dreameryclockwallpaper": PrefActivityClassNameAddition = ".DreameryClockPreferencesActivity"; break;
			case "com.brilevan.flyingaeon": PrefActivityClassNameAddition = ".FlyingAeonPreferencesActivity"; break;
			case "com.brilevan.pristineforest": PrefActivityClassNameAddition = ".PristineForestPreferences"; break;
			case "com.brilevan.forestlakewallpaper": PrefActivityClassNameAddition = ".JunglePreferencesActivity"; break;
			case "com.brilevan.valentinewallpaper": PrefActivityClassNameAddition = ".ValentinesPreferencesActivity"; break;
			case "com.brilevan.caverinkwallpaper": PrefActivityClassNameAddition = ".CaveRinkPreferences"; break;
			case "com.brilevan.catfish": PrefActivityClassNameAddition = ".CatFishPreferencesActivity"; break;
			case "com.brilevan.tatuwallpaper": PrefActivityClassNameAddition = ".TatuPreferencesActivity"; break;
		}
    	// The class is resolved inside the wallpaper's own package: a package p with suffix
    	// .XPreferencesActivity gives the class p.XPreferencesActivity.
    	my_intent.setClassName(package_name, package_name + PrefActivityClassNameAddition); 

		// NEW_TASK lets the start succeed from a non-Activity context such as a wallpaper service,
		// and with CLEAR_TASK any existing task for the activity is cleared first, so each launch
		// shows a fresh settings screen.
		int my_flags = Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK;		
		my_intent.setFlags(my_flags);
	}
	
    private void Launch_LW_SettingsActivity_by_Class() {
    	mCxt.startActivity(my_intent);
    } 

	public boolean onDoubleTap(MotionEvent e) {
		if (ThemeGroup.mDoubleTapOpensSettings) {
			if (SevenArtPreferencesActivity.bOnPostCreate) {
				// Cleared before launching so a further double tap does nothing until the opened
				// preferences activity reaches onPostCreate and sets it true again.
				SevenArtPreferencesActivity.bOnPostCreate = false;
				Launch_LW_SettingsActivity_by_Class();
			}
		}
		return super.onDoubleTap(e);
	}
	

};
