package com.telleza.api.client.request;

import android.content.Context;

import java.lang.reflect.Type;

/**
 * Mode 0 request with no body. ApiEndpoint.get builds it.
 */
public class GetRequest<R> extends TypedRequestBuilder<GetRequest<R>> {
    public GetRequest(Context context, Type type) {
        super(context, type);
        setMode(0);
    }

    public GetRequest<R> self() {
        return this;
    }

    @Override
    public GetRequest<R> buildResult() {
        return self();
    }
}
