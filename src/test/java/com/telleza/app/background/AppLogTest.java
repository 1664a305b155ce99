/*
 * Drives the app's log upload end to end: a push from the server first asks for the app status,
 * then asks for logs. The app then logs to a file for an hour and uploads the file when the
 * FINISHED alarm fires. A failed upload keeps the file and sets the alarm again, and a later
 * upload sends the file and deletes it. A second test checks that a new AppLogger instance keeps
 * the stored start time of file logging instead of resetting it.
 */
package com.telleza.app.background;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.telleza.app.service.AppLogger;
import com.telleza.server.ApiServer;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's status and its log file, sent when the server asks for them by push. */
public class AppLogTest extends BackgroundTest {
    /**
     * Action of the broadcast the logger's alarm sends when its logging period ends; alarm() and
     * fire() find that alarm by this action.
     */
    private static final String FINISHED = "com.telleza.intent.action.APP_LOGGER_FINISHED";

    @Test
    public void statusThenAnHourOfLogsAreSentOnRequest() throws Exception {
        signIn();
        runStartedService();
        // subscribing makes the server ask for the app status
        assertEquals(List.of("app_status"), hand(subscribed()));
        waitFor(() -> server.appStatus(ana) != null);
        JsonObject status = server.appStatus(ana);
        assertTrue(status.toString(), status.get("location_service_running").getAsBoolean());

        // the server saw no running service and asks for the logs: an hour of logging to a file
        assertEquals(List.of("app_logs"), deliver());
        File log = AppLogger.getInstance(app).getLogFile();
        waitFor(() -> alarm(FINISHED) != null);
        // Time left on the alarm, in elapsed-realtime milliseconds. A little time passes between
        // setting and reading it, so the check accepts 3,540,000 < hour ≤ 3,600,000.
        long hour = alarm(FINISHED).triggerAtTime - android.os.SystemClock.elapsedRealtime();
        assertTrue(String.valueOf(hour), hour > 59 * 60 * 1000 && hour <= 60 * 60 * 1000);
        AppLogger.getInstance(app).logInfo("Test", "Something worth reading");
        assertTrue(log.exists());

        // the upload fails: the file stays and the upload is tried again an hour later
        String url = System.getProperty("telleza.api.url");
        // Starting a server and stopping it at once leaves an address that nothing answers on, so
        // the next upload fails.
        ApiServer down = ApiServer.start();
        System.setProperty("telleza.api.url", down.baseUrl());
        down.stop();
        fire(FINISHED);
        waitFor(() -> alarm(FINISHED) != null);
        assertTrue(log.exists());

        // With the working address back, the next firing uploads the file, and the server's stored
        // log must contain the line written above.
        System.setProperty("telleza.api.url", url);
        fire(FINISHED);
        waitFor(() -> !server.logs(ana).isEmpty());
        assertTrue(new String(server.logs(ana).get(0), StandardCharsets.UTF_8).contains("Something worth reading"));
        waitFor(() -> !log.exists());
    }

    @Test
    public void aNewProcessKeepsTheStartOfFileLogging() {
        // logging to the file began 23 hours ago; the process is started again
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The start of logging is written to preferences before getInstance, 23 hours back
        // (82,800,000 ms), so the new instance begins from stored state; the assert expects that
        // value to survive unchanged.
        long since = System.currentTimeMillis() - 23 * 60 * 60 * 1000;
        prefs.edit().putBoolean("app_logger:write_to_file", true).putLong("app_logger:writing_to_file_since", since).commit();
        AppLogger.getInstance(app);
        assertEquals(since, prefs.getLong("app_logger:writing_to_file_since", 0));
    }
}
