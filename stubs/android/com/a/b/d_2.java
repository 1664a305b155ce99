// Stand-in for Volley 1.2.1 com.android.volley.DefaultRetryPolicy under its obfuscated name.
package com.a.b;

import com.android.volley.DefaultRetryPolicy;

public class d_2 extends DefaultRetryPolicy {

    public d_2(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
