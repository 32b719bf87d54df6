package com.brilevan.sevenartlib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.brilevan.sevenartlib.inscene.SceneElement;

import java.util.Random;

//*********************************************************************************************
/**
 * Provides simple sprite particles animation.
 * <p>
 * In order to make perfotm SpriteAnimator class as fast as possible, it was decided
 * to avoid user friendly API and move all user pain to the developer.<br>
 * So, there is a set of requirements that the developer should follow to make
 * SpriteAnimator work fine.<br> 
 * Such as:
 * <p>
 * 1. Don't change any state of particle generation during animation. So, all 
 * animator settings should be done before animation begins.<br>
 * 2. Only fade durations are validated. So, make sure that you know what you want.<br>
 * 3. It is your responsibility to call update() and render() from the properly 
 * synchronisized look. SpriteAnimator doen't do any blocking by itself.<br> 
 * 4. Don't touch sprites directly unless you understand how it works 
 */
public class SpriteAnimator
{
	/**
	 * Sprite keeps the animator's bookkeeping flags: isNew marks a sprite that has not had its
	 * first update since emission, and bornTime is on the animator's mTimeSinceStart clock.
	 */
	public static class Sprite extends SceneElement
	{
		public boolean isAlive;
		public boolean isNew;
		public long bornTime;

		public Sprite()
		{
			super(0);
		}
	}

	private Bitmap[] mBitmaps;		// bitmaps that sprite animation will use

	private int mMaxSpriteCount;	// total sprites count
	private int mSpriteCount;		// current alive sprites count

	private Sprite[] mSprites;		// array of currently live sprites

	private long mTimeSinceStart;	// amount of time elapsed since 1sy call to update()
	private int mBornRound;			// current particle emit period
	
	private boolean mGenerateNew;	// dis/enable new particles generating

	private final Rect mEmitRect = new Rect(0, 0, 10, 10);	// rectangle where particle can be emitted
	
	private int mLifeDuration;		// total duration of the sprite (millis)
	private int mBornInterval;		// interval of particle emit

	private float mAngleRad;		// direction where sprites should go (ange to axis OX)
	private float mAngleDeviationRad;// sprite divergence range
	
	private int mSpeed;				// particle speed (pixels per second)
	private int mSpeedDeviation;	// particle speed deviation (pixels per second)

	private int mFadeInDuration;
	private int mFadeOutDuration;

	private final Random mRandom = new Random();

	// * CONSTRUCTOR *******************************************************************************

	public SpriteAnimator()
	{
		// dithering is disabled by default
		SceneElement.setDitheringEnabled(false);

		
		// if TRUE - new sprites will be emitted periodically, otherwise - 
		// sprite generation will be stopped 
		mGenerateNew = true;
		
		// default params 
		mBornInterval = 2000;					// 2 sec
		mLifeDuration = 2500;					// 2.5 sec
		mSpeed = 10;
		
		// MUST BE LAST in this method
		// init sprites array 
		setMaxSpriteCount(5);
	}
	
	// * PUBLIC METHODS ****************************************************************************

	public void setEmitRect(int left, int top, int right, int bottom)
	{
		mEmitRect.set(left, top, right, bottom);
		
	}
	
	public Rect getEmitRect()
	{
		return mEmitRect;
	}

	public void setMaxSpriteCount(final int nCount)
	{
		mMaxSpriteCount = nCount;
		// Replaces every slot with a fresh dead sprite and leaves mSpriteCount as it is, so call
		// this only before animation starts or right after reset().
		mSprites = new Sprite[mMaxSpriteCount];
		
		for(int i = 0; i < mMaxSpriteCount; i++)
		{
			mSprites[i] = new Sprite();
		}
	}
	
	public int getMaxSpriteCount()
	{
		return mMaxSpriteCount;
	}
	
	public int getSpriteCount()
	{
		return mSpriteCount;
	}
	
	public final Sprite[] getSprites()
	{
		return mSprites;
	}
	
	public void setBornInterval(final int interval)
	{
		mBornInterval = interval;
	}
	
	public int getBornInterval()
	{
		return mBornInterval;
	}
	
