package com.brilevan.sevenartlib.inscene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

public class SceneElement {

	private static final String TAG = "SceneElement";
	
	private Bitmap mBitmap;
	private float 	mBitmapOffsetX;
	private float 	mBitmapOffsetY;
	
	private final int mId;
	
	private SceneAnimation mPositionAnimation;
	/**
	 * The animation render reads position from: the main one, or one of the extras once it has
	 * finished.
	 */
	private SceneAnimation mCurrentPositionAnimation;
	/**
	 * Extra position animations, in the order they take over.
	 */
	private SceneAnimation[] mPositionAnimationsExtra;
	
	// rotate animation is stored only, it is not applied in update/render
	private Animation mRotateAnimation;
	// scale animation is stored only, it is not applied in update/render
	private Animation mScaleAnimation;   
	private Animation mAlphaAnimation;
	
	// default position, used when no position animation is set
	private float 	mInitialPosX;
	private float	mInitialPosY;
	
	private Paint mPaint;
	
	private FrameSet mFrameSet;
	
	private static boolean sIsDitheringEnabled = false;
	
	/**
	 * Common interface of the animations that can be attached to an element.
	 */
	public interface Animation
	{
		int getDuration();
		
		float[] getEndValues();
		
		int getRepeatPeriodDuration();
		
		int getRewindStartTime();
		
		int getStartOffset();
		
		float[] getStartValues();
		
		float[] getValues();
		
		boolean isRewinding();
		
		void reset();
		
		void setDuration(int duration);
		
		void setProperties(int startOffset, int duration, int repeatPeriodDuration, int rewindStartTime);
		
		void setRepeatPeriodDuration(int duration);
		
		void setRewindStartTime(int duration);
		
		void setStartOffset(int startOffset);
		
		void setValuesRange(float[] startVals, float[] endVals);
		
		void update(int deltaMillis);
	}
	
	/**
	 * A generic animation to be inherited by more specific versions.
	 * <p>
	 */
	public static abstract class SceneAnimation implements Animation
	{
		protected void checkRangeValues(final float[] startVals,
										final float[] endVals)
		{
			if (startVals == null || endVals == null)
				throw new IllegalArgumentException("start/end values can't be null");
			
			if (startVals.length != endVals.length)
				throw new IllegalArgumentException("range value arrays must be of same size!");
		}
		
		/**
		 * Rules, each skipped when its value is 0: repeat >= duration and rewind >= duration. With
		 * both set, repeat >= 2 * duration and rewind + duration <= repeat. For example, duration
		 * 500 with repeat 1500 allows rewind 500 to 1000.
		 */
		protected void checkDurationValues(final int duration, 
				  						   final int repeatPeriodDuration,
				  						   final int rewindStartTime)
		{
			// A zero duration disables every check, including checks on values set later.
			if (duration == 0)
				return;
			
			if (repeatPeriodDuration != 0 && repeatPeriodDuration < duration)
				throw new IllegalArgumentException("repeat period duration " +
							"can't be less than animation duration");
			
			if (rewindStartTime != 0 && rewindStartTime < duration)
				throw new IllegalArgumentException("rewind time can't be" +
							" less than " + duration);
			
			if (rewindStartTime != 0 && repeatPeriodDuration != 0) {
				final int minimumPeriod = 2 * duration;
				
				if (minimumPeriod > repeatPeriodDuration)
					throw new IllegalArgumentException("repeat period is " +
							"too short to allow rewind, need at least " +
								minimumPeriod);
			}
			
			if (rewindStartTime != 0 && repeatPeriodDuration != 0
					&& rewindStartTime + duration > repeatPeriodDuration)
				throw new IllegalArgumentException("rewind time can't be bigger " +
							"than " + (repeatPeriodDuration - duration));
		}
		
		// updates animation progress, returns true when the end is reached
		protected abstract boolean updateValues(int deltaMillis);
		
		// helper member, sum of ticks
		private long mTimeSinceStart;
		
		public long getTimeSinceStart()
		{
			return mTimeSinceStart;
		}
		
		// helper member to keep track of when startOffset is reached
		private boolean mStartOffsetReached;
		
