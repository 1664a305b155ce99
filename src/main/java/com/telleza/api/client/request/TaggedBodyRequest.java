package com.telleza.api.client.request;

import android.content.Context;

import java.lang.reflect.Type;

/**
 * Mode 2 request with a JSON body and a tag. ApiEndpoint.put builds it.
 */
public class TaggedBodyRequest<R> extends TypedRequestBuilder<TaggedBodyRequest<R>> {
    public TaggedBodyRequest(Context context, Object body, Type type, String tag) {
        super(context, type);
        setMode(2);
        setBody(body);
        setTag(tag);
    }

    public TaggedBodyRequest<R> self() {
        return this;
    }

    @Override
    public TaggedBodyRequest<R> buildResult() {
        return self();
    }
}
