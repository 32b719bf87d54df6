/*
 * Loads an animated scene described by an XML resource (a background drawable, art elements that
 * each carry one animation, and optional tap-hint settings), decodes its bitmaps, and then draws
 * it frame by frame onto a Canvas that shows a horizontally scrolled window of the background. The
 * expected order is: construct, optionally call setSmokeIdList, call readSceneFromXml, then start,
 * then call draw for every frame and route touches to onTap, with pause and stop as needed. All
 * timing is wall-clock milliseconds measured against mStartTime, which is zero whenever the scene
 * is not running. Snow and smoke are ParticleEngine instances whose particles are drawn here. The
 * optional ElementHighlighter draws the "tap here" hint on top of everything.
 */
package com.brilevan.animatedscenelib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Element positions, tap bounds and effective rects are in background-bitmap (scene) pixels. Tap
 * and hint coordinates are in view pixels and are shifted by the same scrollX that draw computes.
 */
public class AnimatedScene {
	
	/**
	 * Codes stored in Animation.type. ArtElement.draw applies the interpolated values only for
	 * ANIM_ALPHA and ANIM_TRANSLATE. ANIM_FRAMES makes loadBitmaps decode the frame drawables.
	 */
	public static final int ANIM_NONE = -1;
	public static final int ANIM_TRANSLATE = 0;
	public static final int ANIM_ROTATE = 1;
	public static final int ANIM_SCALE = 2;
	public static final int ANIM_ALPHA = 3;
	public static final int ANIM_FRAMES = 4;
	
	/**
	 * Values for Animation.direction. The parser picks CCW only for the exact attribute text "ccw"
	 * and CW otherwise.
	 */
	public static final int CW = 5;
	public static final int CCW = 6;
	
	private static final String LOG_TAG = "AnimatedScene";
	
	/**
	 * Speeds are in dp and are converted to pixels with mDipScale and rounding before they are
	 * passed to ParticleEngine.start. For example, 24 at density 1.5 gives (int)(36 + 0.5) = 36.
	 */
	private static final int SNOW_SPEED = 24;
	private static final int SNOW_RND_SHIFT = 8;
	private static final int SMOKE_SPEED = 18;
	private static final int SMOKE_RND_SHIFT = 5;
	
	/**
	 * Length of the snow fade in ms. In draw, the paint alpha ramps linearly across 0..255 over
	 * this time.
	 */
	public static final int SNOW_HIDE_TIME = 500;
	
	/**
	 * Static, so one Paint is shared by every scene. Each element draw, the snow fade and the
	 * smoke each overwrite its alpha before use, so no draw may rely on an alpha left behind by an
	 * earlier one.
	 */
	static final Paint mScenePaint = new Paint();
	
	/**
	 * Set only after the background and snow bitmaps decode successfully. start, pause and stop do
	 * nothing while it is false.
	 */
	public boolean mIsLoaded;
	/**
	 * Zero means not running. ArtElement.start measures every animation start time from this
	 * value.
	 */
	public long mStartTime;
	
	private final float mDipScale;
	
	/**
	 * Vertical band in view pixels where a tap toggles snow. The highlighter also uses it to draw
	 * the snow hint rectangle.
	 */
	private int mSnowToggleAreaTop;
	private int mSnowToggleAreaBottom;
	private boolean mSnowToggleEnabled;
	/**
	 * Nonzero while snow is fading in or out. mTurningOnSnow gives the direction of the fade.
	 */
	private long mSnowAnimToggleStartTime;
	private boolean mTurningOnSnow;

	/**
	 * Ids of elements whose bitmap is emitted as smoke particles. It is read only inside
	 * readSceneFromXml, so it must be set before that call.
	 */
	private int[] mSmokeIdList;
	
	/**
	 * Filled by the XML reader from the background tag. A value of 0 after parsing makes the parse
	 * fail.
	 */
	private int mBackgroundBitmapResId;

	private Bitmap[] mSnowBitmaps;
	private Bitmap mSceneBitmap;

	/**
	 * Filled by the XML reader in XML order, and only when parsing succeeds. Array order is also
	 * the draw order, so later elements paint over earlier ones.
	 */
	private ArtElement[] mSceneElements;
	private ParticleEngine mSnowEngine;
	/**
	 * Same length as mSmokeIdList. An id with no matching element leaves its slot null, so every
	 * loop over this array checks for null.
	 */
	private Smoke[] mSmokeEngines;
	
	/**
	 * Reused by every draw call so that no Rect is allocated per frame.
	 */
	private Rect mSourceRect;
	private Rect mDestRect;

	private Context mContext;

	/* highlighter draws tap hints: translucent marks over tappable areas plus a text label */
	private ElementHighlighter mHighlighter;

	/**
	 * Basic constructor. Creates all required fields without a highlighter.
	 * If you plan to use the highlighter, init the scene with
	 * {@link #AnimatedScene(Context, boolean)} 
	 */
	public AnimatedScene(Context context) {
		// Without a highlighter, the hint getters return fixed defaults and the hint setters do
		// nothing.
		this(context, false);
	}
	
	/**
	 * Creates all fields as well as highlighter (if <code>enableHighlighter</code>
	 * is true)
	 */
	public AnimatedScene(Context context, boolean enableHighlighter) {
		mContext = context;
		mSourceRect = new Rect();
		mDestRect = new Rect();
		
		mDipScale = mContext.getResources().getDisplayMetrics().density;
		
		// Default snow band, 25 dp below the top plus 5 px, and 60 dp tall. At density 2 this
		// gives top 55 and bottom 175.
		mSnowToggleAreaTop = (int) (25 * mDipScale + 0.5f) + 5;
		mSnowToggleAreaBottom = mSnowToggleAreaTop + (int) (60 * mDipScale + 0.5f);
		mSnowToggleEnabled = true;
		
		if (enableHighlighter) {
			mHighlighter = new ElementHighlighter();
		}
	}
	
	/**
	 * True if scene was successfully loaded, false otherwise.
	 */
	public boolean isLoaded() {
		return mIsLoaded;
	}
	
	/**
	 * True if scene was loaded and is animating, false otherwise.
	 */
	public boolean isStarted() {
		// Also false while paused, because pause and stop zero mStartTime. onTap uses this to
		// ignore taps.
		return mIsLoaded && mStartTime != 0;
	}
	
	/**
	 * Defines area where user can tap to toggle snow animation. Taps that hit
	 * a tap-started element don't toggle snow.
	 */
	public void setSnowAreaTopBottom(int top, int bottom) {
		mSnowToggleAreaTop = top;
		mSnowToggleAreaBottom = bottom;
	}
	
	/**
	 * If true user can tap specified snow area to toggle snow animation.
	 */
	public void setSnowToggleEnabled(boolean enabled) {
		mSnowToggleEnabled = enabled;
	}
	
	public boolean isSnowAnimating() {
		// mSnowEngine exists only after a successful readSceneFromXml, so this must not be called
		// before that.
		return mSnowEngine.isStarted();
	}
	
	public void setSmokeIdList(int[] ids) {
		mSmokeIdList = ids;
	}
	
	public void setHintTextPos(int yPos) {
		if (mHighlighter != null) {
			mHighlighter.setHintTextPos(yPos);
		}
	}
	
	public void setHintColor(int color) {
		if (mHighlighter != null) {
			mHighlighter.setHintColor(color);
		}
	}
	
	public void setShowSnowHint(boolean show) {
		if (mHighlighter != null) {
			mHighlighter.setShowSnowHint(show);
		}
	}
	
	/**
	 * -1 means drawTapHint places the text 100 dp above the bottom edge. Any other value is in
	 * pixels, because the highlighter converts its input from dp.
	 */
	public int getHintTextPos() {
		if (mHighlighter != null) {
			return mHighlighter.getHintTextPos();
		}
		return -1;
	}
	
