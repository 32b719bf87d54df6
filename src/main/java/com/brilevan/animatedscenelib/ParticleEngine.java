package com.brilevan.animatedscenelib;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * Stacks particles in vertical stripes inside a rect. They then move down with elapsed time and
 * wrap back to the top. When they wrap they may change type and position within their stripe.
 */
public class ParticleEngine
{
    private boolean mRandomizeInStripes;

    public class Particle
    {
	public float x;
	public float y;
	public int type;
	public int width;
	public int height;
	public int speedAdjust;
	public boolean candidateToWrap;
	/**
	 * The layout position. Each update places the particle at y0 plus the distance travelled since
	 * start.
	 */
	public final float y0;
	
	public Particle(int particleType, float x, float y0)
	{
	    this.x = x;
	    this.y0 = y0;
	    this.y = y0; // for starters
	    this.type = particleType;
	    // Integer.MIN_VALUE marks a particle that is not yet randomized; it moves with no offset.
	    // start only assigns those still unset.
	    this.speedAdjust = Integer.MIN_VALUE;
	    this.candidateToWrap = true;
	}
    }    
    
    public Particle[] mParticles;
    public long mStartTime;
    public long mPauseTime;
    private final String LOG_TAG = "ParticleEngine";
    private Rect mRect;
    private int mMaxTypeHeight;
    private int mMaxTypeWidth;
    private int mMinTypeHeight;
    private int mSpacing;
    private int mStripeWidth;
    private int mRectHeight;
    private float mSpeedPixSec;
    private HashMap<Integer, Point> mTypes = new HashMap<Integer, Point>();
    private final Random mRandom = new Random();
    private Integer mTypeIDs[];
    private long mTimeSpentInPause;

    public ParticleEngine()
    {
	mStartTime = 0l;
	mPauseTime = 0l;
	mTimeSpentInPause = 0l;
        mMaxTypeHeight = 0;
        mMaxTypeWidth = 0;
	// Starts high so the first type added sets the minimum.
	mMinTypeHeight = 99999;
    }

    public void setRect(int left, int top, int right, int bottom)
    {
	setRect(left, top, right, bottom, 0);
    }

    public void setRect(int left, int top, int right, int bottom, int spacing)
    {
	// An empty or inverted rect is rejected and the previous rect is kept.
	if (right <= left || bottom <= top)
	{
	    Log.d(LOG_TAG, "invalid rect bounds");
	    return;
	}
	
	if (mRect == null)
	{
	    mRect = new Rect(left, top, right, bottom);
	}
	else
	{
	    mRect.set(left, top, right, bottom);
	}
	
	mSpacing = spacing;
	mRectHeight = mRect.height();
	
	// update type variables
	updateTypeVariables();
    }

    public void addType(int type, int width, int height)
    {
	// Sizes that are zero or negative are rejected. Adding the same id again replaces its size,
	// but the max/min extremes only widen until setRect or removeType recomputes them.
	if (width <= 0 || height <= 0)
	{
	    Log.d(LOG_TAG, String.format("Adding type #%d, (%dx%d) failed, wrong dimentions", type, width, height));
	    return;
	}
	
	Point pt = new Point(width, height);
	mTypes.put(type, pt);

	mMaxTypeHeight = Math.max(mMaxTypeHeight, height);
	mMaxTypeWidth = Math.max(mMaxTypeWidth, width);
	mMinTypeHeight = Math.min(mMinTypeHeight, height);
    }

    public void removeType(int type)
    {
	mTypes.remove(type);
	updateTypeVariables();
    }

    public int generate(int stripesCount)
    {
	return generate(stripesCount, false);
    }

    public int generate(int stripesCount, boolean randomizeInStripes)
    {
	return generate(stripesCount, 0, randomizeInStripes);
    }

