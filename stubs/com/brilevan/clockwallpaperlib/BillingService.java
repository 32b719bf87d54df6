package com.brilevan.clockwallpaperlib;

/**
 * STAND-IN for the market billing service, an outside purchase service. It holds only the types
 * that MarketResponseHandler names; nothing here can buy, so no purchase ever succeeds.
 */
public class BillingService {

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED, TRANSACTION_PENDING
	}

	private static long sNextRequestId = 1;

	public static class CheckBillingSupportRequest {
	}

	public static class PurchaseRequest {
		private final String mProductId;
		private final long mId;

		public PurchaseRequest(String productId) {
			mProductId = productId;
			synchronized (BillingService.class) {
				mId = sNextRequestId++;
			}
		}

		public String getProductId() {
			return mProductId;
		}

		public long getId() {
			return mId;
		}
	}
}
