/*
 * Double-tap listener for one further package, with a different gate flag. It builds the same
 * flagged explicit intent to that package's preferences activity. It starts that activity on a
 * double tap when the double-tap option is on, gated by
 * SevenArtPreferencesActivity_ION.bOnPostCreate.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SevenArtPreferencesActivity_GestureListener_ION extends GestureDetector.SimpleOnGestureListener {
	private final Intent my_intent = new Intent();
	private Context mCxt;

	public SevenArtPreferencesActivity_GestureListener_ION(Context cxt) {
		mCxt = cxt;
		String PrefActivityClassNameAddition = "";  
		final String package_name = cxt.getPackageName();
		switch (package_name) {
			case "com.brilevan.andamanwallpaper": PrefActivityClassNameAddition = ".AndamanPreferencesActivity"; break;
		}
    	my_intent.setClassName(package_name, package_name + PrefActivityClassNameAddition); 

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
			// Cleared before launching, so repeated taps start at most one activity until the flag
			// is set true again.
			if (SevenArtPreferencesActivity_ION.bOnPostCreate) {
				SevenArtPreferencesActivity_ION.bOnPostCreate = false;
				Launch_LW_SettingsActivity_by_Class();
			}
		}
		return super.onDoubleTap(e);
	}
	

};
