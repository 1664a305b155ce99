/*
 * Drives the background service through a real sign-in, a log-out and a chain of failures. After
 * each step it checks what the service leaves behind: push subscriptions, alarms, location
 * listeners, and the start and stop requests Robolectric records. The service is built from the
 * start intent the app sent and its start command is run. waitFor then polls until the
 * asynchronous result shows. The failure test relies on the receiver's retry count rising from one
 * step to the next, so that count is reset before every test.
 */
package com.telleza.app.background;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;

import com.telleza.R;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.service.TellezaService;
import com.telleza.app.service.TellezaServiceReceiver;
import com.telleza.app.service.location.LocationTracker;
import com.telleza.server.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background service as the app starts and stops it: TellezaServiceReceiver, TellezaService and its parts. */
public class ServiceTest extends BackgroundTest {
    private static final String START = "com.telleza.intent.action.START_SERVICE";
    private static final String WATCHDOG = "com.telleza.intent.action.WATCHDOG_SIGNAL";

    /** The receiver's retry state as a new process has it. */
    @Before
    public void freshReceiver() throws Exception {
        // The fields are static and outlive a test, so a count left by an earlier test would shift
        // the delays the failure test expects. Attempt 0 with restarts enabled is where every test
        // starts.
        java.lang.reflect.Field attempt = TellezaServiceReceiver.class.getDeclaredField("restartAttempt");
        attempt.setAccessible(true);
        attempt.setInt(null, 0);
        java.lang.reflect.Field enabled = TellezaServiceReceiver.class.getDeclaredField("restartEnabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    @Test
    public void signInStartsTheServiceAndLogOutStopsIt() throws Exception {
        MainActivity main = signIn();
        ServiceController<TellezaService> service = runStartedService();

        assertEquals("subscribed for push", "app_status", subscribed().get(0).get("event"));
        assertTrue(server.user(ana).logged);
        assertNotNull(alarm(WATCHDOG));
        assertNotNull(alarm("com.telleza.intent.action.UPDATE_DEVICE_STATUS"));
        assertFalse(locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());

        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AtomicReference<Intent> stopped = new AtomicReference<>();
        // getNextStoppedService takes the intent off Robolectric's queue, so the first one found
        // is kept in the reference and never polled again. A later poll would return null and lose
        // it.
        waitFor(() -> stopped.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStoppedService()) != null);
        assertEquals(TellezaService.class.getName(), stopped.get().getComponent().getClassName());
        assertNull(alarm(WATCHDOG));
        // A stop request is only recorded, so the test runs onDestroy itself. The tracker and the
        // status alarm are checked only after that.
        service.destroy();
        idle();
        assertFalse(LocationTracker.getInstance(app).isStarted());
        assertNull(alarm("com.telleza.intent.action.UPDATE_DEVICE_STATUS"));
        assertNull("stopped on purpose: no restart", shadowOf(app).peekNextStartedService());
    }

    @Test
    public void failuresStopOrRestartTheService() throws Exception {
        signIn();
        // the stored password no longer matches: the service stops itself and its watchdog
        asUser("ana@example.com", () -> await(api().getUserService().changePassword("secret1", "secret2")));
        // Built from the start intent sign-in left behind. Its start command can no longer log in
        // with the old password, and afterwards both the watchdog and any pending restart alarm
        // must be gone.
        Robolectric.buildService(TellezaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AtomicReference<Intent> stopped = new AtomicReference<>();
        waitFor(() -> stopped.updateAndGet(i -> i != null ? i : shadowOf(app).getNextStoppedService()) != null);
        assertNull(alarm(WATCHDOG));
        assertNull(alarm(START));

        // the server can't be reached: restarts in 10 s, then 20 s
        app.sendBroadcast(new Intent(app, TellezaServiceReceiver.class).setAction(START));
        idle();
        String url = System.getProperty("telleza.api.url");
        // A server that is started and then stopped leaves a base URL nothing listens on, so every
        // call fails to connect. The original URL is put back once the backoff is checked.
        ApiServer down = ApiServer.start();
        System.setProperty("telleza.api.url", down.baseUrl());
        down.stop();
        Robolectric.buildService(TellezaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> alarm(START) != null);
        // The delay is trigger time minus now: 10 000 ms after the first failure, 20 000 ms after
        // the second, and 30 000 ms for the watchdog's restart, with no success in between.
        assertEquals(10_000, alarm(START).triggerAtTime - SystemClock.elapsedRealtime());
        fire(START);
        assertNotNull(alarm(WATCHDOG));
        Robolectric.buildService(TellezaService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> alarm(START) != null);
        assertEquals(20_000, alarm(START).triggerAtTime - SystemClock.elapsedRealtime());
        System.setProperty("telleza.api.url", url);

        // the watchdog finds no running service: restart
        fire(START);
        // Forgetting the started services makes the watchdog find no running service, so it
        // schedules a restart as a third failed attempt.
        shadowOf(app).clearStartedServices();
        fire(WATCHDOG);
        waitFor(() -> alarm(START) != null);
        assertEquals(30_000, alarm(START).triggerAtTime - SystemClock.elapsedRealtime());

        // a network comes up: the backoff starts again from 10 s
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // A connectivity change resets the attempt count and replaces the pending restart with the
        // first delay of 10 s.
        assertEquals(10_000, alarm(START).triggerAtTime - SystemClock.elapsedRealtime());

        // a service the system destroys asks to be started again
        ServiceController<TellezaService> service = Robolectric.buildService(TellezaService.class).create();
        service.destroy();
        idle();
        assertEquals(TellezaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
