/*
 * Volley request for the JSON API. It sends the builder's body object as JSON. It turns the
 * response string into an object of the requested type with a Gson from GsonFactory, then calls
 * the builder's listener. The same class serves GET, POST and PUT, with the method taken from the
 * constructor.
 */
package com.telleza.api.client.request.network;

import android.text.TextUtils;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.telleza.api.serialization.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class JsonPostRequest extends GzipStringRequest {
    private Gson gson = GsonFactory.createGson();

    public JsonPostRequest(String url, final Type type, int method, final Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        setListener(new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                // A request without a listener drops the response.
                if (listener == null) {
                    return;
                }

                Object result = null;

                // A null type or an empty response gives the listener null. Malformed JSON goes to
                // the error listener as a ParseError.
                if (type != null && !TextUtils.isEmpty(data)) {
                    try {
                        result = gson.fromJson(data, type);
                    } catch (JsonParseException e) {
                        // deliverError hands the ParseError to the error listener, and the return
                        // stops the success listener from also firing.
                        deliverError(new ParseError(e));
                        return;
                    }
                }

                listener.onResponse(result);
            }
        });
    }

    public void setJsonBody(Object body) {
        // A null body leaves the request with no body, as for GET.
        if (body == null) {
            return;
        }

        String json = gson.toJson(body);
        // getBytes uses the platform default charset, which on Android is UTF-8, matching the
        // declared content type.
        setBody(json.getBytes());
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=UTF-8";
    }
}
