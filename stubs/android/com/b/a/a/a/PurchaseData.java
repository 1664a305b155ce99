// Stand-in for the in-app billing v3 library's PurchaseData (its obfuscated name is never written
// in the app): what the store says about one purchase.
package com.b.a.a.a;

/**
 * Keeps no package name, purchase time or developer payload, unlike the library's PurchaseData.
 */
public class PurchaseData {

    /** orderId */
    public final String a;
    /** productId */
    public final String c;
    /** purchaseState */
    public final f e;
    /** purchaseToken */
    public final String g;
    /** autoRenewing */
    public final boolean h;

    PurchaseData(String orderId, String productId, f purchaseState, String purchaseToken, boolean autoRenewing) {
        this.a = orderId;
        this.c = productId;
        this.e = purchaseState;
        this.g = purchaseToken;
        this.h = autoRenewing;
    }
}
