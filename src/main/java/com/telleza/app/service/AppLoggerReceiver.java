/*
 * Handles the log-finish alarm by stopping file logging and uploading the log file through the
 * user API service. On success it deletes the file. On failure it schedules the same alarm again
 * an hour later, so the upload is retried.
 */
package com.telleza.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telleza.api.exception.APIException;
import com.telleza.api.service.ApiServices;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;


public class AppLoggerReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = AppLoggerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the finish action fall through the switch and are ignored.
        switch (intent.getAction()) {
            case "com.telleza.intent.action.APP_LOGGER_FINISHED":
                sendAppLogs(context);
                break;
        }
    }

    private void sendAppLogs(final Context context) {
        final AppLogger logger = AppLogger.getInstance(context);
        // Closing the writer first means the file is no longer being appended to while it is
        // uploaded.
        logger.setWriteToFile(false);
        Log.i(LOG_TAG, "Sending app logs...");
        ApiServices.getInstance(context).getUserService().uploadLogs(logger.getLogFile())
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void success) {
                        Log.i(LOG_TAG, "App logs was sent with success");
                        logger.deleteLogFile();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException error) {
                        Log.e(LOG_TAG, "Error sending app logs, rescheduling to send app logs again...", error);
                        // File logging stays off, so the retry uploads the file as it was left.
                        logger.scheduleFinish();
                    }
                });
    }
}
