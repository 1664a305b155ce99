/*
 * Drives LocationTracker through simulated provider fixes and its REQUEST_LOCATION alarm, counting
 * the positions the server pushes to the other circle member. The tests pin down which fixes are
 * sent: fixes that are too inaccurate, too old, moved too little or moved implausibly fast are
 * held back. A network fix that enters a place waits for a GPS fix unless GPS is off. They also
 * check the delay before the next request, and that a request from a member or from the app
 * locates at once. The usual step is report() then next(): deliver a fix, then fire the alarm for
 * the following one.
 */
package com.telleza.app.background;

import android.location.Location;
import android.location.LocationManager;

import com.telleza.api.model.Circle;
import com.telleza.api.model.Place;
import com.telleza.api.model.User;
import com.telleza.app.util.AppUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** LocationTracker: the fixes the device reports, sent as positions by the tracker's rules. */
public class LocationTrackerTest extends BackgroundTest {
    /**
     * Action of the alarm the tracker sets for its next fix; next() fires it and the tests read
     * its trigger time.
     */
    private static final String REQUEST = "com.telleza.intent.action.REQUEST_LOCATION";
    /**
     * Id of the other circle member, set by join(); sent() counts the position pushes that reach
     * this account.
     */
    private long bob;

    @Test
    public void postsTheDevicePositionToTheCircle() throws Exception {
        join();
        startDevice();

        // One fix, accurate to 20 m and taken 10 s ago, is enough for the first position.
        report(fix(LocationManager.GPS_PROVIDER, -23.55, -46.63, 20, 10));
        sent(1);
        assertEquals(-23.55, server.lastPosition(ana).current.latitude, 1e-6);
        waitFor(() -> app.getUserPositions(app.getCurrentUser()) != null);
        // still: the next fix is asked for in three minutes
        assertEquals(180_000, alarm(REQUEST).triggerAtTime - android.os.SystemClock.elapsedRealtime());
    }

    @Test
    public void sendsOnlyAccurateFreshFixesThatMovedAtAPlausibleSpeed() throws Exception {
        join();
        startDevice();

        // Expected outcomes in order: the 80 m fix is not sent, the 150 s old fix is not sent, and
        // the 90 s old fix is the first one sent. A move of 0.0001 degrees of latitude (about 11
        // m) is too small, and the fix at 200 m/s is too fast. Only the fix 0.001 degrees away
        // (about 111 m) becomes the second position.
        report(fix(LocationManager.GPS_PROVIDER, -23.55, -46.63, 80, 100));   // 80 m accuracy
        next();
        report(fix(LocationManager.GPS_PROVIDER, -23.55, -46.63, 20, 150));   // taken 2.5 min ago
        next();
        report(fix(LocationManager.GPS_PROVIDER, -23.55, -46.63, 20, 90));
        sent(1);
        next();
        report(fix(LocationManager.GPS_PROVIDER, -23.5501, -46.63, 20, 60));  // 11 m further
        next();
        Location plane = fix(LocationManager.GPS_PROVIDER, -22.0, -46.63, 20, 50);
        // Besides its jump in latitude, the fix itself reports a speed of 200 m/s.
        plane.setSpeed(200);
        report(plane);
        next();
        report(fix(LocationManager.GPS_PROVIDER, -23.551, -46.63, 20, 30));  // 111 m further
        sent(2);
        assertEquals(-23.551, server.lastPosition(ana).current.latitude, 1e-9);
        // moving now: the next fix is asked for sooner
        assertEquals(45_000, alarm(REQUEST).triggerAtTime - android.os.SystemClock.elapsedRealtime());
    }

    @Test
    public void aMoreAccurateFixHalfASecondLaterIsSent() throws Exception {
        join();
        startDevice();
        Location first = fix(LocationManager.GPS_PROVIDER, -23.55, -46.63, 20, 90);
        report(first);
        sent(1);
        next();
        // 5 m further, half a second after the last: 10 m/s
        Location closer = fix(LocationManager.GPS_PROVIDER, -23.55005, -46.63, 10, 90);
        // Only the fix time moves, by 500 ms from the first fix; accuracy improves from 20 m to 10
        // m, and the test expects this fix to be sent despite the short interval.
        closer.setTime(first.getTime() + 500);
        report(closer);
        sent(2);
        assertEquals(-23.55005, server.lastPosition(ana).current.latitude, 1e-9);
    }