		/**
		 * Shared clock for all animations. The start offset is waited out first; after that,
		 * repeat and rewind times are measured from the end of the offset, not from the first
		 * update.
		 */
		public final void update(int deltaMillis)
		{
			// do things here that are the same for all extended versions, i.e. update treatment
			
			mTimeSinceStart += deltaMillis;
			// skip if offset hasn't been reached yet
			if (!mStartOffsetReached)
				if (mTimeSinceStart >= mStartOffset) {
					// continue with the time elapsed past the offset
					deltaMillis = (int) (mTimeSinceStart - mStartOffset);
					// Rebase the clock onto the offset. With offset 500 and 300 ms ticks, the
					// first tick returns early; the second reaches 600, so only 100 ms is animated
					// and the clock restarts at 100.
					mTimeSinceStart = deltaMillis;
					mStartOffsetReached = true;
				}
				else
					return;
			
			long updateTime = mTimeSinceStart;
			
			// prepare the correct delta after reached repeat period
			if (mRepeatPeriodDuration != 0 && mStartValues != null 
  					&& updateTime / mRepeatPeriodDuration > mRepeatPeriodCount) {
				// Undo a rewind swap before copying mStartValues. Otherwise the copied "start"
				// would be the original end values.
				if (mValuesSwappedForRewind)
				{
					// move start-end values back
					setValuesRange(mEndValues, mStartValues);
					mValuesSwappedForRewind = false;
				}
				
				mRepeatPeriodCount = (int) (updateTime / mRepeatPeriodDuration);
		        
				// reset values to start value
				System.arraycopy(mStartValues, 0, mValues, 0, mStartValues.length);
		        
		        // Only the time already spent in the new period is animated. With period 2000,
		        // count 1 and updateTime 4100, the count becomes 2 and delta becomes 100.
		        deltaMillis = (int) (updateTime % mRepeatPeriodDuration);
			}
	        
			// will help in finding out when rewinding should be applied
			final long timeinTurn = (mRepeatPeriodDuration != 0) ? updateTime % mRepeatPeriodDuration 
																	: updateTime;
	        
	        // swap start-end values on rewind
	        if (mRewindStartTime != 0 && mStartValues != null &&
	        		!mValuesSwappedForRewind && timeinTurn >= mRewindStartTime &&
	        			timeinTurn < mRewindStartTime + mDuration)
	        {
	        	mValuesSwappedForRewind = true;
	        	
	        	// Animate only the time past the rewind start. With rewind 1000, duration 800 and
	        	// turn time 1030, values restart from the old end value and delta is 30.
	        	deltaMillis = (int) (mRepeatPeriodDuration != 0 ? (updateTime % mRepeatPeriodDuration)
		        		: updateTime) - mRewindStartTime;
		        
	        	// setValuesRange also resets mValues to the new start. In LinearAnimation it also
	        	// recomputes direction and speed and clears any running boost.
	        	setValuesRange(mEndValues, mStartValues);
	        }
			
			// With a repeat period this turns false again once the next turn restarts the values.
			mFinished = updateValues(deltaMillis);
		}
		
		// start and end values for range of current play
		protected float[] mStartValues;
		protected float[] mEndValues;
		
		// for retrieving current value
		protected float[] mValues;
		
		private int mRepeatPeriodDuration;
        
        // helper for tracking
        private int mRepeatPeriodCount;
        
        private int mStartOffset;
        
        private int mRewindStartTime;
        
        // use predicted duration in updateValues() implementations
        protected int mDuration;
        
        public int getDuration() 
        { 
        	return mDuration; 
        }
        
        public int getRewindStartTime() 
        { 
        	return mRewindStartTime; 
        }
        
        public int getRepeatPeriodDuration() 
        { 
        	return mRepeatPeriodDuration; 
        }
        
        // indicates current state of rewind, in rewind or not ?
        private boolean mValuesSwappedForRewind;
        
        public boolean isRewinding()
        {
        	return mValuesSwappedForRewind;
        }
        
        public float[] getStartValues()
        {
        	return mStartValues;
        }
        
        public float[] getEndValues()
        {
        	return mEndValues;
        }
        
        public float[] getValues()
        {
        	return mValues;
        }
		
        /**
         * Restores the unswapped range and current values, and restarts the repeat period count.
         */
        public void reset()
        {
        	mTimeSinceStart = 0;
        	mRepeatPeriodCount = 0;
        	mStartOffsetReached = false;
        	mFinished = false;
	        
        	// reset the values range array
			if (mValuesSwappedForRewind)
			{
				setValuesRange(mEndValues, mStartValues);
				mValuesSwappedForRewind = false;
			}
			else if (mStartValues != null && mEndValues != null)
				setValuesRange(mStartValues, mEndValues);
	        
        }
        
