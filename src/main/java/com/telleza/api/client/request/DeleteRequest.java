/*
 * Builds a DELETE request with no body: the constructor fixes the method and the tag on the
 * TypedRequestBuilder base, and both self and buildResult hand back this same object.
 */
package com.telleza.api.client.request;

import android.content.Context;

import com.android.volley.Request;

import java.lang.reflect.Type;

/**
 * DELETE request with a tag and no body. ApiEndpoint.delete builds it.
 */
public class DeleteRequest<R> extends TypedRequestBuilder<DeleteRequest<R>> {
    public DeleteRequest(Context context, Type type, String tag) {
        super(context, type);
        setMethod(Request.Method.DELETE);
        setTag(tag);
    }

    public DeleteRequest<R> self() {
        return this;
    }

    @Override
    public DeleteRequest<R> buildResult() {
        return self();
    }
}