    public int generate(int stripesCount, int minSpacing, boolean randomizeInStripes)
    {
	// Snapshot of the type ids. update also draws replacement types from this array.
	mTypeIDs = new Integer[mTypes.size()];
	mTypes.keySet().toArray(mTypeIDs);
	int typesCnt = mTypeIDs.length;

	if (mRect == null || typesCnt == 0)
	{
	    return 0;
	}

	// if stripesCount is -1, calculate stripesCount by max type width
	if (stripesCount == -1)
	{
	    // -1 means as many stripes as the widest type fits. Example: a 480 px rect with a 64 px
	    // widest type gives 7 stripes of 68 px.
	    stripesCount = mRect.width() / mMaxTypeWidth;
	}

	mRandomizeInStripes = randomizeInStripes;
	
	// calculate stripe width
	mStripeWidth = mRect.width() / stripesCount;
	if (mStripeWidth == 0)
	{
	    Log.d(LOG_TAG, "stripeWidth = 0! perhaps to large number of stripes?");
	    return 0;
	}

	int particlesCnt = 0;
	ArrayList<Particle> particles = new ArrayList<Particle>();

	// calculate limit of available rect
	int availZoneBottom = mRect.top - mMaxTypeHeight;

	// for every stripe...
	for (int i = 0; i < stripesCount; i++)
	{
	    // compute max spacing, so its applied at the start of the stripe
	    int maxSpacing = mSpacing != 0 ? mRandom.nextInt(mSpacing) : 0;
	    
	    // calculate initial bottom of the rect
	    int y = mRect.bottom - maxSpacing;
	    
	    // begin adding particles to this stripe
	    boolean typeFound;
		
	    Integer typeChosen = null;
	    Point pt = null;
	    
	    do
	    {
		typeFound = false;
		
		// we need to check first if there's available zone on the stripe,
		// so we won't do unnecessary type reshuffling loops...
		if (y - mMinTypeHeight >= availZoneBottom)
		{
		    int tries = 0;
		    do
		    {
			typeChosen = mTypeIDs[mRandom.nextInt(typesCnt)];
			pt = mTypes.get(typeChosen);
			typeFound = y - pt.y >= availZoneBottom ? true : false;
			tries++;
		    }
		    while(!typeFound && tries < typesCnt * 2);
		    
		    if (!typeFound)
		    {
			Log.d(LOG_TAG, "Failed to add after all the tries! considering stripe filled");
		    }
		}
		
		if (typeFound)
		{
		    
		    // set x position in the middle of the stripe
		    int x = mRect.left + mStripeWidth * i + (mStripeWidth / 2) - (pt.x / 2);

		    // create particle, try to fit in
		    Particle particle = new Particle(typeChosen, x, y - pt.y);
		    particle.width = pt.x;
		    particle.height = pt.y;

		    // randomize if wanted
		    if (mRandomizeInStripes) { randomizePosInStripe(particle, pt.x); }

		    // no collision computation is done, so add particle without ado!
		    particles.add(particle);
			
		    // move y position to new bottom
		    y -= minSpacing != 0 ? minSpacing : pt.y;
		    
		    particlesCnt++;
		}
	    }
	    while(typeFound);
	    
	    // particles of all stripes filled so far
	    mParticles = new Particle[particles.size()];
	    particles.toArray(mParticles);
	}

	return particlesCnt;
    }

    public void start(float speedPixPerSec, int randomSpeedRange)
    {
	if (mParticles == null || mParticles.length == 0)
	{
	    return;
	}

	mSpeedPixSec = speedPixPerSec;

	if (randomSpeedRange != 0) {
	    for (Particle p : mParticles)
	    {
		if (p.speedAdjust == Integer.MIN_VALUE)
		{
		    // Gives an offset in (-range/2, range/2]. For a range of 10 that is 5 minus 0..9, so
		    // -4..5 px/s.
		    p.speedAdjust = randomSpeedRange/2 - mRandom.nextInt(randomSpeedRange);
		}
	    }
	}

	mStartTime = System.currentTimeMillis();
	
    }

    public void start(float speedPixPerSec)
    {
	start(speedPixPerSec, 0);
    }

    public void pause()
    {
	if (mStartTime != 0l)
	{
	    mPauseTime = System.currentTimeMillis();
	}
    }

    public void resume()
    {
	if (mPauseTime != 0)
	{
	    // Paused time adds up, so update measures motion time with every pause removed.
	    mTimeSpentInPause += System.currentTimeMillis() - mPauseTime;
	    mPauseTime = 0l;
	}
    }
    
    public void stop()
    {
	mStartTime = mPauseTime = mTimeSpentInPause = 0l;
    }

