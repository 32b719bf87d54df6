/*
 * Runs the Andaman settings screen under Robolectric. It checks the order of the preference
 * groups, how the double-tap option is stored, where each link points, and that the rate link is
 * dropped for good once visited. It also covers the About screen round trip, and a pack-expecting
 * settings screen that finishes when no pack exists. setUp resets static state, which can outlive
 * a single test, and points the recommended-apps sync at a dead port so the built-in list is what
 * appears. Each test builds a fresh activity through open().
 */
package com.brilevan.andamanwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilevan.clockwallpaperlib.AboutActivity;
import com.brilevan.clockwallpaperlib.SevenArtPreferencesActivity;
import com.brilevan.clockwallpaperlib.SevenArtWallpaper;
import com.brilevan.clockwallpaperlib.example.ExamplePreferencesActivity;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndamanPreferencesActivityTest {

	@Before
	public void setUp() {
		SevenArtWallpaper.setThemePackList(null);
		SevenArtPreferencesActivity.bOnPostCreate = true;
		// nothing listens there: the online sync of the recommended apps fails and the default list stays
		System.setProperty(RecommendedAppsProvider.SERVER_URL_PROPERTY, "http://127.0.0.1:9/");
	}

	@After
	public void tearDown() {
		// Cleared so later tests fall back to the provider's default server.
		System.clearProperty(RecommendedAppsProvider.SERVER_URL_PROPERTY);
	}

	@Test
	public void showsItemsInOrderAndStoresTheOption() {
		AndamanPreferencesActivity activity = open().get();
		PreferenceScreen screen = activity.getPreferenceScreen();

		// The top level holds the double-tap checkbox, then the recommended, social and about
		// groups, in that order.
		assertEquals(4, screen.getPreferenceCount());
		assertEquals(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, screen.getPreference(0).getKey());
		assertEquals(Arrays.asList("Garden Wallpaper", "Ocean Wallpaper"), titles(screen.getPreference(1)));
		assertEquals(Arrays.asList("Rate Andaman Live Wallpaper", "Facebook"), titles(screen.getPreference(2)));
		assertEquals(Arrays.asList("About"), titles(screen.getPreference(3)));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Opening the screen leaves "show" stored under settings_hint.
		assertEquals("show", prefs.getString("settings_hint", null));

		CheckBoxPreference option = (CheckBoxPreference) screen.getPreference(0);
		assertTrue(option.isChecked());
		// Each getBoolean default is the opposite of the expected value, so the check passes only
		// if a click actually wrote the new state.
		option.performClick(screen);
		assertFalse(prefs.getBoolean(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, true));
		option.performClick(screen);
		assertTrue(prefs.getBoolean(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, false));
	}

	@Test
	public void linksOpenTheirPagesAndRateGoesAwayForGood() {
		ActivityController<AndamanPreferencesActivity> controller = open();
		AndamanPreferencesActivity activity = controller.get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		ShadowActivity shadow = shadowOf(activity);

		// One click has three effects: it starts the market page, stores the visited flag, and
		// takes the preference off the screen.
		activity.findPreference("pref_key_rate_app_link").performClick(screen);
		assertView("market://details?id=com.brilevan.andamanwallpaper", shadow.getNextStartedActivity());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean(SevenArtPreferencesActivity.KEY_RATE_APP_LINK_VISITED, false));
		assertNull(activity.findPreference("pref_key_rate_app_link"));

		activity.findPreference("pref_key_facebook_link").performClick(screen);
		assertView("fb://page/100000000001", shadow.getNextStartedActivity());

		((PreferenceGroup) activity.findPreference("RecommendedCategory")).getPreference(1).performClick(screen);
		assertView("market://details?id=com.example.oceanwallpaper", shadow.getNextStartedActivity());
		// The first activity is destroyed, so the reopened one can only learn of the visit from
		// stored preferences.
		controller.pause().stop().destroy();

		AndamanPreferencesActivity again = open().get();
		assertNull(again.findPreference("pref_key_rate_app_link"));
		// The social group now holds only Facebook, so the rate link's removal persisted.
		assertEquals(Arrays.asList("Facebook"), titles(again.findPreference("pref_key_social")));
	}

	@Test
	public void aboutShowsNameAndVersionAndBackKeepsTheSettings() {
		ActivityController<AndamanPreferencesActivity> controller = open();
		AndamanPreferencesActivity activity = controller.get();

		activity.findPreference("pref_key_about").performClick(activity.getPreferenceScreen());
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AboutActivity.class.getName(), started.intent.getComponent().getClassName());
		// the host tells the settings that they are being left, then covers them
		controller.userLeaving().pause().stop();
		// Leaving for About must not finish the settings.
		assertFalse(activity.isFinishing());

		// About is built from the exact intent the settings started.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started.intent).setup().get();
		List<String> shown = new ArrayList<String>();
		texts(about.getWindow().getDecorView(), shown);
		assertTrue(shown.toString(), shown.contains("Andaman Live Wallpaper"));
		assertTrue(shown.toString(), shown.contains("1.0"));

		// Back needs both down and up events; About then finishes with RESULT_CANCELED.
		about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(about.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(about).getResultCode());

		// The cancelled result is handed back and the settings return to the foreground, still
		// alive.
		shadowOf(activity).receiveResult(started.intent, shadowOf(about).getResultCode(), shadowOf(about).getResultIntent());
		controller.restart().start().resume();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void settingsThatExpectPacksFinishWhenNoneIsRegistered() {
		// The theme pack list was set to null in setUp, so this activity finishes while it is
		// being created.
		assertTrue(Robolectric.buildActivity(ExamplePreferencesActivity.class, new Intent()).create().get().isFinishing());
	}

	private static ActivityController<AndamanPreferencesActivity> open() {
		return Robolectric.buildActivity(AndamanPreferencesActivity.class, new Intent()).setup();
	}

	/**
	 * Casts to PreferenceGroup and returns child titles in order; a missing title becomes "null"
	 * through String.valueOf.
	 */
	private static List<String> titles(Preference group) {
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < ((PreferenceGroup) group).getPreferenceCount(); i++) {
			result.add(String.valueOf(((PreferenceGroup) group).getPreference(i).getTitle()));
		}
		return result;
	}

	private static void assertView(String uri, Intent intent) {
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(uri, intent.getDataString());
	}

	/**
	 * Collects TextView texts depth-first in child order; views of any other kind add nothing.
	 */
	private static void texts(View view, List<String> out) {
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
