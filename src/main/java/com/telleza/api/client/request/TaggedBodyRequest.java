/*
 * PUT builder that sets its body and tag while it is constructed. A null body sends no request
 * body.
 */
package com.telleza.api.client.request;

import android.content.Context;

import com.android.volley.Request;

import java.lang.reflect.Type;

/**
 * PUT request with a JSON body and a tag. ApiEndpoint.put builds it.
 */
public class TaggedBodyRequest<R> extends TypedRequestBuilder<TaggedBodyRequest<R>> {
    public TaggedBodyRequest(Context context, Object body, Type type, String tag) {
        super(context, type);
        setMethod(Request.Method.PUT);
        setBody(body);
        // Setting the tag here lets the request be cancelled through RequestQueueHolder.cancel
        // without a separate setTag call.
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
