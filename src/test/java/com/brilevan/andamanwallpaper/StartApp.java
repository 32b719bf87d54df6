/*
 * Drives the app under Robolectric as a host would and prints what it sees rather than asserting
 * anything. The launcher shortcut runs first, then the wallpaper engine through its whole surface
 * life cycle. After that a double tap is sent, and the intent it starts is used to build the
 * settings screen, whose preference tree is then printed. Each stage waits, with real sleeps or
 * looper idling, long enough for background work to show up in the output.
 */
package com.brilevan.andamanwallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.service.wallpaper.WallpaperService;

import com.brilevan.Host;
import com.brilevan.clockwallpaperlib.Launcher_ShortCut_LW_Setter;
import com.fenvedex.engine.IonLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, and prints what each part did:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		say("== Launcher shortcut");
		Activity launcher = Robolectric.buildActivity(Launcher_ShortCut_LW_Setter.class).setup().get();
		Intent picker = shadowOf(launcher).getNextStartedActivity();
		say("started " + picker.getAction() + " for "
				+ picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		// Runs main-looper tasks due within 600 ms, so a delayed finish of the launcher shows in
		// the next line.
		Host.idle(600);
		say("launcher finished: " + launcher.isFinishing());

		say("== AndamanWallpaper");
		AndamanWallpaper service = Robolectric.setupService(AndamanWallpaper.class);
		WallpaperService.Engine engine = service.onCreateEngine();
		Host.attach(engine, false);
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// IonLib counters are not reset here, so steps counts the frames of this one visible
		// second.
		Thread.sleep(1000);
		say("IonLib initialized: " + IonLib.initialized + ", size " + IonLib.width + "x" + IonLib.height
				+ ", frames in one second: " + IonLib.steps);
		engine.onVisibilityChanged(false);
		Host.doubleTap(engine, 240, 400);
		Intent settings = shadowOf(service).getNextStartedActivity();
		say("double tap started " + (settings != null ? settings.getComponent().getClassName() : "nothing"));
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		say("surface destroyed, render thread stopped");

		// Prints the recommended-apps server taken from the recommendedapps.url system property,
		// or the default server when it is unset.
		say("== Settings (recommended apps from " + System.getProperty("recommendedapps.url", "the default server") + ")");
		AndamanPreferencesActivity prefs = Robolectric.buildActivity(AndamanPreferencesActivity.class, settings).setup().get();
		// Twenty rounds of a 100 ms sleep plus a main-looper drain give the background sync about
		// two seconds to post its results before the tree is printed.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(prefs.getPreferenceScreen(), "");
		say("settings_hint = " + android.preference.PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("settings_hint", null));
	}

	/**
	 * Prints groups as "[title]" and leaves as "- title (summary)", two more spaces of indent per
	 * level, recursing into nested groups.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			say(indent + (p instanceof PreferenceGroup ? "[" + p.getTitle() + "]" : "- " + p.getTitle()
					+ (p.getSummary() != null ? " (" + p.getSummary() + ")" : "")));
			if (p instanceof PreferenceGroup) {
				print((PreferenceGroup) p, indent + "  ");
			}
		}
	}

	private static void say(String line) {
		System.out.println(line);
	}
}
