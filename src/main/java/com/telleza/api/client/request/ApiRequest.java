/*
 * Base class of the fluent request builders. Each setter stores its value and returns
 * buildResult(), which every subclass implements as returning itself, so chained calls keep the
 * subclass type. execute builds the URL from the appended path and params, asks the subclass for a
 * Volley request through createRequest, and adds headers, the stored token, tag, timeout and body.
 * It then queues the request through RequestQueueHolder. Because createRequest reads the method
 * and listeners, they must be set before execute.
 */
package com.telleza.api.client.request;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.telleza.api.client.RequestQueueHolder;
import com.telleza.api.client.TokenStore;
import com.telleza.api.client.request.network.GzipStringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class ApiRequest<T> {
    private static String TAG = ApiRequest.class.getSimpleName();
    private Context context;
    private StringBuilder urlBuilder;
    private Map<String, Object> params;
    private Response.Listener<Object> listener;
    private Response.ErrorListener errorListener;
    private Integer method;
    private String tag;
    private String body;
    private Integer timeout;
    private Map<String, String> headers;

    public ApiRequest(Context context) {
        this.context = context;
        this.urlBuilder = new StringBuilder();
        this.params = new HashMap<>();
        this.headers = new HashMap<>();
    }

    public abstract GzipStringRequest createRequest(String url);

    public abstract T buildResult();

    public T appendRaw(String val) {
        urlBuilder.append(val);
        return buildResult();
    }

    public T setTimeout(int timeout) {
        this.timeout = timeout;
        return buildResult();
    }

    public T setMethod(int method) {
        this.method = method;
        return buildResult();
    }

    public T setTag(String tag) {
        this.tag = tag;
        return buildResult();
    }

    public T addParam(String key, Object value) {
        params.put(key, value);
        return buildResult();
    }

    public T setListener(final Response.Listener<Object> listener) {
        this.listener = new Response.Listener<Object>() {
            @Override
            public void onResponse(Object response) {
                listener.onResponse(response);
            }
        };

        return buildResult();
    }

    public T setErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
        return buildResult();
    }

    /**
     * String.valueOf accepts any object, so 42 gives "/42" and null gives "/null". Segments are
     * not URL-encoded.
     */
    public T appendSegment(Object segment) {
        return appendPath(String.valueOf(segment));
    }

    public T appendPath(String val) {
        // Each call adds one slash before the value, so appendPath("a") after a builder holding
        // ".../users" gives ".../users/a".
        urlBuilder.append("/").append(val);
        return buildResult();
    }

    /**
     * Appends the query to urlBuilder and takes it off again once read, so a second call builds the
     * same URL. Entries follow HashMap order, and a Collection value repeats its key: {q=[a b, c]}
     * gives "?q=a+b&q=c".
     */
    public String buildUrl() {
        // The path length is remembered so the query can be cut off again after it is read.
        int pathLength = urlBuilder.length();
        if (!params.isEmpty()) {
            urlBuilder.append("?");

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                try {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    if (value instanceof Collection) {
                        for (Object val : (Collection) entry.getValue()) {
                            appendEncodedParam(key, val.toString());
                        }
                    } else {
                        // A null value fails at toString with a NullPointerException that leaves
                        // buildUrl; only UnsupportedEncodingException is caught.
                        appendEncodedParam(key, value.toString());
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error encoding parameter", e);
                }
            }

            // This drops the '&' left by the last pair. If no pair was written, for example when
            // the only value is an empty collection, it drops the '?' instead.
            urlBuilder.setLength(urlBuilder.length() - 1);
        }


        String url = urlBuilder.toString();
        urlBuilder.setLength(pathLength);
        return url;
    }

    /**
     * URLEncoder uses form encoding, so a space becomes '+'. Each pair ends in '&', which buildUrl
     * trims.
     */
    private void appendEncodedParam(String key, String value) throws UnsupportedEncodingException {
        urlBuilder.append(URLEncoder.encode(key, "UTF-8"));
        urlBuilder.append('=');
        urlBuilder.append(URLEncoder.encode(value, "UTF-8"));
        urlBuilder.append('&');
    }

    public Integer getMethod() {
        return method;
    }

    public Response.Listener<Object> getListener() {
        return listener;
    }

    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }

    public void execute() {
        // createRequest has to run first because the subclass reads the method and listeners
        // there. Headers added afterwards replace any of the same name set by the request's
        // constructor.
        GzipStringRequest req = createRequest(buildUrl());
        req.addHeaders(headers);
        // Sent with a fixed value on every request.
        req.addHeader("X-Version", 54);

        String token = TokenStore.getInstance(context).getToken();
        // addHeader skips null, so with no stored token the X-Token header is left out.
        req.addHeader("X-Token", token);

        // RequestQueueHolder.cancel finds queued requests by this tag.
        req.setTag(tag);

        // Without a timeout, the request keeps the 30-second default set in GzipStringRequest's
        // constructor.
        if (timeout != null) {
            req.setTimeout(timeout);
        }

        if (body != null) {
            req.setBody(body.getBytes());
        }

        // getInstance throws if RequestQueueHolder.init has not yet stored a Context.
        RequestQueueHolder.getInstance().add(req);
    }
}