	public void setSpriteLifeDuration(int nDurationMs)
	{
		// Checks the new life against the current fades before storing it, and throws
		// IllegalArgumentException if fadeIn + fadeOut would exceed it.
		validateDurations(nDurationMs, mFadeInDuration, mFadeOutDuration);
		
		mLifeDuration = nDurationMs;
	}
	
	public int getSpriteLifeDuration()
	{
		return mLifeDuration;
	}


	public void setAngle(float nAngleDeg)
	{
		mAngleRad = (float)(nAngleDeg * Math.PI / 180.0f);
	}

	public void setAngleDeviation(float nDeviationDeg)
	{
		mAngleDeviationRad = (float)(nDeviationDeg * Math.PI / 180.0f);
	}

	public float getAngle()
	{
		return (float)(mAngleRad * 180.0f / Math.PI);
	}

	public float getAngleDeviation()
	{
		return (float)(mAngleDeviationRad * 180.0f / Math.PI);
	}

	public void setSpeed(int speed)
	{
		mSpeed = speed;
	}
	
	public void setSpeedDeviation(int nDeviation)
	{
		mSpeedDeviation = nDeviation;
	}
	
	public int getSpeed()
	{
		return mSpeed;
	}
	
	public int getSpeedDeviation()
	{
		return mSpeedDeviation;
	}

	public void setFadeInDuration(int nFadeDurationMs)
	{
		// Validates the fades as they will be set, since a set fade-out is forced to match the new
		// fade-in. Example: with life 2500 and fade-out 1000, fade-in 1200 passes (2400) and both
		// end up 1200, while fade-in 1500 (3000) throws.
		validateDurations(mLifeDuration, nFadeDurationMs, (mFadeOutDuration != 0) ? nFadeDurationMs : 0);
		
		mFadeInDuration = nFadeDurationMs;
		// NOTE: fade in / out must be the same durations
		if((mFadeOutDuration != 0) && (mFadeInDuration != 0))
		{
			mFadeOutDuration = mFadeInDuration;
		}
	}
	
	public int getFadeInDuration()
	{
		return mFadeInDuration;
	}
	
	public void setFadeOutDuration(int nFadeDurationMs)
	{
		validateDurations(mLifeDuration, mFadeInDuration,
				((mFadeInDuration != 0) && (nFadeDurationMs != 0)) ? mFadeInDuration : nFadeDurationMs);
		
		// When fade-in is non-zero, the requested fade-out is replaced by the fade-in value (and
		// validated as that). An independent fade-out only works while fade-in is 0.
		mFadeOutDuration = nFadeDurationMs;
		// NOTE: fade in / out must be the same durations
		if((mFadeInDuration != 0) && (mFadeOutDuration != 0))
		{
			mFadeOutDuration = mFadeInDuration;
		}
	}
	
	private static void validateDurations(int nLifeDuration, int nFadeInDuration, int nFadeOutDuration)
	{
		// Equality is allowed, so fades may cover the whole life with no full-alpha phase.
		if((nFadeInDuration + nFadeOutDuration) > nLifeDuration)
		{
			throw new IllegalArgumentException("fadeIn + fadeOut must be <= " + nLifeDuration);
		}
	}
	
	public int getFadeOutDuration()
	{
		return mFadeOutDuration;
	}

	public void setSpriteBitmaps(Bitmap[] bitmaps)
	{
		mBitmaps = bitmaps;
	}
	
	public Bitmap[] getSpriteBitmaps()
	{
		return mBitmaps;
	}
	
	public void setGenerateNewEnabled(boolean bEnabled)
	{
		mGenerateNew = bEnabled;
	}
	
	public boolean isGenerateNewEnabled()
	{
		return mGenerateNew;
	}
	
	public void setDitheringEnabled(boolean bEnabled)
	{
		SceneElement.setDitheringEnabled(bEnabled);
	}
	
	public boolean isDitheringEnabled()
	{
		return SceneElement.isDitheringEnabled();
	}
	
