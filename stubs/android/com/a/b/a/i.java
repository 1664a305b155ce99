// Stand-in for Volley 1.2.1 com.android.volley.toolbox.Volley under its obfuscated name.
package com.a.b.a;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class i extends Volley {

    /** newRequestQueue */
    public static RequestQueue a(Context context) {
        return newRequestQueue(context);
    }
}
