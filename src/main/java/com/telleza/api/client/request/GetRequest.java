/*
 * GET builder with only its method fixed. No body is set, so createRequest sends no request body.
 */
package com.telleza.api.client.request;

import android.content.Context;

import com.android.volley.Request;

import java.lang.reflect.Type;

/**
 * GET request with no body. ApiEndpoint.get builds it.
 */
public class GetRequest<R> extends TypedRequestBuilder<GetRequest<R>> {
    public GetRequest(Context context, Type type) {
        super(context, type);
        setMethod(Request.Method.GET);
    }

    /**
     * Returning this lets buildResult give each chained setter the GetRequest type.
     */
    public GetRequest<R> self() {
        return this;
    }

    @Override
    public GetRequest<R> buildResult() {
        return self();
    }
}