    @Test
    public void aNetworkFixThatEntersAPlaceIsConfirmedByGps() throws Exception {
        Circle circle = joinWithSchool();
        startDevice();

        // 0.0045 degrees of latitude from the place is about 500 m, outside its 150 m radius, so
        // this fix is sent as a plain position.
        report(fix(LocationManager.NETWORK_PROVIDER, -23.6045, -46.7, 30, 100));  // 500 m from the place
        sent(1);
        next();
        // A network fix at the place's centre is held back while the tracker registers a GPS
        // listener to confirm it.
        report(fix(LocationManager.NETWORK_PROVIDER, -23.6, -46.7, 30, 60));
        assertFalse(locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        report(fix(LocationManager.GPS_PROVIDER, -23.6, -46.7, 10, 30));
        sent(2);
        assertEquals(-23.6, server.lastPosition(ana).current.latitude, 1e-9);
        // The confirmed arrival must appear as the circle's first activity.
        assertEquals("user_arrives", server.activities(circle.getId()).get(0).type);
    }

    @Test
    public void aNetworkFixThatEntersAPlaceIsSentWhileGpsIsOff() throws Exception {
        Circle circle = joinWithSchool();
        // GPS is turned off before start-up, so the network fix inside the place is sent without
        // waiting for a GPS confirmation.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        startDevice();

        report(fix(LocationManager.NETWORK_PROVIDER, -23.6045, -46.7, 30, 100));
        sent(1);
        next();
        report(fix(LocationManager.NETWORK_PROVIDER, -23.6, -46.7, 30, 60));
        sent(2);
        assertEquals("user_arrives", server.activities(circle.getId()).get(0).type);
    }

    @Test
    public void locatesWhenAnotherMemberOrTheUserAsks() throws Exception {
        Circle circle = join();
        startDevice();
        report(fix(LocationManager.GPS_PROVIDER, -23.55, -46.63, 20, 90));
        sent(1);

        // Bob asks: the tracker locates at once, even after 11 m, and the server confirms to Bob
        User anaUser = app.getCurrentUser();
        // The other member requests the location through the server; the device learns of it only
        // as a location_requested push.
        asUser("bob@example.com", () -> await(circles().requestLocation(anaUser, circle)));
        assertEquals(List.of("location_requested"), deliver());
        // A registered GPS listener shows that the tracker is locating at once, without waiting
        // for its request alarm.
        waitFor(() -> !locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Moved only 0.0001 degrees, which the movement rule alone would hold back, yet this fix
        // is sent as the answer to the request.
        report(fix(LocationManager.GPS_PROVIDER, -23.5501, -46.63, 20, 5));
        sent(2);
        // The other member's pushes, gathered by sent(), must include the server's confirmation.
        assertTrue(bobs.toString(), bobs.contains("location_confirmed"));

        // Ana asks from a screen
        AppUtils.requestLocationUpdate(app);
        report(fix(LocationManager.GPS_PROVIDER, -23.5502, -46.63, 20, 1));
        sent(3);
    }

    // ------------------------------------------------------------------

    private final List<String> bobs = new ArrayList<>();

    /** Bob in Ana's circle: each position Ana's device sends is pushed to him. */
    private Circle join() throws Exception {
        bob = user("Bob", "bob@example.com");
        return circle("Casa", "bob@example.com");
    }

    /** Bob in Ana's circle, which has a school; the device's network provider is on. */
    private Circle joinWithSchool() throws Exception {
        Circle circle = join();
        Place school = new Place();
        school.setName("Escola");
        school.setLatitude(-23.6);
        school.setLongitude(-46.7);
        // A 150 m radius: the fixes 500 m away fall outside it, and those at its centre fall
        // inside.
        school.setRadius(150f);
        asUser("ana@example.com", () -> await(circles().addPlace(circle, school, null, null)));
        // The network provider is enabled on the shadow location manager so the tracker can use
        // the network fixes these tests report.
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return circle;
    }

    /** Positions Bob was told of so far. */
    private int sent() {
        // Pushes are taken only once, so their events are kept in bobs, and each call counts every
        // position sent so far.
        for (Map<String, String> push : server.takePushes(bob)) {
            bobs.add(push.get("event"));
        }
        int count = 0;
        for (String event : bobs) {
            count += event.equals("position") ? 1 : 0;
        }
        return count;
    }

    /** Waits until the app has sent the n-th position and taken in the server's answer. */
    private void sent(int n) throws InterruptedException {
        // Besides the count, waits until the app's cached own position equals the server's last
        // position, which shows that the app has handled the server's reply.
        waitFor(() -> sent() == n && app.getUserPositions(app.getCurrentUser()) != null
                && app.getUserPositions(app.getCurrentUser()).getCurrent().getLatitude().equals(server.lastPosition(ana).current.latitude)
                && app.getUserPositions(app.getCurrentUser()).getCurrent().getLongitude().equals(server.lastPosition(ana).current.longitude));
    }

    /** The provider reports the fix to the request waiting for it. */
    private void report(Location location) {
        // simulateLocation passes the fix to the listeners registered for its provider; idle()
        // lets the tracker handle it before the test checks anything.
        locationManager().simulateLocation(location);
        idle();
    }

    /** The tracker's alarm for the next fix goes off. */
    private void next() throws Exception {
        fire(REQUEST);
    }

    private static Location fix(String provider, double latitude, double longitude, float accuracy, int secondsAgo) {
        Location location = BackgroundTest.fix(provider, latitude, longitude, accuracy);
        // Moves only the wall-clock time back; elapsedRealtimeNanos stays at now, so the fix is
        // old only by its time field.
        location.setTime(System.currentTimeMillis() - secondsAgo * 1000L);
        return location;
    }
}
