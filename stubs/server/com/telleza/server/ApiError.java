// Stand-in for the app's API server: the error a handler answers with.
package com.telleza.server;

/**
 * An error reply: 401 (with the X-Telleza header) or a 4xx with {"key", "error"}.
 */
final class ApiError extends Exception {
  final int status;
  final String key;

  ApiError(int status, String key, String message) {
    super(message);
    this.status = status;
    this.key = key;
  }
}
