/*
 * Runs the renderer on its own thread, started when a surface is created and joined before the
 * surface or engine goes away; that thread passes each size change to onSurfaceChanged and calls
 * onDrawFrame over and over while the engine is visible with a positive width.
 */
package net.rbgrn.android.glwallpaperservice;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the GLWallpaperService library (net.rbgrn.android.glwallpaperservice), outside code
 * that no registry serves. It makes no EGL context: a render thread calls the Renderer, with a
 * null GL10, as the engine's surface is created, changed, shown, hidden and destroyed.
 */
public class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	public class GLEngine extends Engine {
		private Renderer mRenderer;
		private GLThread mGLThread;

		public void setRenderer(Renderer renderer) {
			mRenderer = renderer;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			mGLThread = new GLThread(mRenderer);
			mGLThread.start();
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			if (mGLThread != null) {
				mGLThread.onWindowResize(width, height);
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			if (mGLThread != null) {
				mGLThread.setVisible(visible);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			if (mGLThread != null) {
				mGLThread.requestExitAndWait();
				mGLThread = null;
			}
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			if (mGLThread != null) {
				mGLThread.requestExitAndWait();
				mGLThread = null;
			}
			super.onDestroy();
		}
	}

	static class GLThread extends Thread {
		private final Renderer mRenderer;
		private boolean mExit;
		private boolean mVisible;
		private boolean mSizeChanged;
		private int mWidth;
		private int mHeight;

		GLThread(Renderer renderer) {
			super("GLThread");
			mRenderer = renderer;
		}

		synchronized void onWindowResize(int width, int height) {
			mWidth = width;
			mHeight = height;
			mSizeChanged = true;
			notifyAll();
		}

		synchronized void setVisible(boolean visible) {
			mVisible = visible;
			notifyAll();
		}

		void requestExitAndWait() {
			synchronized (this) {
				mExit = true;
				notifyAll();
			}
			try {
				join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void run() {
			// The EGLConfig is null as well as the GL10, whereas the library hands the renderer
			// the config its EGL config chooser picked.
			mRenderer.onSurfaceCreated(null, null);
			while (true) {
				int width = 0, height = 0;
				boolean sizeChanged;
				synchronized (this) {
					while (!mExit && !mSizeChanged && !(mVisible && mWidth > 0)) {
						try {
							wait();
						} catch (InterruptedException e) {
							return;
						}
					}
					if (mExit) {
						return;
					}
					sizeChanged = mSizeChanged;
					mSizeChanged = false;
					width = mWidth;
					height = mHeight;
				}
				if (sizeChanged) {
					mRenderer.onSurfaceChanged(null, width, height);
				}
				synchronized (this) {
					if (!mVisible) {
						continue;
					}
				}
				mRenderer.onDrawFrame(null);
			}
		}
	}
}
