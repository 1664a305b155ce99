/*
 * Base of the background tests: before each test it grants permissions and stores the device's
 * account. It then offers helpers to sign in through MainActivity, run the service the app asked
 * to start, act as other users with their own tokens, hand the server's pushes to the app, and
 * fire the alarms the app set. The usual order is signIn, then runStartedService, then subscribed,
 * which startDevice bundles. Other users and circles are made before that through asUser, which
 * always gives the device its token back. Notifications, alarms and location fixes are read and
 * driven through Robolectric shadows.
 */
package com.telleza.app.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.telleza.api.client.TokenStore;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.User;
import com.telleza.api.service.CircleService;
import com.telleza.app.TellezaApplication;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.key.KeyRegistry;
import com.telleza.app.util.AppUtils;
import com.telleza.app.service.TellezaService;
import com.telleza.app.service.location.LocationTracker;
import com.telleza.app.service.notification.MessagingService;
import com.telleza.host.AppTest;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the background jobs: Ana's stored account on this device, other users who act through the
 * app's own services with their own tokens, the pushes the server sends handed to the app's MessagingService, the
 * alarms the app set fired as the system would, and the location provider reporting fixes.
 */
public abstract class BackgroundTest extends AppTest {
    /**
     * Robolectric's application, cast to the app's own class so tests can read its cache and add
     * listeners to it.
     */
    protected final TellezaApplication app = (TellezaApplication) RuntimeEnvironment.getApplication();
    /**
     * Server id of the device's own account, set in device() before each test and used to take the
     * pushes sent to it.
     */
    protected long ana;

    @Before
    public void device() throws Exception {
        grantMainPermissions();
        ana = storedAccount("Ana", "ana@example.com", "secret1");
    }

    // ------------------------------------------------------------------ the app's start

    /** The launcher opens MainActivity, which signs in with the stored account and loads the circles. */
    protected MainActivity signIn() throws InterruptedException {
        MainActivity main = launch(MainActivity.class);
        // The main screen registers its key once sign-in and loading are done, so this wait marks
        // the app as ready.
        waitFor(() -> KeyRegistry.getInstance().isRegistered(main));
        return main;
    }

    /** Runs the service the app asked the system to start, as the system would, until its parts have started. */
    protected ServiceController<TellezaService> runStartedService() throws InterruptedException {
        // Takes the next service start the app requested; the assert fails if signing in did not
        // start the expected service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TellezaService.class.getName(), intent.getComponent().getClassName());
        // Calls create and then startCommand with flags 0 and start id 1, as the system delivers a
        // first start.
        ServiceController<TellezaService> service = Robolectric.buildService(TellezaService.class, intent).create().startCommand(0, 1);
        // The location tracker having started is the sign that the service's parts are running.
        waitFor(() -> LocationTracker.getInstance(app).isStarted());
        return service;
    }

    /** Signs in and runs the background service; the pushes sent so far are dropped. */
    protected ServiceController<TellezaService> startDevice() throws InterruptedException {
        signIn();
        ServiceController<TellezaService> service = runStartedService();
        // Takes the pushes sent during start-up, so a later deliver() sees only the pushes the
        // test itself causes.
        subscribed();
        return service;
    }

    /** Waits until the device subscribed for push (the server then asks for the app status); returns the pushes taken. */
    protected List<Map<String, String>> subscribed() throws InterruptedException {
        List<Map<String, String>> pushes = new ArrayList<>();
        // Pushes taken on each poll are added to one list, so pushes that arrived before the
        // condition held are still returned. The wait ends when an app_status push has come and
        // the app marks its user online.
        waitFor(() -> {
            pushes.addAll(server.takePushes(ana));
            return pushes.stream().anyMatch(push -> "app_status".equals(push.get("event"))) && app.getCurrentUser().isOnline();
        });
        return pushes;
    }

    // ------------------------------------------------------------------ other users

    protected long user(String firstName, String email) throws InterruptedException {
        // Registers with a fixed last name and the same password asUser logs in with; a different
        // password here would make asUser fail for this user.
        User user = await(api().getUserService().register(firstName, "Souza", null, email, "secret1"));
        return user.getId();
    }

    /** Runs the action with the user's token, then gives the device its own token back. */
    protected <T> T asUser(String email, Callable<T> action) throws Exception {
        // Saves the device's token first; the finally block puts it back even when the action
        // throws, so later app calls act for the device's account again.
        String token = TokenStore.getInstance(app).getToken();
        logIn(email, "secret1", AppUtils.getDeviceStatus(app));
        try {
            return action.call();
        } finally {
            TokenStore.getInstance(app).setToken(token);
        }
    }

    /** A circle of Ana's that the other users joined through their invitations. */
    protected Circle circle(String name, String... emails) throws Exception {
        return circleOf("ana@example.com", name, emails);
    }

    /** A circle the owner made, that the other users joined through their invitations. */
    protected Circle circleOf(String owner, String name, String... emails) throws Exception {
        // The owner creates the circle with LocationMode.anytime and no further options; each
        // email is then invited and accepts.
        Circle circle = asUser(owner, () -> await(circles().create(name, LocationMode.anytime, null, null)));
        for (String email : emails) {
            invite(owner, circle, email);
        }
        return circle;
    }

    /** The user invites someone, who accepts. */
    protected void invite(String owner, Circle circle, String email) throws Exception {
        Contact contact = new Contact();
        contact.getEmails().add(email);
        List<Invitation> invitations = asUser(owner, () -> await(circles().invite(circle, Collections.singletonList(contact))));
        // Takes the first invitation returned, since exactly one contact was invited.
        asUser(email, () -> await(circles().acceptInvitation(invitations.get(0))));
    }

    protected CircleService circles() {
        return api().getCircleService();
    }

    // ------------------------------------------------------------------ the device

    /** Hands the pushes the server sent to Ana to the app, as the host's messaging service would; returns their events. */
    protected List<String> deliver() {
        return deliverPushes(ana);
    }

    /** Title and text of each notification shown. */
    protected List<String> notifications() {
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
            // Each entry reads title, colon, space, then text; a missing title or text appears as
            // "null", and shown() matches any substring of the entry.
            shown.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return shown;
    }

    protected boolean shown(String text) {
        for (String notification : notifications()) {
            if (notification.contains(text)) {
                return true;
            }
        }
        return false;
    }

    protected NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set for a broadcast with this action, or null. */
    protected ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matches on the action of the intent saved in the alarm's PendingIntent; when several
            // alarms share an action, the first in the shadow's list is returned.
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm set for this action, as the system does when its time comes. */
    protected void fire(String action) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
        org.junit.Assert.assertNotNull("no alarm for " + action, alarm);
        // idle() follows the firing so the broadcast is handled before the test goes on.
        alarms().fireAlarm(alarm);
        idle();
    }

    /** A fix as a provider reports it, taken now. */
    protected static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // Sets both the wall-clock time and elapsedRealtimeNanos to now; callers that need an
        // older fix change only setTime afterwards.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