        public void setValuesRange(float[] startVals, float[] endVals)
        {
            checkRangeValues(startVals, endVals);
            	
            // make sure that the values are dereferenced
            mStartValues = new float[startVals.length];
            mEndValues = new float[endVals.length];
            
            mValues = new float[startVals.length];
            
            // fill new values
            System.arraycopy(startVals, 0, mStartValues, 0, startVals.length);
            System.arraycopy(endVals, 0, mEndValues, 0, endVals.length);
            
            // reset current values
            System.arraycopy(startVals, 0, mValues, 0, startVals.length);
        }
        
        public void setStartOffset(int startOffset)
        {
            mStartOffset = startOffset;
        }
        
        public int getStartOffset()
        {
            return mStartOffset;
        }
        
        public void setRepeatPeriodDuration(int duration)
        {
            // Validated against the current duration. While the duration is still 0 nothing is
            // checked, so set the duration first or use setProperties.
            checkDurationValues(mDuration, duration, mRewindStartTime);
        	mRepeatPeriodDuration = duration;
        }
        
        /**
         * If called, will cause animation to be played in reverse after 
         * calculated duration. If combined with repeat period, animation
         * will rewind on each repeat.
         *
         * @param duration start rewind after given position (in ms) in animation start 
         *                 (applied before repeat period reached)
         */
        public void setRewindStartTime(int duration)
        {
            checkDurationValues(mDuration, mRepeatPeriodDuration, duration);
        	mRewindStartTime = duration;
        }
        
        /**
         * Sets animation duration. Can't be changed once the animation is set, 
         * or it has unexpected results.
         * <p>
         *
         * @param duration animation duration in ms
         */
        public void setDuration(int duration)
        {
            checkDurationValues(duration, mRepeatPeriodDuration, mRewindStartTime);
        	mDuration = duration;
        }
        
        /**
         * Set all animation duration-related properties at once.
         * <p>
         *
         * @param startOffset display animation after given position
         * @param duration animation duration in ms
         * @param repeatPeriodDuration animation repeat period duration in ms
         * @param rewindStartTime start rewind after given position (in ms)
         */
        public void setProperties(int startOffset, int duration, int repeatPeriodDuration, int rewindStartTime)
        {
            checkDurationValues(duration, repeatPeriodDuration, rewindStartTime);
        	
        	mDuration = duration;
            mRepeatPeriodDuration = repeatPeriodDuration;
            mRewindStartTime = rewindStartTime;
            mStartOffset = startOffset;
        }
        
        boolean mFinished = false;
	}

	public static class LinearAnimation extends SceneAnimation
	{
		private float 	mXSpeedPixSec;
		private float 	mYSpeedPixSec;
		private int		mXDirection;
		private int		mYDirection;
		
		// optional parameters for sine wave animation
		private int		mSineAmplitude;
		private float	mSineDistance;
		
        private float 	mBoostFactor;
        private int		mBoostTimeLeft;
        private int		mSlowDownDuration;
        
		private boolean	mEffectiveValuesMoreThanOne; // determines what effectiveValues returns
		
        @Override
        protected void checkRangeValues(final float[] startVals,
        								final float[] endVals)
        {
            super.checkRangeValues(startVals, endVals);
            
			// Arrays must have exactly 1 or 2 entries. For an (x, y) range,
			// setEffectiveValuesCount(2) must be called before setValuesRange.
			final int effectiveValues = getEffectiveValuesCount(); 
			
			if (startVals.length != effectiveValues)
				throw new IllegalArgumentException("start/end value arrays " +
						"size must equal effective values count: " + 
							effectiveValues);
        }
        
		public void setEffectiveValuesCount(final int count)
		{
			if (count == 0)
				throw new IllegalArgumentException("wrong effective count");
			if (count > 2)
				throw new IllegalArgumentException("currently only count <= 2" +
						" is supported");
			
			// Only 1 or 2 pass the checks above, and 2 means an (x, y) animation.
			mEffectiveValuesMoreThanOne = count > 1;
		}
		
		public int getEffectiveValuesCount()
		{
			// if set, this animation is a 2-values animation (x,y)
			return mEffectiveValuesMoreThanOne ? 2 : 1;
		}
		
