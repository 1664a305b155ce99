// Stand-in for Volley 1.2.1 com.android.volley.Request under its obfuscated name: the real
// members hand on to the obfuscated ones that subclasses override, and back.
package com.a.b;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;

import java.util.Map;

public abstract class l<T> extends Request<T> {

    public l(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    /** setRetryPolicy */
    public Request<?> a(RetryPolicy retryPolicy) {
        return setRetryPolicy(retryPolicy);
    }

    /** setTag */
    public Request<?> a(Object tag) {
        return setTag(tag);
    }

    /** getTimeoutMs, which is final: a plain method here. */
    public int c() {
        return getTimeoutMs();
    }

    /** getHeaders */
    public Map<String, String> i() throws AuthFailureError {
        return super.getHeaders();
    }

    /** getBody */
    public byte[] q() throws AuthFailureError {
        return super.getBody();
    }

    /** getBodyContentType */
    public String p() {
        return super.getBodyContentType();
    }

    /** deliverResponse */
    protected abstract void b(T response);

    /** parseNetworkResponse */
    protected abstract Response<T> a(NetworkResponse response);

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return i();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return q();
    }

    @Override
    public String getBodyContentType() {
        return p();
    }

    @Override
    protected void deliverResponse(T response) {
        b(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        return a(response);
    }
}
