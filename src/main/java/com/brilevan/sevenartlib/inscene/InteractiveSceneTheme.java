package com.brilevan.sevenartlib.inscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.SpriteAnimator;
import com.brilevan.sevenartlib.ThemeReader;

/**
 * InteractiveSceneTheme represents a theme that is partly interactive (react on user touch
 * interaction).
 */
public class InteractiveSceneTheme extends AbstractTheme {

    private static final String TAG = "InteractiveSceneTheme";

    private boolean mDrawFromBottom;
    private int mHeight;
    private int mSceneHeight;
    private SceneElement[] mSceneElements;

    private float mBoostFactor;
    private int mBoostDuration;
    private SceneElement mTouchedElement;

    private boolean mParticleEngineInBackground;
    private SpriteAnimator mParticleEngine;

    private Bitmap mBackgroundBitmap;
    private final Rect mCachedSrcRect;
    private final Rect mCachedDstRect;

    /**
     * Creates a new InteractiveSceneTheme.
     * @param screenType the screen type specifies this theme's layout type
     */
    public InteractiveSceneTheme(int screenType) {
        super(screenType);
        mCachedSrcRect = new Rect();
        mCachedDstRect = new Rect();
    }

    /**
     * Sets whether to draw the scene's background and included elements from it's bottom to the top
     * or leave it at the default behaviour of drawing it from top to bottom.
     * @param fromBottom true if background and elements should be drawn from the screen's bottom
     */
    public void setDrawFromBottomEnabled(boolean fromBottom) {
        mDrawFromBottom = fromBottom;
    }

    public boolean isDrawFromBottomEnabled() {
        return mDrawFromBottom;
    }

    /**
     * Enables speed boosting on tap for moving elements.
     * @param boostFactor   the factor the element's speed will temporarily increase about
     * @param boostDuration the duration of a boost, e.g. an element's speed will increase by given factor for boostDuration milliseconds.
     */
    public void setApplyBoostOnTap(float boostFactor, int boostDuration) {
        mBoostFactor = boostFactor;
        mBoostDuration = boostDuration;
    }

    /**
     * Boosting counts as enabled by a non-zero duration alone; the factor is not checked.
     */
    public boolean isApplyBoostOnTapEnabled() {
        return mBoostDuration != 0;
    }

    public void setParticleEngine(SpriteAnimator engine, boolean inBackground) {
        mParticleEngine = engine;
        // The engine must not be null. Generation stays off until onScreenSizeChanged() has set
        // the emit rect.
        mParticleEngine.setGenerateNewEnabled(false);
        mParticleEngineInBackground = inBackground;
    }

    public boolean isParticleEngineEnabled() {
        return mParticleEngine != null;
    }

    public SceneElement getSceneElementById(int id) {
        if(mSceneElements == null) return null;
        for(SceneElement se : mSceneElements) {
            if(se.getId() == id) return se;
        }
        return null;
    }

    public int getSceneHeight() {
        return mSceneHeight;
    }

    public Bitmap getBackgroundBitmap() {
        return mBackgroundBitmap;
    }

    public SceneElement[] getSceneElements() {
        return mSceneElements;
    }

    public Rect getCachedSrcRect() {
        return mCachedSrcRect;
    }

    public Rect getCachedDstRect() {
        return mCachedDstRect;
    }

    public SpriteAnimator getParticleEngine() {
        return mParticleEngine;
    }

