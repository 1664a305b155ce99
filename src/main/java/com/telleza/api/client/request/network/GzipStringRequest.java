/*
 * Volley request that returns the response body as a UTF-8 string. It first gunzips the body when
 * the response's Content-Encoding names gzip. It carries the headers, raw body and timeout that
 * the builders set. It asks for gzip through Accept-Encoding and starts with a 30-second timeout
 * and no retries. deliverResponse passes the parsed string to the listener given to setListener,
 * which subclasses such as JsonPostRequest install, so one must be set before a response arrives.
 */
package com.telleza.api.client.request.network;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GzipStringRequest extends Request<String> {

    /**
     * getHeaders returns this map as it stands. addHeader and addHeaders write into it, and a
     * later put replaces an earlier one with the same key.
     */
    private Map<String, String> headers = new HashMap<>();
    private byte[] body;
    private Response.Listener<String> listener;
    private Integer timeout;

    public GzipStringRequest(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        headers.put("Accept-Encoding", "gzip");
        setTimeout(30000);
    }

    public void addHeader(String key, Object value) {
        // Null values are skipped, so a missing token leaves its header out rather than sending
        // "null".
        if (value != null) {
            headers.put(key, value.toString());
        }
    }

    public void addHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    public void setTimeout(int timeout) {
        // With zero retries, a timed-out request fails at once, so the backoff multiplier has no
        // effect.
        setRetryPolicy(new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public void setListener(Response.Listener<String> listener) {
        this.listener = listener;
    }

    public int getTimeout() {
        // Falls back to Volley's getTimeoutMs, which follows the retry policy set by setTimeout.
        return timeout != null ? timeout : getTimeoutMs();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // When the body is null, Volley sends no request body.
        return body;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // Only a response whose Content-Encoding contains "gzip" is inflated. Any other
            // response is decoded as UTF-8 as received.
            byte[] data = isGzipped(response) ? gunzip(response.data) : response.data;
            // The cache headers are parsed so that Volley's cache can store the response.
            return Response.success(new String(data, "UTF-8"), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // gunzip reports read failures as UnsupportedEncodingException, so a corrupt gzip body
            // also ends here as a ParseError.
            return Response.error(new ParseError(e));
        }
    }

    private boolean isGzipped(NetworkResponse response) {
        Map<String, String> headers = response.headers;

        // With no headers, or no Content-Encoding entry, the body is used as sent.
        if (headers == null || headers.isEmpty() || !headers.containsKey("Content-Encoding")) {
            return false;
        }

        // The check uses contains rather than equals, so "gzip" inside a longer value still
        // counts.
        return headers.get("Content-Encoding").contains("gzip");
    }

    private byte[] gunzip(byte[] compressed) throws UnsupportedEncodingException {
        GZIPInputStream zis = null;
        ByteArrayOutputStream os = null;

        try {
            zis = new GZIPInputStream(new ByteArrayInputStream(compressed));
            os = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int len = 0;

            while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, len);
            }

            return os.toByteArray();
        } catch (IOException e) {
            // The exception is rewrapped so the caller's single catch turns it into a ParseError;
            // the original cause is not kept.
            throw new UnsupportedEncodingException();
        } finally {
            // Close failures are ignored, because by then the data has been copied out or the read
            // has already failed.
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) { }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) { }
            }
        }
    }
}
