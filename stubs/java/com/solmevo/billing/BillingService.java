/*
 * Stand-in for the app store's in-app billing service, which these machines lack. A purchase
 * request is answered RESULT_BILLING_UNAVAILABLE (unpaid) through ResponseHandler, later on the
 * main thread as a store would.
 */
package com.solmevo.billing;

import android.os.Handler;
import android.os.Looper;

public class BillingService {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** A request to buy one product. */
    public static class RequestPurchase {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String productId, String developerPayload) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }
    }

    /** A request to restore earlier transactions. */
    public static class RestoreTransactions {
    }

    /**
     * Sends the request; its response code reaches the registered observer after this returns.
     */
    public void requestPurchase(String productId, String developerPayload) {
        final RequestPurchase request = new RequestPurchase(productId, developerPayload);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
            }
        });
    }
}