	/**
	 * <!--PUBL_API--> Method update() performs:
	 * <li> Generation of new sprites
	 * <li> All sprites state update
	 * <li> Termination of the ended up sprites
	 */
	public void update(int nTimeElapsed)
	{
		mTimeSinceStart += nTimeElapsed;

		// Stage 1: process old sprites
		for(int i = 0; i < mMaxSpriteCount; i++)
		{
			if(mSprites[i].isAlive)
			{
				// Strict comparison, so a sprite stays alive through exactly mLifeDuration ms of
				// animator time.
				if((mTimeSinceStart - mSprites[i].bornTime) > mLifeDuration)
				{
					cleanupOldSprite(i);
				}
			}
		}
		
		// Stage 2: check if new sprite(s) must be emitted
		if((mTimeSinceStart / mBornInterval) > mBornRound)
		{
			// generate new sprite only if there is an empty slot(s) 
			if(mGenerateNew && (mSpriteCount < mMaxSpriteCount))
			{
				// At most one sprite is emitted per update, into the first free slot.
				for(int i = 0; i < mMaxSpriteCount; i++)
				{
					if(!mSprites[i].isAlive)
					{
						createNewSprite(i);
						break;
					}
				}
			}
			
			// The round advances even when nothing was emitted (generation off or no free slot),
			// so those emissions are never made up. When several intervals pass in one update, the
			// round catches up one step per later update.
			mBornRound++;
		}

		// Stage 3: update all live sprites
		for(final Sprite sprite : mSprites)
		{
			if(sprite.isAlive)
			{
				// A new sprite's bornTime is snapped back to its round boundary, so its first
				// update advances it by the whole time since that boundary. Example: born 4000,
				// now 4100, first update 100.
				if(sprite.isNew)
				{
					// NOTE: emulate really elapsed time in order to avoid 
					// sprites delay emission due to some misc activities 
					int nPureLiveTime = (int)(mTimeSinceStart - sprite.bornTime);
					sprite.isNew = false;

					sprite.update(nPureLiveTime);
				}
				else
				{
					sprite.update(nTimeElapsed);
				}
			}
		}
	}

	/**
	 * <!--PUBL_API--> Rendering of all LIVE sprites 
	 * 
	 * @param canvas
	 */
	public void render(final Canvas canvas)
	{
		render(canvas, 0);
	}
	
	public void render(final Canvas canvas, int nMatrixHeading)
	{
		for(final Sprite sprite : mSprites)
		{
			if(sprite.isAlive)
			{
				sprite.render(canvas, nMatrixHeading);
			}
		}
	}
	
	// * PRIVATE METHODS ***************************************************************************

