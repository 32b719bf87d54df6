/*
 * Tests the example app's preference screen while ExampleWallpaper runs. It checks the order of
 * the root entries, that clicking the push and smooth-seconds entries writes through to their
 * settings, and that checkboxes follow preference changes made outside the screen, both with and
 * without an advanced category. The last test follows a theme choice from the settings through
 * SelectThemeActivity into the running engine's active theme. reset runs both before and after
 * each test to restore the static switches the screens read.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.brilevan.Host;
import com.brilevan.clockwallpaperlib.example.ExamplePreferencesActivity;
import com.brilevan.clockwallpaperlib.example.ExampleWallpaper;
import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.AnalogClockTheme;
import com.brilevan.sevenartlib.PreferenceActivityExtender;
import com.brilevan.sevenartlib.Theme;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Theme settings of the library example, with its wallpaper running. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsTest {
	/**
	 * Doubles as the preference key that stores the clock pack's chosen theme id and as the
	 * pack_id extra passed to the selection screen.
	 */
	private static final String CLOCK_PACK = "example.clock";

	@Before
	@After
	public void reset() {
		// Clears the static pack list so that each service setup registers its packs afresh.
		SevenArtWallpaper.setThemePackList(null);
		SevenArtPreferencesActivity.bOnPostCreate = true;
		ThemeGroup.mDoubleTapOpensSettings = true;
		AnalogClockTheme.setSmoothSecondsEnabled(false);
		AbstractTheme.setPreviewFrameVisible(true);
	}

	@Test
	public void settingsShowClockEntryPushOptionAndAdvancedSmoothSeconds() {
		Robolectric.setupService(ExampleWallpaper.class);
		ExamplePreferencesActivity settings = Robolectric.buildActivity(ExamplePreferencesActivity.class, new Intent())
				.setup().get();
		PreferenceScreen root = settings.getPreferenceScreen();

		PreferenceGroup themes = (PreferenceGroup) root.getPreference(0);
		assertEquals(1, themes.getPreferenceCount());
		assertEquals(CLOCK_PACK, themes.getPreference(0).getKey());
		assertEquals("Clock", themes.getPreference(0).getTitle());
		assertEquals(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, root.getPreference(1).getKey());

		Preference push = root.getPreference(2);
		assertEquals(PushNotificationsExtender.KEY_PUSH_NOTIFICATIONS, push.getKey());
		push.performClick(root);
		assertFalse(PushNotificationsExtender.isEnabled(settings));

		PreferenceScreen advanced = (PreferenceScreen) root.getPreference(3);
		assertEquals(1, advanced.getPreferenceCount());
		Preference smooth = advanced.getPreference(0);
		assertEquals(SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS, smooth.getKey());
		smooth.performClick(advanced);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings)
				.getBoolean(SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS, false));
		assertTrue(AnalogClockTheme.isSmoothSecondsEnabled());
	}

	/** A caller with an advanced setting of its own. */
	public static class CallerSettings extends ExamplePreferencesActivity {
		/**
		 * Adds one advanced extender: it builds a checkbox for caller_key that defaults to false,
		 * and syncs that checkbox whenever the changed key matches.
		 */
		@Override
		protected List<PreferenceActivityExtender> createExtenders() {
			return Arrays.<PreferenceActivityExtender>asList(new PreferenceActivityExtender() {
				public boolean isAdvancedSetting() {
					return true;
				}

				public void buildPreferenceList(PreferenceScreen screen) {
					addCheckBox(screen, "caller_key", R.string.app_name, R.string.app_name, false);
				}

				public void onPreferenceChanged(PreferenceScreen screen, int first, SharedPreferences prefs, String key) {
					syncCheckBox(screen, first, prefs, key, "caller_key", false);
				}
			});
		}
	}

	/** The same caller with no advanced category. */
	public static class FlatCallerSettings extends CallerSettings {
		@Override
		protected AppConfig getApplicationConfig() {
			AppConfig config = super.getApplicationConfig();
			config.forceNoAdvancedCategory = true;
			return config;
		}
	}

	@Test
	public void checkBoxesFollowSettingsChangedElsewhere() {
		Robolectric.setupService(ExampleWallpaper.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// the caller's setting starts at the advanced screen's index 1, as double tap does on the root
		CallerSettings settings = Robolectric.buildActivity(CallerSettings.class, new Intent()).setup().get();
		prefs.edit().putBoolean(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, false).commit();
		assertFalse(((CheckBoxPreference) settings.findPreference(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS)).isChecked());

		// with no advanced category, the advanced settings sit on the root
		settings = Robolectric.buildActivity(FlatCallerSettings.class, new Intent()).setup().get();
		prefs.edit().putBoolean(SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS, true).putBoolean("caller_key", true).commit();
		assertTrue(((CheckBoxPreference) settings.findPreference(SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS)).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("caller_key")).isChecked());
	}

	@Test
	public void chosenPreviewBecomesTheRunningClock() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString(CLOCK_PACK, "example_clock_green").commit();
		ExampleWallpaper wallpaper = Robolectric.setupService(ExampleWallpaper.class);
		WallpaperService.Engine home = wallpaper.onCreateEngine();
		Host.show(home, false, 320, 470);
		int clockIndex = wallpaper.getThemePackIndexInGroup(CLOCK_PACK);
		assertEquals("example_clock_green", wallpaper.getThemeGroup().getActiveTheme(clockIndex).getThemeId());

		ActivityController<ExamplePreferencesActivity> controller = Robolectric
				.buildActivity(ExamplePreferencesActivity.class, new Intent()).setup();
		ExamplePreferencesActivity settings = controller.get();
		settings.findPreference(CLOCK_PACK).performClick(settings.getPreferenceScreen());
		ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(SelectThemeActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(CLOCK_PACK, started.intent.getStringExtra("pack_id"));
		controller.userLeaving().pause().stop();
		home.onVisibilityChanged(false);

		ActivityController<SelectThemeActivity> selectController = Robolectric
				.buildActivity(SelectThemeActivity.class, started.intent).setup();
		SelectThemeActivity select = selectController.get();
		// Runs the work posted on the main looper so the pager has its pages in place before they
		// are counted.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
		List<String> ids = new ArrayList<String>();
		for (Theme theme : ((ThemePagerAdapter) pager.getAdapter()).getThemeList()) {
			ids.add(theme.getThemeId());
		}
		// Both clock themes are listed in pack order, and the pager opens on index 1, the stored
		// green theme, with both pages in place.
		assertEquals(Arrays.asList("example_clock_wheat", "example_clock_green"), ids);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, pager.getChildCount());

		pager.setCurrentItem(0, false);
		// Clicking page 0 stores its theme id, then finishes the selection with RESULT_OK.
		page(pager, 0).performClick();
		assertEquals("example_clock_wheat", prefs.getString(CLOCK_PACK, null));
		assertTrue(select.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());

		// Hands the selection's result to the settings, which then finish. The engine's clock pack
		// is now wheat.
		shadowOf(settings).receiveResult(started.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertTrue(settings.isFinishing());
		Theme chosen = wallpaper.getThemeGroup().getActiveTheme(clockIndex);
		assertEquals("example_clock_wheat", chosen.getThemeId());

		// the home screen shows the wallpaper again before Android destroys the finished selection
		home.onVisibilityChanged(true);
		selectController.pause().stop().destroy();
		// Gives the engine's threads 100 ms to act on the visibility change and the destroy. Then
		// the chosen theme must still hold its resources and the renderer thread must still be
		// alive.
		Thread.sleep(100);
		assertTrue(chosen.resourcesAreLoaded());
		assertTrue(((Thread) Host.get(home, "mRenderer")).isAlive());
		home.onVisibilityChanged(false);
		// Hides the engine and destroys its surface, so the renderer thread does not outlive the
		// test.
		home.onSurfaceDestroyed(home.getSurfaceHolder());
	}

	/** The pager's view of the given page. */
	private static View page(ViewPager pager, int position) throws Exception {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if ((Integer) Host.get(child.getLayoutParams(), "position") == position) {
				return child;
			}
		}
		throw new AssertionError("no page " + position);
	}
}
