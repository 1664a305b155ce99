// Stand-in for the in-app billing v3 library's TransactionDetails under its obfuscated name.
package com.b.a.a.a;

public class i {

    /** productId */
    public final String a;
    /** orderId */
    public final String b;
    /** purchaseToken */
    public final String c;
    /** purchaseInfo */
    public final PurchaseInfo e;

    /**
     * Copies no purchase time, which the library's TransactionDetails also takes from the purchase
     * data.
     */
    i(PurchaseInfo purchaseInfo) {
        this.a = purchaseInfo.c.c;
        this.b = purchaseInfo.c.a;
        this.c = purchaseInfo.c.g;
        this.e = purchaseInfo;
    }
}
