// Stand-in for the in-app billing v3 library's PurchaseState (com.anjlab.android.iab.v3) under its
// obfuscated name.
package com.b.a.a.a;

public enum f {
    /**
     * The library's PurchaseState also has Canceled, Refunded and SubscriptionExpired.
     */
    PurchasedSuccessfully
}
