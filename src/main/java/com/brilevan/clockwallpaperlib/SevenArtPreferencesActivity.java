package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.brilevan.recommendedappslib.RecommendedAppsProvider;
import com.brilevan.sevenartlib.ExternalAppLauncher;
import com.brilevan.sevenartlib.PreferenceActivityExtender;
import com.brilevan.sevenartlib.ThemePack;

import java.util.ArrayList;
import java.util.List;

/**
 * This is Activity that handle preferences of some theme pack (or several packs).
 * You use this activity by implementing custom activity class that extends it, you only need to overriding several
 * methods:
 * 
 * <li> {@link #getApplicationConfig()} - that lets you set various options related to current theme pack or
 * theme pack group
 * 
 * 
 */
public abstract class SevenArtPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, RecommendedAppsProvider.OnlineSyncFinishedListener, Preference.OnPreferenceClickListener {
    /* Constants */
	public static String KEY_Signature64 = "EMPTY";
	protected static final String TAG = "WallpaperSettings";
	public static final String KEY_DOUBLE_TAP_OPENS_PREFS = "pref_key_double_tap_prefs";
	public static final String KEY_SMOOTH_SECONDS = "pref_key_smooth_secs";
	
	public static final String KEY_FIRST_START = "pref_key_first_start";
	public static final String KEY_RATE_APP_LINK_VISITED = "pref_key_rate_app_visited";
	private static final String PREF_KEY_SOCIAL = "pref_key_social";
	public static final String KEY_BILLING_FIRST_START = "pref_key_billing_first_start";
	
	
	protected static final int SELECT_THEME_REQUEST = 27, SELECT_ABOUT_REQUEST = 123;
	/**
	 * Settings headers/ items order
	 */
    private static final int RATE_US_ITEM_ORDER = 0, FACEBOOK_ITEM_ORDER = 1, GPLUS_ITEM_ORDER = 2;
    
    /**
     * Gate for the double-tap launch in the gesture listeners. It is true at class load, false
     * from onCreate until onPostCreate, and set false by a listener just before it launches.
     * Repeated taps start no second copy until the new screen reaches onPostCreate.
     */
    public static boolean bOnPostCreate = true; 
    
    /**
     * Set true just before this activity opens one of its own screens, so onUserLeaveHint does not
     * finish it. Reset in onCreate and when that screen returns.
     */
    private boolean bOnClick = false;
	
	
	/* Variable declarations */
	private SparseArray<PreferenceActivityExtender> mExtenders;
	private SparseIntArray mExtenderFirstPrefIds;
	private PreferenceCategory mRecommendedCategory;
	private RecommendedAppsProvider mRecAppsProvider;
	private ServiceBasedActivityHelper mServiceActivityHelper;
	private PreferenceScreen mAdvancedSettingsScreen;
	
