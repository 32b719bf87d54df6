/*
 * Builds the about screen in code, with no layout file: a vertical, centred column holding the
 * application name in large text above the version string.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the application name and version. Leaving it (back) returns RESULT_CANCELED, so the
 * settings screen that opened it stays open.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about_pref_title);
		// Set before any view exists, so leaving this screen by any route reports canceled to
		// whoever started it.
		setResult(RESULT_CANCELED);

		// Converts 16dp to pixels for this display; at density 2.0 that is 32 px, and the cast
		// drops any fraction.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(padding, padding, padding, padding);

		TextView name = new TextView(this);
		name.setText(R.string.app_name);
		// Scaled pixels, so the name follows the user's font size setting.
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
		name.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(name);

		TextView version = new TextView(this);
		version.setText(R.string.app_version);
		version.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(version);

		setContentView(layout);
	}
}
