/*
 * Mirrors every log call to Logcat and, while file logging is on, appends a timestamped copy of
 * each message to app.log in a Telleza folder on external storage. The on/off flag and the time
 * logging first began are kept in the default shared preferences, so the logging window survives
 * process restarts. The constructor checks them and ends logging once 24 hours have passed since
 * that start. setWriteToFile opens or closes the single PrintWriter that writeLine uses.
 * scheduleFinish sets a one-hour alarm whose broadcast makes AppLoggerReceiver stop logging and
 * upload the file.
 */
package com.telleza.app.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Singleton logger that writes to Logcat. While enabled, it also appends timestamped lines to
 * Telleza/app.log on external storage for up to 24 hours.
 */
public class AppLogger {
    private static final String LOG_TAG = AppLogger.class.getSimpleName();
    private static final String WRITE_TO_FILE_KEY = "app_logger:write_to_file";
    private static final String WRITE_TO_FILE_SINCE_KEY = "app_logger:writing_to_file_since";
    /**
     * 24 hours in milliseconds, 86,400,000, compared with the age of the stored start time.
     */
    private static final long WRITE_TO_FILE_DURATION = 24 * 60 * 60 * 1000;
    /**
     * One hour, 3,600,000 ms, used as the delay before the finish broadcast fires.
     */
    private static final long FINISH_ALARM_INTERVAL = 60 * 60 * 1000;
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM HH:mm:ss.SSS", Locale.getDefault());
    /**
     * Created by the first getInstance call and reused afterwards, keeping the context it was
     * first given.
     */
    private static AppLogger instance;
    private SharedPreferences prefs;
    private PrintWriter writer;
    private Context context;

    private AppLogger(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A flag that is still set but whose start time is missing or at least 24 hours old means
        // the window has ended, so the old file is deleted. Otherwise the stored flag decides
        // whether the writer is reopened.
        if (isWriteToFileEnabled() && !isWriteToFileActive()) {
            setWriteToFile(false);
            deleteLogFile();
        } else {
            setWriteToFile(prefs.getBoolean(WRITE_TO_FILE_KEY, false));
        }
    }

    public static AppLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AppLogger(context);
        }
        return instance;
    }

    public File getLogFile() {
        File dir = new File(Environment.getExternalStorageDirectory() + "/Telleza");
        return new File(dir, "app.log");
    }

    public void deleteLogFile() {
        getLogFile().delete();
    }

    public void setWriteToFile(boolean writeToFile) {
        File logFile = getLogFile();
        if (writeToFile) {
            try {
                logFile.getParentFile().mkdirs();
                // Opens in append mode so lines from earlier process runs are kept, and autoflush
                // pushes each println to the file at once.
                writer = new PrintWriter(new FileOutputStream(logFile, true), true);
                // The start time is kept if it is already stored, so re-enabling or reopening
                // after a restart does not extend the 24-hour window; only the first enable
                // records the current time.
                prefs.edit()
                        .putBoolean(WRITE_TO_FILE_KEY, true)
                        .putLong(WRITE_TO_FILE_SINCE_KEY, prefs.getLong(WRITE_TO_FILE_SINCE_KEY, new Date().getTime()))
                        .apply();
                // Logged after the writer exists, so this message also lands in the file.
                logDebug(LOG_TAG, "Starting to write logs in file");
            } catch (FileNotFoundException e) {
                // file logging stays disabled
            }
        } else {
            if (writer != null) {
                // Logged before close, so it is the last line written to the file; the preferences
                // are cleared only when a writer was open.
                logDebug(LOG_TAG, "Stopping to write logs in file");
                writer.close();
                prefs.edit()
                        .remove(WRITE_TO_FILE_KEY)
                        .remove(WRITE_TO_FILE_SINCE_KEY)
                        .apply();
            }
        }
    }

    public void logError(String tag, String msg, Object... args) {
        // The cast selects the Throwable overload instead of recursing into this varargs one, and
        // formatting first gives the file and Logcat the same text; logInfo and logDebug follow
        // the same pattern.
        logError(tag, String.format(msg, args), (Throwable) null);
    }

    public void logError(String tag, String msg, Throwable error) {
        writeLine(msg);
        Log.e(tag, msg, error);
    }

    public void logInfo(String tag, String msg, Object... args) {
        logInfo(tag, String.format(msg, args), (Throwable) null);
    }

    public void logInfo(String tag, String msg, Throwable error) {
        writeLine(msg);
        Log.i(tag, msg, error);
    }

    public void logDebug(String tag, String msg, Object... args) {
        logDebug(tag, String.format(msg, args), (Throwable) null);
    }

    public void logDebug(String tag, String msg, Throwable error) {
        writeLine(msg);
        Log.d(tag, msg, error);
    }

    public void scheduleFinish() {
        Intent intent = new Intent(context, AppLoggerReceiver.class);
        intent.setAction("com.telleza.intent.action.APP_LOGGER_FINISHED");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An elapsed-realtime wakeup alarm, so it still fires one hour later even if the device
        // has been asleep.
        long triggerTime = SystemClock.elapsedRealtime() + FINISH_ALARM_INTERVAL;
        // Request code 0 with the same action yields a matching PendingIntent, so calling this
        // again replaces the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pendingIntent);
    }

    private void writeLine(String line) {
        // Without an open writer or storage permission, the line goes only to Logcat.
        if (writer != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            writer.println(String.format("[%s] %s", DATE_FORMAT.format(new Date()), line));
        }
    }

    private boolean isWriteToFileEnabled() {
        return prefs.getBoolean(WRITE_TO_FILE_KEY, false);
    }

    private boolean isWriteToFileActive() {
        // With a stored start t, this is true while now minus t is under 86,400,000 ms; a missing
        // key gives false whatever the time.
        return prefs.contains(WRITE_TO_FILE_SINCE_KEY) && new Date().getTime() - prefs.getLong(WRITE_TO_FILE_SINCE_KEY, -1) < WRITE_TO_FILE_DURATION;
    }
}
