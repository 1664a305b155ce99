// Stand-in for the in-app billing v3 library's BillingProcessor (com.anjlab.android.iab.v3) under
// its obfuscated name. No store can be reached here: the service answers available, and nothing is
// owned or listed, so every user stays unpaid. Only a test's own call to registerPurchase puts a
// purchase in the stand-in store. onBillingInitialized comes on the main looper, after the
// constructor has returned.
package com.b.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class c_2 {

    /** The stand-in store's subscriptions by product id; only registerPurchase adds to it. */
    private static final Map<String, i> purchases = new HashMap<>();

    /**
     * Only b() and a(String, i) are ever called on it here; unlike the library, no error or
     * history-restored call ever comes.
     */
    private b_2 handler;

    /**
     * The license key is ignored, where the library uses it to check purchase signatures, and no
     * service is bound before initialization is reported.
     */
    public c_2(Context context, String licenseKey, b_2 handler) {
        this.handler = handler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (c_2.this.handler != null) {
                    c_2.this.handler.b();
                }
            }
        });
    }

    /**
     * For tests only: puts an auto-renewing, successfully bought subscription in the stand-in
     * store, as if the user had bought it.
     */
    public static synchronized i registerPurchase(String productId, String orderId, String purchaseToken) {
        i details = new i(new PurchaseInfo(new PurchaseData(orderId, productId, f.PurchasedSuccessfully, purchaseToken, true)));
        purchases.put(productId, details);
        return details;
    }

    /** For tests only: empties the stand-in store again. */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }

    /** isIabServiceAvailable */
    public static boolean a(Context context) {
        return true;
    }

    /** release */
    public void c() {
        // Only drops the handler, so a call already posted finds null and does nothing; the
        // library's release also unbinds its service.
        handler = null;
    }

    /** loadOwnedPurchasesFromGoogle: the stand-in store has nothing more to load. */
    public boolean e() {
        return false;
    }

    /** isSubscribed */
    public boolean b(String productId) {
        return e(productId) != null;
    }

    /** getSubscriptionTransactionDetails */
    public i e(String productId) {
        synchronized (c_2.class) {
            return purchases.get(productId);
        }
    }

    /** getSubscriptionListingDetails: the stand-in store lists no products. */
    public h c(String productId) {
        return null;
    }

    /** isValidTransactionDetails: only a purchase in the stand-in store is valid. */
    public boolean a(i details) {
        return details != null && details == e(details.a);
    }

    /** handleActivityResult: the stand-in store starts no purchase screen whose result to handle. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * subscribe: no purchase is started. If a test registered this product, the handler hears of
     * it on the main looper, as after a finished purchase.
     */
    public boolean a(Activity activity, final String productId, String developerPayload) {
        final i details = e(productId);
        if (details != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.a(productId, details);
                    }
                }
            });
        }
        return details != null;
    }

    /** IBillingHandler */
    public interface b_2 {

        /** onProductPurchased */
        void a(String productId, i details);

        /** onPurchaseHistoryRestored */
        void a();

        /** onBillingError */
        void a(int errorCode, Throwable error);

        /** onBillingInitialized */
        void b();
    }
}