		/**
		 * Temporarily boosts animation (slows it down after causing higher 
		 * speed at the beginning).
		 *
		 * @param boostFactor coefficient used for boosting animation speed
		 * @param boostDuration boosting duration in ms
		 * @param slowDownDuration duration in ms of returning to normal speed,
		 *                         counted as the last part of the boost duration
		 */
		public void applySpeedBoost(float boostFactor, 
									int boostDuration, 
									int slowDownDuration)
		{
			mBoostFactor = boostFactor;
			mBoostTimeLeft = boostDuration;

			mSlowDownDuration = slowDownDuration;
		}
		
		/**
		 * Indicates whether animation is currently boosted.
		 *
		 * @return true if boosting in progress, false otherwise.
		 */
		public boolean isSpeedBoostActive()
		{
			// Stays nonzero until the boost time is used up. setValuesRange also clears it.
			return mBoostTimeLeft != 0;
		}
		
		@Override
		public void setValuesRange(float[] startVals, float[] endVals)
		{
			// Runs again on every rewind swap and reset, so those also cancel a running boost.
			super.setValuesRange(startVals, endVals);
			
			// The range is already stored before this check, and the duration must be nonzero
			// because it is the divisor below.
			if (mDuration == 0) 
				throw new RuntimeException("Duration needs to be set before values range!");
			
			// Speed is the distance divided by the duration in seconds. From 0 to 300 over 1500 ms
			// this is 200 px/s.
			mXDirection = ((endVals[0] - startVals[0]) > 0) ? 1 : -1;
			mXSpeedPixSec = Math.abs(endVals[0] - startVals[0]) / (mDuration / 1000f);
			
			// vertical component only if it is set
			if (mEffectiveValuesMoreThanOne)
			{
				mYDirection = ((endVals[1] - startVals[1]) > 0) ? 1 : -1;
				mYSpeedPixSec = Math.abs(endVals[1] - startVals[1]) / (mDuration / 1000f);
			}
			
	        // reset the animation speed boost
	        mBoostFactor = 1;
	        mBoostTimeLeft = 0;
	        mSlowDownDuration = 0;
		}

		/**
		 * Setup sine wave shift parameters of linear animation if needed.
		 * <p>
		 * @param amplitude amplitude/shift from initial position on Y axis
		 * @param distance amount of periods in 0 to PI*2 to perform along length
		 */
		public void setSineWaveParams(int amplitude, float distance)
		{
			mSineAmplitude = amplitude;
			// Stored in radians, so a distance of 1.5 becomes 3π.
			mSineDistance  = (float) (distance * Math.PI * 2);
		}

