/*
 * POST builder for an image upload with an optional payload. The bitmap or file is turned into
 * bytes while the builder is constructed, and a null one leaves the bytes null. createRequest is
 * overridden to pass the payload, bytes and response type to a MultipartPostRequest instead of the
 * JSON request TypedRequestBuilder would build.
 */
package com.telleza.api.client.request;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Request;
import com.telleza.api.client.request.network.GzipStringRequest;
import com.telleza.api.client.request.network.JsonPostRequest;
import com.telleza.api.client.request.network.MultipartPostRequest;
import com.telleza.api.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

public class UploadRequest<R> extends TypedRequestBuilder<UploadRequest<R>> {
    private byte[] bytes;
    private Object payload;

    public UploadRequest(Context context, Object payload, Bitmap bitmap, Type type, String tag) {
        // The bitmap is compressed once, here, through ImageUtils.compressToJpeg.
        this(context, payload, bitmap != null ? ImageUtils.compressToJpeg(bitmap) : null, type, tag);
    }

    public UploadRequest(Context context, Object payload, File file, Type type, String tag) throws IOException {
        // The file is read in the constructor, so an IOException from ImageUtils.readFileBytes
        // reaches the caller of ApiEndpoint.upload.
        this(context, payload, file != null ? ImageUtils.readFileBytes(context, file) : null, type, tag);
    }

    public UploadRequest(Context context, Object payload, byte[] bytes, Type type, String tag) {
        super(context, type);
        this.payload = payload;
        this.bytes = bytes;
        setMethod(Request.Method.POST);
        setTag(tag);
    }

    public UploadRequest<R> self() {
        return this;
    }

    public JsonPostRequest toRequest(String url) {
        // MultipartPostRequest takes the error listener before the success listener, which is the
        // reverse of JsonPostRequest's constructor.
        return new MultipartPostRequest(
                url, payload, bytes, getType(), getErrorListener(), getListener());
    }

    @Override
    public GzipStringRequest createRequest(String url) {
        return toRequest(url);
    }

    @Override
    public UploadRequest<R> buildResult() {
        return self();
    }
}
