package com.brilevan.clockwallpaperlib.example;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilevan.clockwallpaperlib.R;
import com.brilevan.clockwallpaperlib.SevenArtWallpaper;
import com.brilevan.sevenartlib.AnalogClockTheme;
import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.SpriteAnimator;
import com.brilevan.sevenartlib.StaticBitmapTheme;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemeFactory;
import com.brilevan.sevenartlib.ThemePackReader;
import com.brilevan.sevenartlib.inscene.InteractiveSceneTheme;

import java.util.LinkedHashMap;

/**
 * Library example: a theme wallpaper with a background pack, a scene pack over it and a clock pack
 * on top (drawn in registration order).
 */
public class ExampleWallpaper extends SevenArtWallpaper {

	/** Part of the shorter screen side that a clock dial takes. */
	private static final float DIAL_SCREEN_PART = 0.6f;

	@Override
	protected String getProjectId() {
		return "example";
	}

	@Override
	protected Intent createOpenPrefsIntent() {
		return new Intent(this, ExamplePreferencesActivity.class);
	}

	@Override
	protected LinkedHashMap<Integer, ThemeFactory> registerThemePacks() {
		LinkedHashMap<Integer, ThemeFactory> packs = new LinkedHashMap<Integer, ThemeFactory>();

		packs.put(R.xml.example_background_pack, new ThemeFactory() {
			@Override
			public Theme create(ThemePackReader.ThemeResource res) {
				return new StaticBitmapTheme(res.resId);
			}
		});

		packs.put(R.xml.example_scene_pack, new ThemeFactory() {
			@Override
			public Theme create(ThemePackReader.ThemeResource res) {
				InteractiveSceneTheme theme = new InteractiveSceneTheme(res.resId);
				// a tap on the boat speeds it up for a while
				theme.setApplyBoostOnTap(3f, 1500);
				theme.setParticleEngine(createFlakes(getResources()), false);
				return theme;
			}
		});

		packs.put(R.xml.example_clock_pack, new ThemeFactory() {
			@Override
			public Theme create(ThemePackReader.ThemeResource res) {
				return new AnalogClockTheme(res.resId);
			}

			@Override
			public ScaleRules createScaleRules(Resources res) {
				// the dial gets a fixed part of the screen instead of covering it
				return new ScaleRules(res) {
					@Override
					public float getScaleFactor(int bitmapWidth, int bitmapHeight) {
						int side = Math.min(getScreenWidth(), getScreenHeight());
						return DIAL_SCREEN_PART * side / Math.max(bitmapWidth, bitmapHeight);
					}
				};
			}
		});

		return packs;
	}

	/**
	 * Falling flakes drawn in front of the scene.
	 */
	private static SpriteAnimator createFlakes(Resources res) {
		SpriteAnimator flakes = new SpriteAnimator();
		flakes.setMaxSpriteCount(8);
		flakes.setBornInterval(600);
		flakes.setSpriteLifeDuration(6000);
		flakes.setFadeInDuration(800);
		flakes.setFadeOutDuration(800);
		flakes.setAngle(100);
		flakes.setAngleDeviation(30);
		flakes.setSpeed(120);
		flakes.setSpeedDeviation(40);
		flakes.setSpriteBitmaps(new Bitmap[] {
				BitmapFactory.decodeResource(res, R.drawable.example_flake_1),
				BitmapFactory.decodeResource(res, R.drawable.example_flake_2) });
		return flakes;
	}
}
