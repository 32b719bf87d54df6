package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Static dispatcher that forwards billing results to a single registered listener. With no
 * listener registered, every result is only logged and then dropped.
 */
public class MarketResponseHandler {
    private static final String TAG = "market_response_handler";

    /** The purchase observer. */
    private static OnResponseListener mResponseListener;

    public synchronized static void registerResponseListener(OnResponseListener listener) {
        mResponseListener = listener;
    }

    /**
     * Clears the listener whatever argument is passed. The argument is never compared with the
     * current listener.
     */
    public synchronized static void unregisterResponseListener(OnResponseListener listener) {
        mResponseListener = null;
    }

    /**
     * Forwards the pending intent for the market buy page to the registered listener, if any.
     */
    public static void processBuyPageIntentResponse(PendingIntent pendingIntent) {
        Log.d(TAG, "processing buy page intent...");
        if (mResponseListener == null) {
            Log.d(TAG, "no listener found to notify.");
            return;
        }
        mResponseListener.onTimeToShowBuyPage(pendingIntent);
    }

    public static void processUpdateDiscountItems() {
        if (mResponseListener == null) {
            Log.d(TAG, "no listener found to notify.");
            return;
        }
        mResponseListener.updateDiscountItemsInActivity();
    }

    public static void processResponse(Context context, BillingService.CheckBillingSupportRequest request, BillingService.ResponseCode response) {
        // Do nothing, no listener.
        if (mResponseListener == null) {
            Log.d(TAG, "no listener found to notify.");
            return;
        }
        // Only RESULT_OK counts as supported; every other response code reports false.
        boolean billingSupported = (response == BillingService.ResponseCode.RESULT_OK);
        mResponseListener.onBillingSupported(billingSupported);
    }

    public static void processResponse(Context context, BillingService.PurchaseRequest request, BillingService.ResponseCode response) {
        Log.d(TAG, "Received response to a purchase request: " + response);
        if (mResponseListener == null) {
            Log.d(TAG, "no listener found to notify.");
            return;
        }
        // The listener first gets the raw response, and only then, on success, a pending state
        // change.
        mResponseListener.onRequestPurchaseResponse(request.getProductId(), request.getId(), response);
        if (response == BillingService.ResponseCode.RESULT_OK) {
            // A successful request is reported at once as TRANSACTION_PENDING, with a null order
            // id, zero purchase time and null payload, since none of these are known yet.
            processPurchaseResponse(null, request.getProductId(), BillingService.PurchaseState.TRANSACTION_PENDING, 0, null);
        }
    }

    public static void processPurchaseResponse(String orderId, String productId, BillingService.PurchaseState state,
            long purchaseTime, String developerPayload) {
        Log.d(TAG, "Received notification of purchase state change. productId=" + productId + ", state=" + state);
        if (mResponseListener == null) {
            Log.d(TAG, "no listener found to notify.");
            return;
        }
        mResponseListener.onPurchaseStateChange(orderId, productId, state, purchaseTime, developerPayload);
    }

    public static abstract class OnResponseListener {
        private static final String TAG = "response_listener";
        private final Activity mActivity;
        private final Handler mHandler;

        /** The activity's startIntentSender method looked up by reflection, or null if it is not available. */
        private Method mStartIntentSender;
        private Object[] mStartIntentSenderArgs;
        /**
         * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int), used
         * for the reflective lookup.
         */
        private static final Class[] START_INTENT_SENDER_SIG = new Class[] { IntentSender.class, Intent.class, int.class, int.class, int.class };

        /** Constructor to initialize with an Activity instance, used to start the market buy page. */
        public OnResponseListener(Activity activity, Handler handler) {
            // Sized to the five parameters in START_INTENT_SENDER_SIG.
            mStartIntentSenderArgs = new Object[5];
            mActivity = activity;
            mHandler = handler;
            // Must run after mActivity is assigned, because the lookup reflects on the activity's
            // class.
            initCompatibilityLayer();
        }

        private void initCompatibilityLayer() {
            try {
                // getMethod finds only public methods. On any lookup failure the field stays null.
                mStartIntentSender = mActivity.getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
            } catch (SecurityException e) {
                mStartIntentSender = null;
            } catch (NoSuchMethodException e) {
                mStartIntentSender = null;
            }
        }

        /** This is called when we have received a pending intent to open the buy page on the market.
         * 
         * @param pendingIntent
         *            The pending intent received from the market. */
        public void onTimeToShowBuyPage(PendingIntent pendingIntent) {
            Log.d(TAG, "onTimeToShowBuyPage");
            try {
                // The activity's onActivityResult receives request code 1001. The fill-in intent
                // is empty and all flags are zero. If the sender is cancelled, the trace is
                // printed and no buy page opens.
                mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }

        /** This is called when the market has completed checking for billing support. */
        public abstract void onBillingSupported(boolean supported);

        /** This is called when the purchase state for an item has changed.
         * 
         * @param orderId
         *            A string identifying the order.
         * @param productId
         *            The product ID intended for purchase.
         * @param purchaseState
         *            One of BillingService.PurchaseState
         * @param purchaseTime
         *            The time the product was purchased.
         * @param developerPayload
         *            Optional identifying information. */
        public abstract void onPurchaseStateChange(String orderId, String productId, BillingService.PurchaseState purchaseState, long purchaseTime, String developerPayload);

        /** This is called when a response to a purchase request has been received.
         * 
         * @param productId
         *            The product ID for which a response to purchase was received
         * @param pendingOrder
         *            The order's requestId (the request for which this is a response to)
         * @param responseCode
         *            The response code received for the purchase request. */
        public abstract void onRequestPurchaseResponse(String productId, long pendingOrder, BillingService.ResponseCode responseCode);

        /** This is called when the discount items shown in the activity should be updated. */
        public abstract void updateDiscountItemsInActivity();

    }

}
