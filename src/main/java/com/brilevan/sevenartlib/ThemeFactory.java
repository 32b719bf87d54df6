package com.brilevan.sevenartlib;

import android.content.res.Resources;

/**
 * Creates the themes of one theme pack and decides how their bitmaps are scaled.
 */
public abstract class ThemeFactory
{
	/**
	 * Creates the theme described by the given theme file. Null is a hard error for the pack.
	 */
	public abstract Theme create(ThemePackReader.ThemeResource themeResource);

	/**
	 * Scale rules for the bitmaps of this pack's themes. By default a bitmap is upscaled to cover
	 * the screen, as backgrounds need.
	 */
	public ScaleRules createScaleRules(Resources res)
	{
		return new ScaleRules(res);
	}
}
