package com.brilevan.sevenartlib;

import android.content.Context;

import java.util.List;

/**
 * Holds what a theme pack file gives: the pack properties and the list of its theme files.
 */
public abstract class ThemePackReader
{
	/**
	 * One theme of the pack: the xml resource id of its theme file.
	 */
	public static class ThemeResource
	{
		public final int resId;

		public ThemeResource(int nResId)
		{
			resId = nResId;
		}
	}

	protected String mPackId;
	protected String mGroup;
	protected String mTitle;
	protected String mPrefsTitle;
	protected String mPrefsDescription;
	protected String mDescription;
	protected String mAuthorInfo;
	protected boolean mShowPreviewFrame = true;
	protected List<ThemeResource> mThemeResourceList;

	/**
	 * Reads the pack file with the given xml resource id.
	 */
	public abstract void read(Context context, int nXmlResId);

	/**
	 * Reads the pack file from the assets.
	 */
	public abstract void read(Context context, String sAssetName);

	/**
	 * @return the themes in file order, or null if the pack names no theme
	 */
	public List<ThemeResource> getThemeResourceList()
	{
		return mThemeResourceList;
	}

	public String getPackId()
	{
		return mPackId;
	}

	public String getGroup()
	{
		return mGroup;
	}

	public boolean isShowPreviewFrameEnabled()
	{
		return mShowPreviewFrame;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getPrefsTitle()
	{
		return mPrefsTitle;
	}

	public String getPrefsDescription()
	{
		return mPrefsDescription;
	}

	public String getDescription()
	{
		return mDescription;
	}

	public String getAuthorInfo()
	{
		return mAuthorInfo;
	}
}