    public void update()
    {
	if (mStartTime == 0l || mPauseTime != 0l)
	{
	    return;
	}

	float floatTimeElapsed;
	// One travel cycle is the rect height plus the tallest type, so a particle can leave fully
	// before it shows again.
	int totalHeight = mMaxTypeHeight + mRectHeight;
	float newPos;

	long currTime = System.currentTimeMillis();
	float time = currTime - mStartTime - mTimeSpentInPause;

	for (Particle p : mParticles)
	{
	    floatTimeElapsed = time / 1000.0f;

	    // distance travelled, wrapped to the total height
	    newPos = (mSpeedPixSec + (p.speedAdjust != Integer.MIN_VALUE ? p.speedAdjust : 0)) * floatTimeElapsed % totalHeight;
	    
	    if (p.y0 + p.height + newPos > mRect.bottom + mMaxTypeHeight)
	    {
		// Past the bottom by more than the tallest type, it reappears from the top, offset by the
		// overshoot.
		p.y = mRect.top + (p.y0 + newPos - (mRect.bottom + mMaxTypeHeight));
		
		// if it's first time we encounter entering bottom edge 
		// of the rectangle, we do additional steps
		if (p.candidateToWrap)
		{
		    int typesCount = mTypeIDs.length;
		    int particleWidth = p.width;
		  
		    // change the image while the particle crosses the edge and isn't visible;
		    // make sure it wouldn't be the same type but different image already
		    if (typesCount > 1)  
		    {
		        int newTypeID;
			// Draws until it gets a different id. The typesCount > 1 guard means another id
			// exists.
			while ((newTypeID = mTypeIDs[mRandom.nextInt(typesCount)]) == p.type) {}
			// after we get new particle ID, let's get it's size
			Point pt = mTypes.get(newTypeID);
			p.type = newTypeID;
			p.width = pt.x;
			p.height = pt.y;
		    }

		    // now randomize X position in the stripe if needed
		    if (mRandomizeInStripes) { randomizePosInStripe(p, particleWidth); } 

		    // we make sure we don't enter here next time until the particle wraps to bottom again
		    p.candidateToWrap = false;
		}
	    }
	    else
	    {
		p.y = p.y0 + newPos;
		p.candidateToWrap = true;
	    }
	}
    }

    /**
     * Moves the particle by a random shift in (-w/2, w/2] and redraws the shift until its centre
     * stays in the same stripe. The starting value of 10000 makes the loop run at least once.
     */
    private void randomizePosInStripe(Particle particle, int particleWidth)
    {
	/* 
	 * this is rather ugly but we ge quite uniform randomness! 
	 * we compute random shift value in current value's stripe!
	 */
	int stripeNum = (int)(particle.x + particleWidth / 2 - mRect.left) / mStripeWidth;
	int stripeStartX = mRect.left + mStripeWidth * stripeNum + (mStripeWidth /2) - particle.width / 2;
	int stripeMiddleShiftX = 10000;

	while ((particle.width / 2 + stripeStartX + stripeMiddleShiftX - mRect.left) / mStripeWidth != stripeNum)
	{
	    stripeMiddleShiftX = mStripeWidth/2 - mRandom.nextInt(mStripeWidth);
	}

	particle.x = stripeStartX + stripeMiddleShiftX;
    }

    public boolean isStarted()
    {
	if (mStartTime != 0l || mPauseTime != 0l)
	{
	    return true;
	}

	return false;
    }

    public boolean isPaused()
    {
	if (mPauseTime != 0)
	{
	    return true;
	}

	return false;
    }
    
    public int getCount()
    {
	return mParticles != null ? mParticles.length : 0;
    }

    public int getTypeCount()
    {
	return mTypes.size();
    }

    public Rect getRect()
    {
	return mRect;
    }

    public float getX(int particle)
    {
	return mParticles[particle].x;
    }

    public float getY(int particle)
    {
	return mParticles[particle].y;
    }

    public int getWidth(int particle)
    {
	return mParticles[particle].width;
    }

    public int getHeight(int particle)
    {
	return mParticles[particle].height;
    }

    public int getTypeOf(int particle)
    {
	return mParticles[particle].type;
    }

    public int getStripeOf(float x)
    {
	return (int)(x - mRect.left) / mStripeWidth;
    }
    
    public int getStripeOf(Particle particle)
    {
	return (int)(particle.x + particle.width / 2 - mRect.left) / mStripeWidth;
    }

    public int getSpacing()
    {
	return mSpacing;
    }

    private void updateTypeVariables()
    {
	// Recomputes the extremes from the current types.
	mMaxTypeHeight = mMaxTypeWidth = 0;
	mMinTypeHeight = 99999;
	Iterator<Integer> it = mTypes.keySet().iterator();
	while (it.hasNext())
	{
	    Point pt = mTypes.get(it.next());
	    mMaxTypeHeight = Math.max(mMaxTypeHeight, pt.y);
	    mMinTypeHeight = Math.min(mMinTypeHeight, pt.y);
	    mMaxTypeWidth = Math.max(mMaxTypeWidth, pt.x);
	}
    }
}
