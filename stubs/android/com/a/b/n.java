// Stand-in for Volley 1.2.1 com.android.volley.Response under its obfuscated name. Response itself
// can't be extended (private constructors): this holds its static factories, handing back the real
// Response, and its listener interfaces.
package com.a.b;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class n {

    private n() {
    }

    /** Response.success */
    public static <T> Response<T> a(T result, Cache.Entry cacheEntry) {
        return Response.success(result, cacheEntry);
    }

    /** Response.error */
    public static <T> Response<T> a(VolleyError error) {
        return Response.error(error);
    }

    /** Response.Listener */
    public interface b_2<T> extends Response.Listener<T> {

        void a(T response);

        @Override
        default void onResponse(T response) {
            a(response);
        }
    }

    /** Response.ErrorListener */
    public interface a_2 extends Response.ErrorListener {

        void a(VolleyError error);

        @Override
        default void onErrorResponse(VolleyError error) {
            a(error);
        }
    }
}
