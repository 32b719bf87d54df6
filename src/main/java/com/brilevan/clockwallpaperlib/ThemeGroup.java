/*
 * Combines several theme packs into one composite theme. Each pack fills one slot of the render
 * stack with its active theme and a visibility flag, and render, screen-size, offset and touch
 * events are passed to those themes in slot order. setPackList must run first: it sizes the
 * parallel arrays and gives each slot its pack's first theme. Loading and releasing go through the
 * packs' loadTheme/releaseTheme, and in keep-only-visible mode hidden slots are released and
 * reloaded with the context cached at the last load. In preview mode a settings hint is drawn
 * after the themes' backgrounds, and once it fades its hidden state is stored in the default
 * shared preferences.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemePack;

public class ThemeGroup extends AbstractTheme {

	public static final int DOUBLE_CLICK_TIME = 500;

	private static final String TAG = "ThemeGroup";

	private boolean mKeepOnlyVisibleLoaded = true;

	/**
	 * Indexed in step with mRenderStack and mIsThemeVisible; slot i of each array refers to the
	 * same pack.
	 */
	private ThemePack mPackList[];

	// this array always has one entry per theme pack: the active theme of that pack
	private Theme mRenderStack[];

	/**
	 * All true after setPackList. The render loops skip false slots, but when
	 * mKeepOnlyVisibleLoaded is false a hidden slot still gets its resources loaded.
	 */
	private boolean mIsThemeVisible[];

	private boolean mPreviewModeActive;

	private GestureListener mGestureListener;

	private long mLastTouchTime;
	private int mAreaClickCount;

	/**
	 * Set in performResourceLoading to a 60 dp square at the top-left corner, e.g. 120 by 120 px
	 * at density 2.0.
	 */
	private final RectF mAcceptDoubleClickArea = new RectF();

	/**
	 * Static, so it is shared by every instance, and each new ThemeGroup resets it to true.
	 */
	public static boolean mDoubleTapOpensSettings = true;

	public static ThemeGroup mThemeGroup;

	private SettingsHintTheme mSettingsHint;
	private Intent mSettingsIntent;
	/**
	 * Set by performResourceLoading and cleared by performResourceReleasing; while it is null,
	 * setChildVisible cannot reload a theme and updateSettingsHintVisibility hides the hint.
	 */
	private Context mCachedContext;
	private boolean mRenderSettingsHint;

	public ThemeGroup() {
		mDoubleTapOpensSettings = true;
	}

	public void setKeepResourcesLoadedOnlyForVisibleThemesEnabled( boolean enabled ) {
		mKeepOnlyVisibleLoaded = enabled;
	}

	public boolean isKeepResourcesLoadedOnlyForVisibleThemesEnabled() {
		return mKeepOnlyVisibleLoaded;
	}

	/**
	 * Every pack must hold at least one theme, because index 0 becomes its default active theme; a
	 * null list throws before any field changes.
	 */
	public synchronized void setPackList( ThemePack list[] ) {
		if ( list == null ) {
			throw new IllegalArgumentException( "null list passed" );
		}

		mPackList = list;

		mRenderStack = new Theme[ mPackList.length ];

		mIsThemeVisible = new boolean[ mPackList.length ];

		// populate render stack with default themes
		int currentIndex = 0;
		for ( ThemePack pack : list ) {
			mRenderStack[ currentIndex ] = pack.getThemeAt( 0 );
			mIsThemeVisible[ currentIndex ] = true;
			currentIndex++;
		}
	}

	public synchronized ThemePack getPackAt( int index ) {
		return mPackList[ index ];
	}

	public synchronized int getChildCount() {
		return mPackList != null ? mPackList.length : 0;
	}

	public synchronized boolean setActiveTheme( Context context,
			int childIndex, String themeId ) {
		return setActiveTheme( context, childIndex, themeId, true );
	}

	/**
	 * With loadResources the old theme is released before the new one loads. For example,
	 * switching slot 1 from "a" to "b" releases "a" first; if "b" is not found, "a" is loaded
	 * again and the slot keeps its old Theme object. Without loadResources the theme is only
	 * looked up by id, and its resources are left as they are.
	 */
	public synchronized boolean setActiveTheme( Context context,
			int childIndex, String themeId, boolean loadResources ) {
		if ( mPackList == null ) {
			throw new IndexOutOfBoundsException();
		}

		if ( themeId == null ) {
			Log.d( TAG, "notice: null themeId passed" );
			return false;
		}

		Theme newTheme;

		if ( loadResources ) {

			// childIndex is not range-checked here, so a bad index throws
			// ArrayIndexOutOfBoundsException.
			Theme oldTheme = mRenderStack[ childIndex ];

			String oldThemeId = oldTheme.getThemeId();
			// Only skipped when the id matches and resources are loaded, so re-setting the same id
			// on an unloaded theme reloads it.
			if ( oldThemeId != null && themeId.equals( oldThemeId ) && oldTheme.resourcesAreLoaded() ) {
				Log.d( TAG, "Ignoring attempt to set the same theme: " + oldThemeId );
				return false;
			}

			// release the old theme before loading the new one
			mPackList[ childIndex ].releaseTheme( oldThemeId );
			newTheme = mPackList[ childIndex ].loadTheme( context, themeId );

			if ( newTheme == null ) {
				Log.d( TAG, "Theme '" + themeId
						+ "' not found, reloading resources of current one" );
				// restore resources of the current theme
				mPackList[ childIndex ].loadTheme( context, oldThemeId );
				return false;
			}

			// here theme exists for sure!
			newTheme.onScreenSizeChanged( getScreenWidth(), getScreenHeight() );
		} else {
			newTheme = mPackList[ childIndex ].getThemeById( themeId );
			if ( newTheme == null ) {
				return false;
			}
		}

		mRenderStack[ childIndex ] = newTheme; // this assignment should be executed atomically for synchronization purposes
		return true;
	}

	// returns active theme
	public synchronized Theme getActiveTheme( int childIndex ) {
		return mRenderStack != null && childIndex < mRenderStack.length
				&& childIndex >= 0 ? mRenderStack[ childIndex ] : null;
	}

	public synchronized void setChildVisible( int index, boolean visible ) {
		if ( mIsThemeVisible == null ) {
			throw new IndexOutOfBoundsException();
		}

		// Returning early keeps a repeated call from loading or releasing the theme twice.
		if ( mIsThemeVisible[ index ] == visible ) {
			return;
		}

		mIsThemeVisible[ index ] = visible;

		if ( mKeepOnlyVisibleLoaded ) {
			// Before the first resource load there is no cached context, so nothing is loaded
			// here; performResourceLoading later loads every visible slot.
			if ( visible && mCachedContext != null && !mRenderStack[ index ].resourcesAreLoaded() ) {
				Theme theme = mPackList[ index ].loadTheme( mCachedContext, mRenderStack[ index ].getThemeId() );
				if ( theme != null ) {
					theme.onScreenSizeChanged( getScreenWidth(), getScreenHeight() );
				}
			}

			if ( !visible && mRenderStack[ index ].resourcesAreLoaded() ) {
				mPackList[ index ].releaseTheme( mRenderStack[ index ].getThemeId() );
			}
		}
	}

	public synchronized boolean isChildVisible( int index ) {
		return mIsThemeVisible != null && index < mIsThemeVisible.length
				&& index >= 0 ? mIsThemeVisible[ index ]
						: false;
	}

	public synchronized void setPreviewModeActive( boolean active ) {
		mPreviewModeActive = active;
		updateSettingsHintVisibility();
	}

	public void setGestureListener( GestureListener listener ) {
		mGestureListener = listener;
	}

	public boolean isInPreviewMode() {
		return mPreviewModeActive;
	}

	@Override
	public boolean readBasicProperties( Context context ) {
		return true;
	}

	@Override
	public String getThemeId() {
		// Includes hashCode, so the id varies from one instance to another.
		return "theme_group" + hashCode();
	}

	@Override
	protected Rect performResourceLoading( Context context, ScaleRules rules ) {

		// setPackList has not been called yet.
		if ( mRenderStack == null ) {
			Log.d( TAG, "theme list is empty, nothing to load" );
			return null;
		}

		int canvasWidth = 0;
		int currentIndex = 0;
		Theme firstVisibleThemeFound = null;
		for ( Theme themeToLoad : mRenderStack ) {
			// In keep-only-visible mode only visible slots load; otherwise every slot does. One
			// failed load aborts with null, and slots loaded earlier stay loaded.
			if ( !mKeepOnlyVisibleLoaded || mIsThemeVisible[ currentIndex ] ) {
				// don't release theme as we're probably loading it for the first time
				Theme newTheme =
						mPackList[ currentIndex ].loadTheme( context, themeToLoad.getThemeId() );
				if ( newTheme == null ) {
					Log.d( TAG, "failed to load theme resources! id: "
							+ themeToLoad.getThemeId() );
					return null;
				}

				// The first loaded slot sets the group's canvas width. With slots [hidden, visible
				// 720, visible 1080] in keep-only-visible mode, the width is 720.
				if ( firstVisibleThemeFound == null ) {
					firstVisibleThemeFound = themeToLoad;
				}
			}

			currentIndex++;
		}

		if ( mSettingsHint != null ) {
			boolean success = mSettingsHint.loadResources( context, rules );
			// A failed hint load does not fail the group; the hint is dropped instead.
			if ( !success ) {
				Log.d( TAG, "Warning! Failed to load resources of settings hint, not showing it" );
				mSettingsHint = null;
			}
		}

		canvasWidth =
				firstVisibleThemeFound != null ? firstVisibleThemeFound.getCanvasWidth() : 0;
				if ( firstVisibleThemeFound == null ) {
					Log.d( TAG, "unable to set theme group canvas rect: no visible themes" );
				}

				mCachedContext = context;

				float density = context.getResources().getDisplayMetrics().density;
				mAcceptDoubleClickArea.set( 0, 0, 60 * density, 60 * density );

				updateSettingsHintVisibility();
				// Height is fixed at 10. A zero width, meaning no slot was loaded, returns null.
				return canvasWidth != 0 ? new Rect( 0, 0, canvasWidth,
						10 ) : null;
	}

	@Override
	protected void performResourceReleasing() {
		// Releases every slot's theme, whether visible or not.
		if ( mRenderStack != null ) {
			int currentIndex = 0;
			for ( Theme t : mRenderStack ) {
				mPackList[ currentIndex++ ].releaseTheme( t.getThemeId() );
			}
			mCachedContext = null;
		}

		if ( mSettingsHint != null ) {
			mSettingsHint.releaseResources();
		}
	}

	@Override
	public synchronized void renderForeground( Canvas canvas, int timeLeftFromLastFrame ) {
		int currentIndex = 0;
		for ( Theme t : mRenderStack ) {
			if ( mIsThemeVisible[ currentIndex++ ] ) {
				t.renderForeground( canvas, timeLeftFromLastFrame );
			}
		}
	}

	@Override
	public synchronized void renderBackground( Canvas canvas, int timeLeftFromLastFrame ) {

		int currentIndex = 0;
		for ( Theme t : mRenderStack ) {
			if ( mIsThemeVisible[ currentIndex++ ] ) {
				t.renderBackground( canvas, timeLeftFromLastFrame );
			}
		}

		// Drawn after all theme backgrounds. When the hint stops being visible, it is dropped and
		// its hidden state is stored, so setupSettingsHint will not create it again.
		if ( isSettingsHintVisible() ) {
			mSettingsHint.renderBackground( canvas, timeLeftFromLastFrame );
			if ( !mSettingsHint.isHintVisible() ) {
				mSettingsHint = null;

				// hide hint forever because it has disappeared
				PreferenceManager.getDefaultSharedPreferences( mCachedContext ).edit().putString( SevenArtWallpaper.KEY_SETTINGS_HINT_STATE, SevenArtWallpaper.HINT_HIDDEN_VALUE ).commit();
			}
		}
	}

	// return true if at least one theme needs it
	@Override
	public synchronized boolean isResourcesUpdateNeeded( Context context ) {
		if ( super.isResourcesUpdateNeeded( context ) ) {
			return true;
		}

		int currentIndex = 0;
		for ( Theme t : mRenderStack ) {
			// only check theme resources if it's visible
			if ( !mKeepOnlyVisibleLoaded || mIsThemeVisible[ currentIndex++ ] ) {
				if ( t.isResourcesUpdateNeeded( context ) ) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public synchronized void onScreenSizeChanged( int screenWidth, int screenHeight ) {
		// The size goes to every slot, hidden ones too, so a theme shown later already has the
		// current size.
		super.onScreenSizeChanged( screenWidth, screenHeight, true );
		for ( Theme t : mRenderStack ) {
			t.onScreenSizeChanged( screenWidth, screenHeight );
		}
		if ( mSettingsHint != null ) {
			mSettingsHint.onScreenSizeChanged( screenWidth, screenHeight );
		}
	}

	@Override
	public synchronized void onBackgroundOffsetsChanged( float xOffset, float yOffset, float xOffsetStep, float yOffsetStep ) {
		for ( Theme t : mRenderStack ) {
			t.onBackgroundOffsetsChanged( xOffset, yOffset, xOffsetStep,
					yOffsetStep );
		}
	}

	@Override
	public void onTouchDown( float x, float y ) {

		// Touch-down is passed to every slot, including hidden ones.
		for ( Theme t : mRenderStack ) {
			t.onTouchDown( x, y );
		}
	}

	@Override
	public void onTouchUp( float x, float y ) {

		for ( Theme t : mRenderStack ) {
			t.onTouchUp( x, y );
		}

		// Touch-up is the only touch event the hint receives.
		if ( mSettingsHint != null ) {
			mSettingsHint.onTouchUp( x, y );
		}
	}

	@Override
	public void onTouchMove( float x, float y ) {
		for ( Theme t : mRenderStack ) {
			t.onTouchMove( x, y );
		}
	}

	public interface GestureListener {
		public void onDoubleTap( float x, float y );
	}

	/**
	 * A null preferences object always creates the hint. It must be called before
	 * performResourceLoading, or the hint's resources are never loaded.
	 */
	public void setupSettingsHint( SharedPreferences preferences ) {
		if ( preferences != null ) {
			String hintState = preferences.getString( SevenArtWallpaper.KEY_SETTINGS_HINT_STATE, "" );
			if ( hintState.equals( SevenArtWallpaper.HINT_HIDDEN_VALUE ) ) {
				return; //don't create settings hint window
			}
		}

		mSettingsHint = new SettingsHintTheme( R.xml.settings_hint );
	}

	/**
	 * Shown only in preview mode, after a load has cached the context, and when the stored state
	 * equals the show value. Any other stored state leaves the current flag unchanged.
	 */
	public void updateSettingsHintVisibility() {
		if ( mSettingsHint == null || mCachedContext == null || !mPreviewModeActive ) {
			setSettingsHintVisible( false );
		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( mCachedContext );
			String hintState = prefs.getString( SevenArtWallpaper.KEY_SETTINGS_HINT_STATE, null );

			if ( SevenArtWallpaper.HINT_SHOW_VALUE.equals( hintState ) ) {
				setSettingsHintVisible( true );
			}
		}
	}

	public void setSettingsHintVisible( boolean visible ) {
		mRenderSettingsHint = visible;
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context. The
	 * intent must be non-null.
	 */
	public void setSettingsIntent( Intent intent ) {
		mSettingsIntent = intent;
		mSettingsIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	}

	public void setDoubleTapOpensSettingsEnabled( boolean enabled ) {
		mDoubleTapOpensSettings = enabled;
	}

	public boolean isDoubleTapOpensSettingsEnabled() {
		return mDoubleTapOpensSettings;
	}

	public boolean isSettingsHintVisible() {
		// The hint renders only when double-tap settings is enabled, a hint object exists and the
		// visibility flag is set.
		return mDoubleTapOpensSettings && mSettingsHint != null
				&& mRenderSettingsHint;
	}

	public Theme getSettingsHint() {
		return mSettingsHint;
	}
}
