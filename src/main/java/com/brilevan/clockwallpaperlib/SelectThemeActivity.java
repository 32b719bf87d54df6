package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemePack;

import java.util.List;

/**
 * Lets the user pick a theme of one pack (extra {@link #EXTRA_PACK_ID}) from a pager of theme
 * previews. Purchasable themes are not offered. A click on a preview stores its theme id under
 * the pack id in the default SharedPreferences (the wallpaper switches to it), and the activity
 * finishes with RESULT_OK.
 */
public class SelectThemeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "SelectThemeActivity";
	public static final String EXTRA_PACK_ID = "pack_id";

	private ServiceBasedActivityHelper mServiceActivityHelper;
	private ThemePack mPack;
	private ThemePagerAdapter mAdapter;
	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mServiceActivityHelper = ServiceBasedActivityHelper.create(this, false);
		if (mServiceActivityHelper == null) {
			return;
		}

		String packId = getIntent().getStringExtra(EXTRA_PACK_ID);
		mPack = findPack(mServiceActivityHelper.getPackList(), packId);
		if (mPack == null) {
			Log.d(TAG, "theme pack '" + packId + "' is not registered, closing");
			finish();
			return;
		}
		mServiceActivityHelper.trackAnalyticsPageView("/selectThemeScreen-" + packId);

		if (mPack.getTitle() != null) {
			setTitle(mPack.getTitle());
		}
		AbstractTheme.setPreviewFrameVisible(mPack.isShowPreviewFrameEnabled());

		mAdapter = new ThemePagerAdapter();
		mAdapter.setThemePack(mPack);
		mAdapter.hidePurchasableThemes();
		mAdapter.setPreviewOnClickListener(this);

		mPager = new ViewPager(this);
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(getActiveThemeIndex(), false);
		setContentView(mPager);
	}

	/**
	 * A click on the shown preview selects its theme.
	 */
	@Override
	public void onClick(View view) {
		List<Theme> themes = mAdapter.getThemeList();
		int index = mPager.getCurrentItem();
		if (index < 0 || index >= themes.size()) {
			return;
		}
		String themeId = themes.get(index).getThemeId();
		Log.d(TAG, "theme selected: [" + mPack.getId() + "] " + themeId);
		// released before the wallpaper switches, so it loads the chosen theme for itself and no
		// preview can release it under the wallpaper later
		mAdapter.releasePreviews();

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString(mPack.getId(), themeId);
		editor.apply();

		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			mAdapter.releasePreviews();
		}
		if (mServiceActivityHelper != null) {
			mServiceActivityHelper.dispatchAnalytics();
		}
		super.onDestroy();
	}

	/**
	 * @return page index of the active theme (the id stored under the pack id), else 0.
	 */
	private int getActiveThemeIndex() {
		String activeId = PreferenceManager.getDefaultSharedPreferences(this).getString(mPack.getId(), null);
		if (activeId == null) {
			return 0;
		}
		List<Theme> themes = mAdapter.getThemeList();
		for (int i = 0; i < themes.size(); i++) {
			if (activeId.equals(themes.get(i).getThemeId())) {
				return i;
			}
		}
		return 0;
	}

	private static ThemePack findPack(List<ThemePack> packs, String packId) {
		if (packId == null) {
			return null;
		}
		for (ThemePack pack : packs) {
			if (packId.equals(pack.getId())) {
				return pack;
			}
		}
		return null;
	}
}
