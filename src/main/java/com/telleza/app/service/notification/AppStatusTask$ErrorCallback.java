package com.telleza.app.service.notification;

import android.util.Log;

import com.telleza.api.exception.APIException;

import org.a.f;

/**
 * Logs a failed app status upload; no retry follows.
 */
final class ErrorCallback implements f<APIException> {
    @Override
    public void a(APIException exception) {
        Log.e(NotificationService.LOG_TAG, "Error sending app status", exception);
    }
}
