/*
 * Creates the request builders for one API path. Each method makes a GET, POST, PUT, DELETE or
 * upload builder and seeds its URL with the base URL followed by the path. Callers then append
 * segments, add params and listeners, and call execute. The overloads only fill in defaults,
 * passing null for the body, response type or tag.
 */
package com.telleza.api.client.request;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;

public class ApiEndpoint {
    private String path;
    private Context context;

    public ApiEndpoint(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public <R> GetRequest<R> get(Type type) {
        GetRequest<R> req = new GetRequest<>(context, type);
        req.appendRaw(baseUrl());
        return req;
    }

    /**
     * The system property telleza.api.url, when set, stands for the API's base URL.
     */
    private String baseUrl() {
        // The property is read each time a builder is created, so a change affects only builders
        // made afterwards. The path is joined with no separator added, so a path of "/users"
        // yields the base URL plus "/users".
        return System.getProperty("telleza.api.url", "https://api.backend.example") + path;
    }

    public <R> BodyRequest<R> post() {
        return post(null);
    }

    public <R> BodyRequest<R> post(Object body) {
        return post(body, null);
    }

    public <R> BodyRequest<R> post(Object body, Type type) {
        BodyRequest<R> req = new BodyRequest<>(context, body, type);
        req.appendRaw(baseUrl());
        return req;
    }

    /**
     * A null bitmap leaves the upload without image bytes.
     */
    public <R> UploadRequest<R> upload(Bitmap bitmap, Type type, String tag) {
        return upload(null, bitmap, type, tag);
    }

    public <R> UploadRequest<R> upload(Object payload, Bitmap bitmap, Type type, String tag) {
        UploadRequest<R> req = new UploadRequest<>(context, payload, bitmap, type, tag);
        req.appendRaw(baseUrl());
        return req;
    }

    /**
     * The file is read while the builder is being constructed, so an IOException reaches the
     * caller here rather than at execute.
     */
    public <R> UploadRequest<R> upload(File file, Type type, String tag) throws IOException {
        UploadRequest<R> req = new UploadRequest<>(context, null, file, type, tag);
        req.appendRaw(baseUrl());
        return req;
    }

    public <R> TaggedBodyRequest<R> put() {
        return put(null);
    }

    /**
     * Type is more specific than Object, so passing a Type argument selects this overload rather
     * than put(Object body).
     */
    public <R> TaggedBodyRequest<R> put(Type type) {
        return put(null, type, null);
    }

    public <R> TaggedBodyRequest<R> put(Object body) {
        return put(body, null, null);
    }

    public <R> TaggedBodyRequest<R> put(Object body, Type type) {
        return put(body, type, null);
    }

    public <R> TaggedBodyRequest<R> put(Object body, Type type, String tag) {
        TaggedBodyRequest<R> req =  new TaggedBodyRequest<>(context, body, type, tag);
        req.appendRaw(baseUrl());
        return req;
    }

    public <R> DeleteRequest<R> delete() {
        return delete(null);
    }

    public <R> DeleteRequest<R> delete(Type type) {
        return delete(type, null);
    }

    /**
     * Builds a DeleteRequest, which has no body.
     */
    public <R> DeleteRequest<R> delete(Type type, String tag) {
        DeleteRequest<R> req = new DeleteRequest<>(context, type, tag);
        req.appendRaw(baseUrl());
        return req;
    }
}