		@Override
		protected boolean updateValues(int deltaMillis) 
		{
			boolean endsAtX = true;
			boolean endsAtY = true;

            float xBooster = 0f;
            float yBooster = 0f;
            
            if (mBoostTimeLeft != 0) {
            	// figure out effective boost
            	float effectiveBoost = mBoostFactor;
            	
            	if (mSlowDownDuration != 0) {
            		// How far into the slow-down window this tick ends. With factor 3, slow-down
            		// 1000, 600 ms left and delta 100, this is 500, so the effective boost is 3 -
            		// 2 * 500 / 1000 = 2.
            		final int slowTimeLeft = mSlowDownDuration - 
            				(mBoostTimeLeft - deltaMillis);
            		
            		if (slowTimeLeft > 0) {
            			effectiveBoost = mBoostFactor - (mBoostFactor - 1f) * 
            					slowTimeLeft / mSlowDownDuration;
            			
            			// never go below normal speed
            			if (effectiveBoost < 1)
            				effectiveBoost = 1;
            		}
            	}
            	
            	// The booster is only the extra distance above normal speed, (boost - 1) times the
            	// normal step.
            	xBooster = (mXSpeedPixSec * (effectiveBoost - 1) * deltaMillis) / 1000f;
                yBooster = (mYSpeedPixSec * (effectiveBoost - 1) * deltaMillis) / 1000f;
            	
                mBoostTimeLeft -= deltaMillis;
                
        		// mBoostTimeLeft is negative here, so adding it removes the overshoot. With 50 ms
        		// left and an 80 ms tick, only 50 ms of boost is kept.
        		if (mBoostTimeLeft <= 0) {
        			// take back the boost applied beyond the boost duration
        			if (mBoostTimeLeft < 0) {
        				xBooster += (mXSpeedPixSec * (effectiveBoost - 1) * mBoostTimeLeft) / 1000f;
        				yBooster += (mYSpeedPixSec * (effectiveBoost - 1) * mBoostTimeLeft) / 1000f;
        			}
        			
        			// also means we finished boosting
        			mBoostFactor = 1;
        			mBoostTimeLeft = 0;
        		}
            }
			
            // unclamped X value, also used for the sine curve
            final float xValue;
            
			if (mStartValues[0] != mEndValues[0]) {
				xValue = mValues[0] + mXDirection * ((mXSpeedPixSec * deltaMillis) / 1000f + xBooster);
				
				// Strict comparison means landing exactly on the end is not counted yet. The next
				// tick clamps and reports the end.
				final boolean reachedEnd = (mXDirection == 1) 
						? (xValue > mEndValues[0]) : (xValue < mEndValues[0]);
				
				// reset value if past limit
				if (reachedEnd)
					mValues[0] = mEndValues[0];
				else {
					mValues[0] = xValue;
					endsAtX = false;
				}
				
			} else {
				// An axis with equal start and end counts as already at its end.
				xValue = mValues[0] = mStartValues[0];
			}
			
			// vertical component only if it is set
			if (mEffectiveValuesMoreThanOne)
			{
				// On a sine path endsAtY stays true, so finishing depends on X alone.
				if (mSineDistance != 0)
				{
					// update Y value using sine curve based on amplitude/distance
					final float delta = Math.abs(mEndValues[0] - mStartValues[0]);
					// Phase follows the X progress fraction from 0 to 1 in the travel direction.
					// With amplitude 20 and distance 1, a quarter of the way gives +20 and halfway
					// gives 0. delta is the divisor, so the start and end X must differ.
					final double piDist = mSineDistance * 
							(mXDirection > 0 ? xValue - mStartValues[0] : 
												mEndValues[0] -  xValue) / delta;
					
					final float sinePart = (float) (mSineAmplitude * Math.sin(piDist));
					mValues[1] = mStartValues[1] + sinePart;
				}				
				else if (mStartValues[1] != mEndValues[1])
				{
					// simple linear animation
					mValues[1] += mYDirection * ((mYSpeedPixSec * deltaMillis) / 1000f + yBooster);

					final boolean reachedEnd = (mYDirection == 1) 
							? (mValues[1] > mEndValues[1]) : (mValues[1] < mEndValues[1]); 
							  
					// reset value if past limit
					if (reachedEnd)
						mValues[1] = mEndValues[1];
					else 
						endsAtY = false;
					
				} else {
					mValues[1] = mStartValues[1];
				}
			}
			
			// return true only if animation reached end
			return (endsAtX && endsAtY);
		}
	}
    
	// used for adding (changing/sprite) FrameSet to SceneElement
	public void setFrameSet(final FrameSet frameset)
	{	
		mFrameSet = frameset;
	}
	
	public FrameSet getFrameSet()
	{
		return mFrameSet;
	}
    
    // bitmap is drawn from its top-left corner, old bitmap gets recycled
    public void setBitmap(final Bitmap bitmap) 
    { 
    	setBitmap(bitmap, false, true); 
    }
    
    // bitmap covered area is centered at origin if true is passed
    public void setBitmap(final Bitmap bitmap, 
    					  final boolean centered)
    { 
    	setBitmap(bitmap, centered, true); 
    }
    
    public void setBitmap(final Bitmap bitmap, 
    					  final boolean centered,
    					  final boolean recycle) 
    { 
    	// The old bitmap is recycled only when it differs from the new one and recycling is
    	// requested.
    	if (mBitmap != null && bitmap != mBitmap && recycle)
    		mBitmap.recycle();
    	
    	mBitmap = bitmap;
    	
    	if (centered) {
        	// Integer division, so a width of 101 gives an offset of -50. Centering needs a
        	// non-null bitmap.
        	mBitmapOffsetX = -mBitmap.getWidth() / 2;
        	mBitmapOffsetY = -mBitmap.getHeight() / 2;
    	}
    	else {
        	mBitmapOffsetX = 0f;
        	mBitmapOffsetY = 0f;
    	}
    }
    
    public boolean isBitmapRendersCenteredAtOrigin()
    {
    	// Inferred from the offsets, so a centered 1x1 bitmap (offset -1/2 = 0) reports false.
    	return mBitmapOffsetX != 0 || mBitmapOffsetY != 0;
    }
    
    public Bitmap getBitmap() 
    { 
    	return mBitmap; 
    }
    