	/* Some handlers & runners */
	private Handler mHandle_1 = null, mHandle_2 = null;
	/**
	 * Drops the handler reference once the delayed post has run. Any exception is swallowed,
	 * including a null handler.
	 */
	private Runnable rACTION_1 = new Runnable() { public void run() {
		try {
			mHandle_1.removeCallbacks(rACTION_1);    	 
			mHandle_1 = null; 
		} catch (Exception e) {}
	  } };
	private Runnable rACTION_2 = new Runnable() { public void run() { 
		try {
			mHandle_2.removeCallbacks(rACTION_2);
			mHandle_2 = null;  	  
		} catch (Exception e) {}
	  } };
    private void Launch_ACTION_1(int intDelay) {
    	mHandle_1 = new Handler();
    	mHandle_1.postDelayed(rACTION_1, intDelay);
    }
    private void Launch_ACTION_2(int intDelay) {
    	mHandle_2 = new Handler();
    	mHandle_2.postDelayed(rACTION_2, intDelay);
    }

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		if (preference != null && preference instanceof PreferenceScreen) {
			PreferenceScreen childScreen = (PreferenceScreen) preference;
			//give the nested screen dialog the same background as this activity
			if (childScreen.getDialog() != null) {
				// newDrawable gives the nested screen's dialog its own drawable copy rather than
				// the same instance this window uses.
				childScreen.getDialog().getWindow().getDecorView()
						.setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState()
						.newDrawable());
			}
		}
		return false;
	}
    
    /**
     * Subclasses may override this method to create additional preference setting groups.
     * Note that you may return <code>null</code> value to indicate that no additional groups should exists.
     * @return
     * 
     */
    protected List<PreferenceActivityExtender> createExtenders() { return null; }
    
    /**
     * This method is called within {@link #onCreate} method.
     * @return Application configuration used to create settings screen.
     */
    protected abstract AppConfig getApplicationConfig();
    
    /**
     * This method is called within {@link #onCreate} method. Override this if you want custom order of theme packs
     * on this list. The array length must be equal to the registered pack count and all indexes must be valid.
     * @return null or array of theme pack indexes (see {@link ThemeGroup#getPackList()}
     */
    protected int[] getCustomPackOrderIndexes() { return null; }
    
    /**
     * This method is called within {@link #onCreate} method. Override this if you want allow this activity create
     * even if appropriate service is not running and no packs exists in ThemeGroup instance. Note that if you do this,
     * then you later need to check that packs exists before obtaining them by {@link ServiceBasedActivityHelper#getPackList()}.
     *
     */
    protected boolean isExpectingServiceWithNoRegisteredPacks() { return false; }
    
    /**
     * Always returns a non-null, mutable list, so setupExtenders can append subclass and bottom
     * extenders to it.
     */
    protected List<PreferenceActivityExtender> createDefaultExtenders(AppConfig config) {
    	ArrayList<PreferenceActivityExtender> result = new ArrayList<PreferenceActivityExtender>();
    	if (config.usesDoubleTapToOpenSettings) {
    		result.add(new OpenPreferencesConfigExtender());
    	}
    	if (config.isClockWallpaper) {
    		result.add(new SmoothSecondsExtender());
    	}
    	
    	return result;
    }

    
  
    /**
     * Returns null unless push notifications are supported; setupExtenders treats null as "nothing
     * to add".
     */
    protected List<PreferenceActivityExtender> createDefaultExtendersBottom(AppConfig config) {
    	ArrayList<PreferenceActivityExtender> result = null;
    	if (config.supportsPushNotifications) {
    		result = new ArrayList<PreferenceActivityExtender>();
    		result.add(new PushNotificationsExtender());
    	}
    	return result;
    } 

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String gaPageView = null;
		
			// Called only for preferences whose listener is this activity. Every branch returns
			// true, so every such click counts as handled.
			if (preference.getKey().equals("pref_key_facebook_link")) {
			ExternalAppLauncher.openFacebookPage(this, "100000000001");
			gaPageView = "/facebookLinkInSettings";
		} else if (preference.getKey().equals("pref_key_googleplus_link")) {
			ExternalAppLauncher.openGooglePlusPage(this, "100000000000000000001");
			gaPageView = "/googlePlusLinkInSettings";
		} else if (preference.getKey().equals("pref_key_twitter_link")) {
			ExternalAppLauncher.openTwitterPage(this, "examplestudio");
			gaPageView = "/twitterLinkInSettings";
		} else if (preference.getKey().equals("pref_key_rate_app_link")) {
			ExternalAppLauncher.openAppMarketPage(this);
			// The persisted flag keeps appendSocialItems from adding the rate item on later
			// creates. The removal below only affects the screen now shown.
			markRateUsLinkClicked(this);
			hideRateUsPreference(preference);
			gaPageView = "/rateThisAppLinkInSettings";
		} else if (preference.getKey().equals("pref_key_all_apps_link")) {
			ExternalAppLauncher.openAllSevenArtAppsMarketPage(this);
			gaPageView = "/allOurAppsLinkInSettings";
		}
		
		if (gaPageView != null) {
			this.mServiceActivityHelper.trackAnalyticsPageView(gaPageView);
		}
		
		return true;
	}

	
	/**
	 * Removes rate preference from screen, it's called after user click rate us link
	 * @param preferenceToRemove preference that will be removed
	 */
	private void hideRateUsPreference(Preference preferenceToRemove) {
		// Found by key. It is null when showSocialItemsEnabled was false and the category was
		// never added.
		PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference(PREF_KEY_SOCIAL);
		
		if (category == null) {
			Log.d(TAG, "failed to remove rate preference, social category not found");
			return;
		}
		
		category.removePreference(preferenceToRemove);
	}
	
	public static void markRateUsLinkClicked(Context context) {
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
		sp.putBoolean(KEY_RATE_APP_LINK_VISITED, true);
		sp.apply();
	}	
	/**
	 * Checks only for presence, so any stored value, even false, counts as visited.
	 */
	public static boolean isRateAppLinkVisited(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).contains(KEY_RATE_APP_LINK_VISITED);
	}
	
	/**
	 * Builds the whole screen in display order: themes, extenders, recommended apps, social,
	 * about. If the helper cannot be created, it returns before any screen is set or the
	 * preference listener is registered.
	 */
	private void FinalPartOfCreate(){
		mScreen = this.getPreferenceManager().createPreferenceScreen(this);
		mScreen.setOrderingAsAdded(true);
		mScreen.setKey("tightly");
		
		mServiceActivityHelper = ServiceBasedActivityHelper.create(this, this.isExpectingServiceWithNoRegisteredPacks());
		if (mServiceActivityHelper == null) {
			return;
		}
		mServiceActivityHelper.trackAnalyticsPageView("/settingsScreen");
		List<ThemePack> packList = mServiceActivityHelper.getPackList();
		int packCount = packList.size();
		
		int[] customOrderIndexes = this.getCustomPackOrderIndexes();
		if (customOrderIndexes != null) {
			// Only the length is checked. An out-of-range index throws from packList.get. A
			// duplicate index lists that pack twice and leaves another out.
			if (customOrderIndexes.length != packCount) {
				throw new RuntimeException("pack order indexes count must be equal to registered pack count: " + packCount);
			}
		}
				
		for (int packListIndex = 0; packListIndex < packCount; packListIndex++) {
			final ThemePack TP;
			
			if (customOrderIndexes != null) {
				int realIndex = customOrderIndexes[packListIndex];
				TP = packList.get(realIndex);
			} else {
				TP = packList.get(packListIndex);
			}
			
			// A pack with 0 or 1 themes gets no entry. If every pack is skipped, no theme category
			// is created.
			if (TP.getCount() <= 1) {
				//this pack has only one theme, so do not provide selection
				continue;
			}
			
			// Created once, and its key comes from the first pack that has more than one theme.
			if (themeCategory == null) {
				themeCategory = new PreferenceCategory(this);
				themeCategory.setTitle(R.string.theme_category_pref_title);
				themeCategory.setKey("themeCategory" + TP.getId());
				mScreen.addPreference(themeCategory);
			}
			// The anonymous preference captures the final TP, so each entry opens its own pack by
			// id.
			Preference prefSelectTheme = new Preference(this) {
				{
					setKey(TP.getId());
					setTitle(TP.getPrefsTitle());
					setSummary(TP.getPrefsDescription());
				}
				@Override
				protected void onClick() {
					// Must be set before startActivityForResult, because leaving for the new
					// screen triggers onUserLeaveHint.
					bOnClick = true;
					Intent intent = new Intent(SevenArtPreferencesActivity.this, SelectThemeActivity.class);
					intent.putExtra(SelectThemeActivity.EXTRA_PACK_ID, TP.getId());
					startActivityForResult(intent, SELECT_THEME_REQUEST);
				}
			};
	    	themeCategory.addPreference(prefSelectTheme);
		}
	
    	AppConfig config = getApplicationConfig();
    	
    	// A static field, so the config of the most recently created instance wins. It is assigned
    	// before the extenders are built.
    	KEY_Signature64 = config.keySignature64;
    	
    	setupExtenders(mScreen, config);
    	
    	if (config.recommendedAppsDescriptor != null) {   	
        	// A value of 0 or less falls back to the library list. For example, 0 uses
        	// R.raw.default_rec_apps, and 5 uses resource 5.
        	int recommendedDefaultId = config.recommendedAppsDefaultResId 
        			> 0 ? config.recommendedAppsDefaultResId : R.raw.default_rec_apps;
        	
        	this.mRecAppsProvider = new RecommendedAppsProvider(this, config.recommendedAppsDescriptor);
        	this.mRecAppsProvider.setOnlineSyncFinishedListener(this);
        	this.mRecAppsProvider.loadApps(recommendedDefaultId);
        	
        	// updateRecommendedApps needs this category and the provider in place, so both exist
        	// before the first update call.
        	mRecommendedCategory = new PreferenceCategory(this);
        	mScreen.addPreference(mRecommendedCategory);
        	mRecommendedCategory.setTitle(R.string.recommended_category_pref_title);
        	mRecommendedCategory.setKey("RecommendedCategory");
        	
        	updateRecommendedApps();
        	
        	// Online sync starts last, so onOnlineSyncFinished finds the category already filled
        	// with the default list.
        	this.mRecAppsProvider.startOnlineSync();
        	
        }
    	
    	if (config.showSocialItemsEnabled) {
	    	PreferenceCategory socialCategory = new PreferenceCategory(this);
	    	socialCategory.setKey(PREF_KEY_SOCIAL);
	    	socialCategory.setTitle(R.string.social_category_title);
	    	mScreen.addPreference(socialCategory);
	    	appendSocialItems(socialCategory);
    	}
    	
    	//put an "about" header in a category
    	PreferenceCategory category = new PreferenceCategory(this);
    	mScreen.addPreference(category);
    	Preference aboutItem = new Preference(this) {
    		{
    			setKey("pref_key_about");
    			setTitle(R.string.about_pref_title);
    		}
			@Override
			protected void onClick() {
				bOnClick = true;
				Intent intent = new Intent(SevenArtPreferencesActivity.this, AboutActivity.class);
				startActivityForResult(intent, SELECT_ABOUT_REQUEST);
			}
    	};
    	category.addPreference(aboutItem);
    	
    	this.setPreferenceScreen(mScreen);
    	
    	//Register this activity as preference change listener so the extenders are notified about changes.
    	SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();    	
    	// onDestroy unregisters unconditionally. That is a no-op when the early return above
    	// skipped this registration.
    	prefs.registerOnSharedPreferenceChangeListener(this);  	
    	
    	// Any value other than "hide", including a missing key, is overwritten with "show".
    	if (!prefs.getString(SevenArtWallpaper.KEY_SETTINGS_HINT_STATE, "").equals(SevenArtWallpaper.HINT_HIDDEN_VALUE))
	    	prefs.edit().putString(SevenArtWallpaper.KEY_SETTINGS_HINT_STATE, SevenArtWallpaper.HINT_SHOW_VALUE).apply();
	}
    
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onContentChanged();
		// Selecting row 1 at 100 ms and row 0 at 166 ms leaves the list at the top once these
		// posts run.
		Handler secondRowHandler = new Handler();
    	secondRowHandler.postDelayed(new Runnable() { public void run() {
    		getListView().setSelection(1);
    	} }, 100);
		Handler firstRowHandler = new Handler();
    	firstRowHandler.postDelayed(new Runnable() { public void run() {
    		getListView().setSelection(0);
    	} }, 166);
		// Re-enables the double-tap launch now that this screen has finished creating.
		bOnPostCreate = true;
	}    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bOnClick = false; 
		// Blocks double-tap launches while this screen is being built.
		bOnPostCreate = false;
		FinalPartOfCreate();
	}
    
	/**
	 * Extender order is default, then subclass, then bottom. Null entries are skipped. The
	 * advanced screen, if created, is appended to the root after all extenders.
	 */
	private void setupExtenders(PreferenceScreen rootScreen, AppConfig config) {
		List<PreferenceActivityExtender> result = createDefaultExtenders(config);
		List<PreferenceActivityExtender> exts = createExtenders();
		if (exts != null) {
			if (result != null) {
				result.addAll(exts);
			} else {
				result = exts;
			}
		}
		
		List<PreferenceActivityExtender> exts2 = createDefaultExtendersBottom(config);
		if (exts2 != null) {
			if (result != null) {
				result.addAll(exts2);
			} else {
				result = exts2;
			}
		}
		
		if (result == null) {
			return;
		}

		this.mAdvancedSettingsScreen = null;
		// Taken once, before any extender builds. If the root held nothing (no theme category),
		// advanced extenders also go on the root.
		boolean isRootPrefScreenEmpty = rootScreen.getPreferenceCount() == 0; 
			
		for (PreferenceActivityExtender ext: result) {
			if (ext == null) {
				continue;
			} 
			
			PreferenceScreen currentScreen;
			// Advanced extenders move to the sub-screen only when the root already had items and
			// the config allows the category.
			if (ext.isAdvancedSetting() && !isRootPrefScreenEmpty && !config.forceNoAdvancedCategory) {
				currentScreen = getAdvancedSettings_childScreen();
			} else {
				currentScreen = rootScreen;
			}
			// Index of this extender's first preference within the screen it builds into. It is
			// handed back to the extender in onSharedPreferenceChanged. Extenders are keyed by
			// their position, as two of them can start at the same index.
			int firstPrefId = currentScreen.getPreferenceCount();
			ext.buildPreferenceList(currentScreen);
			if (this.mExtenders == null) {
				this.mExtenders = new SparseArray<PreferenceActivityExtender>(result.size());
				this.mExtenderFirstPrefIds = new SparseIntArray(result.size());
			}
			mExtenderFirstPrefIds.append(mExtenders.size(), firstPrefId);
			mExtenders.append(mExtenders.size(), ext);
		}
		
		if (this.mAdvancedSettingsScreen != null) {
			rootScreen.addPreference(this.mAdvancedSettingsScreen);
		}
	}

	PreferenceScreen mScreen = null;
	PreferenceCategory themeCategory = null;
	/**
	 * Created lazily, so an empty advanced screen is never added. setupExtenders clears the field
	 * before building.
	 */
	private PreferenceScreen getAdvancedSettings_childScreen() {
		if (this.mAdvancedSettingsScreen == null) {
			this.mAdvancedSettingsScreen = getPreferenceManager().createPreferenceScreen(this);
			this.mAdvancedSettingsScreen.setTitle(R.string.advanced_settings_pref_title);
		}
		return this.mAdvancedSettingsScreen;
	}
    	
    private void appendSocialItems(PreferenceCategory category) {
    	// With ordering off, the setOrder values decide position (rate 0, facebook 1), not the
    	// order items are added.
    	category.setOrderingAsAdded(false);
    	
    	Preference itemToAdd;
    	if (!isRateAppLinkVisited(this)) {
    		itemToAdd = new IconPreferenceScreen(this, getResources().getDrawable(R.drawable.android_market_icon)) {
    			{
    				setKey("pref_key_rate_app_link");
    				// Every "APP" in the title is replaced with the app name.
    				setTitle(getResources().getString(R.string.rate_app_item_title).replace("APP", getResources().getString(R.string.app_name)));
    				setSummary(R.string.rate_app_item_summary);
    				setOrder(RATE_US_ITEM_ORDER);
    			}    			
    		};
    	} else {
    		itemToAdd = null;
    	}

    	Preference item;
    	/* facebook */
 		item = new IconPreferenceScreen(this, getResources().getDrawable(R.drawable.facebook_icon)) {
			{
				setKey("pref_key_facebook_link");
				setTitle(R.string.facebook_item_title);
				setSummary(R.string.facebook_item_summary);
				setOrder(FACEBOOK_ITEM_ORDER);
			}    			
		};
    	item.setOnPreferenceClickListener(this);

    	if (itemToAdd != null) {
    		itemToAdd.setOnPreferenceClickListener(this);
    		category.addPreference(itemToAdd);
    	}
    	//add facebook
    	category.addPreference(item);
    	

	}

	@Override
	protected void onDestroy() {
		// Stopping the online sync keeps a late onOnlineSyncFinished from updating a destroyed
		// screen.
		mScreen = null;
		themeCategory = null;
		if (this.mRecAppsProvider != null) {
			this.mRecAppsProvider.stopOnlineSync();
		}
		 if (this.mServiceActivityHelper != null) {
			mServiceActivityHelper.dispatchAnalytics();
			this.mServiceActivityHelper = null;
		}
		SharedPreferences prefs = this.getPreferenceManager().getSharedPreferences();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	if (mExtenders != null) {
	    	for (int i = 0; i < mExtenders.size(); i++) {
	    		PreferenceActivityExtender ext = mExtenders.valueAt(i);
	    		
	    		// Advanced extenders get mAdvancedSettingsScreen; when no advanced screen was
	    		// created they built into the root. The first argument is the screen the extender
	    		// built into, and the second is its starting index.
	    		ext.onPreferenceChanged(ext.isAdvancedSetting() && this.mAdvancedSettingsScreen != null
	    				? this.mAdvancedSettingsScreen : getPreferenceScreen(),
	    				mExtenderFirstPrefIds.valueAt(i), sharedPreferences, key);
	    	}
    	}
    }

	@Override
	public void onOnlineSyncFinished(RecommendedAppsProvider.SyncResult syncResult) {
		// Other sync results keep the list already shown.
		if (syncResult == RecommendedAppsProvider.SyncResult.SYNC_OK_NEW_APPS_AVAILABLE) {
			updateRecommendedApps();
		}		
	}
	
	protected RecommendedAppsProvider getRecommendedAppsProvider() {
		return this.mRecAppsProvider;
	}

	private void updateRecommendedApps() {
		// Cleared first, so repeated refreshes do not duplicate entries.
		this.mRecommendedCategory.removeAll();
		int count = this.mRecAppsProvider.getAppsCount();
		for (int i = 0; i < count; i++) {
        	RecommendedAppPreference pref = new RecommendedAppPreference(this, this.mRecAppsProvider.getApp(i));
        	mRecommendedCategory.addPreference(pref);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		//close settings when user leaves, unless one of our own screens was opened
		if (!bOnClick) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		bOnClick = false;
		// Finishes only when the started screen returns RESULT_OK. Other results return to this
		// list.
		if (requestCode == SELECT_THEME_REQUEST && resultCode == RESULT_OK) {
			finish();
		}
		if (requestCode == SELECT_ABOUT_REQUEST && resultCode == RESULT_OK) {
			finish();
		}
	}
	
	/**
	 * Hold app configuration used to initialize preference settings
	 *
	 */
	public static class AppConfig {
		/**
		 * Signature base64 value, copied to {@link SevenArtPreferencesActivity#KEY_Signature64} on create.
		 */
		public String keySignature64 = "EMPTY";
		/**
		 * Resource id of file holding several recommend app items that is used as default. If not positive,
		 * the library default is used.
		 */
		public int recommendedAppsDefaultResId = 0;

		/**
		 * Online descriptor used to obtain a list of new recommended apps. If null, than feature is disabled. 
		 */
		public String recommendedAppsDescriptor = null;
		
		
		/** If true, than smooth seconds option will be added */
		public boolean isClockWallpaper = false;
		
		/** If set to true, than settings that allows to open settings by double tapping wallpaper will be added */
		public boolean usesDoubleTapToOpenSettings = true;

		/** If set to true, than advanced settings category will not be created, regardless if some advanced settings
		 * exists in settings screen 
		 */
		public boolean forceNoAdvancedCategory = false;
		
		/** If set to true, than push notification settings will be added */
		public boolean supportsPushNotifications = false;
		
		/**
		 * If false, than social category will not be shown
		 */
		public boolean showSocialItemsEnabled = true;
		
		public boolean showImagePicker = false;
		
		public AppConfig() { }
	
	}
}
