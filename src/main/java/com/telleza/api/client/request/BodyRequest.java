/*
 * POST builder whose body object is turned into JSON by JsonPostRequest at execute time. The
 * response is parsed into the type given here, and a null type hands the listener null.
 */
package com.telleza.api.client.request;

import android.content.Context;

import com.android.volley.Request;

import java.lang.reflect.Type;

/**
 * POST request carrying a JSON body. ApiEndpoint.post builds it.
 */
public class BodyRequest<R> extends TypedRequestBuilder<BodyRequest<R>> {
    public BodyRequest(Context context, Object body, Type type) {
        super(context, type);
        setMethod(Request.Method.POST);
        setBody(body);
    }

    /**
     * Returning this lets buildResult give each chained setter the BodyRequest type.
     */
    public BodyRequest<R> self() {
        return this;
    }

    @Override
    public BodyRequest<R> buildResult() {
        return self();
    }
}
