// Stand-in for the in-app billing v3 library's PurchaseInfo (its obfuscated name is never written
// in the app): holds a purchase's PurchaseData.
package com.b.a.a.a;

public class PurchaseInfo {

    /** purchaseData */
    public final PurchaseData c;

    /**
     * Holds no response data or signature, unlike the library's PurchaseInfo.
     */
    PurchaseInfo(PurchaseData purchaseData) {
        this.c = purchaseData;
    }
}
