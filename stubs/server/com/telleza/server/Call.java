// Stand-in for the app's API server: one incoming request (path parameters, query, JSON or
// multipart body, the caller found by its X-Token).
package com.telleza.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A request as the handlers read it.
 */
final class Call {
  private final State state;
  private final List<String> params;
  private final Map<String, List<String>> query;
  private final Headers headers;
  private final byte[] body;
  private JsonObject json;
  private byte[] file;

  Call(State state, List<String> params, Map<String, List<String>> query, Headers headers,
      byte[] body) {
    this.state = state;
    this.params = params;
    this.query = query;
    this.headers = headers;
    this.body = body;
  }

  /** The caller, or 401 when the token is missing or unknown. */
  Entities.User me() throws ApiError {
    Entities.User user = tokenUser();
    if (user == null) {
      throw new ApiError(401, "authentication.error", "Missing or invalid token");
    }
    return user;
  }

  /** The caller when a valid token came along, else null. */
  Entities.User tokenUser() {
    Long id = state.tokens.get(token());
    return id == null ? null : state.users.get(id);
  }

  String token() {
    String token = headers.getFirst("X-Token");
    return token == null ? "" : token;
  }

  String param(int index) {
    return params.get(index);
  }

  long id(int index) throws ApiError {
    return State.parseId(params.get(index));
  }

  String query(String key) {
    List<String> values = query.get(key);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  List<String> queryAll(String key) {
    List<String> values = query.get(key);
    return values == null ? Collections.emptyList() : values;
  }

  /** The JSON body, or the JSON part of a multipart body; an empty object when there is none. */
  JsonObject json() {
    if (json == null) {
      parse();
    }
    return json;
  }

  /** The binary part of a multipart body (image or log file), or null. */
  byte[] file() {
    if (json == null) {
      parse();
    }
    return file;
  }

  private void parse() {
    json = new JsonObject();
    String type = headers.getFirst("Content-Type");
    if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
      parseMultipart(boundary(type));
    } else {
      setJson(new String(body, StandardCharsets.UTF_8));
    }
  }

  private void setJson(String text) {
    if (!text.trim().isEmpty()) {
      JsonElement element = new JsonParser().parse(text);
      if (element.isJsonObject()) {
        json = element.getAsJsonObject();
      }
    }
  }

  private static String boundary(String type) {
    for (String piece : type.split(";")) {
      String trimmed = piece.trim();
      if (trimmed.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
        return trimmed.substring(9).replace("\"", "");
      }
    }
    throw new IllegalArgumentException("multipart without boundary");
  }

  /**
   * Any part names: a part typed JSON (or an untyped one without a file name that reads as a
   * JSON object) is the payload; any other part is the file.
   */
  private void parseMultipart(String boundary) {
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    int start = indexOf(body, delimiter, 0);
    while (start >= 0) {
      int headersStart = start + delimiter.length;
      if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
        break;
      }
      int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
      int next = indexOf(body, delimiter, headersStart);
      if (headersEnd < 0 || next < 0) {
        break;
      }
      String partHeaders = new String(body, headersStart, headersEnd - headersStart,
          StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
      int dataEnd = next;
      if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
        dataEnd -= 2;
      }
      byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
      String text = new String(data, StandardCharsets.UTF_8).trim();
      if (partHeaders.contains("json")
          || (!partHeaders.contains("filename=") && !partHeaders.contains("content-type: image")
          && !partHeaders.contains("octet-stream") && text.startsWith("{"))) {
        setJson(text);
      } else {
        file = data;
      }
      start = next;
    }
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = from; i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
