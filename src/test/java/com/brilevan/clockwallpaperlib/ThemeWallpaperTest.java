/*
 * Runs the example wallpaper's engine against bitmap-backed surfaces and checks exact pixels
 * against the example themes' colors. start() drives the engine lifecycle by hand, and render()
 * then draws single frames on the test thread through the ThemeGroup. The first test instead shows
 * the engine and reads the frames its own renderer thread writes. The tests cover pack rendering,
 * preference-driven theme and visibility switches, smooth seconds, the settings hint, the preview
 * engine's EULA offer, and offset scrolling. Native graphics mode makes the bitmaps hold real
 * drawn pixels.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.text.format.Time;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.brilevan.Host;
import com.brilevan.clockwallpaperlib.example.ExampleWallpaper;
import com.brilevan.sevenartlib.AnalogClockTheme;
import com.brilevan.sevenartlib.StaticBitmapTheme;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemePreview;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The theme wallpaper library, run through the example wallpaper as the host starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeWallpaperTest {
	/**
	 * The surface size. The clock's centre is taken as (W/2, H/2) = (160, 235), which hand() and
	 * the dial checks rely on.
	 */
	private static final int W = 320, H = 470;
	private static final int BACKGROUND = 0xff2e6fa8, BIRD = 0xfff2f2f2, WHEAT_DIAL = 0xfff5deb3, GREEN_DIAL = 0xff90ee90;
	private static final int HOUR_HAND = 0xff202020, MINUTE_HAND = 0xff404080, SECOND_HAND = 0xffc00000;
	/**
	 * Pack positions in the group, used with getActiveTheme and isChildVisible.
	 */
	private static final int BACKGROUND_PACK = 0, SCENE_PACK = 1, CLOCK_PACK = 2;

	private SharedPreferences mPrefs;
	private ExampleWallpaper mService;
	private WallpaperService.Engine mEngine;

	@Before
	public void setUp() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Resets the static smooth-seconds flag so an earlier test's setting does not leak in.
		AnalogClockTheme.setSmoothSecondsEnabled(false);
	}

	/**
	 * Calls onCreate, then onSurfaceCreated, then onSurfaceChanged with W×H, the order the host
	 * uses. The preview flag decides whether the engine runs as a preview.
	 */
	private ThemeGroup start(boolean preview) throws Exception {
		mService = Robolectric.setupService(ExampleWallpaper.class);
		mEngine = mService.onCreateEngine();
		Host.attach(mEngine, preview);
		mEngine.onCreate(mEngine.getSurfaceHolder());
		mEngine.onSurfaceCreated(mEngine.getSurfaceHolder());
		mEngine.onSurfaceChanged(mEngine.getSurfaceHolder(), PixelFormat.RGBA_8888, W, H);
		return mService.getThemeGroup();
	}

	/** One frame drawn as the renderer draws it, on a surface's canvas. */
	private static Bitmap render(ThemeGroup group, int timeElapsed) {
		Host.BitmapSurface surface = new Host.BitmapSurface(W, H);
		Canvas canvas = surface.lockCanvas();
		group.renderBackground(canvas, timeElapsed);
		group.renderForeground(canvas, timeElapsed);
		return surface.bitmap;
	}

	@Test
	public void visibleWallpaperRendersEveryPack() throws Exception {
		// Fixes the system clock before the service starts. The hands are later checked against
		// Time read after rendering, which follows this same clock.
		Calendar time = Calendar.getInstance();
		time.set(2030, Calendar.JANUARY, 1, 3, 30, 0);
		SystemClock.setCurrentTimeMillis(time.getTimeInMillis());
		mService = Robolectric.setupService(ExampleWallpaper.class);
		assertEquals(3, SevenArtWallpaper.getRegisteredThemePackList().size());
		mEngine = mService.onCreateEngine();
		Host.BitmapSurface surface = Host.show(mEngine, true, W, H);
		boolean flakes = false;
		// the renderer measures frame times on the host's clock, which moves as the looper idles
		for (int i = 0; i < 60 && !flakes; i++) {
			Host.idle(100);
			Thread.sleep(20);
			// The renderer writes the bitmap from its own thread, so pixels are read only while
			// holding the surface's lock.
			synchronized (surface) {
				flakes = contains(surface.bitmap, 0xffffffff) || contains(surface.bitmap, 0xffddeeff);
			}
		}
		// Stops the renderer before the final frame is examined, so the bitmap no longer changes
		// under the checks.
		mEngine.onVisibilityChanged(false);
		mEngine.onSurfaceDestroyed(surface);

		Bitmap frame = surface.bitmap;
		assertTrue(surface.frames > 1);
		assertTrue("particles drawn", flakes);
		assertEquals(BACKGROUND, frame.getPixel(2, 2));
		assertEquals(BIRD, frame.getPixel(310, 260));
		assertEquals(WHEAT_DIAL, frame.getPixel(W / 2 + 85, H / 2));
		Time now = new Time();
		now.setToNow();
		// Hour angle = 30 × (hour mod 12 + minute/60). At 3:30 that is 30 × 3.5 = 105°. The minute
		// hand uses 6 × (minute + second/60), and the second hand 6 × second; each is sampled at
		// its own radius.
		assertEquals(HOUR_HAND, hand(frame, 30 * (now.hour % 12 + now.minute / 60f), 30));
		assertEquals(MINUTE_HAND, hand(frame, 6 * (now.minute + now.second / 60f), 40));
		assertEquals(SECOND_HAND, hand(frame, 6 * now.second, 70));
	}

	/** The pixel at the given distance from the clock's centre, in the direction of a hand at that angle. */
	private static int hand(Bitmap frame, float degrees, int radius) {
		// 0° points up and angles grow clockwise: x = cx + r·sin θ, y = cy − r·cos θ. For 90° at r
		// = 70 this samples (230, 235).
		double angle = Math.toRadians(degrees);
		return frame.getPixel(W / 2 + (int) Math.round(radius * Math.sin(angle)),
				H / 2 - (int) Math.round(radius * Math.cos(angle)));
	}

	/**
	 * Samples every other pixel in each direction, a quarter of the bitmap, so a one-pixel feature
	 * on odd coordinates can be missed.
	 */
	private static boolean contains(Bitmap bitmap, int color) {
		for (int y = 0; y < bitmap.getHeight(); y += 2) {
			for (int x = 0; x < bitmap.getWidth(); x += 2) {
				if (bitmap.getPixel(x, y) == color) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void preferencesSwitchThemesAndPacks() throws Exception {
		ThemeGroup group = start(false);
		Theme wheat = group.getActiveTheme(CLOCK_PACK);
		// an id the pack does not hold changes nothing, with or without loading
		assertFalse(group.setActiveTheme(mService, CLOCK_PACK, "example_clock_red"));
		assertFalse(group.setActiveTheme(mService, CLOCK_PACK, "example_clock_red", false));
		assertEquals(wheat, group.getActiveTheme(CLOCK_PACK));

		mPrefs.edit().putString("example.clock", "example_clock_green").commit();
		assertEquals("example_clock_green", group.getActiveTheme(CLOCK_PACK).getThemeId());
		assertTrue(group.getActiveTheme(CLOCK_PACK).resourcesAreLoaded());
		assertFalse(wheat.resourcesAreLoaded());
		assertEquals(GREEN_DIAL, render(group, 16).getPixel(W / 2 + 85, H / 2));

		Theme scene = group.getActiveTheme(SCENE_PACK);
		mPrefs.edit().putBoolean("example.scene_visible", false).commit();
		assertFalse(group.isChildVisible(SCENE_PACK));
		assertFalse(scene.resourcesAreLoaded());
		assertEquals(BACKGROUND, render(group, 16).getPixel(310, 260));

		// a hidden group hides its packs, and a pack key that contradicts it is ignored
		mPrefs.edit().putBoolean("example.clocks_visible", false).commit();
		assertFalse(group.isChildVisible(CLOCK_PACK));
		mPrefs.edit().putBoolean("example.clock_visible", true).commit();
		assertFalse(group.isChildVisible(CLOCK_PACK));
		mPrefs.edit().putBoolean("example.clocks_visible", true).commit();
		assertTrue(group.isChildVisible(CLOCK_PACK));
	}

	@Test
	public void smoothSecondsFollowTheSetting() throws Exception {
		start(false);
		mPrefs.edit().putBoolean(SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS, true).commit();
		assertTrue(AnalogClockTheme.isSmoothSecondsEnabled());
		mPrefs.edit().putBoolean(SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS, false).commit();
		assertFalse(AnalogClockTheme.isSmoothSecondsEnabled());
	}

	@Test
	public void settingsHintFadesOutOnTapAndNeverReturns() throws Exception {
		mPrefs.edit().putString(SevenArtWallpaper.KEY_SETTINGS_HINT_STATE, "show").commit();
		ThemeGroup group = start(true);
		assertTrue(group.isSettingsHintVisible());
		render(group, 16);

		float y = (SettingsHintTheme.MARGIN_TOP + 20) * mService.getResources().getDisplayMetrics().density;
		mEngine.onTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, W / 2, y));
		mEngine.onTouchEvent(Host.touch(MotionEvent.ACTION_UP, W / 2, y));
		for (int i = 0; i < 10; i++) {
			render(group, 50);
		}
		assertNull(group.getSettingsHint());
		assertEquals("hide", mPrefs.getString(SevenArtWallpaper.KEY_SETTINGS_HINT_STATE, null));

		mService.onDestroy();
		assertNull(start(true).getSettingsHint());
	}

	@Test
	public void previewEngineOffersTheEula() throws Exception {
		start(true);
		Launcher_ShortCut_LW_Setter.bIsInitMauDone = false;
		Host.idle(1400);
		Intent started = shadowOf(mService).getNextStartedActivity();
		assertEquals(Launcher_ShortCut_LW_Setter.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("bShowThisLauncherFromGLSurfaceView", false));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void offsetsScrollBackgroundAndScene() throws Exception {
		mPrefs.edit().putBoolean("example.clock_visible", false).commit();
		ThemeGroup group = start(false);
		mEngine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
		StaticBitmapTheme background = (StaticBitmapTheme) group.getActiveTheme(BACKGROUND_PACK);
		assertEquals(160, background.getSourceRect().left);
		// 4 s on, the boat is in view
		Bitmap frame = null;
		for (int i = 0; i < 10; i++) {
			frame = render(group, 400);
		}
		assertEquals(BIRD, frame.getPixel(150, 260));
		assertEquals(BACKGROUND, frame.getPixel(310, 260));

		// the scene's preview draws its elements where and as large as the wallpaper draws them
		ThemePreview preview = group.getActiveTheme(SCENE_PACK).createPreview();
		preview.loadPreview(mService, null);
		Bitmap picture = ((BitmapDrawable) ((ImageView) preview.getView()).getDrawable()).getBitmap();
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				assertEquals(x + "," + y, frame.getPixel(x, y) != BACKGROUND, picture.getPixel(x, y) != 0);
			}
		}
	}
}
