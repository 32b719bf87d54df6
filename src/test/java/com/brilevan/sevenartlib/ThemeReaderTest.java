package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.brilevan.andamanwallpaper.R;
import com.brilevan.sevenartlib.inscene.InteractiveSceneTheme;
import com.brilevan.sevenartlib.inscene.SceneElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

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

	private ScaleRules factor(final float f) {
		return new ScaleRules(mContext.getResources()) {
			@Override
			public float getScaleFactor(int bitmapWidth, int bitmapHeight) {
				return f;
			}
		};
	}

	@Test
	public void handReachingTheHandsImageEdgeIsCut() {
		// the second hand ends at the 64 px image's right edge; at 1.5 its x 74 and width 23 pass 96
		AnalogClockTheme clock = new AnalogClockTheme(R.xml.test_clock_edge);
		assertTrue(clock.loadResources(mContext, factor(1.5f)));
		assertEquals(22, clock.getClockBitmaps()[3].getWidth());
	}

	@Test
	public void spriteFadesMustFitTheLifeAsSet() {
		// fade-out follows fade-in, so 1500 and 1000 on a 2500 ms life would become 3000 ms of fades
		SpriteAnimator flakes = new SpriteAnimator();
		flakes.setFadeOutDuration(1000);
		try {
			flakes.setFadeInDuration(1500);
			fail("fades longer than the life were set");
		} catch (IllegalArgumentException e) {
			assertEquals(1000, flakes.getFadeOutDuration());
		}
		flakes = new SpriteAnimator();
		flakes.setFadeInDuration(1500);
		try {
			flakes.setFadeOutDuration(1000);
			fail("fades longer than the life were set");
		} catch (IllegalArgumentException e) {
			assertEquals(0, flakes.getFadeOutDuration());
		}
	}

	/** The example harbour at a quarter: a 160x240 scene, its boat 24x12 and moving. */
	private InteractiveSceneTheme harbour() {
		InteractiveSceneTheme scene = new InteractiveSceneTheme(R.xml.example_scene_harbour);
		assertTrue(scene.loadResources(mContext, factor(0.25f)));
		scene.setApplyBoostOnTap(3f, 1500);
		return scene;
	}

	@Test
	public void tapOnTheBoatOfASceneDrawnFromTheBottomBoostsIt() {
		InteractiveSceneTheme scene = harbour();
		scene.setDrawFromBottomEnabled(true);
		scene.onScreenSizeChanged(320, 470);
		scene.renderBackground(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)), 4000);
		SceneElement boat = scene.getSceneElementById(1);
		float[] at = boat.getPositionAnimation().getValues();
		// the scene is drawn 470 - 240 px down
		float x = at[0] + 12, y = at[1] + 6 + 230;
		scene.onTouchDown(x, y);
		scene.onTouchUp(x, y);
		assertTrue(boat.isSpeedBoostActive());
	}

	@Test
	public void resetRepeatingAnimationRestartsAtTheNextPeriod() {
		// the boat crosses from -24 to 160 in 8 s, every 10 s; halved, in 4 s every 5 s
		SceneElement boat = harbour().getSceneElementById(1);
		boat.update(25000);
		boat.applyDurationsFactor(0.5f);
		boat.update(4500);
		assertEquals(160f, boat.getPositionAnimation().getValues()[0], 0f);
		boat.update(1000);
		assertEquals(-1f, boat.getPositionAnimation().getValues()[0], 0.5f);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void elementIsHitWhereItIsDrawn() {
		Bitmap dot = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		dot.eraseColor(Color.RED);
		Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// a centered bitmap without position animation is drawn and hit around its position
		SceneElement element = new SceneElement(1);
		element.setBitmap(dot, true);
		element.setInitialX(50);
		element.setInitialY(50);
		element.render(new Canvas(frame));
		assertEquals(Color.RED, frame.getPixel(46, 46));
		assertEquals(0, frame.getPixel(56, 56));
		assertTrue(element.contains(46, 46));
		assertFalse(element.contains(56, 56));

		// once the main animation has finished, the extra one is drawn and hit, at 65,60 after 150 ms
		element.setPositionAnimation(line(0, 0), false);
		element.setPositionAnimation(line(60, 100), true);
		element.update(150);
		element.render(new Canvas(frame));
		assertEquals(Color.RED, frame.getPixel(61, 56));
		assertTrue(element.contains(61, 56));
		assertFalse(element.contains(11, 61));
	}

	/** A 100 ms move by 10 px to the right at y 60. */
	private static SceneElement.LinearAnimation line(float fromX, int startOffset) {
		SceneElement.LinearAnimation line = new SceneElement.LinearAnimation();
		line.setEffectiveValuesCount(2);
		line.setProperties(startOffset, 100, 0, 0);
		line.setValuesRange(new float[] {fromX, 60}, new float[] {fromX + 10, 60});
		return line;
	}
}
