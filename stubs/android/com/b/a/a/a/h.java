// Stand-in for the in-app billing v3 library's SkuDetails under its obfuscated name: a product's
// store listing. The stand-in store lists no products, so none is ever made.
package com.b.a.a.a;

/**
 * Of the library's SkuDetails fields, only priceText is here.
 */
public class h {

    /** priceText */
    public String h;
}
