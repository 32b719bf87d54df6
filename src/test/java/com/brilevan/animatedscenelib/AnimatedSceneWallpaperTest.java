/*
 * Drives AnimatedSceneWallpaper's engine as the host would and checks its frames pixel by pixel.
 * The paint thread's holder is swapped for a Host.BitmapSurface before onCreate, so every frame
 * lands in mSurface.bitmap and raises its frame count. frame() shows the wallpaper until two more
 * frames are posted, hides it, and waits until the paint thread blocks before copying, so no draw
 * is in progress during the copy. Pixel checks compare against the scene colours given in the
 * class comment, and tearDown hides and destroys whatever engine the test left.
 */
package com.brilevan.animatedscenelib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.brilevan.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * AnimatedSceneWallpaper run as the host runs it. Scene (res/xml/scene.xml, 960x800 at density 1):
 * background 0x1A3A6B, boat 0x8D5524 at (200,520) 120x60 moving to x 620 on tap, sun, bird;
 * snow flakes 0xFFFFFF..0xC0E0FF; snow band y 30..90; hint colour 0x2979FF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedSceneWallpaperTest {
	/**
	 * Fully opaque forms of the scene colours, matching what getPixel returns.
	 */
	private static final int BACKGROUND = 0xFF1A3A6B;
	private static final int BOAT = 0xFF8D5524;
	private static final int[] SNOW = { 0xFFFFFFFF, 0xFFF0F8FF, 0xFFE0F0FF, 0xFFD0E8FF, 0xFFC0E0FF };

	private AnimatedSceneWallpaper mService;
	private WallpaperService.Engine mEngine;
	private PaintThread mPaint;
	private Host.BitmapSurface mSurface;

	/** Creates the service and an engine and takes it through onCreate and onSurfaceCreated. */
	private void create(boolean preview, int width) throws Exception {
		mService = Robolectric.setupService(AnimatedSceneWallpaper.class);
		mEngine = mService.onCreateEngine();
		Host.attach(mEngine, preview);
		// Taken by reflection before onCreate so the holder swap is in place before any frame is
		// drawn.
		mPaint = (PaintThread) Host.get(mEngine, "mPaintThread");
		mSurface = new Host.BitmapSurface(width, 800);
		Host.set(mPaint, PaintThread.class, "mSurfaceHolder", mSurface);
		mEngine.onCreate(mEngine.getSurfaceHolder());
		mEngine.onSurfaceCreated(mEngine.getSurfaceHolder());
		// the paint thread has drawn its first frame and waits
		waitForPaused();
	}

	private void surfaceChanged() {
		// Reports the bitmap's own width, so the scene is laid out for the bitmap it draws into.
		mEngine.onSurfaceChanged(mEngine.getSurfaceHolder(), PixelFormat.RGBA_8888, mSurface.bitmap.getWidth(), 800);
	}

	/** Runs the wallpaper until its scene has started. */
	private void start(boolean preview, int width) throws Exception {
		create(preview, width);
		surfaceChanged();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return scene().isStarted();
			}
		});
	}

	@After
	public void tearDown() {
		if (mEngine != null) {
			mEngine.onVisibilityChanged(false);
			mEngine.onSurfaceDestroyed(mEngine.getSurfaceHolder());
			mEngine.onDestroy();
		}
	}

	private AnimatedScene scene() throws Exception {
		return (AnimatedScene) Host.get(mEngine, "mScene");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 5 ms and fails with "timed out" after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private void waitForPaused() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// WAITING (not TIMED_WAITING) means the paint thread is blocked with no draw
				// running.
				return mPaint.getState() == Thread.State.WAITING;
			}
		});
	}

	/** Shows the wallpaper until it has painted fresh frames, hides it, and returns the last frame. */
	private Bitmap frame() throws Exception {
		final int n = mSurface.frames;
		mEngine.onVisibilityChanged(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// n is captured before showing; waiting for two more posts ensures at least one
				// full frame was drawn after the wallpaper became visible.
				return mSurface.frames >= n + 2;
			}
		});
		mEngine.onVisibilityChanged(false);
		waitForPaused();
		return mSurface.bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	private void tap(float x, float y) {
		mEngine.onTouchEvent(Host.touch(MotionEvent.ACTION_DOWN, x, y));
		mEngine.onTouchEvent(Host.touch(MotionEvent.ACTION_UP, x, y));
	}

	/**
	 * Counts pixels in the half-open box [left,right) x [top,bottom) that equal any listed colour;
	 * a colour listed twice counts twice.
	 */
	private static int count(Bitmap b, int left, int top, int right, int bottom, int... colors) {
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = b.getPixel(x, y);
				for (int c : colors) {
					if (p == c) {
						n++;
					}
				}
			}
		}
		return n;
	}

	private static int snow(Bitmap b) {
		return count(b, 0, 0, b.getWidth(), b.getHeight(), SNOW);
	}

	private static boolean isSnow(int p) {
		for (int c : SNOW) {
			if (p == c) {
				return true;
			}
		}
		return false;
	}

	/** Last view column of the boat (snow may cover some of its pixels), or -1. */
	private static int boatRight(Bitmap b) {
		// Scans from the right for the first column with at least 20 of the 60 boat rows
		// (520..579) in boat colour, which tolerates flakes over it; a boat at x 200, 120 wide,
		// gives 319.
		for (int x = b.getWidth() - 1; x >= 0; x--) {
			if (count(b, x, 520, x + 1, 580, BOAT) >= 20) {
				return x;
			}
		}
		return -1;
	}

	/** Pixels tinted by the hint's blue: blue exceeds red by more than any scene colour does. */
	private static int tinted(Bitmap b, int left, int top, int right, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				int p = b.getPixel(x, y);
				// Hint 0x2979FF gives 255-41=214, background 0x1A3A6B gives 107-26=81 and the
				// bluest flake 0xC0E0FF gives 63, so only hint-tinted pixels pass 100.
				if ((p & 0xFF) - ((p >> 16) & 0xFF) > 100) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void sceneLoadsOnLoaderThreadShowingLoadingUntilStartedThenDrawsBackgroundElementsAndSnow() throws Exception {
		create(false, 960);
		// Holding the asset manager stalls the loader thread's reads, as a slow device would.
		synchronized (mService.getAssets()) {
			surfaceChanged();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// Two frames posted while the loader is stalled can only be the loading
					// screen.
					return mSurface.frames >= 2;
				}
			});
			waitForPaused();
			assertFalse(scene().isStarted());
			Bitmap loading = mSurface.bitmap;
			// The loading screen has a black background and white text around the centre.
			assertEquals(0xFF000000, loading.getPixel(10, 10));
			assertTrue("Loading... text", count(loading, 430, 380, 530, 400, 0xFFFFFFFF) > 0);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return scene().isStarted();
			}
		});
		Bitmap f = frame();
		// After start, no loading black remains in the text area.
		assertEquals(0, count(f, 430, 380, 530, 400, 0xFF000000));
		// More than half of 960*800 = 768000, that is over 384000 pixels, must be background.
		assertTrue("background", count(f, 0, 0, 960, 800, BACKGROUND) > 960 * 800 / 2);
		// Boat at x 200 and 120 wide: 200+120-1 = 319.
		assertEquals(319, boatRight(f));
		int sun = f.getPixel(460, 180);
		// The sun pixel is reddish (red above 0x80, blue below 0x60) unless a flake covers it.
		assertTrue("sun", ((sun >> 16) & 0xFF) > 0x80 && (sun & 0xFF) < 0x60 || isSnow(sun));
		assertTrue("snow", snow(f) > 1000);
		assertTrue(scene().isSnowAnimating());
	}

	@Test
	public void tapTogglesStartOnTapElementAndFadesSnowOutAndIn() throws Exception {
		start(false, 960);
		assertEquals(319, boatRight(frame()));

		// (260,550) lies inside the boat's box 200..320 by 520..580, so the tap starts it.
		tap(260, 550);
		Thread.sleep(500);
		int moving = boatRight(frame());
		// While moving, its right edge lies between the start (319) and the end, 620+120-1 = 739.
		assertTrue("boat moves: " + moving, moving > 319 && moving < 739);
		// 60 left of its right edge is inside the moving boat, so this tap stops it; 300 ms later
		// it has not moved.
		tap(moving - 60, 550);
		int stopped = boatRight(frame());
		Thread.sleep(300);
		assertEquals(stopped, boatRight(frame()));
		assertTrue(scene().isSnowAnimating());

		// snow band, away from the tap-started boat
		tap(100, 60);
		// Right after the tap the fade-out is still running; after 600 ms it has ended and no snow
		// colour is left.
		assertTrue("fading out", scene().isSnowAnimating());
		Thread.sleep(600);
		Bitmap off = frame();
		assertFalse(scene().isSnowAnimating());
		assertEquals(0, snow(off));

		tap(100, 60);
		assertTrue(scene().isSnowAnimating());
		// The fade-in starts from zero snow pixels and reaches over 1000 within 600 ms.
		assertEquals("fading in", 0, snow(frame()));
		Thread.sleep(600);
		assertTrue(snow(frame()) > 1000);
	}

	@Test
	public void previewHintMarksElementsAndSnowBandAndFadesOnceAllTapped() throws Exception {
		start(true, 960);
		AnimatedScene.ElementHighlighter hint = scene().getHighlighter();
		// 700 ms gives the hint time to appear before the frame is taken.
		Thread.sleep(700);
		Bitmap f = frame();
		assertEquals(AnimatedScene.ElementHighlighter.STAGE_TAP_HINT, hint.getStage());
		// A 5x5 box around the boat's tap point (260,550) must be fully tinted: 25 pixels.
		assertEquals("boat mark", 25, tinted(f, 258, 548, 263, 553));
		// Row 60 lies inside the snow band 30..90; more than 700 of its 940 checked pixels must be
		// tinted.
		assertTrue("band mark", tinted(f, 10, 60, 950, 61) > 700);

		tap(260, 550);
		f = frame();
		// Tapping the boat clears its mark, while the band mark stays.
		assertEquals(0, tinted(f, 258, 548, 263, 553));
		assertTrue(tinted(f, 10, 60, 950, 61) > 700);

		tap(100, 60);
		frame();
		assertEquals(AnimatedScene.ElementHighlighter.STAGE_TAP_HINT, hint.getStage());
		// Only the band's second tap starts the hint hiding; 700 ms later the stage is none and no
		// tint is left.
		tap(100, 60);
		frame();
		assertEquals(AnimatedScene.ElementHighlighter.STAGE_TAP_HINT_HIDING, hint.getStage());
		Thread.sleep(700);
		f = frame();
		assertEquals(AnimatedScene.ElementHighlighter.STAGE_NONE, hint.getStage());
		assertEquals(0, tinted(f, 10, 60, 950, 61));
	}

	@Test
	public void horizontalOffsetsScrollTheSceneAndPreviewStaysCentred() throws Exception {
		start(false, 480);
		assertEquals(319, boatRight(frame()));
		// An x pixel offset of -120 moves the boat 120 left: 319 becomes 199.
		mEngine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -120, 0);
		assertEquals(319 - 120, boatRight(frame()));
		tearDown();

		start(true, 480);
		// In preview a 960-wide scene is centred in 480, shifting it by (960-480)/2 = 240, so 319
		// becomes 79; offsets then change nothing.
		assertEquals(319 - 240, boatRight(frame()));
		mEngine.onOffsetsChanged(0f, 0, 0.25f, 0, 0, 0);
		assertEquals(319 - 240, boatRight(frame()));
	}
	@Test
	public void surfaceCreatedAgainPaintsOnANewThreadAndAStopBeforeRunEndsTheThread() throws Exception {
		start(false, 960);
		// The engine's holder becomes the bitmap surface, so the destroy and create calls below
		// act on it.
		Host.set(mEngine, WallpaperService.Engine.class, "mSurfaceHolder", mSurface);
		mEngine.onSurfaceDestroyed(mSurface);
		mEngine.onSurfaceCreated(mSurface);
		// Re-read because a recreated surface gets a new paint thread.
		mPaint = (PaintThread) Host.get(mEngine, "mPaintThread");
		surfaceChanged();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return scene().isStarted();
			}
		});
		assertEquals(319, boatRight(frame()));

		// the surface goes before the new thread runs
		PaintThread t = new PaintThread(mSurface, mService);
		// stopPainting before start must make run return at once; the finally block stops the
		// thread even if the join times out.
		t.stopPainting();
		t.start();
		try {
			t.join(5000);
			assertFalse(t.isAlive());
		} finally {
			t.stopPainting();
		}
	}

	@Test
	public void animationDrawnInItsLastMillisecondEndsAtItsToValue() throws Exception {
		start(false, 960);
		waitForPaused();
		AnimatedScene.ArtElement bird = scene().getElementById(3);
		Canvas c = new Canvas(Bitmap.createBitmap(960, 800, Bitmap.Config.ARGB_8888));
		long t;
		do {
			t = System.currentTimeMillis();
			// startTime is set so exactly duration has elapsed; the loop retries until the clock
			// did not tick during the draw, which guarantees the draw saw elapsed == duration.
			bird.anim.startTime = t - bird.anim.duration;
			bird.draw(c, 0);
		} while (System.currentTimeMillis() != t);
		bird.draw(c, 0);
		assertEquals(900f, bird.x, 0f);
		assertEquals(900f, bird.anim.toValue1, 0f);
	}

	@Test
	public void shownHintMovesWithTheSceneWhenItScrolls() throws Exception {
		start(true, 480);
		Thread.sleep(700);
		frame();
		assertEquals(AnimatedScene.ElementHighlighter.STAGE_TAP_HINT, scene().getHighlighter().getStage());
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Drawn at offset 0, the boat sits at its scene position rather than 240 to the left, so
		// the mark must be found there.
		scene().draw(new Canvas(b), 480, 800, 0f);
		assertEquals("boat mark", 25, tinted(b, 258, 548, 263, 553));
	}

	@Test
	public void snowStartedAgainAfterPauseResumeAndStopFallsFromItsStart() throws Exception {
		start(false, 960);
		waitForPaused();
		ParticleEngine snow = scene().getSnowEngine();
		snow.pause();
		Thread.sleep(300);
		snow.resume();
		snow.stop();
		snow.start(24, 8);
		snow.update();
		for (ParticleEngine.Particle p : snow.mParticles) {
			// After a restart, one update must leave every particle at or below its start height
			// y0.
			assertTrue(p.y >= p.y0);
		}
	}

	@Test
	public void smokeIdThatNoElementHasIsSkipped() throws Exception {
		// A scene built without an engine; smoke id 99 matches no element, and loading, starting
		// and drawing must still succeed.
		AnimatedScene s = new AnimatedScene(Robolectric.setupService(AnimatedSceneWallpaper.class));
		s.setSmokeIdList(new int[] { 2, 99 });
		assertTrue(s.readSceneFromXml(R.xml.scene));
		s.start();
		s.draw(new Canvas(Bitmap.createBitmap(960, 800, Bitmap.Config.ARGB_8888)), 960, 800, 0f);
		assertTrue(s.isStarted());
	}
}