	public int getHintColor() {
		if (mHighlighter != null) {
			return mHighlighter.getHintColor();
		}
		// Fallbacks match the defaults that the ElementHighlighter constructor sets.
		return Color.BLUE;
	}
	
	public boolean isShowSnowHint() {
		if (mHighlighter != null) {
			return mHighlighter.isShowSnowHint();
		}
		return true;
	}
	
	/**
	 * Generates particles, starts the elements that are not tap-triggered, then starts the
	 * particle engines and the hint. mStartTime must be assigned before the element loop, because
	 * ArtElement.start computes each startTime from it.
	 */
	public void start() {
		if (!mIsLoaded || mSceneElements == null)
			return;
		
		if (mSnowEngine != null) {
			mSnowEngine.setRect(0, 0, mSceneBitmap.getWidth(), mSceneBitmap.getHeight());
			// One snowflake per 36 px of background width. A 1080 px wide background gives 30
			// flakes.
			int particlesCount = mSceneBitmap.getWidth() / 36;
			Log.d(LOG_TAG, "Generated " + mSnowEngine.generate(particlesCount, true) + " snoflakes :-)"); 
		}

		if (mSmokeEngines != null) {
			for (Smoke smoke : mSmokeEngines) {
				ArtElement element = smoke != null ? smoke.element : null;
				
				if (element == null)
					continue;
				
				float xCenter = element.x;
				
				// Smoke spawns in a column half a bitmap wide on each side of element.x, from the
				// top of the scene down to element.y.
				smoke.engine.setRect((int)(xCenter - element.bitmap.getWidth() / 2), 0,
						(int)(xCenter + element.bitmap.getWidth() / 2), (int) element.y);
				
				// Rounds half the height upward. A 41 px tall bitmap gives 41 - 20 = 21.
				int startY =  element.bitmap.getHeight() - element.bitmap.getHeight() / 2;
				int particlesCount = 1;
				
				smoke.engine.generate(particlesCount, startY, false);
			}
		}
		
		mStartTime = System.currentTimeMillis();
		
		for (ArtElement element : mSceneElements) {
			// Tap-triggered elements stay idle until ArtElement.tap starts them.
			if (!element.anim.isStartOnTap) {
				element.start();
			}
		}
		
		if (mSnowEngine != null) {
			int horizSpeed = (int) (SNOW_SPEED * mDipScale + 0.5f);
			int gravitySpeed = (int) (SNOW_RND_SHIFT * mDipScale + 0.5f);
			
			mSnowEngine.start(horizSpeed, gravitySpeed);
		}

		if (mSmokeEngines != null) {
			for (Smoke smoke : mSmokeEngines) {
				if (smoke != null) {
					int horizSpeed = (int) (SMOKE_SPEED * mDipScale + 0.5f);
					int gravitySpeed = (int) (SMOKE_RND_SHIFT * mDipScale + 0.5f);
					smoke.engine.start(horizSpeed, gravitySpeed);
				}
			}
		}

		if (mHighlighter != null) {
			mHighlighter.start();
		}
	}
	
	/**
	 * Zeroing each element's startTime freezes its current values, because update returns early
	 * until start runs again.
	 */
	public void pause() {
		if (!mIsLoaded || mSceneElements == null)
			return;
		
		mStartTime = 0;
		
		for (ArtElement e : mSceneElements) {
			e.pause();
		}
		
		if (mSnowEngine != null) {
			mSnowEngine.pause();
		}

		if (mSmokeEngines != null) {
			for (Smoke smoke : mSmokeEngines) {
				if (smoke != null) {
					smoke.engine.pause();
				}
			}
		}
	}
	
	/**
	 * Unlike pause, each element snaps its values to a resting state (see ArtElement.stop).
	 */
	public void stop() {
		if (!mIsLoaded || mSceneElements == null)
			return;
		
		mStartTime = 0;
		
		for (ArtElement e : mSceneElements) {
			e.stop();
		}
		
		if (mSnowEngine != null) {
			mSnowEngine.stop();
		}

		if (mSmokeEngines != null) {
			for (Smoke smoke : mSmokeEngines) {
				if (smoke != null) {
					smoke.engine.stop();
				}
			}
		}
	}
	
	/**
	 * Draws the background window, the elements, the snow, the smoke and the hint, in that order.
	 * Later layers appear on top.
	 */
	public void draw(Canvas canvas, int w, int h, float scale) {
		// scale picks the horizontal scroll position. With a 1600 px background, w = 1080 and
		// scale 0.5, scrollX = 260. The window is copied 1:1 into the view, with no resizing.
		int scrollX = (int) ((mSceneBitmap.getWidth() - w) * scale);

		mSourceRect.set(scrollX, 0, scrollX + w, h);
		mDestRect.set(0, 0, w, h);
		canvas.drawBitmap(mSceneBitmap, mSourceRect, mDestRect, null);

		for(ArtElement e : mSceneElements) {
			e.draw(canvas, scrollX);
		}

		// snow flakes
		int paintAlpha = -1;
		// A fade is running. For example, 250 ms elapsed gives 250 * 255 / 500 = 127, and a
		// fade-out inverts this to 128. Going below 0 ends a fade-out by stopping the engine.
		// Going above 255 ends a fade-in. Either way paintAlpha returns to -1, which means draw
		// opaque with a null paint.
		if (mSnowAnimToggleStartTime != 0) {
			paintAlpha = (int) (System.currentTimeMillis() - mSnowAnimToggleStartTime);
			paintAlpha = paintAlpha * 255 / SNOW_HIDE_TIME;
			if (!mTurningOnSnow) {
				paintAlpha = 255 - paintAlpha;
			}
			if (paintAlpha < 0) {
				mSnowAnimToggleStartTime = 0;
				mSnowEngine.stop();
				paintAlpha = -1;
			} else if (paintAlpha > 255) {
				mSnowAnimToggleStartTime = 0;
				mTurningOnSnow = false;
				paintAlpha = -1;
			} else {
				mScenePaint.setAlpha(paintAlpha);
			}
		}
		
		// Reads the engine's start and pause timestamps directly, so snow is drawn only while it
		// is running and not paused. Each update advances the particles once per frame.
		if (mSnowEngine != null && mSnowEngine.mStartTime != 0 && mSnowEngine.mPauseTime == 0) {
			mSnowEngine.update();
			for (ParticleEngine.Particle p : mSnowEngine.mParticles) {
				// Skips particles that lie entirely outside the visible window. p.type indexes the
				// five snow bitmaps, which were registered as types 0 to 4.
				if (p.x + p.width < scrollX || p.x > scrollX + w)
					continue;
				
				canvas.drawBitmap(mSnowBitmaps[p.type], p.x - scrollX, p.y, 
						paintAlpha != -1 ? mScenePaint : null);
			}
		}

		if (mSmokeEngines != null) {
			for (Smoke smoke : mSmokeEngines) {
				if (smoke != null && smoke.engine.mStartTime != 0 && smoke.engine.mPauseTime == 0) {
					smoke.engine.update();
					for (ParticleEngine.Particle p : smoke.engine.mParticles) {
						if (p.x + p.width < scrollX || p.x > scrollX + w)
							continue;
	
						// Converts the particle's y into a screen y that rises from the element's
						// top edge, where the smoke bitmap's bottom sits on element.y. Particles
						// with a negative p.y are skipped by the next test.
						float yDelta = smoke.element.y - p.height - p.y;
						if (yDelta > smoke.element.y - p.height)
							continue;
						// This works out to about p.y. The puff fades in over its own height: with
						// a height of 40 and p.y = 20, alpha = 20 * 255 / 40 = 127. It is drawn
						// opaque once p.y reaches the height.
						int alpha = (int) smoke.element.y - p.height - (int) yDelta;
						alpha = alpha * 255 / p.height;
						if (alpha > 0) {
							if (alpha < 255) {
								mScenePaint.setAlpha(alpha);
								canvas.drawBitmap(smoke.element.bitmap, p.x - scrollX, yDelta, mScenePaint);
							} else {
								canvas.drawBitmap(smoke.element.bitmap, p.x - scrollX, yDelta, null);
							}
						}
					}
				}
			}
		}
		
		// draw tap hint
		if (mHighlighter != null) {
			mHighlighter.draw(canvas, w, h, scrollX);
		}
	}
	
