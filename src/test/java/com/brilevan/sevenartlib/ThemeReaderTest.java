package com.brilevan.sevenartlib;

import android.content.Context;

import com.brilevan.andamanwallpaper.R;
import com.brilevan.sevenartlib.inscene.InteractiveSceneTheme;
import com.brilevan.sevenartlib.inscene.SceneElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules that the theme and pack readers and the bitmap scaling rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeReaderTest {
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void unusableThemeFilesAreRefused() {
		try {
			new BasicThemeReader().read(mContext, R.xml.test_theme_no_id);
			fail("a theme without an id was read");
		} catch (ThemeReader.ParseException e) {
			assertTrue(e.getMessage().contains("id"));
		}
		assertFalse(new StaticBitmapTheme(R.xml.test_theme_no_id).readBasicProperties(mContext));

		try {
			new AnalogClockThemeReader().read(mContext, R.xml.test_clock_no_second_hand);
			fail("a clock without a second hand was read");
		} catch (ThemeReader.ParseException e) {
			assertTrue(e.getMessage().contains("second-hand"));
		}
	}

	@Test
	public void packWithoutThemesLoadsNoTheme() {
		ThemePack pack = new ThemePack(new ThemeFactory() {
			@Override
			public Theme create(ThemePackReader.ThemeResource res) {
				return new StaticBitmapTheme(res.resId);
			}
		});
		assertTrue(pack.load(mContext, R.xml.test_pack_empty));
		assertEquals("test.empty", pack.getId());
		assertEquals(0, pack.getCount());
	}

	@Test
	public void boundsOnlyBackgroundScalesTheScene() {
		// 160x235 bounds on the 320x470 screen: everything doubles, and no background is drawn
		InteractiveSceneTheme scene = new InteractiveSceneTheme(R.xml.test_scene_bounds);
		assertTrue(scene.loadResources(mContext, new ScaleRules(mContext.getResources())));
		assertNull(scene.getBackgroundBitmap());
		assertEquals(320, scene.getCanvasWidth());
		assertEquals(470, scene.getSceneHeight());
		SceneElement boat = scene.getSceneElementById(1);
		assertEquals(20f, boat.getInitialX(), 0f);
		assertEquals(40f, boat.getInitialY(), 0f);
		assertEquals(2 * 96, boat.getBitmap().getWidth());
	}
}
