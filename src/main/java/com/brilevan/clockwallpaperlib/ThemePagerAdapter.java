/*
 * Provides ViewPager pages, one for each theme in a pack. Each page key is a ThemePreview: its
 * view is added to the container, it is loaded with the pack's scale rules, and it is tracked
 * until destroyed or bulk-released. The hide methods remove themes from the list returned by
 * asList and call notifyDataSetChanged, after which getItemPosition drops pages whose theme id is
 * gone. setThemePack must be called before any page is requested.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemePack;
import com.brilevan.sevenartlib.ThemePreview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ThemePagerAdapter extends PagerAdapter {

	/** List of themes. **/
	private List<Theme> mThemeList;

	/** Pack that the theme list comes from. **/
	private ThemePack mThemePack;

	/** List of previews that have not been released. **/
	private final ArrayList<ThemePreview> mUnreleasedPreviews = new ArrayList<ThemePreview>();


	private View.OnClickListener mOnClickListener;

	/**
	 * Sets the theme pack.
	 * 
	 * @param themePack The theme pack.
	 */
	public void setThemePack( final ThemePack themePack ) {
		mThemePack = themePack;
		// The hide methods remove items from this list.
		mThemeList = mThemePack.asList();
	}

	@Override
	public int getCount() {
		return mThemeList != null ? mThemeList.size() : 0;
	}

	@Override
	public boolean isViewFromObject( final View view, final Object object ) {
		// Pages are keyed by ThemePreview, and a page matches a view only when it is the same view
		// object.
		final View previewView = ( (ThemePreview) object ).getView();
		return view == previewView;
	}

	@Override
	public void destroyItem( final ViewGroup container, final int position, final Object object ) {
		final ThemePreview preview = (ThemePreview) object;
		container.removeView( preview.getView() );
		preview.releasePreview();
		// Keeps the tracking list limited to previews that are still live.
		mUnreleasedPreviews.remove( preview );
	}

	@Override
	public int getItemPosition( final Object item ) {
		final ThemePreview preview = (ThemePreview) item;
		final String themeId = preview.getTheme().getThemeId();
		// Any page whose id is still listed reports UNCHANGED, even if its index has moved. For
		// example, hiding the first theme leaves the third theme's page in place.
		for ( final Theme other : mThemeList ) {
			if ( other.getThemeId().equals( themeId ) ) {
				return POSITION_UNCHANGED;
			}
		}
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem( final ViewGroup container, final int position ) {
		Theme theme = mThemeList.get( position );
		ThemePreview preview = theme.createPreview();
		Context context = container.getContext();
		// Scale rules are built from the container's resources each time a page is created.
		preview.loadPreview( context, mThemePack.createScaleRules( context.getResources() ) );
		container.addView( preview.getView() );
		if ( mOnClickListener != null ) {
			preview.getView().setOnClickListener( mOnClickListener );
		}
		mUnreleasedPreviews.add( preview );
		return preview;
	}

	public List<Theme> getThemeList() {
		return mThemeList;
	}

	public void hidePurchasableThemes() {
		final Iterator<Theme> iter = mThemeList.iterator();
		while ( iter.hasNext() ) {
			// A non-null product id marks a purchasable theme.
			if ( iter.next().getProductId() != null ) {
				iter.remove();
			}
		}
		notifyDataSetChanged();
	}

	public void hideTheme( final String themeId ) {
		if ( themeId == null ) {
			return;
		}
		boolean removed = false;
		final Iterator<Theme> iter = mThemeList.iterator();
		while ( iter.hasNext() ) {
			if ( iter.next().getThemeId().equals( themeId ) ) {
				iter.remove();
				removed = true;
				// Only the first theme with a matching id is removed.
				break;
			}
		}
		if ( removed ) {
			notifyDataSetChanged();
		}
	}

	public void hideThemeWithProductId( final String productId ) {
		if ( productId == null ) {
			return;
		}
		boolean removed = false;
		final Iterator<Theme> iter = mThemeList.iterator();
		while ( iter.hasNext() ) {
			final Theme theme = iter.next();
			if ( theme.getProductId() != null && theme.getProductId().equals( productId ) ) {
				iter.remove();
				removed = true;
				break;
			}
		}
		if ( removed ) {
			notifyDataSetChanged();
		}
	}

	public boolean hasVisibleTheme( final String themeId ) {
		for ( Theme theme : mThemeList ) {
			if ( theme.getThemeId().equals( themeId ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Forcefully releases all previews. Should be done when the Activity/Fragment
	 * holding the preview paused for example.
	 */
	public void releasePreviews() {
		for ( ThemePreview preview : mUnreleasedPreviews ) {
			preview.releasePreview();
		}
		// Clearing the list means a later destroyItem finds nothing to remove here.
		mUnreleasedPreviews.clear();
	}

	public void setPreviewOnClickListener( final View.OnClickListener onClickListener ) {
		mOnClickListener = onClickListener;
	}
}
