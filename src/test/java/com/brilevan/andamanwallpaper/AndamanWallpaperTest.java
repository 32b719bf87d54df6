/*
 * Runs AndamanWallpaper and its Ion engine as the host would. The checks cover how the first-start
 * time is stored, when the renderer draws (measured through IonLib's static fields), and how a
 * double tap opens the settings. setUp resets those static fields because every check reads them
 * as absolute values. mPrefs is the application's default preferences, the same store the service
 * reads.
 */
package com.brilevan.andamanwallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.brilevan.Host;
import com.brilevan.clockwallpaperlib.SevenArtPreferencesActivity;
import com.brilevan.clockwallpaperlib.SevenArtPreferencesActivity_ION;
import com.fenvedex.engine.IonLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Ion wallpaper, run as the host starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AndamanWallpaperTest {
	private static final String KEY_FIRST_START = SevenArtPreferencesActivity.KEY_FIRST_START;

	private SharedPreferences mPrefs;

	@Before
	public void setUp() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SevenArtPreferencesActivity_ION.bOnPostCreate = true;
		IonLib.initialized = false;
		IonLib.width = IonLib.height = 0;
		IonLib.steps = 0;
	}

	@Test
	public void firstStartTimeIsStoredOnce() {
		// A string under the long key counts as no value: getLong succeeds afterwards, so setup
		// replaced it with a positive time.
		mPrefs.edit().putString(KEY_FIRST_START, "yesterday").commit();
		Robolectric.setupService(AndamanWallpaper.class);
		long stored = mPrefs.getLong(KEY_FIRST_START, 0);
		assertTrue(stored > 0);

		// An existing long is kept: a second setup leaves 1234 in place.
		mPrefs.edit().putLong(KEY_FIRST_START, 1234L).commit();
		Robolectric.setupService(AndamanWallpaper.class);
		assertEquals(1234L, mPrefs.getLong(KEY_FIRST_START, 0));
	}

	@Test
	public void engineDrivesTheIonRenderer() throws Exception {
		AndamanWallpaper service = Robolectric.setupService(AndamanWallpaper.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		Host.attach(engine, false);
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		// The sleep gives the render thread time to initialise IonLib and apply the 480x800 size.
		Thread.sleep(200);
		assertTrue(IonLib.initialized);
		assertEquals(480, IonLib.width);
		assertEquals(800, IonLib.height);
		assertEquals("no frames while hidden", 0, IonLib.steps);

		engine.onVisibilityChanged(true);
		Thread.sleep(500);
		long steps = IonLib.steps;
		// A frame-rate window: 3 to 20 steps in 500 ms, roughly 6 to 40 per second.
		assertTrue("frames while visible: " + steps, steps > 2 && steps <= 20);

		engine.onVisibilityChanged(false);
		// The first 100 ms lets a frame already in flight finish; after that the count must hold
		// still for 200 ms.
		Thread.sleep(100);
		steps = IonLib.steps;
		Thread.sleep(200);
		assertEquals(steps, IonLib.steps);

		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		// Once the surface is destroyed, no thread named GLThread may remain.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			assertFalse("render thread still runs", t.getName().equals("GLThread"));
		}
	}

	@Test
	public void doubleTapOpensTheSettingsOnce() throws Exception {
		// With the option off, a double tap starts nothing.
		mPrefs.edit().putBoolean(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, false).commit();
		AndamanWallpaper service = Robolectric.setupService(AndamanWallpaper.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		Host.attach(engine, false);
		engine.onCreate(engine.getSurfaceHolder());
		Host.doubleTap(engine, 100, 100);
		assertNull("the option is off", shadowOf(service).getNextStartedActivity());

		mPrefs.edit().putBoolean(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, true).commit();
		Host.doubleTap(engine, 100, 100);
		Intent started = shadowOf(service).getNextStartedActivity();
		assertEquals(AndamanPreferencesActivity.class.getName(), started.getComponent().getClassName());
		// While the started settings screen has not yet been created, another double tap starts no
		// second one.
		Host.doubleTap(engine, 100, 100);
		assertNull("a second screen before the first was created", shadowOf(service).getNextStartedActivity());

		// Creating the settings activity lets later double taps open it again, as long as the
		// option is on.
		Robolectric.buildActivity(AndamanPreferencesActivity.class, started).setup();
		mPrefs.edit().putBoolean(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, false).commit();
		Host.doubleTap(engine, 100, 100);
		assertNull("the option was turned off", shadowOf(service).getNextStartedActivity());
		mPrefs.edit().putBoolean(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, true).commit();
		Host.doubleTap(engine, 100, 100);
		assertEquals(AndamanPreferencesActivity.class.getName(),
				shadowOf(service).getNextStartedActivity().getComponent().getClassName());
	}
}