	/**
	 * x and y are view coordinates. With highlight true the tap only feeds the hint progress and
	 * toggles nothing.
	 */
	public void onTap(float x, float y, int w, int h, float scale, boolean highlight) {
		// do nothing if animation is not started or paused
		if (!isStarted())
			return;

		// Same scroll offset as in draw. With x = 100 and scrollX = 260, sceneX is 360.
		float sceneX = x + (int) (scale * (mSceneBitmap.getWidth() - w)); 

		// passive tapping - only used by tap hint animation
		if (highlight) {
			if (mHighlighter != null) {
				mHighlighter.onTap(sceneX, y);
			}
			return;
		}

		// check if we clicked on active element
		boolean tapped = false;
		// There is no break, so every overlapping tap-triggered element under the point toggles.
		// Only x is shifted into scene coordinates, because the scene does not scroll vertically.
		for (ArtElement e : mSceneElements) {
			// tap works only on bounds if effective rect wasn't set
			if (e.anim.isStartOnTap && e.contains(sceneX, y)) {
				e.tap();
				tapped = true;
			}
		}

		// animate snow if clicked on the right place (and no animating elements were clicked)
		if (!mSnowToggleEnabled || tapped)
			return;
		
		// The snow band is tested in view y. It is reached only when no element consumed the tap.
		if (y >= mSnowToggleAreaTop && y <= mSnowToggleAreaBottom) {
			toggleSnowAnimation();
		}
	}

	/**
	 * Starts the fade that draw carries out. When snow is off, the engine is started now and fades
	 * in. When it is on, the engine keeps running during the fade-out and draw stops it once alpha
	 * drops below 0. Requires a loaded scene, because mSnowEngine is dereferenced.
	 */
	public void toggleSnowAnimation() {
		mSnowAnimToggleStartTime = System.currentTimeMillis();
		mTurningOnSnow = !mSnowEngine.isStarted();
		if (mTurningOnSnow) {
			int horizSpeed = (int) (SNOW_SPEED * mDipScale + 0.5f);
			int gravitySpeed = (int) (SNOW_RND_SHIFT * mDipScale + 0.5f); 
			mSnowEngine.start(horizSpeed, gravitySpeed);
		}
	}

	public boolean readSceneFromXml(int scene) {
		AnimatedSceneXmlReader parser = new AnimatedSceneXmlReader();
		parser.setSceneResource(scene);
		// On success the parser has filled mSceneElements, mBackgroundBitmapResId and any hint
		// settings.
		if (!parser.parse()) {
			return false;
		}
		
		Resources r = mContext.getResources();
		
		// OutOfMemoryError is caught so that a background too large to decode makes this return
		// false instead of crashing.
		try {
			mSceneBitmap = BitmapFactory.decodeResource(r, mBackgroundBitmapResId, null);
		} catch (OutOfMemoryError e) {
			Log.d(LOG_TAG, "Failed to load scene bitmap(s): OUT OF MEMORY");
			e.printStackTrace();
			mSceneBitmap = null;
			return false;
		}

		int boundCount = 0;
		ArrayList<Rect> hintBoundList = null;
		for (ArtElement e : mSceneElements) {
			e.loadBitmaps();
			
			// The hint bounds for each tap-triggered element are its effective rect if one was
			// given, otherwise its bitmap bounds at the initial x and y, in scene pixels.
			if (mHighlighter != null && e.anim.isStartOnTap) {
				if (hintBoundList == null) {
					hintBoundList = new ArrayList<>();
				}
				
				hintBoundList.add(e.anim.effectiveRect != null ? e.anim.effectiveRect
						: new Rect((int)e.x, (int)e.y, (int)e.x + e.bitmap.getWidth(), (int)e.y + e.bitmap.getHeight()));
				boundCount++;
			}
		}

		if (boundCount != 0) {
			Rect[] bounds = new Rect[boundCount];
			hintBoundList.toArray(bounds);
			mHighlighter.addBounds(bounds);
		}
		
		try {
			// The five snow drawables map to particle types 0 to 4 in mSnowEngine.
			mSnowBitmaps = new Bitmap[5];

			mSnowBitmaps[0] = BitmapFactory.decodeResource(r, R.drawable.snow_1, null);
			mSnowBitmaps[1] = BitmapFactory.decodeResource(r, R.drawable.snow_2, null);
			mSnowBitmaps[2] = BitmapFactory.decodeResource(r, R.drawable.snow_3, null);
			mSnowBitmaps[3] = BitmapFactory.decodeResource(r, R.drawable.snow_4, null);
			mSnowBitmaps[4] = BitmapFactory.decodeResource(r, R.drawable.snow_5, null);
		} catch (OutOfMemoryError e) {
			Log.d(LOG_TAG, "Failed to snow bitmap(s): OUT OF MEMORY");
			e.printStackTrace();
			mSnowBitmaps = null;
			return false;
		}
		
		// Set before the engines are built, once every bitmap needed for drawing has decoded.
		mIsLoaded = true;

		// init snow engine
		mSnowEngine = new ParticleEngine();
		for (int i = 0; i < 5; i++) {
			mSnowEngine.addType(i, mSnowBitmaps[i].getWidth(), mSnowBitmaps[i].getHeight());
		}
		
		// init smoke engines
		if (mSmokeIdList != null) {
			mSmokeEngines = new Smoke[mSmokeIdList.length];
			int smokeIdx = 0;
			// smokeIdx advances only for ids that were found, so unfound ids leave null slots at
			// the end of mSmokeEngines.
			for (int id : mSmokeIdList) {
				ArtElement smokeElement = getElementById(id);
				if (smokeElement == null) {
					Log.d(LOG_TAG, "Failed to find a smoke element by given id");
					continue;
				}
				
				Smoke smoke = new Smoke();
				ParticleEngine engine = new ParticleEngine();
				// A single particle type sized to the element's bitmap, so each puff is drawn with
				// that bitmap.
				engine.addType(0, smokeElement.bitmap.getWidth(), smokeElement.bitmap.getHeight());
				smoke.element = smokeElement;
				smoke.engine = engine;
				mSmokeEngines[smokeIdx++] = smoke;
			}
		}
		
		return true;
	}

	/**
	 * Linear search that returns the first match. If ids repeat, later elements with the same id
	 * cannot be found this way.
	 */
	public ArtElement getElementById(int id) {
		if (mSceneElements == null)
			return null;
		
		for (ArtElement e : mSceneElements) {
			if (e.id == id)
				return e;
		}
		
		return null;
	}

	public int getElementsCount() {
		return mSceneElements != null ? mSceneElements.length : 0;
	}
	
	public Bitmap getSceneBitmap() {
		return mSceneBitmap;
	}
	
	public ParticleEngine getSnowEngine() {
		return mSnowEngine;
	}
	
	/**
	 * index must lie in 0..getElementsCount()-1. Otherwise the array access throws.
	 */
	public ArtElement getElement(int index) {
		return mSceneElements[index];
	}
	
	public ElementHighlighter getHighlighter() {
		return mHighlighter;
	}
	
	//####################################
	// inner classes below
	//####################################

	// element internals

	public class ArtElement {