    public static void setDitheringEnabled(final boolean ditheringEnabled)
    {
    	sIsDitheringEnabled = ditheringEnabled;
    }
    
    public static boolean isDitheringEnabled()
    {
    	return sIsDitheringEnabled;
    }
    
    public SceneElement(final int id)
    {
    	mId = id;
    	
    	// Without dithering, no paint exists until alpha is set, and drawing then uses a null
    	// paint.
    	if (sIsDitheringEnabled)
        	preparePaint();
    }
    
    /**
     * Configures the default X position of the element, used when no
     * position animation is set.
     * <p>
     * @param x X coordinate of the element origin.
     **/
    public void setInitialX(final float x) { mInitialPosX = x; }
    
    /**
     * Configures the default Y position of the element, used when no
     * position animation is set.
     * <p>
     * @param y Y coordinate of the element origin.
     **/
    public void setInitialY(final float y) { mInitialPosY = y; }
    
	/**
	 * Configures the initial element transparency (alpha). 0 defines total
	 * transparency and 255 full opacity. With a 0 value the bitmap is not drawn
	 * by render.
	 * <p>
	 * @param i initial alpha value, must be between 0-255.
	 */
	public void setInitialAlpha(final int i)	{ preparePaint();
												mPaint.setAlpha(i); }
    
	/**
	 * Visibility state of the element (whether it will be rendered in the scene
	 * or not).
	 * <p> 
	 * @param visible will set element initial transparency to non-transparent if 
	 * 				  set to true and 0-transparency (not rendered) otherwise.
	 */
    public void setVisible(final boolean visible) 
    {
		// set initial alpha value
		setInitialAlpha(visible ? 255 : 0);
		
		// turn off transparency animation if any began
		setAlphaAnimation(null);
    }
    
    /**
     * Used for assigning a position animation to the element. That replaces
     * the initial coordinates according to the animation values.
     * <p>
     * @param animation animation configuring position.
     * @param additional if true and a position animation is already set, the
     *                   animation is appended to the extra animations played after it.
     **/
    public void setPositionAnimation(final Animation animation,
    								 final boolean additional) 
    { 
    	// Without a main animation, an "additional" one becomes the main one. Replacing the main
    	// animation keeps existing extras.
    	if (additional && mPositionAnimation != null) {
    		int extraLen = 0;
	    	
    		if (mPositionAnimationsExtra == null)
    			mPositionAnimationsExtra = new SceneAnimation[1];
    		else {
    			// Grows by one slot per call, and the array order is the play order.
    			final SceneAnimation[] temp = new SceneAnimation[mPositionAnimationsExtra.length + 1];
    			System.arraycopy(mPositionAnimationsExtra, 0, temp, 0, mPositionAnimationsExtra.length);
    			mPositionAnimationsExtra = temp;
    			
    			extraLen = mPositionAnimationsExtra.length - 1;
    		}
    		
    		// Only SceneAnimation instances are accepted, since the cast fails for other Animation
    		// implementations.
    		mPositionAnimationsExtra[extraLen] = (SceneAnimation) animation;
    	}
    	else {
    		mPositionAnimation = (SceneAnimation)animation; 
    		mCurrentPositionAnimation = (SceneAnimation)animation;
    	}
    }
    
    /**
     * Used for assigning a rotation animation to the element.
     * <p>
     * @param animation rotation animation.
     **/
    public void setRotateAnimation(final Animation animation) { mRotateAnimation = animation; }
    
    /**
     * Used for assigning a scale animation to the element.
     * <p>
     * @param animation scale animation.
     **/
    public void setScaleAnimation(final Animation animation) { mScaleAnimation = animation; }
    
    /**
     * Used for assigning an alpha animation to the element.
     * <p>
     * @param animation alpha animation.
     **/
    public void setAlphaAnimation(final Animation animation)
	{
		mAlphaAnimation = animation;
		
		preparePaint();
	}
    
    // creates Paint object if there isn't one
    private void preparePaint()
    {
		if (mPaint == null) {
			mPaint = new Paint();
			
			// Dithering is read only when the paint is created. Later calls to setDitheringEnabled
			// do not change existing paints.
			mPaint.setDither(sIsDitheringEnabled);
		}
    }
    
