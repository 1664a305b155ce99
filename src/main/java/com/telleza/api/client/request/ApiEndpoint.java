package com.telleza.api.client.request;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Factory for requests to one path. Each builder starts with the base URL plus the path, so
 * appendPath calls extend it.
 */
public class ApiEndpoint {
    private String path;
    private Context context;

    public ApiEndpoint(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public GetRequest get(Type type) {
        GetRequest req = new GetRequest(context, type);
        req.appendRaw(baseUrl());
        return req;
    }

    private String baseUrl() {
        return "https://api.backend.example" + path;
    }

    public BodyRequest post() {
        return post(null);
    }

    /**
     * A null body sends no body, and a null type makes the listener receive null.
     */
    public BodyRequest post(Object body) {
        return post(body, null);
    }

    public BodyRequest post(Object body, Type type) {
        BodyRequest req = new BodyRequest(context, body, type);
        req.appendRaw(baseUrl());
        return req;
    }

    /**
     * Without a payload, null is passed to UploadRequest as the payload.
     */
    public UploadRequest upload(Bitmap bitmap, Type type, String tag) {
        return upload(null, bitmap, type, tag);
    }

    public UploadRequest upload(Object payload, Bitmap bitmap, Type type, String tag) {
        UploadRequest req = new UploadRequest(context, payload, bitmap, type, tag);
        req.appendRaw(baseUrl());
        return req;
    }

    /**
     * Throws IOException if the file can't be read, before any request is built.
     */
    public UploadRequest upload(File file, Type type, String tag) throws IOException {
        UploadRequest req = new UploadRequest(context, null, file, type, tag);
        req.appendRaw(baseUrl());
        return req;
    }

    public TaggedBodyRequest put() {
        return put(null);
    }

    public TaggedBodyRequest put(Type type) {
        return put(null, type, null);
    }

    public TaggedBodyRequest put(Object body) {
        return put(body, null, null);
    }

    public TaggedBodyRequest put(Object body, Type type) {
        return put(body, type, null);
    }

    /**
     * Every put overload ends here. Type and tag default to null.
     */
    public TaggedBodyRequest put(Object body, Type type, String tag) {
        TaggedBodyRequest req =  new TaggedBodyRequest(context, body, type, tag);
        req.appendRaw(baseUrl());
        return req;
    }

    public TaggedGetRequest delete() {
        return delete(null);
    }

    public TaggedGetRequest delete(Type type) {
        return delete(type, null);
    }

    /**
     * Builds a TaggedGetRequest with mode 3 and no body.
     */
    public TaggedGetRequest delete(Type type, String tag) {
        TaggedGetRequest req = new TaggedGetRequest(context, type, tag);
        req.appendRaw(baseUrl());
        return req;
    }
}
