/*
 * Builds a pack of themes from metadata. Each load reads the pack through the reader, asks the
 * factory to create one Theme per listed resource, and reads each theme's basic properties before
 * storing the list. Lookups, counts and copies work on that stored list and return empty results
 * until a load succeeds. loadTheme and releaseTheme find a theme by id and then load or free its
 * resources; loading uses scale rules that the factory makes from the app resources. Pack
 * attributes such as title and group come straight from the reader.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of related themes with some common attributes such as 
 * GROUP NAME.
 */
public class ThemePack
{
	private static final String TAG = "ThemePack";
	
	//-- Objects  ---------------------------------------------------------------------------
	
	private final BasicThemePackReader mReader;
	private final ThemeFactory mFactory;
	
	//-- Variables  -------------------------------------------------------------------------
	
	private ArrayList<Theme> mThemeList;

	//-- Constructors  ----------------------------------------------------------------------
	
	public ThemePack(final ThemeFactory themeFactory)
	{
		mFactory = themeFactory;
		
		mReader = new BasicThemePackReader();
	}

	//-- Public methods  --------------------------------------------------------------------
	
	public boolean load(Context context, int nThemePackResId)
	{
		mReader.read(context, nThemePackResId);
		
		return performLoading(context);
	}
	
	public boolean load(Context context, String sThemePackAssetName)
	{
		mReader.read(context, sThemePackAssetName);
		
		return performLoading(context);
	}

	/**
	 * Builds into a local list and assigns it only after every theme has passed, so a failed read
	 * keeps any earlier list; a null resource list also leaves the current list as it was and
	 * counts as success.
	 */
	private boolean performLoading(Context context)
	{
		List<ThemePackReader.ThemeResource> tl = mReader.getThemeResourceList(); 
		if(null == tl)
		{
			// OK, there is NO theme metadata specified
			return true;
		}

		ArrayList<Theme> themeList = new ArrayList<Theme>(); 
		for(final ThemePackReader.ThemeResource themeRes : tl)
		{
			// A null from the factory is treated as a setup error and thrown, rather than reported
			// as false.
			Theme t = mFactory.create(themeRes);
			if(null == t)
			{
				throw new RuntimeException("factory failed to create theme by resource: " + themeRes.resId);
			}
			if(!t.readBasicProperties(context))
			{
				Log.d(TAG, "failed to read theme basic properties. id=" + themeRes.resId);

				// parsing failed
				return false;
			}
			
			themeList.add(t);
		}
		
		mThemeList = themeList;
		
		// OK
		return true;
	}
	
	public Theme loadTheme(final Context context, final String sThemeId)
	{
		Theme t = getThemeById(sThemeId);
		if(null == t)
		{
			Log.d(TAG, "failed to load theme '" + sThemeId + "' => not found in pack");
			return null;
		}
		
		// Scale rules are made fresh on each call from the resources passed in through the
		// context.
		ScaleRules scaleRules = createScaleRules(context.getResources());
		// On failure null is returned, the same result as for an unknown id.
		if(!t.loadResources(context, scaleRules))
		{
			return null;
		}

		return t;
	}
	
	public void releaseTheme(final String sThemeId)
	{
		Theme t = getThemeById(sThemeId);
		if(null == t)
		{
			Log.d(TAG, "failed to release theme '" + sThemeId + "' => not found in pack");
			return;
		}
		
		t.releaseResources();
	}

	//-- Public methods  --------------------------------------------------------------------
	
	public String getId()
	{
		return mReader.getPackId();
	}
	
	public String getGroup()
	{
		return mReader.getGroup();
	}
	
	public ScaleRules createScaleRules(final Resources res)
	{
		return mFactory.createScaleRules(res);
	}
	
	public boolean isShowPreviewFrameEnabled()
	{
		return mReader.isShowPreviewFrameEnabled();
	}
	
	public String getTitle()
	{
		return mReader.getTitle();
	}
	
	public String getPrefsTitle()
	{
		return mReader.getPrefsTitle();
	}
	
	public String getPrefsDescription()
	{
		return mReader.getPrefsDescription();
	}
	
	public String getDescription()
	{
		return mReader.getDescription();
	}
	
	public String getAuthorInfo()
	{
		return mReader.getAuthorInfo();
	}
	
	public int getCount()
	{
		return (mThemeList != null ? mThemeList.size() : 0);
	}	
	
	public Theme getThemeAt(int nIdx)
	{
		// Returns null before loading; after loading, an index outside 0..count-1 throws from the
		// list.
		return (mThemeList != null ? mThemeList.get(nIdx) : null);
	}
	
	public Theme getThemeById(final String sThemeId)
	{
		// A null id or an unloaded pack yields null; with duplicate ids the first match in pack
		// order wins.
		if((null == mThemeList) || (null == sThemeId))
		{
			return null;
		}
		
		for(final Theme t : mThemeList)
		{
			if(sThemeId.equals(t.getThemeId()))
			{
				return t;
			}
		}
		
		return null;
	}

	public int getIndexOf(final String sThemeId)
	{
		if((null == mThemeList) || (null == sThemeId))
		{
			return -1;
		}
		
		int nIdx = 0;
		for(final Theme t : mThemeList)
		{
			if(t.getThemeId().equals(sThemeId))
			{
				return nIdx;
			}
			
			nIdx++;
		}
		
		return -1;
	}
	
	public int getIndexOfFirstPurchasable()
	{
		if(null == mThemeList)
		{
			return -1;
		}
		
		int nIdx = 0;
		for(final Theme t : mThemeList)
		{
			// TextUtils.isEmpty counts both a null and an empty product id as not purchasable.
			if(!TextUtils.isEmpty(t.getProductId()))
			{
				return nIdx;
			}
			
			nIdx++;
		}
		
		return -1;
	}

	public List<Theme> asList()
	{
		if(null == mThemeList)
		{
			return new ArrayList<Theme>();
		}
		
		// Returns a new list on each call, so callers can change it without affecting the pack;
		// the Theme objects themselves are shared.
		return new ArrayList<Theme>(mThemeList);
	}
}
