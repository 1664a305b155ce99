package com.telleza.app.service.notification;

import android.os.AsyncTask;
import android.util.Log;

import com.telleza.api.exception.APIException;
import com.telleza.app.util.AppUtils;

import org.a.d_2;
import org.a.f;

/**
 * Sends the app status to the API once, answering an "app_status" push message.
 */
class AppStatusTask extends AsyncTask<Void, Void, Void> {

    private final NotificationService service;

    AppStatusTask(NotificationService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... params) {
        service.apiServices.getUploadService()
                .updateAppStatus(AppUtils.getAppStatus(service.context))
                .a(new SuccessCallback())
                .a(new ErrorCallback());
        return null;
    }

    /**
     * A successful status upload needs no follow-up.
     */
    static final class SuccessCallback implements d_2<Void> {
        @Override
        public void a(Void aVoid) {
            // Nothing to do once the status was sent
        }
    }

    /**
     * Logs a failed app status upload; no retry follows.
     */
    static final class ErrorCallback implements f<APIException> {
        @Override
        public void a(APIException exception) {
            Log.e(NotificationService.LOG_TAG, "Error sending app status", exception);
        }
    }
}