    public float getInitialX() { return mInitialPosX; }
    public float getInitialY() { return mInitialPosY; }
    public int getAlpha()	{ return (mPaint == null) ? 255 : mPaint.getAlpha(); }
    public int getId() 		{ return mId; }
    public Animation getPositionAnimation() { return mPositionAnimation; }
    public Animation getRotateAnimation() { return mRotateAnimation; }
    public Animation getScaleAnimation()  { return mScaleAnimation; }
    public Animation getAlphaAnimation() { return mAlphaAnimation; }
    public Paint getPaint() { return mPaint; }
    
	/**
	 * Determines whether the point (x, y) is inside the bitmap area or not.
	 * <p>	
	 * @return If point is inside the area of the bitmap, returns true, otherwise returns
	 *         false.
	 */
	public boolean contains(final float x, final float y) 
	{ 
		if (mBitmap == null) 
			return false; 
		
		// The hit test uses the values of the animation currently played and the centering offset,
		// as render does. The canvas offset is left to the caller.
		final float minX = (mCurrentPositionAnimation != null ? mCurrentPositionAnimation.getValues()[0] : mInitialPosX) + mBitmapOffsetX;
		final float minY = (mCurrentPositionAnimation != null ? mCurrentPositionAnimation.getValues()[1] : mInitialPosY) + mBitmapOffsetY;
		
		return x >= minX && x < minX + mBitmap.getWidth() &&
			   y >= minY && y < minY + mBitmap.getHeight();
	}
	
	/**
	 * Apply the new scale factor to the element. Current implementation does
	 * not care about element size when altering position (arithmetic scaling).
	 * <p>
	 * @param factor Display scaling factor to apply.
	 */
	public void applyScaleFactor(final float factor)
	{
		// skip useless application
		if (factor == 1f)
			return;
		
		// The cast truncates toward zero, so 101 * 1.5 becomes 151.
		mInitialPosX = (int) (mInitialPosX * factor);
		mInitialPosY = (int) (mInitialPosY * factor);
		
		// position animation values are rounded to integers as well
		if (mPositionAnimation != null)
			applyScaleFactorToAnim(mPositionAnimation, factor, true);
		
		if (mPositionAnimationsExtra != null)
			for (final SceneAnimation anim : mPositionAnimationsExtra)
				applyScaleFactorToAnim(anim, factor, true);
	}
	
	/**
	 * Applies the provided factor to all the durations of this element (animation durations, 
	 * start offsets, repeat periods and rewind times) and resets the animations.
	 * <p>
	 * @param factor Factor to apply to the animation durations.
	 */
	public void applyDurationsFactor(final float factor)
	{
		if (mPositionAnimation != null) {
			// All four values are validated together. Setting them one by one could fail on an
			// intermediate combination. Durations 1000 and repeat 2000 scaled by 0.5 become 500
			// and 1000.
			mPositionAnimation.setProperties(Math.round(mPositionAnimation.getStartOffset() * factor),
											 Math.round(mPositionAnimation.getDuration() * factor),
											 Math.round(mPositionAnimation.getRepeatPeriodDuration() * factor),
											 Math.round(mPositionAnimation.getRewindStartTime() * factor));
			
			// restart animation after the change
			mPositionAnimation.reset();	
		}
		
		if (mPositionAnimationsExtra != null) {
			for (final SceneAnimation anim : mPositionAnimationsExtra) {
				if (anim == null)
					continue;
				
				anim.setProperties(Math.round(anim.getStartOffset() * factor),
								   Math.round(anim.getDuration() * factor),
						 		   Math.round(anim.getRepeatPeriodDuration() * factor),
						 		   Math.round(anim.getRewindStartTime() * factor));
				
				// restart animation after the change
				anim.reset();	
			}
			
			// Playback restarts from the main animation.
			mCurrentPositionAnimation = mPositionAnimation;
		}
	}
	
	private static void applyScaleFactorToAnim(final Animation animation,
											   final float factor, 
											   final boolean roundIntegers)
	{
		// Edits the animation's own range arrays in place and expects two values (x, y).
		final float[] startValues = animation.getStartValues();
		
		startValues[0] *= factor;
		startValues[1] *= factor;
		
		final float[] endValues = animation.getEndValues();
		
		endValues[0] *= factor;
		endValues[1] *= factor;
		
		if (roundIntegers)
		{
			startValues[0] = (int)startValues[0];
			startValues[1] = (int)startValues[1];
			
			endValues[0] = (int)endValues[0];
			endValues[1] = (int)endValues[1];
		}
        
        // apply the scaled range to the animation
		animation.setValuesRange(startValues, endValues);
	}
    
