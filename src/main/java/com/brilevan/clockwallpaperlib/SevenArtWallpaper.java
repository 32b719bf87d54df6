package com.brilevan.clockwallpaperlib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.AnalogClockTheme;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemeFactory;
import com.brilevan.sevenartlib.ThemePack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * base class for 7art wallpapers.
 * derive from it and implement mandatory methods to create your own wallpaper.
 */
public abstract class SevenArtWallpaper extends WallpaperService implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String HINT_SHOW_VALUE = "show";
	public static final String HINT_HIDDEN_VALUE = "hide";
	public static final String KEY_SETTINGS_HINT_STATE = "settings_hint";
	public static final String PREF_KEY_VISIBILITY_POSTFIX = "_visible";
	public static final boolean ANALYTICS_TRACKING_ENABLED = true;
	private static final String TAG = "SevenArtWallpaper";
	public static boolean bFAD_isRunning = false;
	public static boolean bProcessAlive = false;
	private ThemeGroup mTheme;
	private static ThemePack mThemePacks[];
	private static Handler mHandle_4 = null;
	private Handler mHandle_3 = null;
	private static Application mAppl = null;
	public static final boolean ENABLE_GCM = true;

	/**
	 * returns a list of ThemePack instances.
	 * must be called after onCreate()
	 */
	public static List<ThemePack> getRegisteredThemePackList() {
		if (mThemePacks != null) {
			// Fixed-size list backed by the current array.
			return Arrays.asList(mThemePacks);
		} else {
			return new ArrayList<ThemePack>();
		}
	}

	/**
	 * sets a list of ThemePack instances.
	 */
	public static void setThemePackList(ThemePack thePacks[]) {
		mThemePacks = thePacks;
	}

	/**
	 * returns ThemeGroup instance.
	 */
	public ThemeGroup getThemeGroup() {
		return mTheme;
	}

	private boolean mEnableTouchEvents = true;

	public void setEngineTouchEventsEnabled(boolean enabled) {
		mEnableTouchEvents = enabled;
	}

	public boolean isEngineTouchEventsEnabled() {
		return mEnableTouchEvents;
	}

	private final CloudMessagingBridge CMB = new CloudMessagingBridge();

	/**
	 * the method allow to enable/disable possibility to open settings by
	 * double-tapping on the wallpaper. override this to disable this
	 * functionality. by default it is enabled
	 */
	protected boolean getDoubleTapOpensSettingsEnabled() {
		return true;
	}

	protected abstract String getProjectId();

	/**
	 * Application id of PushWoosh project for sending notification messages.
	 * 
	 * @return null by default.
	 */
	protected String getPushWooshAppId() {
		return null;
	}

	/**
	 * intent to send when settings icon is clicked.
	 */
	protected abstract Intent createOpenPrefsIntent();

	/**
	 * returns an array of theme packs to be used for this live wallpaper.
	 * 
	 * @return each key in map indicates resource id of xml file, which contains
	 *         ThemePack definition.
	 *         <p>
	 *         each value is a {@link ThemeFactory} thet can create instances of
	 *         themes of for particular theme pack.
	 *         <p>
	 *         each theme pack must have a unique id attribute defined in xml,
	 *         e.g:
	 *         <p>
	 *         &lt;theme-pack id="com.example.packid" &gt;
	 */
	protected abstract LinkedHashMap<Integer, ThemeFactory> registerThemePacks();

	/**
	 * this method will be called, when list of theme packs has been set for the
	 * first time.
	 */
	protected void onAfterThemePacksRegistered() {
		// stub
	}

	/**
	 * this method will be called, when active theme for particular theme pack
	 * was changed.
	 * 
	 * @param packId
	 *            identifier of a theme pack, for which active theme was
	 *            changed.
	 * @param newThemeId
	 *            identifier of a theme, which is set to active in specified
	 *            theme pack.
	 */
	public void onAfterThemeChanged(String packId, String newThemeId) {
		// stub
	}

	private static Runnable rNinja_Ones = new Runnable() {
		public void run() {
			try {
				mHandle_4.removeCallbacks(rNinja_Ones);
				mHandle_4 = null;
			} catch (Exception e) {
			}
		}
	};

	private static void Launch_Ninja_Ones(int Time) {
		mHandle_4 = new Handler();
		mHandle_4.postDelayed(rNinja_Ones, Time);
	}

	private Runnable rACTION_3 = new Runnable() {
		public void run() {
			try {
				mHandle_3.removeCallbacks(rACTION_3);
				mHandle_3 = null;
			} catch (Exception e) {
			}
		}
	};

	private void Launch_ACTION_3(int Time)
	{
		mHandle_3 = new Handler();
		mHandle_3.postDelayed(rACTION_3, Time);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		bProcessAlive = true;

		mAppl = getApplication();

		// start Google analytics.
		GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();
		analytics.startNewSession(getAnalitycsId(), this);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		processFirstStartPreference(prefs);

		mTheme = new ThemeGroup();
		// initialize theme
		mTheme.setSettingsIntent(createOpenPrefsIntent());

		// Packs must be loaded before setPackList, before the listener is registered and before
		// saved themes are applied, since all of these index into mThemePacks.
		Map<Integer, ThemeFactory> packsDeclarations = registerThemePacks();
		loadThemePacks(packsDeclarations);
		mTheme.setPackList(mThemePacks);
		onAfterThemePacksRegistered();

		prefs.registerOnSharedPreferenceChangeListener(this);
		mTheme.setupSettingsHint(prefs);

		loadDefaultThemeSettings(prefs);
	}

	private void processFirstStartPreference(final SharedPreferences prefs) {
		// Zero means no first-start time is stored yet.
		long firstStart = 0;

		try {
			firstStart = prefs.getLong(SevenArtPreferencesActivity.KEY_FIRST_START, 0);
		} catch (ClassCastException e) {
			Log
					.d(TAG,
							"found old first_start value in prefs, converting to new format");
			prefs.edit().remove(SevenArtPreferencesActivity.KEY_FIRST_START).apply();
			firstStart = 0;
		}

		// if first start.
		if (firstStart == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(SevenArtPreferencesActivity.KEY_FIRST_START, System.currentTimeMillis());
			editor.apply();

			// track first start.
			if (ANALYTICS_TRACKING_ENABLED) {
				GoogleAnalyticsTracker ga = GoogleAnalyticsTracker
						.getInstance();
				ga.trackPageView("/firstStart-v"
						+ getResources().getString(R.string.app_version));
				ga.dispatch();
			}
		}

	}

	/**
	 * Builds mThemePacks in the map's iteration order, and that order becomes the child index used
	 * by mTheme everywhere. A null factory throws IllegalArgumentException, and a pack that loads
	 * with zero themes aborts startup. A pack that fails to load is only logged and skipped. If no
	 * pack survives, a RuntimeException is thrown.
	 */
	private void loadThemePacks(Map<Integer, ThemeFactory> packsDeclarations) {
		List<ThemePack> packs = new ArrayList<ThemePack>();
		for (Map.Entry<Integer, ThemeFactory> entry : packsDeclarations
				.entrySet()) {
			int packId = entry.getKey();
			ThemeFactory factory = entry.getValue();

			if (factory == null) {
				throw new IllegalArgumentException("factory is null");
			}

			ThemePack pack = new ThemePack(factory);
			if (pack.load(this, packId)) {
				if (pack.getCount() == 0) {
					throw new RuntimeException("pack [" + pack.getId()
							+ "] contains no themes");
				}
				packs.add(pack);
			} else {
				Log.d(TAG, "failed to load theme pack with id " + packId);
			}

			// The array is rebuilt after every entry, so it always holds exactly the packs
			// accepted so far.
			mThemePacks = new ThemePack[packs.size()];
			packs.toArray(mThemePacks);
		}

		if (mThemePacks.length == 0) {
			throw new RuntimeException("no theme packs registered");
		}
	}

	@Override
	public void onDestroy() {
		bProcessAlive = false;
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The listener is unregistered before the packs are cleared.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		if (mTheme != null) {
			mTheme.releaseResources();
		}

		// Static, so getRegisteredThemePackList returns an empty list after destruction.
		mThemePacks = null;

		// release analytics.
		GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();

		analytics.dispatch();
		analytics.stopSession();

		super.onDestroy();
	}

	/**
	 * returns id of Google analytics project that is used to send reports.
	 */
	public String getAnalitycsId() {
		return getResources().getString(R.string.google_analytics_id);
	}

	/**
	 * load currently selected theme variant for each theme pack.
	 */
	private void loadDefaultThemeSettings(SharedPreferences prefs) {
		// i must stay equal to the pack's position in mThemePacks, so it is advanced even when
		// loading a theme throws.
		int i = 0;

		for (ThemePack pack : mThemePacks) {
			String themeId = prefs.getString(pack.getId(), null);

			try {
				boolean useDefaultTheme = true;

				// if theme is found override default one.
				if (themeId != null) {
					Log.d(TAG, "loading [" + pack.getId() + "], active theme: "
							+ themeId);

					// An unknown stored id leaves the pack on its default theme.
					Theme corresponding = pack.getThemeById(themeId);
					if (corresponding != null) {
						mTheme.setActiveTheme(this, i, corresponding
								.getThemeId(), false);
						useDefaultTheme = false;
					}

				}

				if (useDefaultTheme) {
					Log.d(TAG, "using default theme for [" + pack.getId() + "]");
				}
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Failed to load theme with id: " + themeId);
			} catch (IndexOutOfBoundsException e) {
				Log.d(TAG, "Failed to load theme with id: " + themeId);
				Log.d(TAG, "Also no default theme was found => "
						+ "not using any [" + pack.getId() + "[ theme");
			}

			++i;
		}

		// load visibility state.
		updateThemeVisibilityForPackGroups(false);

		// load preferences.
		mTheme.setDoubleTapOpensSettingsEnabled(prefs.getBoolean(
				SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS, getDoubleTapOpensSettingsEnabled()));
		AnalogClockTheme.setSmoothSecondsEnabled(prefs.getBoolean(
				SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS, false));
	}

	/**
	 * The group preference key holds the id of the active pack in that group. When it is absent,
	 * the first registered pack of each group is active. For example, packs A and B in group "g"
	 * with no "g" key give A visible and B hidden. A grouped pack is shown only if it is active
	 * and "<group>_visible" is not false. An explicit "<packId>_visible" is then applied on top.
	 */
	private void updateThemeVisibilityForPackGroups(boolean track) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		int i = 0;
		final int nPacks = mThemePacks.length;
		Set<String> activeGroups = new HashSet<String>();

		for (i = 0; i < nPacks; ++i) {
			ThemePack pack = mThemePacks[i];
			String group = pack.getGroup();

			if (group != null) {
				// if pack is active in it's group.
				boolean isPackActive = false;

				if (prefs.contains(group)) {
					String activeId = prefs.getString(group, null);
					isPackActive = pack.getId().equals(activeId);
				} else {
					// activeGroups set used to guarantee, that first
					// registered pack of particular group is activated by
					// default.
					isPackActive = !activeGroups.contains(group);
					if (isPackActive) {
						activeGroups.add(group);
					}
				}

				// use default value true.
				boolean isGroupVisible = prefs
						.getBoolean(group + PREF_KEY_VISIBILITY_POSTFIX, true);

				mTheme.setChildVisible(i, isPackActive && isGroupVisible);

			}

			updatePackVisibilityFromPrefs(prefs, pack, i, track);
		}
	}

	/**
	 * set 'active' property for theme pack.
	 */
	private void setPackActiveInItsGroup(ThemePack activePack) {
		if (activePack.getGroup() == null) {
			return;
		}

		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		// Visibility is recomputed right after this from the same preferences, reading the id just
		// written.
		editor.putString(activePack.getGroup(), activePack.getId());
		editor.commit();

		updateThemeVisibilityForPackGroups(true);
	}

	/**
	 * set theme specified via ThemePack::getId() and Theme::getThemeId() as
	 * active.
	 */
	private void changeCurrentTheme(int packIndex, String themeVarId) {
		// Theme change tracking is sent only when setActiveTheme reports a change. The group
		// activation and the callback run either way.
		ThemePack pack = mThemePacks[packIndex];
		if (mTheme.setActiveTheme(this, packIndex, themeVarId)) {
			if (ANALYTICS_TRACKING_ENABLED) {
				GoogleAnalyticsTracker ga = GoogleAnalyticsTracker
						.getInstance();
				ga.trackEvent("Themes", "SetTheme-" + pack.getId(),
						themeVarId, 0);
				ga.dispatch();
			}
		}
		setPackActiveInItsGroup(pack);

		onAfterThemeChanged(pack.getId(), themeVarId);
	}

	public int getThemePackCount() {
		return mThemePacks.length;
	}

	public ThemePack getThemePackAt(int i) {
		return mThemePacks[i];
	}

	/**
	 * Searches through theme packs to determine groups and determine index of
	 * indicated pack.
	 * 
	 * @return zero based index of indicated pack within it's own group or -1 if
	 *         theme was not found you must make sure that there are no active
	 *         variants of clock from other packs in the same group, otherwise
	 *         their indexes may conflict.
	 */
	public int getThemePackIndexInGroup(String packId) {
		// The count runs over every registered pack regardless of group. It is the position in
		// mThemePacks, or -1 when no pack has this id.
		int indexInGroup = 0;
		for (ThemePack pack : mThemePacks) {
			if (pack.getId().equals(packId)) {
				return indexInGroup;
			}

			++indexInGroup;
		}

		return -1;
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals(KEY_SETTINGS_HINT_STATE)) {
			mTheme.updateSettingsHintVisibility();
			return;
		} else if (key.equals(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS)) {
			boolean enabled = prefs.getBoolean(key, true);
			mTheme.setDoubleTapOpensSettingsEnabled(enabled);

			if (ANALYTICS_TRACKING_ENABLED) {
				GoogleAnalyticsTracker.getInstance().trackEvent("Themes",
						"DoubleTapOpenSettingsEnabled", Boolean
								.toString(enabled), 0);
			}
			return;
		} else if (key.equals(SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS)) {
			boolean enabled = prefs.getBoolean(key, false);
			AnalogClockTheme.setSmoothSecondsEnabled(enabled);

			if (ANALYTICS_TRACKING_ENABLED) {
				GoogleAnalyticsTracker.getInstance().trackEvent("Themes",
						"SmoothSecondsEnabled", Boolean.toString(enabled), 0);
			}
			return;
		} else if (mThemePacks == null) {
			return;
		}

		// check whether changed key corresponds any of theme packs.
		int i = 0;
		// The first pack whose key matches wins. A pack id selects a theme, "<packId>_visible"
		// changes that pack's visibility, and "<group>_visible" recomputes visibility for all
		// groups.
		for (ThemePack pack : mThemePacks) {
			if (key.equals(pack.getId())) {
				String themeVarId = prefs.getString(key, null);

				// A removed theme key reads as null and is ignored.
				if (themeVarId == null) {
					return;
				}

				Log.d(TAG, "New [" + key + "] theme selected, changing to \""
						+ themeVarId + "\"");
				changeCurrentTheme(i, themeVarId);
				break;
			} else if (key.equals(pack.getId()
					+ PREF_KEY_VISIBILITY_POSTFIX)) {
				updatePackVisibilityFromPrefs(prefs, pack, i, true);
				break;
			} else if ((pack.getGroup() != null)
					&& key.equals(pack.getGroup() + PREF_KEY_VISIBILITY_POSTFIX)) {
				updateThemeVisibilityForPackGroups(true);
				break;
			}

			++i;
		}
	}

	/**
	 * Does nothing unless "<packId>_visible" has been stored. When the group's visibility key also
	 * exists and disagrees, the pack value is ignored. For example, with the group hidden and the
	 * pack set to visible, the pack stays hidden.
	 */
	private void updatePackVisibilityFromPrefs(SharedPreferences prefs,
			ThemePack pack, int index, boolean track) {
		String defaultPackKey = pack.getId() + PREF_KEY_VISIBILITY_POSTFIX;
		if (!prefs.contains(defaultPackKey)) {
			return;
		}

		String groupVisPrefName = null;

		if (pack.getGroup() != null) {
			groupVisPrefName = pack.getGroup() + PREF_KEY_VISIBILITY_POSTFIX;
		}

		// pack visibility that contradicts the group preference value is
		// ignored.
		boolean isPackVisible = prefs.getBoolean(defaultPackKey, true);
		if ((groupVisPrefName != null) && prefs.contains(groupVisPrefName)) {
			boolean isGroupVisible = prefs.getBoolean(groupVisPrefName, true);

			if (isGroupVisible != isPackVisible) {
				Log
						.d(
								TAG,
								"tried to "
										+ (isPackVisible ? "show [" : "hide [")
										+ pack.getId()
										+ "], "
										+ "but it contradicts group visibility, so ignored!");

				return;
			}
		}

		mTheme.setChildVisible(index, isPackVisible);

		if (track && ANALYTICS_TRACKING_ENABLED) {
			GoogleAnalyticsTracker ga = GoogleAnalyticsTracker.getInstance();
			ga.trackEvent("Themes", "SetVisibility-" + pack.getId(),
					isPackVisible ? "visible" : "hidden", 0);
			ga.dispatch();
		}
	}

	public class SevenArtWallpaperEngine extends Engine {
		private int mCreateCount = 1;
		private int mWidth;
		private int mHeight;
		private ThemeRenderer mRenderer;
		private Handler mLauncherHandler = null;
		private Handler mFreezeHandler = null;
		private GestureDetector mGestureDetector = null;

		private Runnable rShowLauncher = new Runnable() {
			public void run() {
				try {
					mLauncherHandler.removeCallbacks(rShowLauncher);
					mLauncherHandler = null;
					if (Launcher_ShortCut_LW_Setter.GetMauInitStatusBool() == false) {
						Intent i = new Intent(SevenArtWallpaper.this, Launcher_ShortCut_LW_Setter.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("bShowThisLauncherFromGLSurfaceView", true);
						startActivity(i);
					}
					// Schedules rUnfreeze_AlertDialog to clear bFreeze_AlertDialog after 99000 ms,
					// which is 99 s.
					Launch_ACTION_Freeze(99000);
				} catch (Exception e) {
				}
			}
		};
		private Runnable rUnfreeze_AlertDialog = new Runnable() {
			public void run() {
				try {
					mFreezeHandler.removeCallbacks(rUnfreeze_AlertDialog);
					mFreezeHandler = null;
					Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog = false;
				} catch (Exception e) {
				}
			}
		};

		SevenArtWallpaperEngine() {
			super();
			// Read once at construction, so later calls to setEngineTouchEventsEnabled do not
			// affect engines that already exist.
			setTouchEventsEnabled(mEnableTouchEvents);
		}

		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// mCreateCount starts at 1 in every engine, so on its first onCreate both checks pass.
			// The preview engine schedules rShowLauncher after 1333 ms.
			if ((isPreview() == true) && (mCreateCount == 1)) {
				Launch_ShowLauncher(1333);
			}
			if (mCreateCount <= 2) {
				mCreateCount++;

				if (isPreview() == false) {
					SetGestureDetector(SevenArtWallpaper.this);
				}

				if (ENABLE_GCM)
					if (isPreview() == false)
						CMB.Create(SevenArtWallpaper.this);
			}
		}

		private void Launch_ShowLauncher(int Time) {
			// A new Handler binds to the calling thread's looper.
			mLauncherHandler = new Handler();
			mLauncherHandler.postDelayed(rShowLauncher, Time);
		}

		private void Launch_ACTION_Freeze(int Time) {
			// Any pending rUnfreeze_AlertDialog is cancelled first, so at most one is queued and
			// the 99 s delay restarts.
			if (mFreezeHandler != null) {
				mFreezeHandler.removeCallbacks(rUnfreeze_AlertDialog);
				mFreezeHandler = null;
			}
			mFreezeHandler = new Handler();
			mFreezeHandler.postDelayed(rUnfreeze_AlertDialog, Time);
		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			if (isPreview()) {
				mTheme.setPreviewModeActive(true);
			}

			mRenderer = new ThemeRenderer(getSurfaceHolder());
			mRenderer.setTheme(mTheme);
			mRenderer.start();

			if (ANALYTICS_TRACKING_ENABLED) {
				GoogleAnalyticsTracker ga = GoogleAnalyticsTracker
						.getInstance();
				ga.trackPageView(isPreview() ? "/previewScreen"
						: "/wallpaperOnHomeScreen");
				ga.dispatch();

			}
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);

			if (isPreview()) {
				mTheme.setPreviewModeActive(false);
			}

			// The surface is invalid once this callback returns, so the render thread must have
			// finished first. The join is retried until it completes without interruption.
			mRenderer.stopPainting();
			boolean retry = true;
			while (retry) {
				try {
					mRenderer.join();
					retry = false;
				} catch (InterruptedException e) {
					Log.d(TAG, "catched interrupt exception!");
				}
			}

			Log.d(TAG, "render thread successfully stopped.");
		}

		public void onDestroy() {
			// The pending first action and 99 s callback are cancelled so they cannot run after the
			// engine is gone.
			if (mLauncherHandler != null) {
				mLauncherHandler.removeCallbacks(rShowLauncher);
				mLauncherHandler = null;
			}
			if (mFreezeHandler != null) {
				mFreezeHandler.removeCallbacks(rUnfreeze_AlertDialog);
				mFreezeHandler = null;
			}

			if (ENABLE_GCM)
				if (isPreview() == false)
					CMB.ReleaseAll();

			if (ANALYTICS_TRACKING_ENABLED) {
				GoogleAnalyticsTracker ga = GoogleAnalyticsTracker
						.getInstance();

				if (!isPreview()) {
					ga.trackPageView("/wallpaperWasUnset");
				}

				ga.dispatch();
			}

			super.onDestroy();
		}

		public void onSurfaceChanged(
				SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			mWidth = width;
			mHeight = height;

			// Resources are reloaded and rescaled on every size change, before rendering uses the
			// new size.
			mTheme.loadResources(SevenArtWallpaper.this, null);
			mTheme.onScreenSizeChanged(mWidth, mHeight);

			if (isPreview()) {
				// In preview the background offsets are pinned at x=0, y=0 with a step of 1.
				onOffsetsChanged(0, 0, 1, 1, 1, 1);
			}
		}

		public void onVisibilityChanged(boolean visible) {
			// This event can arrive before onSurfaceCreated, while no renderer exists.
			if (mRenderer == null) {
				Log
						.d(TAG, "warning! visibility change event "
								+ "arrived before surface creation. ignoring " + "it.");
				return;
			}

			if (visible) {
				// reload resources if they are deleted while
				// wallpaper was hidden.
				if (mTheme
						.isResourcesUpdateNeeded(SevenArtWallpaper.this)) {
					Log.d(TAG, "warning! need to update resources, "
							+ "they are obsolete since last load");
					mTheme
							.loadResources(SevenArtWallpaper.this, null);
					mTheme.onScreenSizeChanged(mWidth, mHeight);
				}
				mRenderer.resumePainting();
			} else {
				mRenderer.pausePainting();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			mTheme.onBackgroundOffsetsChanged(xOffset, yOffset,
					xOffsetStep, yOffsetStep);
		}

		private void SetGestureDetector(final Context context) {
			mGestureDetector = new GestureDetector(context, new SevenArtPreferencesActivity_GestureListener(
					context));
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// The theme receives down, move and up events in every mode. Gesture detection runs
			// only outside preview and only once SetGestureDetector has run.
			int action = event.getAction();

			if (action == MotionEvent.ACTION_DOWN) {
				mTheme.onTouchDown(event.getX(), event.getY());
			} else if (action == MotionEvent.ACTION_MOVE) {
				mTheme.onTouchMove(event.getX(), event.getY());
			} else if (action == MotionEvent.ACTION_UP) {
				mTheme.onTouchUp(event.getX(), event.getY());
			}

			if ((!isPreview()) && (mGestureDetector != null)) {
				mGestureDetector.onTouchEvent(event);
			}
		}

		@Override
		public boolean isPreview() {
			// A NullPointerException from the platform call is reported as not in preview, so
			// callers treat the engine as the home-screen wallpaper.
			try {
				return super.isPreview();
			} catch (NullPointerException e) {
			}

			return false;
		}

	}

	@Override
	public Engine onCreateEngine() {
		return new SevenArtWallpaperEngine();
	}

}
