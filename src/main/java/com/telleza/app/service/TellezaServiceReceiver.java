/*
 * Controls the lifetime of TellezaService through broadcasts. START_SERVICE and boot start it
 * through a wakeful start and arm a repeating watchdog alarm. STOP_SERVICE stops it and cancels
 * the watchdog, while RESTART_SERVICE stops it and sets a one-shot alarm that sends START_SERVICE
 * after a delay. Each watchdog tick checks the running services and sends RESTART_SERVICE when
 * TellezaService is absent, and a regained network connection also triggers one restart. The retry
 * index and the connectivity flag are static, so they last only as long as the process.
 */
package com.telleza.app.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.telleza.app.util.NetworkUtils;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Wakeful receiver that starts, stops and restarts TellezaService. It also runs a 15-minute
 * watchdog and retries with a cycling delay.
 */
public class TellezaServiceReceiver extends WakefulBroadcastReceiver {
    static final String LOG_TAG = TellezaServiceReceiver.class.getSimpleName();
    /**
     * Cleared after a connectivity-driven restart and set again only when no network is active, so
     * there is one restart per reconnection.
     */
    private static boolean restartEnabled = true;
    /**
     * Index into RetryDelay for the next scheduled restart, kept between 0 and 3.
     */
    private static int restartAttempt = 0;

    private enum RetryDelay {
        /**
         * Restart delays in the order they are used: 10, 20, 30 and 60 seconds, then back to 10.
         */
        TEN_SECONDS(10000), TWENTY_SECONDS(20000), HALF_MINUTE(30000), ONE_MINUTE(60000);

        private int delayMillis;

        RetryDelay(int delayMillis) {
            this.delayMillis = delayMillis;
        }

        public long nextTriggerTime() {
            // Measured on the elapsed-realtime clock, which matches the ELAPSED_REALTIME_WAKEUP
            // alarm it is passed to.
            return SystemClock.elapsedRealtime() + delayMillis;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.getInstance(context).logDebug(LOG_TAG, "Executing action " + intent.getAction());
        // Actions not listed below are ignored.
        switch (intent.getAction()) {
            case "com.telleza.intent.action.START_SERVICE":
            // Boot is handled like START_SERVICE, so the service and the watchdog come back after
            // a reboot.
            case Intent.ACTION_BOOT_COMPLETED:
                startService(context);
                startWatchdog(context);
                break;

            case "com.telleza.intent.action.STOP_SERVICE":
                stopService(context);
                stopWatchdog(context);
                break;

            case "com.telleza.intent.action.RESTART_SERVICE":
                restartService(context);
                break;

            case "com.telleza.intent.action.WATCHDOG_SIGNAL":
                checkService(context);
                break;

            case ConnectivityManager.CONNECTIVITY_ACTION:
                onConnectivityChanged(context);
                break;
        }
    }

    final void startService(Context context) {
        AppLogger.getInstance(context).logDebug(LOG_TAG, "Starting service");
        // The wakeful start holds a wake lock until TellezaService calls completeWakefulIntent
        // with this intent.
        startWakefulService(context, serviceIntent(context));
    }

    private void stopService(Context context) {
        AppLogger.getInstance(context).logDebug(LOG_TAG, "Stopping service");
        // Cleared before stopping so the service's teardown does not broadcast START_SERVICE at
        // once; the next service created sets it back to true.
        TellezaService.shouldRestart = false;
        context.stopService(serviceIntent(context));
    }

    private void restartService(Context context) {
        stopService(context);
        // The stop comes first, so the service comes back only through the delayed alarm and not
        // through its own START broadcast.
        scheduleRestart(context);
    }

    private void scheduleRestart(Context context) {
        // Trace: attempts 0, 1, 2 and 3 give 10 s, 20 s, 30 s and 60 s; after the fourth the
        // counter returns to 0, so the fifth restart again waits 10 s.
        RetryDelay retryDelay = RetryDelay.values()[restartAttempt];
        AppLogger.getInstance(context).logDebug(LOG_TAG, "Scheduling to restart service in " + retryDelay);
        Intent intent = new Intent(context, TellezaServiceReceiver.class);
        intent.setAction("com.telleza.intent.action.START_SERVICE");
        // The same request code and action are used each time, so a new schedule replaces a
        // pending restart alarm instead of stacking another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, retryDelay.nextTriggerTime(), pendingIntent);
        restartAttempt++;
        if (restartAttempt >= RetryDelay.values().length) {
            restartAttempt = 0;
        }
    }

    private void startWatchdog(Context context) {
        AppLogger.getInstance(context).logDebug(LOG_TAG, "Starting service watchdog");
        // start the watchdog signals interval after 15 min.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first tick comes after 15 minutes and then roughly every 15 minutes, since inexact
        // timing lets the system batch it. Re-arming on each START replaces the alarm because
        // watchdogIntent returns a matching PendingIntent.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, watchdogIntent(context));
    }

    private void stopWatchdog(Context context) {
        AppLogger.getInstance(context).logDebug(LOG_TAG, "Stopping service watchdog");
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling works because watchdogIntent builds a PendingIntent equal to the one that was
        // armed.
        am.cancel(watchdogIntent(context));
    }

    private void checkService(final Context context) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                AppLogger.getInstance(context).logDebug(LOG_TAG, "Checking service status");
                ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Integer.MAX_VALUE asks for every running service, so TellezaService is not cut
                // off by a limit.
                for (ActivityManager.RunningServiceInfo serviceInfo : mgr.getRunningServices(Integer.MAX_VALUE)) {
                    // Matched by the full class name against each running service's component.
                    if (TellezaService.class.getName().equals(serviceInfo.service.getClassName())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the main thread; the restart goes through a broadcast so
                // the RESTART_SERVICE path, with its stop and delayed start, is reused.
                if (!result) {
                    AppLogger.getInstance(context).logDebug(LOG_TAG, "Service is not running. It will be restarted...");
                    Intent intent = new Intent(context, TellezaServiceReceiver.class);
                    intent.setAction("com.telleza.intent.action.RESTART_SERVICE");
                    context.sendBroadcast(intent);
                }
            }
        };
        Void[] args = new Void[0];
        if (!(task instanceof AsyncTask)) {
            task.execute(args);
        } else {
            AsyncTaskInstrumentation.execute(task, args);
        }
    }

    private Intent serviceIntent(Context context) {
        return new Intent(context, TellezaService.class);
    }

    private PendingIntent watchdogIntent(Context context) {
        Intent intent = new Intent(context, TellezaServiceReceiver.class);
        intent.setAction("com.telleza.intent.action.WATCHDOG_SIGNAL");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void onConnectivityChanged(Context context) {
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(context);
        // A non-null active network means connected, so the delay sequence starts over at 10 s and
        // a restart is issued, but only on the first connected broadcast after a disconnect.
        if (networkInfo != null) {
            if (restartEnabled) {
                restartAttempt = 0;
                restartEnabled = false;
                restartService(context);
            }
        } else {
            // Losing the network re-arms the restart for the next reconnection.
            restartEnabled = true;
        }
    }
}