	private void createNewSprite(int nIdx)
	{
		final Sprite sprite = mSprites[nIdx];
		
		sprite.isAlive = true;
		sprite.isNew = true;
		// Snaps birth to a multiple of the interval. Example: time 4100, interval 2000 gives
		// bornTime 4000.
		sprite.bornTime = mTimeSinceStart - (mTimeSinceStart % mBornInterval);

		// select bitmap
		if(mBitmaps != null)
		{
			// The bitmap is picked at random from the whole array. An empty array makes nextInt(0)
			// throw.
			sprite.setBitmap(mBitmaps[mRandom.nextInt(mBitmaps.length)], true, false);
		}


		// -- POSITION --------------------------------------------------

		SceneElement.Animation posAnimation = sprite.getPositionAnimation();
		// Animations already on a reused sprite are kept and reconfigured, so emitting does not
		// allocate after each slot's first use.
		if(posAnimation == null)
		{
			SceneElement.LinearAnimation linearAnimation = new SceneElement.LinearAnimation();
			posAnimation = linearAnimation;
			linearAnimation.setEffectiveValuesCount(2);
		}


		// NOTE: for simplicity of calculation we will track only positive component of
		// deviation and subtract it's half from resulting angle 

		final float nDeviationRad = (0.5f - mRandom.nextFloat()) * mAngleDeviationRad;

		// nextInt(dev) is in [0, dev), so deltaSpeed is in (dev/2 - dev, dev/2]. Example: dev 10
		// gives -4..5. A negative deviation makes nextInt throw.
		int deltaSpeed = 0;
		if(mSpeedDeviation != 0)
		{
			deltaSpeed = (mSpeedDeviation / 2) - mRandom.nextInt(mSpeedDeviation);
		}
		
		// The emit rect must have positive width and height or nextInt throws. X spans
		// left..right-1 and y spans top..bottom-1.
		final float[] source = new float[] 
		{
			mEmitRect.left + mRandom.nextInt(mEmitRect.width()),
			mEmitRect.top + mRandom.nextInt(mEmitRect.height())
		};

		// NOTE: described below line of calculation take into account mAngleDeviationRad, mSpeedDeviation
		// and mLifeDuration
		final float[] target = new float[] 
		{
			(float)(source[0] + (mSpeed + deltaSpeed) * (mLifeDuration / 1000.0f) * Math.cos(mAngleRad + nDeviationRad)),
			(float)(source[1] + (mSpeed + deltaSpeed) * (mLifeDuration / 1000.0f) * Math.sin(mAngleRad + nDeviationRad))
		};

		// The target is source + speed * seconds * (cos, sin) of the deviated angle. Example:
		// speed 10 and life 2500 gives 25 px of travel.
		posAnimation.reset();
		posAnimation.setDuration(mLifeDuration);
		posAnimation.setValuesRange(source, target);
		sprite.setPositionAnimation(posAnimation, false);


		// -- FADE ------------------------------------------------------

		boolean bNeedFade = ((mFadeInDuration != 0) || (mFadeOutDuration != 0));
		
		// As with position, a fade animation already on the sprite is reused.
		SceneElement.Animation fadeAnimation = sprite.getAlphaAnimation();
		if(bNeedFade && (fadeAnimation == null))
		{
			SceneElement.LinearAnimation linearAnimation = new SceneElement.LinearAnimation();
			fadeAnimation = linearAnimation;
			linearAnimation.setEffectiveValuesCount(1);	// animated value is ALPHA only - 1 int value
		}

		if(bNeedFade)
		{
			// NOTE: fadeInDuration & fadeOutDuration mast be the same duration
			fadeAnimation.reset();
			// A single 0→255 animation serves both fades because they are kept equal. Rewinding
			// starts at life - fade. Example: 2500 - 500 = 2000.
			if((mFadeInDuration != 0) && (mFadeOutDuration != 0))
			{
				// lifetime < (fade in + fade out) is validated in the setters
				fadeAnimation.setDuration(mFadeInDuration);
				fadeAnimation.setValuesRange(new float[]{0}, new float[]{255.0f});
				// NOTE: fadeInDuration == fadeOutDuration
				fadeAnimation.setStartOffset(0);
				fadeAnimation.setRewindStartTime(mLifeDuration - mFadeInDuration);
			}
			else if(mFadeInDuration != 0)
			{
				fadeAnimation.setDuration(mFadeInDuration);
				fadeAnimation.setValuesRange(new float[]{0}, new float[]{255.0f});
				fadeAnimation.setStartOffset(0);
				fadeAnimation.setRewindStartTime(0);
			}
			else if(mFadeOutDuration != 0)
			{
				fadeAnimation.setDuration(mFadeOutDuration);
				fadeAnimation.setValuesRange(new float[]{255.0f}, new float[]{0});
				// The fade-out is delayed so it ends exactly at death. Example: 2500 - 800 starts
				// it at 1700.
				fadeAnimation.setStartOffset(mLifeDuration - mFadeOutDuration);
				fadeAnimation.setRewindStartTime(0);
			}

			sprite.setAlphaAnimation(fadeAnimation);
		}
		else
		{
			// NOTE: remove existing fade animation from sprite
			sprite.setAlphaAnimation(null);
		}
		
		// Must stay paired with the decrement in cleanupOldSprite, since emission checks this
		// count against mMaxSpriteCount.
		mSpriteCount++;
	}

	private void cleanupOldSprite(int nIdx)
	{
		final Sprite sprite = mSprites[nIdx];
		
		// The sprite stays in its slot with its animations, ready for reuse.
		sprite.isAlive = false;
		sprite.isNew = false;
		
		mSpriteCount--;
	}

	/**
	 * <!--PUBL_API--> Removes all particles and make it possible to use new animator lifecycle
	 * with same properties 
	 */
	public void reset()
	{
		// After reset the first emission happens once time reaches one full born interval.
		mTimeSinceStart = 0;
		mBornRound = 0;
		
		int i = 0;
		for(final Sprite sprite : mSprites)
		{
			if(sprite.isAlive)
			{
				cleanupOldSprite(i);
			}
			i++;
		}
	}
	
	public long getTimeSinceStart()
	{
		return mTimeSinceStart;
	}
}
