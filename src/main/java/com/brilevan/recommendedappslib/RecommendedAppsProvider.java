package com.brilevan.recommendedappslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * List of recommended apps for one descriptor. The list comes from the last successful online
 * sync, stored in SharedPreferences, or else from a raw JSON resource. An online sync fetches
 * {@code <server>/<descriptor>.json} and replaces the list when it differs.
 * <p>
 * List format: {@code {"apps":[{"package":"…","title":"…","description":"…"}]}}
 */
public class RecommendedAppsProvider {
	private static final String TAG = "RecommendedAppsProvider";

	/** Java system property that sets the server base URL. */
	public static final String SERVER_URL_PROPERTY = "recommendedapps.url";
	public static final String DEFAULT_SERVER_URL = "https://wallpapers.example/recommended-apps/";

	/** SharedPreferences file holding the last synced list of each descriptor (key: descriptor). */
	private static final String PREFS_NAME = "recommended_apps";

	public enum SyncResult {
		SYNC_OK_NEW_APPS_AVAILABLE,
		SYNC_OK_NO_NEW_APPS,
		SYNC_FAILED
	}

	public interface OnlineSyncFinishedListener {
		/** Called on the main thread when an online sync ends. */
		void onOnlineSyncFinished(SyncResult syncResult);
	}

	/** One recommended application. */
	public static class App {
		private final String mPackageName;
		private final String mTitle;
		private final String mDescription;

		public App(String packageName, String title, String description) {
			mPackageName = packageName;
			mTitle = title;
			mDescription = description;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getDescription() {
			return mDescription;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof App)) {
				return false;
			}
			App other = (App) o;
			return mPackageName.equals(other.mPackageName) && mTitle.equals(other.mTitle)
					&& mDescription.equals(other.mDescription);
		}

		@Override
		public int hashCode() {
			return (mPackageName.hashCode() * 31 + mTitle.hashCode()) * 31 + mDescription.hashCode();
		}
	}

	private final Context mContext;
	private final String mDescriptor;
	private List<App> mApps = new ArrayList<App>();
	private OnlineSyncFinishedListener mListener;
	private RequestQueue mQueue;

	public RecommendedAppsProvider(Context context, String descriptor) {
		Context appContext = context.getApplicationContext();
		mContext = appContext != null ? appContext : context;
		mDescriptor = descriptor;
	}

	/**
	 * Server base URL, always ending with "/": the system property {@value #SERVER_URL_PROPERTY},
	 * or {@value #DEFAULT_SERVER_URL}.
	 */
	public static String getServerUrl() {
		String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	public void setOnlineSyncFinishedListener(OnlineSyncFinishedListener listener) {
		mListener = listener;
	}

	/**
	 * Loads the list last synced for this descriptor, or, if none was stored, the raw JSON
	 * resource defaultResId. A list that cannot be read leaves the list empty.
	 */
	public void loadApps(int defaultResId) {
		String stored = getPrefs().getString(mDescriptor, null);
		if (stored != null) {
			try {
				mApps = parseApps(new JSONObject(stored));
				return;
			} catch (JSONException e) {
				Log.d(TAG, "stored list of '" + mDescriptor + "' is invalid, using default: " + e.getMessage());
			}
		}

		try {
			mApps = parseApps(new JSONObject(readRawResource(defaultResId)));
		} catch (JSONException e) {
			Log.d(TAG, "default list " + defaultResId + " is invalid: " + e.getMessage());
			mApps = new ArrayList<App>();
		} catch (IOException e) {
			Log.d(TAG, "failed to read default list " + defaultResId + ": " + e.getMessage());
			mApps = new ArrayList<App>();
		} catch (Resources.NotFoundException e) {
			Log.d(TAG, "default list " + defaultResId + " not found");
			mApps = new ArrayList<App>();
		}
	}

	public int getAppsCount() {
		return mApps.size();
	}

	public App getApp(int index) {
		return mApps.get(index);
	}

	/**
	 * Fetches the list of this descriptor from the server. The listener is told the result on the
	 * main thread.
	 */
	public void startOnlineSync() {
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(mContext);
		}
		String url = getServerUrl() + mDescriptor + ".json";
		Log.d(TAG, "starting online sync: " + url);

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						onSyncResponse(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "online sync failed: " + error);
						notifyListener(SyncResult.SYNC_FAILED);
					}
				});
		// Always ask the server; a cached copy could hide a new list.
		request.setShouldCache(false);
		request.setTag(this);
		mQueue.add(request);
	}

	/**
	 * Cancels a running sync and drops the listener, so no result is reported any more.
	 */
	public void stopOnlineSync() {
		mListener = null;
		if (mQueue != null) {
			mQueue.cancelAll(this);
			mQueue.stop();
			mQueue = null;
		}
	}

	private void onSyncResponse(JSONObject response) {
		List<App> apps;
		try {
			apps = parseApps(response);
		} catch (JSONException e) {
			Log.d(TAG, "online list is invalid: " + e.getMessage());
			notifyListener(SyncResult.SYNC_FAILED);
			return;
		}

		if (apps.equals(mApps)) {
			notifyListener(SyncResult.SYNC_OK_NO_NEW_APPS);
			return;
		}

		getPrefs().edit().putString(mDescriptor, response.toString()).apply();
		mApps = apps;
		Log.d(TAG, "new list of recommended apps: " + apps.size() + " apps");
		notifyListener(SyncResult.SYNC_OK_NEW_APPS_AVAILABLE);
	}

	private void notifyListener(SyncResult result) {
		if (mListener != null) {
			mListener.onOnlineSyncFinished(result);
		}
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static List<App> parseApps(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("apps");
		List<App> apps = new ArrayList<App>(array.length());
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			apps.add(new App(obj.getString("package"), obj.getString("title"), obj.getString("description")));
		}
		return apps;
	}

	private String readRawResource(int resId) throws IOException {
		InputStream in = mContext.getResources().openRawResource(resId);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}
}
