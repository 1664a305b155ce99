// Stand-in for Volley 1.2.1 com.android.volley.toolbox.HttpHeaderParser under its obfuscated name.
package com.a.b.a;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

public class e_2 extends HttpHeaderParser {

    /** parseCacheHeaders */
    public static Cache.Entry a(NetworkResponse response) {
        return parseCacheHeaders(response);
    }
}
