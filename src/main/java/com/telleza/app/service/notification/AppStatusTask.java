package com.telleza.app.service.notification;

import android.os.AsyncTask;
import android.util.Log;

import com.telleza.api.exception.APIException;
import com.telleza.app.util.AppUtils;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;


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
        service.apiServices.getUserService()
                .updateAppStatus(AppUtils.getAppStatus(service.context))
                .done(new SuccessCallback())
                .fail(new ErrorCallback());
        return null;
    }

    /**
     * A successful status upload needs no follow-up.
     */
    static final class SuccessCallback implements DoneCallback<Void> {
        @Override
        public void onDone(Void aVoid) {
            // Nothing to do once the status was sent
        }
    }

    /**
     * Logs a failed app status upload; no retry follows.
     */
    static final class ErrorCallback implements FailCallback<APIException> {
        @Override
        public void onFail(APIException exception) {
            Log.e(NotificationService.LOG_TAG, "Error sending app status", exception);
        }
    }
}