	/**
	 * Boosts speed of the element bitmap temporarily, based on provided parameters.
	 * <p>
	 * @param boostFactor
	 * @param boostDuration
	 * @param slowDownDuration
	 */
	public void applySpeedBoost(final float boostFactor, 
			  					final int boostDuration,
			  					final int slowDownDuration)
	{
		// only the currently played position animation is boosted
		if (mCurrentPositionAnimation != null)
			((LinearAnimation) mCurrentPositionAnimation).applySpeedBoost(boostFactor, boostDuration, slowDownDuration);
		else
			Log.d(TAG, "warning! can not apply speed boost because no position animation set");
	}
	
	public boolean isSpeedBoostActive()
	{
		return (mCurrentPositionAnimation != null) 
				? ((LinearAnimation) mCurrentPositionAnimation).isSpeedBoostActive() : false;
	}
	
	public void releaseBitmaps()
	{
		if (mBitmap != null)
		{
			mBitmap.recycle();
			mBitmap = null;	
		}
	}
	
	/**
	 * Updates the alpha and position animations of the element and its FrameSet.
	 * <p>
	 * @param deltaMillis
	 */
	public void update(final int deltaMillis)
	{
		if (mAlphaAnimation != null)
			mAlphaAnimation.update(deltaMillis);
		
		if (mPositionAnimation != null)
			mPositionAnimation.update(deltaMillis);
		
		// Every extra animation advances on every tick, in parallel with the main one. Each clock
		// counts from the first update, not from when the animation becomes visible, so start
		// offsets are what place extras after earlier ones.
		if (mPositionAnimationsExtra != null)
			for (final SceneAnimation anim : mPositionAnimationsExtra)
				anim.update(deltaMillis);
		
		if (mFrameSet != null)
			mFrameSet.update(deltaMillis);
	}
	
	public void render(final Canvas canvas)
	{
		render(canvas, 0);
	}
	
	/**
	 * Using the current animation oriented bitmap position, draws the bitmap to the
	 * provided canvas. If Paint object exists and transparency is set to 0, we don't
	 * draw anything.
	 * <p>
	 * @param canvas Game canvas we are drawing on.
	 * @param canvasXOffset Horizontal offset caused by scrolling the game screen.
	 */
	public void render(final Canvas canvas, int canvasXOffset)
	{
		if (mAlphaAnimation != null) {
			// mPaint is non-null here because setAlphaAnimation always creates it. The alpha value
			// is truncated to int.
			final int alphaValue = (int) mAlphaAnimation.getValues()[0];
			
			if (alphaValue != mPaint.getAlpha())
				mPaint.setAlpha(alphaValue);
		}
		
		// switch back to the main animation while it is still running
		if (mPositionAnimation != null && 
			mCurrentPositionAnimation != mPositionAnimation && 
			!mPositionAnimation.mFinished)	
			mCurrentPositionAnimation = mPositionAnimation; 
		
		if (mPositionAnimationsExtra != null && 
				mCurrentPositionAnimation.mFinished) {
			int pos = 0;
			
			// Chooses the first unfinished extra in the order it was added. If all earlier ones
			// are done, the last one is kept even when finished, so its final values stay on
			// screen.
			for (final SceneAnimation anim : mPositionAnimationsExtra) {
				// get last animation from list
				if (pos == mPositionAnimationsExtra.length - 1) {
					
					mCurrentPositionAnimation = anim;
					break;
				}
				
				if (!anim.mFinished) {
					mCurrentPositionAnimation = anim;
					break;
				}
				
				++pos;
			}
		}
		
		final float X, Y;
		
		if (mCurrentPositionAnimation != null) {
			final float[] values = mCurrentPositionAnimation.getValues(); 
			// The centering offset is applied to animated and initial positions alike.
			X = values[0] - canvasXOffset + mBitmapOffsetX;
			Y = values[1] + mBitmapOffsetY;
		}
		else {
			X = mInitialPosX - canvasXOffset + mBitmapOffsetX;
			Y = mInitialPosY + mBitmapOffsetY;
		}
		
		if (mFrameSet == null) {
			// A zero alpha skips drawing only for plain bitmaps. A FrameSet is always handed the
			// paint.
			if (mPaint == null || mPaint.getAlpha() != 0) {
				canvas.drawBitmap(mBitmap, X, Y, mPaint);
			}
		}
		else mFrameSet.render(canvas, X, Y, mPaint);
	}
	
}