    @Override
    public synchronized void renderBackground(Canvas canvas, int dt) {
        // Shifts the scene so its bottom edge meets the screen's bottom, e.g. an 800 px screen and
        // a 600 px scene move it down by 200 px. Later draws land on top, so elements cover
        // background particles.
        if(mDrawFromBottom) canvas.translate(0, mHeight - mSceneHeight);
        // draw background bitmap?
        if(mBackgroundBitmap != null) {
            canvas.drawBitmap(mBackgroundBitmap, mCachedSrcRect, mCachedDstRect, null);
        }
        // draw particles here only if they belong to the background
        if(mParticleEngine != null && mParticleEngineInBackground) {
            mParticleEngine.update(dt);
            // Particles and elements get the current horizontal source offset so they move with
            // the scrolled background.
            mParticleEngine.render(canvas, mCachedSrcRect.left);
        }
        // draw scene elements?
        if(mSceneElements != null) {
            for(SceneElement se : mSceneElements) {
                se.update(dt);
                se.render(canvas, mCachedSrcRect.left);
            }
        }
        // Undoes the shift so the canvas is handed back untranslated.
        if(mDrawFromBottom) canvas.translate(0, -(mHeight - mSceneHeight));
    }

    @Override
    public synchronized void renderForeground(Canvas canvas, int dt) {
        // draw particles only if they have not been drawn in the background drawing step
        if(mParticleEngine != null && !mParticleEngineInBackground) {
            mParticleEngine.update(dt);
            mParticleEngine.render(canvas, mCachedSrcRect.left);
        }
    }

    @Override
    protected ThemeReader createThemeReader() {
        return new XmlSceneReader();
    }

    @Override
    protected Rect performResourceLoading(Context c, ScaleRules s) {
        // with background bounds only, the reader reports the background size in sizes[1] and
        // sizes[2]; sizes[0] always receives the scale factor
        XmlSceneReader.ParseResults pr = ((XmlSceneReader) getReader()).getElements();
        float[] sizes = (pr != null && pr.backgroundBoundsOnly) ? new float[3] : new float[1];
        Bitmap bitmap = getReader().loadBitmap(c, s, "background", sizes);
        // The size comes from the reported bounds when only bounds were parsed, otherwise from the
        // loaded bitmap. A zero either way aborts loading below.
        int bitmapWidth = (pr != null && pr.backgroundBoundsOnly) ? Math.round(sizes[1]) : (bitmap != null) ? bitmap.getWidth() : 0;
        int bitmapHeight = (pr != null && pr.backgroundBoundsOnly) ? Math.round(sizes[2]) : (bitmap != null) ? bitmap.getHeight() : 0;
        if(bitmapWidth == 0 || bitmapHeight == 0) throw new RuntimeException("no background bitmap found!");
        // load the bitmap or frame set of each parsed scene element
        SceneElement[] elements = (pr != null) ? new SceneElement[pr.elements.size()] : null;
        if(pr != null) {
            int count = 0;
            for(SceneElement element : pr.elements) {
                // Only the count elements placed so far are compared, so a duplicate throws before
                // any later bitmap is loaded.
                checkHasUniqueId(element, elements, count);
                // bitmapIds is indexed in step with elements, so the running count doubles as the
                // index here.
                String elementBitmapId = pr.bitmapIds.get(count);
                // Elements use the background's scale factor from sizes[0] so they keep their size
                // relative to the background.
                Bitmap bm = getReader().loadBitmap(c, sizes[0], elementBitmapId);
                FrameSet frameSet = null;
                if(bm == null) {
                    // no Bitmap was found, check for FrameSet with this id!
                    for(XmlSceneReader.ParseResults.FrameSetProps px : pr.frameSets) {
                        if(px.id.equals(elementBitmapId)) {
                            Bitmap fsb = getReader().loadBitmap(c, sizes[0], px.bitmapId);
                            // A missing frame set bitmap leaves frameSet null, which cancels
                            // loading below.
                            if(fsb == null) break;
                            frameSet = new FrameSet();
                            frameSet.prepare(fsb, px.columnCount, px.rowCount, px.frameCount, px.frameDuration);
                            element.setFrameSet(frameSet);
                            break;
                        }
                    }
                    if(frameSet == null) {
                        // cancel resource loading if an element's bitmap could not be loaded,
                        // recycling the background and element bitmaps loaded so far
                        if(bitmap != null) bitmap.recycle();
                        for(int i = 0; i < count; i++) elements[i].releaseBitmaps();
                        return null;
                    }
                } else {
                    // handle normal elements, set Bitmap on element!
                    element.setBitmap(bm);
                }
                // Scaling is applied only after the bitmap or frame set has been attached.
                element.applyScaleFactor(sizes[0]);
                elements[count] = element;
                count++;
            }
        }
        // cache intermediate results for later
        mBackgroundBitmap = bitmap;
        // These fields are assigned only once every element has loaded. An early return above
        // leaves the previous values in place.
        mSceneElements = elements;
        mSceneHeight = bitmapHeight;
        // announce loading success by returning bounds
        return new Rect(0, 0, bitmapWidth, bitmapHeight);
    }