		/**
		 * Value of the XML id attribute, matched by getElementById and by the smoke id list.
		 */
		public int id;
		public int drawableId;
		/**
		 * Position in scene pixels of the bitmap's top-left corner. A translate animation
		 * overwrites both on every draw.
		 */
		public float y, x;
		/**
		 * Static draw alpha. Value 255 draws without a paint.
		 */
		public int alpha; // static alpha, if there is a animated alpha - curValue1 is used (therefore alpha must be in range 0..255)
		public Bitmap bitmap;
		/**
		 * Milliseconds between the scene start and the tap that last started this element. It
		 * stays 0 for elements that are not tap-triggered.
		 */
		public long tapOffset;
		/**
		 * Lets rewindAfter -2 skip the from/to swap on the very first tap.
		 */
		public boolean firstTap;
		/**
		 * One animation per element. A later animation tag inside the same element overwrites it.
		 */
		public Animation anim;

		public ArtElement(int id) {
			this.id = id;
			this.y = this.x = 0;
			this.alpha = 255;
			this.tapOffset = 0;
			this.firstTap = true;
			this.anim = new Animation();
		}

		/**
		 * Frame bitmaps are decoded only for ANIM_FRAMES. On OutOfMemoryError both bitmap and the
		 * frame array are cleared, and draw skips a null bitmap.
		 */
		public void loadBitmaps() {
			try {
				Resources r = mContext.getResources();
				
				bitmap = BitmapFactory.decodeResource(r, drawableId, null);
				if (anim.type == ANIM_FRAMES) {
					if (anim.drawableIds.length != 0) {
						anim.bitmaps = new Bitmap[anim.drawableIds.length];
					}
					int idx = 0;
					for (int i : anim.drawableIds) {
						anim.bitmaps[idx++] = BitmapFactory.decodeResource(r, i, null);
					}
				}
			} catch (OutOfMemoryError e) {
				Log.d(LOG_TAG, "Failed to load bitmap(s) for element [id=" + this.id + "]: OUT OF MEMORY");
				e.printStackTrace();
				bitmap = null;
				anim.bitmaps = null;
			}
		}

		// user action - start on tap enabled
		public void tap() {
			// Toggles: a tap during the animation window stops it, otherwise it starts.
			if (isAnimating()) {
				stop();
			} else {
				start();
			}
			firstTap = false;
		}
		
		/**
		 * For tap-triggered elements, the start time is measured from the tap. If the scene
		 * started at T and the tap comes at T + 5000, startTime = T + 5000 + startOffset. With
		 * rewindAfter -2, each start after the first swaps from and to, so alternate taps play the
		 * animation forward and back.
		 */
		public void start() {
			if (anim.isStartOnTap) {
				tapOffset = System.currentTimeMillis() - mStartTime;
				if (anim.rewindAfter == -2) {
					if (!firstTap) {
						float t1 = anim.fromValue1;
						float t2 = anim.fromValue2;
						anim.fromValue1 = anim.toValue1;
						anim.fromValue2 = anim.toValue2;
						anim.toValue1 = t1;
						anim.toValue2 = t2;
					}
				}
			}
			anim.startTime = mStartTime + tapOffset + anim.startOffset;
			// Computes current values at once so the next frame already shows the new state.
			update();
		}

		public void pause() {
			anim.startTime = 0;
		}

		/**
		 * Also drives repetition: update calls this when a pass ends, and because startTime stays
		 * nonzero, the next period's pass is picked up by update automatically.
		 */
		public void stop() {
			// if repeated - set value to the start of current
			// animation iteration
			if (anim.repeatDuration == 0) {
				anim.startTime = 0;
			} else {
				// Snaps to the start of the current period. With 7300 ms elapsed and a period of
				// 3000, reps = 2 and startTime = base + 6000.
				long diff = System.currentTimeMillis() - (mStartTime + tapOffset + anim.startOffset);
				int reps = (int) diff / anim.repeatDuration;
				anim.startTime = mStartTime + tapOffset + anim.startOffset + reps * anim.repeatDuration;
			}

			// set cur values to start of anim for rewind type and end of anim otherwise
			if (anim.rewindAfter >= 0) {
				// A rewind pass has swapped from and to. Resting on toValue here means resting on
				// the original from value, and swapping back restores the original order for the
				// next run.
				if (anim.isRewinding) {
					anim.curValue1 = anim.toValue1;
					anim.curValue2 = anim.toValue2;
					float t1 = anim.fromValue1;
					float t2 = anim.fromValue2;
					anim.fromValue1 = anim.toValue1;
					anim.fromValue2 = anim.toValue2;
					anim.toValue1 = t1;
					anim.toValue2 = t2;
				} else {
					anim.curValue1 = anim.fromValue1;
					anim.curValue2 = anim.fromValue2;
				}
			} else {
				// Plain animations rest at their end value.
				anim.curValue1 = anim.toValue1;
				anim.curValue2 = anim.toValue2;
			}
			anim.isRewinding = false;
		}

		/**
		 * Linear interpolation between from and to values. Before startTime (startOffset not yet
		 * reached) the values are left unchanged. After the window ends, stop is called.
		 */
		private void update() {
			if (anim.startTime == 0)
				return;

			long curTime = System.currentTimeMillis();
			if (!isAnimating(curTime)) {
				if (curTime > anim.startTime + anim.duration) {
					stop();
				}
				return;
			}

			// reset anim start for rewind-type animations
			if (anim.rewindAfter >= 0 && curTime > anim.startTime + anim.duration + anim.rewindAfter) {
				anim.startTime += anim.duration + anim.rewindAfter;
				float t1 = anim.fromValue1;
				float t2 = anim.fromValue2;
				anim.fromValue1 = anim.toValue1;
				anim.fromValue2 = anim.toValue2;
				anim.toValue1 = t1;
				anim.toValue2 = t2;
				anim.isRewinding = true;
			}

			// calculate cur values based on time for anim with corr. types
			anim.curValue1 = anim.fromValue1 + (curTime - anim.startTime)
					* (anim.toValue1 - anim.fromValue1) / anim.duration;
			// Float.MIN_VALUE marks a value that was not set, for example the second value of a
			// rotate, scale or alpha animation.
			if (anim.fromValue2 != Float.MIN_VALUE) {
				anim.curValue2 = anim.fromValue2 + (curTime - anim.startTime)
						* (anim.toValue2 - anim.fromValue2) / anim.duration;
			}

			// we over calculated values in this update - set to client
			// requested values instead
			if (curTime > anim.startTime + anim.duration) {
				anim.curValue1 = anim.toValue1;
				anim.curValue2 = anim.toValue2;
			}
		}

