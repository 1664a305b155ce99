package com.telleza.api.client.request;

import android.content.Context;

import java.lang.reflect.Type;

/**
 * Mode 3 request with a tag and no body. ApiEndpoint.delete builds it.
 */
public class TaggedGetRequest<R> extends TypedRequestBuilder<TaggedGetRequest<R>> {
    public TaggedGetRequest(Context context, Type type, String tag) {
        super(context, type);
        setMode(3);
        setTag(tag);
    }

    public TaggedGetRequest<R> self() {
        return this;
    }

    @Override
    public TaggedGetRequest<R> buildResult() {
        return self();
    }
}
