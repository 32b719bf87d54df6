/*
 * Serves JSON to the app from a JDK HttpServer on loopback. The server records each request path
 * and holds back its answer until the test releases a semaphore permit. The settings tests read
 * the recommended-apps category before and after the online sync, and over a second opening. The
 * push tests start a home-screen engine, let CloudMessagingBridge fetch apps.json, and count the
 * notifications it posts. Both kinds of test poll the main looper until a result or a handler
 * message appears, giving up after 10 s.
 */
package com.brilevan.recommendedappslib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.brilevan.Host;
import com.brilevan.andamanwallpaper.AndamanPreferencesActivity;
import com.brilevan.clockwallpaperlib.CloudMessagingBridge;
import com.brilevan.clockwallpaperlib.PushNotificationsExtender;
import com.brilevan.clockwallpaperlib.SevenArtPreferencesActivity;
import com.brilevan.clockwallpaperlib.SevenArtWallpaper;
import com.brilevan.clockwallpaperlib.example.ExampleWallpaper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recommended apps and push messages, fetched from a small server on 127.0.0.1 with the files of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {
	/**
	 * Titles listed before any sync, and the titles the served list holds, in display order.
	 */
	private static final List<String> DEFAULT_APPS = Arrays.asList("Garden Wallpaper", "Ocean Wallpaper");
	private static final List<String> SERVER_APPS = Arrays.asList("Mountain Lake Wallpaper", "Autumn Park Wallpaper",
			"Starry Night Wallpaper");
	/**
	 * The package the push entry targets; replacing it makes the entry aim at another app.
	 */
	private static final String THIS_PACKAGE = "com.brilevan.andamanwallpaper";

	/**
	 * Maps request path to response body. The server thread reads it while tests replace entries,
	 * hence the concurrent map.
	 */
	private final Map<String, String> files = new ConcurrentHashMap<String, String>();
	/**
	 * Appended from the server's thread and read by the test thread.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	/** The server answers a request only once the test lets it, so no answer arrives unobserved. */
	private final Semaphore answers = new Semaphore(0);
	private HttpServer server;
	private String serverUrl;

	@Before
	public void setUp() throws Exception {
		SevenArtWallpaper.setThemePackList(null);
		SevenArtPreferencesActivity.bOnPostCreate = true;
		// Loads both served files from disk before each test, so changes a test makes to them do
		// not carry over.
		for (String name : new String[] { "flowerparade.json", "apps.json" }) {
			files.put("/" + name, new String(Files.readAllBytes(Paths.get("stubs/server", name)), StandardCharsets.UTF_8));
		}
		// Port 0 takes a free port, bound to loopback only.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			try {
				// Waits up to 10 s for a permit. The result is not checked, so the server answers
				// anyway once the wait times out.
				answers.tryAcquire(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that catching the exception cleared.
				Thread.currentThread().interrupt();
			}
			String body = files.get(path);
			// An unknown path gets 404 with length -1, meaning no body.
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
			exchange.close();
		});
		server.start();
		serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The provider reads its server address from this property, which now carries the actual
		// port.
		System.setProperty(RecommendedAppsProvider.SERVER_URL_PROPERTY, serverUrl);
	}

	@After
	public void tearDown() {
		// Releases enough permits for any request still held, before stopping the server at once.
		answers.release(100);
		server.stop(0);
		System.clearProperty(RecommendedAppsProvider.SERVER_URL_PROPERTY);
		SevenArtWallpaper.setThemePackList(null);
	}

	@Test
	public void settingsShowTheServerListOnceSyncedAndStartFromItNextTime() throws Exception {
		ActivityController<AndamanPreferencesActivity> controller = openSettings();
		assertEquals(DEFAULT_APPS, recommendedTitles(controller.get()));
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_OK_NEW_APPS_AVAILABLE, awaitSync(controller.get(), answers::release));
		assertEquals(Collections.singletonList("/flowerparade.json"), requests);
		assertEquals(SERVER_APPS, recommendedTitles(controller.get()));
		controller.pause().stop().destroy();

		assertEquals(SERVER_APPS, recommendedTitles(openSettings().get()));
	}

	@Test
	public void listStaysWhenServerIsDownOrServesTheSameList() throws Exception {
		// a server that never answers, then goes down
		ServerSocket dead = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty(RecommendedAppsProvider.SERVER_URL_PROPERTY, "http://127.0.0.1:" + dead.getLocalPort() + "/");
		ActivityController<AndamanPreferencesActivity> controller = openSettings();
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_FAILED, awaitSync(controller.get(), dead::close));
		assertEquals(DEFAULT_APPS, recommendedTitles(controller.get()));
		controller.pause().stop().destroy();

		System.setProperty(RecommendedAppsProvider.SERVER_URL_PROPERTY, serverUrl);
		// Serving the bundled default list makes the sync find nothing new.
		files.put("/flowerparade.json", new String(Files.readAllBytes(Paths.get("src/main/res/raw/default_rec_apps")),
				StandardCharsets.UTF_8));
		controller = openSettings();
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_OK_NO_NEW_APPS, awaitSync(controller.get(), answers::release));
		assertEquals(DEFAULT_APPS, recommendedTitles(controller.get()));
	}

	@Test
	public void homeScreenWallpaperPostsTodaysPushForThisApp() throws Exception {
		// Replaces the stored date with today's, so the push entry counts as today's.
		files.put("/apps.json", files.get("/apps.json").replace("2024-06-01", today()));
		ExampleWallpaper wallpaper = Robolectric.setupService(ExampleWallpaper.class);
		startHomeScreenEngine(wallpaper);

		// After 2.9 s of looper time plus real time for any thread, no request has been made; the
		// fetch starts once 3 s is reached.
		Host.idle(2900);
		Thread.sleep(300);
		assertTrue(requests.isEmpty());
		Host.idle(100);
		answers.release();
		awaitPushHandled();
		assertEquals(Collections.singletonList("/apps.json"), requests);

		// Exactly one notification, whose title, text, subtext and view intent come from the
		// served entry.
		List<Notification> posted = shadowOf(wallpaper.getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		Notification push = posted.get(0);
		assertEquals("Mountain Lake Live Wallpaper", push.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A calm lake under snowy peaks", push.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Tap to see it", push.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		Intent opens = shadowOf(push.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertEquals("market://details?id=com.example.mountainlakewallpaper", opens.getDataString());
	}

	@Test
	public void noPushForOtherDateOtherPackageOrOptionOff() throws Exception {
		String stored = files.get("/apps.json");
		assertEquals(0, pushesAfterFetch());

		files.put("/apps.json", stored.replace("2024-06-01", today()).replace(THIS_PACKAGE, "com.example.otherwallpaper"));
		assertEquals(0, pushesAfterFetch());

		files.put("/apps.json", stored.replace("2024-06-01", today()));
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(PushNotificationsExtender.KEY_PUSH_NOTIFICATIONS, false).commit();
		assertEquals(0, pushesAfterFetch());
		assertEquals(3, requests.size());
	}

	private static ActivityController<AndamanPreferencesActivity> openSettings() {
		return Robolectric.buildActivity(AndamanPreferencesActivity.class, new Intent()).setup();
	}

	/**
	 * Returns the category's child titles in order; String.valueOf turns a null title into "null".
	 */
	private static List<String> recommendedTitles(SevenArtPreferencesActivity settings) {
		PreferenceGroup category = (PreferenceGroup) settings.findPreference("RecommendedCategory");
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < category.getPreferenceCount(); i++) {
			titles.add(String.valueOf(category.getPreference(i).getTitle()));
		}
		return titles;
	}

	/**
	 * Lets the server answer, then waits for the settings' online sync to end, passing its result on
	 * to the settings as before; Volley fetches on its own threads and delivers on the main looper.
	 */
	private static RecommendedAppsProvider.SyncResult awaitSync(final SevenArtPreferencesActivity settings,
			AutoCloseable letServerAnswer) throws Exception {
		// A one-element array lets the lambda store the result.
		final RecommendedAppsProvider.SyncResult[] result = new RecommendedAppsProvider.SyncResult[1];
		RecommendedAppsProvider provider = (RecommendedAppsProvider) Host.get(settings, "mRecAppsProvider");
		// Replaces the provider's listener with one that records the result and still forwards it
		// to the settings.
		provider.setOnlineSyncFinishedListener(syncResult -> {
			result[0] = syncResult;
			settings.onOnlineSyncFinished(syncResult);
		});
		// Depending on the caller, this releases a permit or closes the dead socket.
		letServerAnswer.close();
		long deadline = System.currentTimeMillis() + 10000;
		// Returns null if the 10 s deadline passes, which makes the caller's assertEquals fail.
		while (result[0] == null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result[0];
	}

	/**
	 * Attached as a home-screen engine and created on an 8×8 surface, with no surface callbacks.
	 */
	private static WallpaperService.Engine startHomeScreenEngine(ExampleWallpaper wallpaper) throws Exception {
		WallpaperService.Engine engine = wallpaper.onCreateEngine();
		Host.attach(engine, false);
		engine.onCreate(new Host.BitmapSurface(8, 8));
		return engine;
	}

	/**
	 * Waits until the bridge has handled the fetched JSON: it then schedules its next check, which
	 * its first check had taken off the queue.
	 */
	private static void awaitPushHandled() throws Exception {
		// Reads CloudMessagingBridge's private static handler and waits for a message with what =
		// 1 to be queued.
		Field field = CloudMessagingBridge.class.getDeclaredField("mHandler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(null);
		long deadline = System.currentTimeMillis() + 10000;
		while (!handler.hasMessages(1) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the fetched JSON was not handled", handler.hasMessages(1));
	}

	/** Starts the home-screen wallpaper, lets it fetch apps.json, and counts the notifications posted. */
	private int pushesAfterFetch() throws Exception {
		ExampleWallpaper wallpaper = Robolectric.setupService(ExampleWallpaper.class);
		WallpaperService.Engine engine = startHomeScreenEngine(wallpaper);
		// 3 s of looper time reaches the first fetch. The engine and service are destroyed
		// afterwards so the next call starts fresh.
		Host.idle(3000);
		answers.release();
		awaitPushHandled();
		int count = shadowOf(wallpaper.getSystemService(NotificationManager.class)).getAllNotifications().size();
		engine.onDestroy();
		wallpaper.onDestroy();
		return count;
	}

	private static String today() {
		// Uses the same yyyy-MM-dd form as the stored date it replaces, in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}
}
