/*
 * Drives the launcher activity Launcher_ShortCut_LW_Setter and the static billing dispatcher
 * MarketResponseHandler under Robolectric. A plain launch opens the live wallpaper picker and
 * finishes. A launch with the preview extra instead shows a EULA dialog 333 ms after launch, and
 * the test checks what each of its three buttons leads to. The launch and dialog tests share
 * sLaunchTime, which launch() sets and eula() measures from. The billing tests register a
 * recording listener and compare the exact order of callbacks that processResponse and the other
 * process methods produce. setUp and tearDown reset the static flags and the registered listener
 * so that each test starts from the same state.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.brilevan.Host;
import com.plusive.Propaganda;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher shortcut with its EULA, and MarketResponseHandler's dispatch of billing responses. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Callback records in arrival order; the tests compare it with whole lists, so both order and
	 * count matter.
	 */
	private final List<String> mCalls = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Clears Propaganda's private static sRunning flag through reflection, so the isRunning
		// checks start from false.
		Field running = Propaganda.class.getDeclaredField("sRunning");
		running.setAccessible(true);
		running.set(null, false);
		Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog = false;
		Launcher_ShortCut_LW_Setter.bIsInitMauDone = false;
		SevenArtWallpaper.bFAD_isRunning = false;
		// Passing null removes whatever listener is registered, as
		// withNoListenerRegisteredNothingIsCalled shows, so no listener carries over from an
		// earlier test.
		MarketResponseHandler.unregisterResponseListener(null);
		// the EULA's AsyncTask runs its (empty) background step at once; its result still goes
		// through the main looper
		ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
	}

	@After
	public void tearDown() {
		// Unregisters the recording listener so it cannot outlive the test that registered it.
		MarketResponseHandler.unregisterResponseListener(null);
	}

	/** Main-looper time at the last launch. */
	private static long sLaunchTime;

	/**
	 * The preview extra picks the EULA path; without it the activity goes to the picker. The
	 * uptime is read before setup() so that eula() can time the dialog from the real start.
	 */
	private static Activity launch(boolean fromPreview) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Launcher_ShortCut_LW_Setter.class);
		if (fromPreview) {
			intent.putExtra("bShowThisLauncherFromGLSurfaceView", true);
		}
		sLaunchTime = SystemClock.uptimeMillis();
		// setup() lets some time pass on the main looper after onCreate
		return Robolectric.buildActivity(Launcher_ShortCut_LW_Setter.class, intent).setup().get();
	}

	/** Returns the EULA, which shows 333 ms after the launch. */
	private static AlertDialog eula(Activity activity) {
		// The argument is the time still left until launch + 320 ms: if setup() already used 100
		// ms, this idles 220 ms. Nothing may be showing yet at that point.
		Host.idle(sLaunchTime + 320 - SystemClock.uptimeMillis());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Advances to exactly 333 ms after launch, the moment the dialog must appear, so a late or
		// early dialog fails one of the two checks.
		Host.idle(sLaunchTime + 333 - SystemClock.uptimeMillis());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.eula_small), shadowOf(dialog).getMessage().toString());
		// the dialog takes the window's focus, as on a device
		activity.onWindowFocusChanged(false);
		return dialog;
	}

	/**
	 * Idling for 0 ms after the click runs the work the button posted to the main looper before
	 * the caller asserts.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Host.idle(0);
	}

	@Test
	public void launchOpensLiveWallpaperPickerForAndamanAndFinishes() {
		Activity activity = launch(false);
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", picker.getAction());
		assertEquals(new ComponentName("com.brilevan.andamanwallpaper", "com.brilevan.andamanwallpaper.AndamanWallpaper"),
				picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertFalse(activity.isFinishing());
		Host.idle(500);
		assertTrue(activity.isFinishing());
		// No dialog on this path: the EULA belongs to the preview launch only.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void eulaAcceptStartsPropagandaHalfASecondLaterAndFinishesOnRegainedFocus() {
		Activity activity = launch(true);
		AlertDialog dialog = eula(activity);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		// the main looper's clock may run a few frames ahead of the idled time
		Host.idle(400);
		assertFalse(Propaganda.isRunning(activity));
		Host.idle(100);
		assertTrue(Propaganda.isRunning(activity));

		assertFalse(activity.isFinishing());
		activity.onWindowFocusChanged(true);
		Host.idle(600);
		assertTrue(activity.isFinishing());
		// the preview path never opens the picker
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void eulaReadMoreShowsLongTextWithLinks() {
		Activity activity = launch(true);
		AlertDialog small = eula(activity);
		click(small, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog big = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(small, big);
		assertTrue(big.isShowing());
		CharSequence text = shadowOf(big).getMessage();
		assertEquals(activity.getString(R.string.eula_big), text.toString());
		List<String> links = new ArrayList<>();
		for (URLSpan link : ((Spanned) text).getSpans(0, text.length(), URLSpan.class)) {
			links.add(link.getURL());
		}
		assertEquals(Arrays.asList("https://wallpapers.example/terms", "https://wallpapers.example/privacy"), links);
		assertTrue(((TextView) big.findViewById(android.R.id.message)).getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void eulaLaterStartsNothingAndAnAnsweredEulaIsNotShownAgain() {
		Activity activity = launch(true);
		AlertDialog dialog = eula(activity);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		Host.idle(2000);
		assertFalse(Propaganda.isRunning(activity));
		activity.onWindowFocusChanged(true);
		Host.idle(600);
		assertTrue(activity.isFinishing());

		Activity again = launch(true);
		Host.idle(333);
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		Host.idle(100);
		assertTrue(again.isFinishing());
		assertFalse(Propaganda.isRunning(again));
	}

	/** Records every callback it gets. */
	private MarketResponseHandler.OnResponseListener listener() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		return new MarketResponseHandler.OnResponseListener(activity, new Handler()) {
			@Override
			public void onBillingSupported(boolean supported) {
				mCalls.add("supported " + supported);
			}

			@Override
			public void onPurchaseStateChange(String orderId, String productId, BillingService.PurchaseState state,
					long purchaseTime, String developerPayload) {
				mCalls.add("state " + orderId + " " + productId + " " + state + " " + purchaseTime + " " + developerPayload);
			}

			@Override
			public void onRequestPurchaseResponse(String productId, long pendingOrder, BillingService.ResponseCode code) {
				mCalls.add("response " + productId + " " + pendingOrder + " " + code);
			}

			@Override
			public void updateDiscountItemsInActivity() {
				mCalls.add("discounts");
			}

			@Override
			public void onTimeToShowBuyPage(PendingIntent pendingIntent) {
				mCalls.add("buy page");
			}
		};
	}

	@Test
	public void billingIsSupportedOnlyForResultOk() {
		Context context = RuntimeEnvironment.getApplication();
		MarketResponseHandler.registerResponseListener(listener());
		BillingService.CheckBillingSupportRequest request = new BillingService.CheckBillingSupportRequest();
		MarketResponseHandler.processResponse(context, request, BillingService.ResponseCode.RESULT_OK);
		MarketResponseHandler.processResponse(context, request, BillingService.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		assertEquals(Arrays.asList("supported true", "supported false"), mCalls);
	}

	@Test
	public void purchaseResponseIsFollowedByPendingStateOnlyOnResultOk() {
		Context context = RuntimeEnvironment.getApplication();
		MarketResponseHandler.registerResponseListener(listener());
		BillingService.PurchaseRequest ok = new BillingService.PurchaseRequest("clock_gold");
		BillingService.PurchaseRequest canceled = new BillingService.PurchaseRequest("clock_gold");
		MarketResponseHandler.processResponse(context, ok, BillingService.ResponseCode.RESULT_OK);
		MarketResponseHandler.processResponse(context, canceled, BillingService.ResponseCode.RESULT_USER_CANCELED);
		assertEquals(Arrays.asList(
				"response clock_gold " + ok.getId() + " RESULT_OK",
				"state null clock_gold TRANSACTION_PENDING 0 null",
				"response clock_gold " + canceled.getId() + " RESULT_USER_CANCELED"), mCalls);
	}

	@Test
	public void withNoListenerRegisteredNothingIsCalled() {
		Context context = RuntimeEnvironment.getApplication();
		MarketResponseHandler.registerResponseListener(listener());
		MarketResponseHandler.unregisterResponseListener(null);
		MarketResponseHandler.processResponse(context, new BillingService.CheckBillingSupportRequest(),
				BillingService.ResponseCode.RESULT_OK);
		MarketResponseHandler.processResponse(context, new BillingService.PurchaseRequest("clock_gold"),
				BillingService.ResponseCode.RESULT_OK);
		MarketResponseHandler.processPurchaseResponse("order", "clock_gold", BillingService.PurchaseState.PURCHASED, 1, null);
		MarketResponseHandler.processUpdateDiscountItems();
		MarketResponseHandler.processBuyPageIntentResponse(null);
		assertTrue(mCalls.isEmpty());
	}
}
