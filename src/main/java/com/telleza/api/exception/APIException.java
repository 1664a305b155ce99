/*
 * Turns an API error body into an exception. Its message is the server's error text, and its key
 * lets callers branch on the kind of failure. fromJson parses the body with Gson and fills both
 * fields through the setters.
 */
package com.telleza.api.exception;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Error of an API call: a key the app tests, e.g. "premium.required", and the error text.
 */
public class APIException extends Exception {

    private String key;

    private String error;

    /**
     * Reads an error body {"key": "...", "error": "..."}. Absent members stay null; a body that is
     * no JSON object throws.
     */
    public static APIException fromJson(String json) {
        JsonObject body = new JsonParser().parse(json).getAsJsonObject();
        APIException exception = new APIException();
        exception.setKey(getString(body, "key"));
        exception.setError(getString(body, "error"));
        return exception;
    }

    private static String getString(JsonObject body, String member) {
        JsonElement value = body.get(member);
        // A member that is missing or JSON null yields null, while a nested object makes
        // getAsString throw.
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String getMessage() {
        // Returns the error member, so the message is null when the body had none.
        return error;
    }
}