    /**
     * Helper method for checking for duplicate SceneElement ids. Throws a RuntimeException if the
     * given element's id is already used by one of the first count elements.
     */
    private void checkHasUniqueId(SceneElement element, SceneElement[] elementsStack, int count) {
        // enforce unique element IDs
        for(int i = 0; i < count; i++) {
            if(elementsStack[i].getId() == element.getId()) {
                throw new RuntimeException("elements have duplicate id=" + element.getId());
            }
        }
    }

    @Override
    protected void performResourceReleasing() {
        if(mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
        if(mSceneElements != null) {
            for(SceneElement element : mSceneElements) {
                if(element == null) continue;
                element.releaseBitmaps();
            }
            mSceneElements = null;
        }
        forceThemeXmlUpdateOnNextLoad();
    }

    @Override
    public synchronized void onScreenSizeChanged(int width, int height) {
        super.onScreenSizeChanged(width, height);
        mHeight = height;
        if(mParticleEngine != null) {
            mParticleEngine.reset();
            mParticleEngine.setEmitRect(0, 0, width+230, 10);
            // Particle generation starts only here, after the emit rect has been set for the new
            // width.
            mParticleEngine.setGenerateNewEnabled(true);
        }
    }

    @Override
    public synchronized void onBackgroundOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep) {
        super.onBackgroundOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep);
        Rect src = super.getSourceRect();
        Rect dst = super.getDestRect();
        // Only the horizontal range follows the base class. Vertically both rects cover the whole
        // scene from 0, because renderBackground() handles vertical placement by translating the
        // canvas.
        mCachedSrcRect.set(src.left, 0, src.right, mSceneHeight);
        mCachedDstRect.set(dst.left, 0, dst.right, mSceneHeight);
    }

    @Override
    public void onTouchDown(float x, float y) {
        // Touches are ignored while boosting is off, before elements are loaded, or while another
        // element is still held.
        if(mBoostDuration == 0 || mSceneElements == null || mTouchedElement != null) return;
        // x and y are screen-relative. Adding the source offset to x, and taking the
        // draw-from-bottom shift off y, turns them into scene coordinates before hit testing.
        if(mDrawFromBottom) y -= mHeight - mSceneHeight;
        for(SceneElement sceneElement : mSceneElements) {
            // only consider elements that have a position animation
            if(sceneElement.getPositionAnimation() == null || !sceneElement.contains(mCachedSrcRect.left + x, y)) continue;
            mTouchedElement = sceneElement;
            break;
        }
    }

    @Override
    public void onTouchUp(float x, float y) {
        if(mTouchedElement != null) {
            if(mDrawFromBottom) y -= mHeight - mSceneHeight;
            // The boost applies only if the touch is released over the same element it went down
            // on.
            if(mTouchedElement.contains(mCachedSrcRect.left + x, y)) {
                // The third argument is a third of the boost duration, rounded down by integer
                // division, e.g. 1000 ms gives 333.
                mTouchedElement.applySpeedBoost(mBoostFactor, mBoostDuration, mBoostDuration / 3);
            }
            // Cleared either way so the next touch-down can pick a new element.
            mTouchedElement = null;
        }
    }

}
