package com.telleza.api.client.request;

import android.content.Context;

import java.lang.reflect.Type;

/**
 * Mode 1 request carrying a JSON body. ApiEndpoint.post builds it.
 */
public class BodyRequest extends TypedRequestBuilder {
    public BodyRequest(Context context, Object body, Type type) {
        super(context, type);
        setMode(1);
        setBody(body);
    }

    public BodyRequest self() {
        return this;
    }

    @Override
    public Object buildResult() {
        return self();
    }
}
