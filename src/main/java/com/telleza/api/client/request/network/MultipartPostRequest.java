/*
 * Encodes the whole multipart/form-data body once, in the constructor, and leaves sending and
 * reply parsing to the JsonPostRequest base. Every part is opened with the one boundary field, and
 * getBodyContentType announces that same value, so the two always agree. The body ends with the
 * closing boundary line even when neither part is present.
 */
package com.telleza.api.client.request.network;

import com.android.volley.Response;
import com.telleza.api.serialization.GsonFactory;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * POST with a multipart/form-data body: a JSON part "payload" when there is a payload, then a
 * binary part "file" when there are bytes. The reply is parsed as in JsonPostRequest.
 */
public class MultipartPostRequest extends JsonPostRequest {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * A fresh random UUID string for each request; under the multipart format it must not occur
     * inside the payload or the file bytes.
     */
    private String boundary = UUID.randomUUID().toString();

    public MultipartPostRequest(String url, Object payload, byte[] bytes, Type type, Response.ErrorListener errorListener, Response.Listener<Object> listener) {
        super(url, type, Method.POST, listener, errorListener);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (payload != null) {
            writePart(body, "name=\"payload\"", "application/json; charset=UTF-8",
                    GsonFactory.createGson().toJson(payload).getBytes(UTF_8));
        }
        if (bytes != null) {
            writePart(body, "name=\"file\"; filename=\"file\"", "application/octet-stream", bytes);
        }
        // The closing delimiter is the boundary with two trailing dashes; with no payload and no
        // bytes, the body is only this line.
        writeText(body, "--" + boundary + "--\r\n");
        setBody(body.toByteArray());
    }

    private void writePart(ByteArrayOutputStream body, String disposition, String contentType, byte[] content) {
        writeText(body, "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; " + disposition + "\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n");
        // The content is copied raw with no escaping; the CRLF written next belongs to the
        // delimiter that comes before the following boundary.
        body.write(content, 0, content.length);
        writeText(body, "\r\n");
    }

    private static void writeText(ByteArrayOutputStream body, String text) {
        byte[] bytes = text.getBytes(UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }
}
