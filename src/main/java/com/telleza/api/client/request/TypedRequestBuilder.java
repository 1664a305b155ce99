/*
 * Middle layer for the JSON builders. It keeps the response type and body object and turns them
 * into a JsonPostRequest when execute calls createRequest.
 */
package com.telleza.api.client.request;

import android.content.Context;

import com.telleza.api.client.request.network.GzipStringRequest;
import com.telleza.api.client.request.network.JsonPostRequest;

import java.lang.reflect.Type;

public abstract class TypedRequestBuilder<T> extends ApiRequest<T> {
    private Type type;
    private Object body;

    public TypedRequestBuilder(Context context, Type type) {
        super(context);
        this.type = type;
    }

    /**
     * The object is only serialized in createRequest, so changes made to it before execute are
     * sent.
     */
    public void setBody(Object body) {
        this.body = body;
    }

    public Type getType() {
        return type;
    }

    @Override
    public GzipStringRequest createRequest(String url) {
        // Every builder constructor shown sets a method, so getMethod has a value by the time
        // execute gets here.
        JsonPostRequest req = new JsonPostRequest(url, type, getMethod(), getListener(), getErrorListener());
        req.setJsonBody(body);
        return req;
    }
}
