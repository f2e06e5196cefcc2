// Stand-in for Google Play billing, which is not served here: the store answers that nothing was paid.
package com.android.billingclient.api;

import android.app.Activity;

public class BillingClient {
    public interface PurchaseListener {
        /** purchaseToken is null when the product was not paid. */
        void onPurchaseResult(String productId, String purchaseToken);
    }

    private static BillingClient instance = new BillingClient();

    public static BillingClient getInstance() {
        return instance;
    }

    public void launchBillingFlow(Activity activity, String productId, PurchaseListener listener) {
        listener.onPurchaseResult(productId, null);
    }
}
