package com.brilevan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of Android's wallpaper host that Robolectric lacks: the wallpaper connection that
 * answers isPreview(), a surface to draw on, and touch events.
 */
public final class Host {
	private Host() {
	}

	/** Attaches the engine to a connection that answers isPreview() with the given value. */
	public static void attach(WallpaperService.Engine engine, boolean preview) throws Exception {
		Class<?> wrapper = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		Object connection = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapper);
		set(connection, wrapper, "mIsPreview", preview);
		set(engine, WallpaperService.Engine.class, "mIWallpaperEngine", connection);
	}

	public static Object get(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** Runs the main looper's tasks due within the given time, as that time passes. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	public static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	/** Sends a double tap at (x, y) to the engine, as the host delivers touches. */
	public static void doubleTap(WallpaperService.Engine engine, float x, float y) {
		for (int i = 0; i < 2; i++) {
			engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
			engine.onTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
			idle(50);
		}
		idle(500);
	}

	/** Creates the engine on a bitmap surface of the given size and shows it, as the host does. */
	public static BitmapSurface show(WallpaperService.Engine engine, boolean preview, int width, int height)
			throws Exception {
		attach(engine, preview);
		engine.onCreate(engine.getSurfaceHolder());
		BitmapSurface surface = new BitmapSurface(width, height);
		set(engine, WallpaperService.Engine.class, "mSurfaceHolder", surface);
		engine.onSurfaceCreated(surface);
		engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		return surface;
	}

	/** A surface backed by a bitmap; every posted frame is counted. */
	public static class BitmapSurface extends BaseSurfaceHolder {
		public final Bitmap bitmap;
		public volatile int frames;

		public BitmapSurface(int width, int height) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		@Override
		public Canvas lockCanvas() {
			Canvas canvas = new Canvas(bitmap);
			// a surface's canvas has no density
			canvas.setDensity(Bitmap.DENSITY_NONE);
			return canvas;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void onUpdateSurface() {
		}

		@Override
		public void onRelayoutContainer() {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public boolean onAllowLockCanvas() {
			return true;
		}
	}
}