		/**
		 * Advances the animation, then paints. ANIM_ALPHA uses curValue1 as a 0..255 alpha, and
		 * ANIM_TRANSLATE writes the current values into x and y.
		 */
		public void draw(Canvas canvas, int scrollX) {
			update();

			int curAlpha = alpha;
			if (anim.type == ANIM_ALPHA && anim.curValue1 != Float.MIN_VALUE) { 
				curAlpha = (int) anim.curValue1;
			} else if (anim.type == ANIM_TRANSLATE && anim.curValue1 != Float.MIN_VALUE) {
				x = anim.curValue1;
				y = anim.curValue2;
			}

			// Nothing is drawn at zero alpha. A non-255 alpha goes through the shared paint, and
			// 255 draws with a null paint.
			if (curAlpha == 0) // this can happen on fade-out anim
				return;

			mScenePaint.setAlpha(curAlpha);
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, x - scrollX, y, curAlpha != 255 ? mScenePaint : null);
			}
		}

		/**
		 * Scene coordinates. The effective rect is tested with integer-truncated coordinates. The
		 * bitmap fallback includes the left and top edges and excludes the right and bottom edges.
		 */
		public boolean contains(float x, float y) {
			// check if effective rect was set
			if (anim.effectiveRect != null) {
				return anim.effectiveRect.contains((int) x, (int) y);
			}

			// otherwise calculate effective rect as bitmap bounds
			int w = 0, h = 0;
			// With no bitmap, w and h stay 0 and the test never succeeds.
			if (bitmap != null) {
				w = bitmap.getWidth();
				h = bitmap.getHeight();
			}

			return (x >= this.x && y >= this.y && this.x + w > x && this.y + h > y);
		}

		/**
		 * The window is one duration for plain animations. For a rewind animation still on its
		 * forward pass, it also covers the pause and the reverse pass: duration 1000 with
		 * rewindAfter 500 gives 2500 ms.
		 */
		public boolean isAnimating(long curTime) {
			return anim.startTime != 0 
					&& curTime >= anim.startTime 
					&& curTime <= anim.startTime + (anim.rewindAfter >= 0 && !anim.isRewinding ? anim.duration * 2 + anim.rewindAfter : anim.duration);
		}

		public boolean isAnimating() {
			return isAnimating(System.currentTimeMillis());
		}
		
		/**
		 * Anim parameters container with generic names for from/to values.
		 */
		public class Animation {
			public int type;
			/**
			 * Value1 is the x offset, angle, scale factor or alpha (0..255), depending on type.
			 * Value2 is the y offset for translate only. Float.MIN_VALUE means not set.
			 */
			public float fromValue1, fromValue2;
			public float toValue1, toValue2;
			public float curValue1, curValue2;
			/**
			 * Optional tap area in scene pixels, given in XML as "left,top,right,bottom". When it
			 * is null, the bitmap bounds are used.
			 */
			public Rect effectiveRect;
			public boolean isStartOnTap;
			public int direction; // cw/ccw
			public int duration;
			/**
			 * Repeat period in ms, with 0 meaning play once. The parser rejects a period shorter
			 * than one full pass.
			 */
			public int repeatDuration;
			public int startOffset;
			/**
			 * -1 means no rewind, a value of 0 or more is the pause in ms before playing back, and
			 * -2 means reverse on alternate taps.
			 */
			public int rewindAfter;
			public boolean isRewinding;
			/**
			 * Zero means inactive, which is set by pause, by a plain stop, and initially.
			 */
			public long startTime;

			// only if frame set animation
			public int[] drawableIds;
			public Bitmap[] bitmaps;

			public Animation() {
				this.type = ANIM_NONE;
				this.direction = CW;
				this.curValue1 = this.curValue2 = this.toValue1 = this.toValue2 =
						this.fromValue1 = this.fromValue2 = Float.MIN_VALUE;
				this.isRewinding = false;
				this.rewindAfter = -1;
			}
		}
	}

	/**
	 * Pairs a smoke-source element with the engine that emits copies of its bitmap.
	 */
	private class Smoke {
		ArtElement element;
		ParticleEngine engine;
	}
	
	/**
	 * An element highlighter (aka tap here hint). Animation goes different stages: 1) show hint
	 * 2) show until all hinted areas are tapped 3) hide hint 4) stop stage (animation).
	 */
	public class ElementHighlighter {
		
		/**
		 * Stages advance only inside draw, each fade lasting STAGE_HINT_ANIMATION_TIME: showing to
		 * tap hint, then hiding to none once every hinted area and the snow band have been tapped.
		 */
		public static final int STAGE_NONE = -1;
		public static final int STAGE_TAP_HINT_SHOWING = 0;
		public static final int STAGE_TAP_HINT = 1;
		public static final int STAGE_TAP_HINT_HIDING = 2;

		public static final int STAGE_HINT_ANIMATION_TIME = 600;

		/**
		 * Forces drawTapHint to re-record mPicture on the next draw.
		 */
		boolean mNeedsUpdate;
		private int mStage;
		private int mHintTextPos;
		private int mHintColor;
		private boolean mShowSnowHint;

		/**
		 * Parallel to mBounds. An entry becomes true once a tap lands in that rect, and its circle
		 * is then no longer drawn.
		 */
		Rect[] mBounds;
		boolean[] mPressedBounds;
		/**
		 * Taps counted inside the drawn snow hint rectangle. Two of them complete the snow part of
		 * the hint.
		 */
		private int mSnowAreaTapCount;
		
		private final Paint mPaint;
		private RectF mRect, mLastSnowRect;

		private long mStageStartTime;
		/**
		 * Hint opacity in percent, 0..100. It scales every alpha in the recording.
		 */
		private int mVisibleProcent;
		private Picture mPicture;
		private int mPictureScrollX;
		
		/**
		 * Last tap in scene coordinates. draw consumes it and resets it to -1, so each tap is
		 * counted at most once.
		 */
		private int mTapX, mTapY;

		public ElementHighlighter() {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPicture = new Picture();
			mRect = new RectF();
			mLastSnowRect = new RectF();
			mVisibleProcent = 0;
			mStage = STAGE_NONE;
			mHintTextPos = -1;
			mHintColor = Color.BLUE;
			mShowSnowHint = true;
		}

		/**
		 * Replaces any earlier bounds and clears their pressed state.
		 */
		public void addBounds(Rect[] bounds) {
			mBounds = bounds;
			mPressedBounds = new boolean[mBounds.length];
			mNeedsUpdate = true;
		}

		public void onTap(float x, float y) {
			
			if (mBounds != null) {
				int idx = 0;
				for (Rect r : mBounds) {
					// Marks only the first containing rect, so overlapping bounds need separate
					// taps.
					if (r.contains((int)x, (int)y)) { 
						mPressedBounds[idx] = true;
						mNeedsUpdate = true;
						break;
					}
					idx++;
				}
			}

			mTapX = (int) x;
			mTapY = (int) y;
		}

		public void setHintTextPos(int yPos) {
			// Input is dp and the stored value is pixels: 200 at density 2 becomes 400. A value
			// passed through the outer setter and getter comes back in pixels.
			mHintTextPos = (int) (yPos * mDipScale + 0.5f);
		}

		public void setHintColor(int color) {
			mHintColor = color;
		}
		
		public void setShowSnowHint(boolean show) {
			mShowSnowHint = show;
		}
		
		public int getHintTextPos() {
			return mHintTextPos;
		}

		public int getHintColor() {
			return mHintColor;
		}
		
		public boolean isShowSnowHint() {
			return mShowSnowHint;
		}
		
		public void start() {
			mStageStartTime = System.currentTimeMillis();
			mStage = STAGE_TAP_HINT_SHOWING;
		}
		
		public int getStage() {
			return mStage;
		}

		/**
		 * Moves the stage machine forward using elapsed time and pending taps, then replays or
		 * re-records the hint picture.
		 */
		public void draw(Canvas canvas, int w, int h, int scrollX) {
			if (mStage == STAGE_NONE)
				return;
			
			long curTime = System.currentTimeMillis();
			if (mStageStartTime != 0) {
				// Percent of the fade that has elapsed: 300 ms out of 600 gives 50. Past 100 the
				// stage moves on, with showing becoming tap hint at 100% and hiding becoming none
				// at 0%.
				mVisibleProcent = (int) (curTime - mStageStartTime);
				mVisibleProcent = mVisibleProcent * 100 / STAGE_HINT_ANIMATION_TIME;
				if (mVisibleProcent > 100) {
					if (mStage == STAGE_TAP_HINT_SHOWING)
						mStage = STAGE_TAP_HINT;
					else if (mStage == STAGE_TAP_HINT_HIDING)
						mStage = STAGE_NONE;
					
					mVisibleProcent = mStage == STAGE_TAP_HINT ? 100 : 0;
					mStageStartTime = 0;
				}
				if (mStage == STAGE_TAP_HINT_HIDING) {
					mVisibleProcent = 100 - mVisibleProcent;
				}
				mNeedsUpdate = true;
			}

			if (mStage == STAGE_TAP_HINT && (mBounds != null || mShowSnowHint) ) {
				boolean allPressed = true;
				// With no bounds, allPressed stays true and only the snow taps decide.
				if (mPressedBounds != null) {
					for (boolean b : mPressedBounds) {
						if (!b) {
							allPressed = false;
							break;
						}
					}
				}
				
				// mLastSnowRect is in view coordinates, so the stored scene-coordinate tap is
				// shifted back by scrollX.
				if (mLastSnowRect.contains(mTapX - scrollX, mTapY)) {
					mSnowAreaTapCount++;
					mNeedsUpdate = true;
				}

				if (mShowSnowHint) {
					allPressed = allPressed && mSnowAreaTapCount >= 2;
				}
				
				if (allPressed) {
					mStage = STAGE_TAP_HINT_HIDING;
					mVisibleProcent = 100;
					mStageStartTime = curTime;
				}
			}
			
			mTapY = -1;
			mTapX = -1;
			
			// Nothing to draw. This also covers the none stage reached by the end of a fade-out.
			if (mVisibleProcent == 0)
				return;

			// The hint is recorded into mPicture only when something changed or the view scrolled;
			// otherwise the last recording is replayed.
			if (mNeedsUpdate || scrollX != mPictureScrollX) {
				mPictureScrollX = scrollX;
				drawTapHint(w, h, scrollX);
			}
			mPicture.draw(canvas);
			mNeedsUpdate = false;
		}

		/**
		 * Record tap hint animation frame into {@link #mPicture}.
		 */
		private void drawTapHint(int w, int h, int scrollX) {
			// The recording has the size of the view. It is replayed unchanged until mNeedsUpdate
			// is set or the scroll position changes.
			Canvas canvas = mPicture.beginRecording(w, h);
			
			// Default text top is 100 dp above the bottom: h = 1920 at density 2 gives 1720.
			int textYPos = mHintTextPos == -1 ? (h - (int) (100 * mDipScale + 0.5f)) : mHintTextPos;

			drawText(canvas, textYPos, w, h, scrollX);

			mPaint.setColor(mHintColor);

			if (mShowSnowHint) {
				// The snow rectangle spans the view width minus 5 px on each side, at up to 120
				// alpha. It is no longer drawn after two taps.
				if (mSnowAreaTapCount < 2) {
					mLastSnowRect.set(5, mSnowToggleAreaTop, w - 5, mSnowToggleAreaBottom);
					mPaint.setAlpha(mVisibleProcent * 120 / 100);
					canvas.drawRoundRect(mLastSnowRect, 10, 10, mPaint);
				}
			}

			// draw highlighted elements
			if (mBounds != null) {
				mPaint.setAlpha(mVisibleProcent * 180 / 100);
				
				// Each untapped bound gets a 6 dp dot at its centre, shifted into view
				// coordinates, at up to 180 alpha.
				int radius = (int) (6 * mDipScale + 0.5f);
				
				int idx = 0;
				for (Rect r : mBounds) {
					if (!mPressedBounds[idx]) {
						canvas.drawCircle(r.left - scrollX + r.width() / 2, r.top + r.height() / 2, radius, mPaint);
					}
					idx++;
				}
			}

			mPicture.endRecording();
		}

		/**
		 * Draws a rounded black box centred horizontally with its top at textYPos, sized to the
		 * text plus padding on each side, and the white label inside it. If the string resource is
		 * missing, no text is drawn.
		 */
		private void drawText(Canvas canvas, int textYPos, int w, int h, int scrollX) {
			String str;
			try {
				str = mContext.getResources().getString(R.string.tap_here);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				return;
			}

			int paddingX = (int) (7 * mDipScale + 0.5f);
			// calc text size
			int textSizePx = (int) (16 * mDipScale + 0.5f);
			mPaint.setTextSize(textSizePx);
			int w2px = (int) mPaint.measureText(str);

			// required for baseline draw
			Paint.FontMetricsInt metrics = mPaint.getFontMetricsInt();

			// draw background rect
			mPaint.setColor(Color.BLACK);
			// setAlpha has to follow setColor, because setColor replaces the alpha channel.
			mPaint.setAlpha(mVisibleProcent * 180 / 100);
			mRect.set(w / 2 - w2px / 2 - paddingX, textYPos, w / 2 + w2px / 2 + paddingX,
					textYPos + textSizePx + 2 * paddingX);
			canvas.drawRoundRect(mRect, textSizePx / 3.0f, textSizePx / 3.0f, mPaint);

			// draw text
			mPaint.setColor(Color.WHITE);
			mPaint.setAlpha(mVisibleProcent * 255 / 100);
			mPaint.setTextAlign(Paint.Align.CENTER);
			// The baseline sits one padding plus the text size below the top, raised by the
			// descent. At density 2 that is textYPos + 14 + 32 - descent.
			canvas.drawText(str, w / 2, textYPos + paddingX + textSizePx - metrics.descent, mPaint);
		}
	}
	
	/**
	 * AnimatedScene XML parser. 
	 */
	private class AnimatedSceneXmlReader {
	
		/**
		 * Shadows the outer LOG_TAG, so parser messages carry their own tag.
		 */
		private static final String LOG_TAG = "SceneParser";
	
		private static final String DRAWABLE_ATTR = "drawable";
		private static final String ID_ATTR = "id";
		private static final String X_ATTR = "x";
		private static final String Y_ATTR = "y";
		private static final String ALPHA_ATTR = "alpha";
		private static final String START_ON_TAP_ATTR = "startOnTap";
		private static final String DIRECTION_ATTR = "direction";
		private static final String DURATION_ATTR = "duration";
		private static final String START_OFFSET_ATTR = "startOffset";
		private static final String EFF_RECT_ATTR = "effectiveRect";
		private static final String FROM_X_ATTR = "fromX";
		private static final String TO_X_ATTR = "toX";
		private static final String FROM_Y_ATTR = "fromY";
		private static final String TO_Y_ATTR = "toY";
		private static final String REPEAT_DURATION_ATTR = "repeatPeriodDuration";
		private static final String SNOW_HINT_VISIBLE_ATTR = "snowHintVisible";
		private static final String COLOR_ATTR = "color";
		private static final String TEXT_POS_Y_ATTR = "textYPos";
		private static final String REWIND_ATTR = "rewindAfter";
		private static final String FROM_SCALE = "fromScale";
		private static final String TO_SCALE = "toScale";
		private static final String FROM_ALPHA = "fromAlpha";
		private static final String TO_ALPHA = "toAlpha";
		private static final String FROM_ANGLE = "fromAngle";
		private static final String TO_ANGLE = "toAngle";

		private static final String BACKGROUND_TAG = "background";
		private static final String HINT_TAG = "hint";
		private static final String ELEMENT_TAG = "element";
		private static final String INIT_TAG = "init";
		private static final String TRANSLATE_TAG = "translate";
		private static final String ROTATE_TAG = "rotate";
		private static final String SCALE_TAG = "scale";
		private static final String ALPHA_TAG = "alpha";
		private static final String FRAMESET_TAG = "frameset";
		private static final String FRAME_TAG = "frame";
		
		private final Resources mResources;
		private final String mPackageName;

		private XmlResourceParser mParser;
		
		/**
		 * Uses the outer scene's Context, so this reader writes its results straight into the
		 * enclosing AnimatedScene.
		 */
		public AnimatedSceneXmlReader() {
			mResources = mContext.getResources();
			mPackageName = mContext.getPackageName();
		}
		
		public void setSceneResource(int resId) {
			try {
				// If the resource is missing, mParser stays null and parse returns false.
				mParser = mContext.getResources().getXml(resId);
			} catch (Resources.NotFoundException e) {
				Log.d(LOG_TAG, "Failed to find resourse " + resId);
				mParser = null;
			}
		}
	
		/**
		 * Walks the pull-parser events once. An element is open between its start and end tags,
		 * and animation tags inside it fill element.anim through readSimpleAnimation. Any error
		 * breaks out of the loop. Elements replace mSceneElements only when the whole document
		 * parsed cleanly and contains a background.
		 */
		public boolean parse() {
			if (mParser == null)
				return false;
			
			Log.d(LOG_TAG, "Start parsing...");
			
			long timestamp = System.currentTimeMillis();
			
			boolean hasError = false;
			
			ArrayList<ArtElement> elementList = new ArrayList<>();
			try {
				ArtElement element = null;
				int animType = ANIM_NONE;
				ArrayList<Integer> frames = null;

				// reused when anim is processed
				String fromXAttrName = null, fromYAttrName = null;
				String toXAttrName = null, toYAttrName = null;
				boolean isFloatType = false;
				
				int elType = mParser.getEventType();
				while (elType != XmlPullParser.END_DOCUMENT) {
					if (elType == XmlPullParser.START_TAG) {
						String tagName = mParser.getName();
						
						// non-element parsing (if exists)
						if (tagName.equals(BACKGROUND_TAG)) {
							int resid = getDrawableResId(BACKGROUND_TAG);
							if (resid != 0) {
								mBackgroundBitmapResId = resid;
							} else {
								hasError = true;
								break;
							}
						} else if (tagName.equals(HINT_TAG) && mHighlighter != null) {
							String textYPosStr = mParser.getAttributeValue(null, TEXT_POS_Y_ATTR);
							String colorStr = mParser.getAttributeValue(null, COLOR_ATTR);
							String showSnowHintStr = mParser.getAttributeValue(null, SNOW_HINT_VISIBLE_ATTR);
							// Boolean.parseBoolean is true only for "true", ignoring case. A
							// missing attribute means the hint is shown.
							boolean showSnowHint = showSnowHintStr != null ? Boolean.parseBoolean(showSnowHintStr) : true;
							int textYPos = 0;
							int color = Color.BLUE;
							try {
								if (colorStr != null) {
									color = Color.parseColor(colorStr);
								}
								// Integer.parseInt(null) throws NumberFormatException, so a hint
								// tag without textYPos fails the parse.
								textYPos = Integer.parseInt(textYPosStr);
							} catch (NumberFormatException e) {
								Log.d(LOG_TAG, "failed to parse hint textYPos");
								hasError = true;
								break;
							} catch (IllegalArgumentException e) {
								Log.d(LOG_TAG, "failed to parse hint color");
								hasError = true;
								break;
							}
							
							mHighlighter.setHintTextPos(textYPos);
							mHighlighter.setHintColor(color);
							mHighlighter.setShowSnowHint(showSnowHint);
						}
						
						// main element parsing routine
						if (tagName.equals(ELEMENT_TAG)) {
							// Nested element tags are rejected.
							if (element != null) {
								Log.d(LOG_TAG, "Current element is found, while expected to be null!");
								hasError = true;
								break;
							}
							
							String idStr = mParser.getAttributeValue(null, ID_ATTR);
							int id = 0;
							
							try {
								// The id attribute is required. A missing or non-numeric id fails
								// the parse.
								id = Integer.parseInt(idStr);
							} catch (NumberFormatException e) {
								hasError = true;
								break;
							} 
							
							int resid = getDrawableResId(ELEMENT_TAG);
							if (resid != 0) {
								element = new ArtElement(id);
								element.drawableId = resid;
							} else {
								hasError = true;
								break;
							}
						} else if (tagName.equals(INIT_TAG)) {
							if (element == null) {
								Log.d(LOG_TAG, "Current element is null, this is not great");
								hasError = true;
								break;
							}
							
							String xStr = mParser.getAttributeValue(null, X_ATTR);
							String yStr = mParser.getAttributeValue(null, Y_ATTR);
							String alphaStr = mParser.getAttributeValue(null, ALPHA_ATTR);
							
							int x = 0, y = 0, alpha = 255;
							try {
								// Missing or empty attributes fall back to 0, 0 and 255.
								x = xStr != null && xStr.length() != 0 ? Integer.parseInt(xStr) : 0;
								y = yStr != null && yStr.length() != 0 ? Integer.parseInt(yStr) : 0;
								alpha = alphaStr != null && alphaStr.length() != 0 ? Integer.parseInt(alphaStr) : 255;
							} catch (NumberFormatException e) {
								hasError = true;
								break;
							}
							
							element.x = x;
							element.y = y;
							element.alpha = alpha;
						} else if (tagName.equals(TRANSLATE_TAG)) { // for following 4 tags - same routine: setup anim type and names of attributes
							fromXAttrName = FROM_X_ATTR;
							fromYAttrName = FROM_Y_ATTR;
							toXAttrName = TO_X_ATTR;
							toYAttrName = TO_Y_ATTR;
							animType = ANIM_TRANSLATE;
						} else if (tagName.equals(ROTATE_TAG)) {
							// use FROM/TO_X_ATTR for FROM/TO_ANGLE (value1 used there!)
							fromXAttrName = FROM_ANGLE;
							toXAttrName = TO_ANGLE;
							animType = ANIM_ROTATE;
						} else if (tagName.equals(SCALE_TAG)) {
							fromXAttrName = FROM_SCALE;
							toXAttrName = TO_SCALE;
							animType = ANIM_SCALE;
							
							// Only scale values are parsed as floats. Other types use
							// Integer.parseInt, so "1.5" in a translate fails.
							isFloatType = true;
						} else if (tagName.equals(ALPHA_TAG)) {
							fromXAttrName = FROM_ALPHA;
							toXAttrName = TO_ALPHA;
							animType = ANIM_ALPHA;
						} else if (tagName.equals(FRAMESET_TAG)) {
							frames = new ArrayList<>();
							animType = ANIM_FRAMES;
							
							// Null names mean only the timing attributes of the frameset tag are
							// read.
							fromXAttrName = fromYAttrName = toXAttrName = toYAttrName = null;
						} else if (tagName.equals(FRAME_TAG)) {
							int resid = getDrawableResId(FRAME_TAG);
							if (resid != 0) {
								frames.add(resid);
							}
							// simply ignore if drawable is not found 
						}
						
						// bunch of shared anim parsing handler
						if (animType != ANIM_NONE) {
							if (element == null) {
								Log.d(LOG_TAG, "Current element is null, this is not great");
								hasError = true;
								break;
							}
							
							if (!readSimpleAnimation(animType, fromXAttrName, fromYAttrName,
									toXAttrName, toYAttrName, isFloatType, element.anim)) {
								Log.d(LOG_TAG, "Failed to parse animation tag");
								hasError = true;
								break;
							}
							
							// Reset so that following tags such as frame do not run the animation
							// handler again.
							fromXAttrName = fromYAttrName = toXAttrName = toYAttrName = null;
							animType = ANIM_NONE;
							isFloatType = false;
						}
					} else if (elType == XmlPullParser.END_TAG) {
						String tagName = mParser.getName();
						if (tagName.equals(FRAMESET_TAG)) {
							if (element == null) {
								Log.d(LOG_TAG, "Current element is null, this is not great");
								hasError = true;
								break;
							}
							
							int idx = 0;
							int count = frames.size();
							element.anim.drawableIds = new int[count];
							// Copies the resolved frame ids in document order. loadBitmaps decodes
							// them later.
							for (int i : frames) {
								element.anim.drawableIds[idx++] = i;
							}
						} else if (tagName.equals(ELEMENT_TAG)) {
							// The element is added only when its end tag arrives, and element is
							// cleared for the next one.
							elementList.add(element);
							element = null;
						}
					}
					
					elType = mParser.next();
				}
				
				// The background is required even if every element parsed.
				if (mBackgroundBitmapResId == 0) {
					Log.d(LOG_TAG, "No background tag found in scene file!");
					hasError = true;
				}
				
				mParser.close();
			} catch (XmlPullParserException e) {
				Log.d(LOG_TAG, "Failed to parse scene xml");
				e.printStackTrace();
				hasError = true;
			} catch (IOException e) {
				Log.d(LOG_TAG, "Failed to parse scene xml (io)");
				e.printStackTrace();
				hasError = true;
			}
		
			// On failure, mSceneElements keeps whatever it held before.
			if (!hasError) {
				mSceneElements = new ArtElement[elementList.size()];
				elementList.toArray(mSceneElements);
				elementList.clear();
			} else {
				elementList.clear();
			}
			
			Log.d(LOG_TAG, "End parsing. Took " + (System.currentTimeMillis() - timestamp) + " ms.");
		
			return !hasError;
		}
		
		/**
		 * Parses simple animation tags to ArtElement anim parameters given as arguments.  
		 * @param animType Animation type
		 * @param fromXAttrName Name of attribute that defines "x" coordinate of "from"
		 * 			animation value.
		 * @param fromYAttrName Name of attribute that defines "y" coordinate of "from"
		 * 			animation value.
		 * @param toXAttrName Name of attribute that defines "x" coordinate of "to"
		 * 			animation value.
		 * @param toYAttrName Name of attribute that defines "y" coordinate of "to"
		 * 			animation value.
		 * @param isFloat From/To values are float type.
		 * @param anim Animation (container) object to push parsed values.
		 * @return true if the tag was parsed successfully
		 */
		private boolean readSimpleAnimation(int animType,
				String fromXAttrName, String fromYAttrName, 
				String toXAttrName, String toYAttrName, boolean isFloat,
				ArtElement.Animation anim) {

			// Each coordinate is read only when both its from and to names are given, so one-value
			// types leave value2 at Float.MIN_VALUE.
			String fromXStr = null, toXStr = null;
			String fromYStr = null, toYStr = null;

			if (fromXAttrName != null && toXAttrName != null) {
				fromXStr = mParser.getAttributeValue(null, fromXAttrName);
				toXStr = mParser.getAttributeValue(null, toXAttrName);
			}

			if (fromYAttrName != null && toYAttrName != null) {
				fromYStr = mParser.getAttributeValue(null, fromYAttrName);
				toYStr = mParser.getAttributeValue(null, toYAttrName);
			}

			// Absent means false, because Boolean.parseBoolean(null) returns false.
			boolean isStartOnTap = Boolean.parseBoolean(mParser.getAttributeValue(null, START_ON_TAP_ATTR));
			String directionStr = mParser.getAttributeValue(null, DIRECTION_ATTR);
			String durationStr = mParser.getAttributeValue(null, DURATION_ATTR);
			String startOffsetStr = mParser.getAttributeValue(null, START_OFFSET_ATTR);
			String repeatDurationStr = mParser.getAttributeValue(null, REPEAT_DURATION_ATTR);
			String rewindAfterStr = mParser.getAttributeValue(null, REWIND_ATTR);
			
			float fromX = Float.MIN_VALUE,
				  fromY = Float.MIN_VALUE;
			float toX = Float.MIN_VALUE,
				  toY = Float.MIN_VALUE;
			
			int startOffset = 0, duration = 0, repDuration = 0, rewind = -1;
			try {
				fromX = fromXStr != null && fromXStr.length() != 0 ?
						isFloat ? Float.parseFloat(fromXStr) : Integer.parseInt(fromXStr) : Float.MIN_VALUE;
						
				fromY = fromYStr != null && fromYStr.length() != 0 ?
						isFloat ? Float.parseFloat(fromYStr) : Integer.parseInt(fromYStr) : Float.MIN_VALUE;
						
				toX = toXStr != null && toXStr.length() != 0 ?
						isFloat ? Float.parseFloat(toXStr) : Integer.parseInt(toXStr) : Float.MIN_VALUE;

				toY = toYStr != null && toYStr.length() != 0 ?
						isFloat ? Float.parseFloat(toYStr) : Integer.parseInt(toYStr) : Float.MIN_VALUE;
				
				duration = durationStr != null && durationStr.length() != 0 ?
						Integer.parseInt(durationStr) : 0;
				startOffset = startOffsetStr != null && startOffsetStr.length() != 0 ?
						Integer.parseInt(startOffsetStr) : 0;
				repDuration = repeatDurationStr != null && repeatDurationStr.length() != 0 ?
						Integer.parseInt(repeatDurationStr) : 0;
				rewind = rewindAfterStr != null && rewindAfterStr.length() != 0 ?
						Integer.parseInt(rewindAfterStr) : -1;
			} catch (NumberFormatException e) {
				Log.d(LOG_TAG, "Failed to parse from/to values");
				return false;
			}
	
			// duration fields must be more than duration of anim
			if (repDuration != 0 && (repDuration < duration || (rewind >= 0 && repDuration < 2 * duration + rewind))) {
				Log.d(LOG_TAG, "Error: repeatPeriodDuration can't be less than duration (or 2*duration for rewind-type anims)");
				return false;
			}

			String effectiveRectStr = mParser.getAttributeValue(null, EFF_RECT_ATTR);
			Rect effectiveRect = null;
			if (effectiveRectStr != null) {
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
				splitter.setString(effectiveRectStr);

				int[] result = new int[4];
				int i = 0;
				// Only the first four values are stored, so any extra values are ignored. Fewer
				// than four, or a non-integer, fails.
				for (String s : splitter) {
					if (i < result.length) {
						try {
							result[i++] = Integer.parseInt(s);
						} catch (NumberFormatException e) {
							Log.d(LOG_TAG, "Failed to parse effectiveRect values");
							return false;
						}
					}
				}

				if (i != 4) {
					Log.d(LOG_TAG, "Failed to parse effectiveRect values");
					return false;
				}

				effectiveRect = new Rect(result[0], result[1], result[2], result[3]);
			}

			// add animation from XML tag (but stored in JavaBean)
			anim.type = animType;
			anim.fromValue1 = fromX;
			anim.fromValue2 = fromY;
			anim.toValue1 = toX;
			anim.toValue2 = toY;
			anim.isStartOnTap = isStartOnTap;
			anim.rewindAfter = rewind;
			anim.startOffset = startOffset;
			anim.direction = directionStr != null && directionStr.equals("ccw") ? CCW : CW;
			anim.duration = duration;
			// For rewindAfter -2, repetition is disabled regardless of the period attribute.
			anim.repeatDuration = rewind == -2 ? 0 : repDuration; // ignore rewindAfter = -2, it's only used to manually reset coords on startOnTap
			anim.effectiveRect = effectiveRect;
			
			return true;
		}

		/**
		 * Resolves the drawable attribute by name in this app's drawable resources. It returns 0
		 * when the attribute is missing or unknown, and callers treat 0 as not found.
		 */
		private int getDrawableResId(String tag) {
			String drawableName = mParser.getAttributeValue(null, DRAWABLE_ATTR);
			if (drawableName == null || drawableName.length() == 0) {
				Log.d(LOG_TAG, "No drawable specified for \"" + tag + "\" tag");
				return 0;
			}
			
			int resid =  mResources.getIdentifier(drawableName, "drawable", mPackageName);
			if (resid == 0) {
				Log.d(LOG_TAG, "Invalid drawable name for \"" + tag + "\" tag");
			}
			return resid;
		}
	}
}
