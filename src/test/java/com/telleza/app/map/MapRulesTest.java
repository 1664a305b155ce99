/*
 * Tests of the rules behind the map jobs, one rule each. A pushed position moves only its own
 * marker, and a followed member pulls the camera. Pushed check-ins and place removals change the
 * map, and a removed vehicle's marker goes. Help alerts reach the chosen circles once, even across
 * a rotation, and never go out without an address; a check-in needs an address, and history older
 * than yesterday needs premium. Each test builds data through MapFlow, drives the real screens,
 * and checks map state read from the GoogleMap against what the server recorded.
 */
package com.telleza.app.map;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.android.gms.maps.model.LatLng;
import com.telleza.R;
import com.telleza.api.model.Circle;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Position;
import com.telleza.app.activity.CheckinActivity;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.HelpAlertActivity;
import com.telleza.app.activity.LocationHistoryActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.PremiumActivity;
import com.telleza.app.util.AppPreferences;
import com.telleza.host.DeviceGeocoder;
import com.telleza.server.Entities;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the map jobs rest on: what pushes change on the map, where alerts go, what needs premium. */
public class MapRulesTest extends MapFlow {

    /** A vehicle's position moves its own marker only; a followed member keeps the camera on them. */
    @Test
    public void pushedPositionsMoveTheirOwnMarkerAndTheCameraFollows() throws Exception {
        familyOnTheMap();
        View tab = mapTab(openCircle());
        GoogleMap map = map(tab.findViewById(R.id.map));
        waitFor(() -> markersAt(map).size() == 3, () -> markersAt(map));

        // Only the van's marker moves; the two member markers stay and the count remains three.
        server.moveVehicle(van, 38.76, -9.17);
        deliverPushes();
        waitFor(() -> markersAt(map).contains(new LatLng(38.76, -9.17)), () -> markersAt(map));
        assertTrue(markersAt(map).containsAll(List.of(new LatLng(38.72, -9.13), new LatLng(38.70, -9.14))));
        assertEquals(3, markersAt(map).size());

        tap(map, marker(map, 38.70, -9.14));
        tab.findViewById(R.id.follow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's negative button is clicked, and the test still expects following to be
        // stored for Bea; her next pushed position must become the camera target.
        idle();
        assertTrue(AppPreferences.isFollowingUser(context, bea));
        beaAt(38.69, -9.18);
        deliverPushes();
        waitFor(() -> map.getCameraPosition().target.equals(new LatLng(38.69, -9.18)), () -> map.getCameraPosition());
    }

    /** Check-ins and help alerts of the circle are offered on the map; a removed place's area goes. */
    @Test
    public void pushedActivitiesShowOnTheMap() throws Exception {
        familyOnTheMap();
        View tab = mapTab(openCircle());
        GoogleMap map = map(tab.findViewById(R.id.map));
        waitFor(() -> markersAt(map).size() == 3 && circles(map).size() == 1, () -> markersAt(map));

        // Bea's check-in near her position is pushed to Ana's device and offered in a snackbar.
        // The snackbar's action adds the check-in's marker and fills the member card.
        as(beaToken, () -> api().getCircleService().checkin(family, "Café Nicola", "Rua Augusta 1", new Position(38.705, -9.145)));
        deliverPushes();
        waitFor(() -> withText(tab, "Bea checked in") != null);
        tab.findViewById(android.support.design.R.id.snackbar_action).performClick();
        idle();
        assertTrue(markersAt(map).contains(new LatLng(38.705, -9.145)));
        assertTrue(texts(tab.findViewById(R.id.member)), texts(tab.findViewById(R.id.member)).startsWith("Bea|Checked in at Café Nicola|Rua Augusta 1|"));

        // Deleting School on the server removes its area from the map once the push is delivered.
        as(anaToken, () -> api().getCircleService().deletePlace(school));
        deliverPushes();
        waitFor(() -> circles(map).isEmpty(), () -> circles(map));
    }

    /** A vehicle taken out of the circle leaves the map. */
    @Test
    public void removedVehicleLeavesTheMap() throws Exception {
        familyOnTheMap();
        View tab = mapTab(openCircle());
        GoogleMap map = map(tab.findViewById(R.id.map));
        waitFor(() -> markersAt(map).size() == 3, () -> markersAt(map));

        // the activity a server pushes when Bea takes her van out of the circle
        Entities.Activity removed = new Entities.Activity();
        removed.id = 9_000L;
        removed.type = "vehicle_removed";
        removed.circleId = family.getId();
        removed.userId = bea;
        removed.vehicleId = van;
        removed.occurrenceDate = System.currentTimeMillis();
        hand(List.of(Map.of("event", "activity", "message", new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create().toJson(removed))));
        // The van's marker is removed while the two member markers stay.
        waitFor(() -> markersAt(map).size() == 2, () -> markersAt(map));
        assertFalse(markersAt(map).contains(new LatLng(38.74, -9.15)));
    }

    /** Without a chosen circle the alert goes to all of the user's circles; with one, to that one only. */
    @Test
    public void helpAlertGoesToTheChosenCircles() throws Exception {
        anaAndBeaInFamily();
        // Work holds only Ana, so the list shows two rows once both circles have loaded.
        Circle alone = as(anaToken, () -> api().getCircleService().create("Work", LocationMode.anytime, null, null));
        deviceAt(38.72, -9.13);
        DeviceGeocoder.know("Rua Augusta 1", "Lisboa", 38.72, -9.13);
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.circles)).getChildCount() == 2);
        shadowOf(main).clickMenuItem(R.id.help_alert);
        HelpAlertActivity all = next(HelpAlertActivity.class);
        all.findViewById(R.id.alert_now).performClick();
        waitFor(() -> all.findViewById(R.id.alert_sent).isShown(), () -> screen(all));
        assertEquals("help_alert", server.activities(family.getId()).get(0).type);
        assertEquals("help_alert", server.activities(alone.getId()).get(0).type);
        // phoneSendsSms is not called here, so the alert must send no text.
        assertNull("no texts without the SMS permission", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        // A CIRCLE_ID extra limits the alert to that one circle.
        Intent chosen = new Intent(context, HelpAlertActivity.class).putExtra("CIRCLE_ID", alone.getId());
        HelpAlertActivity one = launch(HelpAlertActivity.class, chosen);
        assertEquals("10", text(one, R.id.alert_timer));
        // The countdown starts at 10; idling the main looper for 11 seconds runs it past zero, so
        // the alert is sent without a tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> one.findViewById(R.id.alert_sent).isShown(), () -> screen(one));
        // Work ends with two alerts (the one to all circles and this one), and the family with
        // only the first.
        assertEquals(2, helpAlerts(alone));
        assertEquals(1, helpAlerts(family));
    }

    /** A rotation during the countdown starts it again in the new screen; one alert goes out. */
    @Test
    public void rotationDuringTheCountdownSendsOneAlert() throws Exception {
        anaAndBeaInFamily();
        deviceAt(38.72, -9.13);
        DeviceGeocoder.know("Rua Augusta 1", "Lisboa", 38.72, -9.13);
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.circles)).getChildCount() > 0);
        launch(HelpAlertActivity.class, new Intent(context, HelpAlertActivity.class).putExtra("CIRCLE_ID", family.getId()));
        // Five seconds into the countdown the screen is recreated, as a rotation would do; the
        // last entry in started is the help alert screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        HelpAlertActivity rotated = (HelpAlertActivity) started.get(started.size() - 1).recreate().get();
        // The countdown restarts in the new screen, so 11 more seconds cover its full 10; exactly
        // one alert means the first screen's countdown sent nothing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> rotated.findViewById(R.id.alert_sent).isShown(), () -> screen(rotated));
        assertEquals(1, helpAlerts(family));
    }

    /** Without an address nothing is sent; the emergency call is offered and placed once the permission is given. */
    @Test
    public void withoutAnAddressNoAlertButTheEmergencyCall() throws Exception {
        // No address is made known, so the geocoder finds none within 200 m of the device.
        anaAndBeaInFamily();
        phoneSendsSms();
        deviceAt(38.72, -9.13);
        // The stored emergency number replaces the default, both on the call button and in the
        // call intent.
        AppPreferences.setEmergencyNumber(context, "+351917000112");
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.circles)).getChildCount() > 0);
        shadowOf(main).clickMenuItem(R.id.help_alert);
        HelpAlertActivity alert = next(HelpAlertActivity.class);
        assertEquals("Call 0112", ((TextView) alert.findViewById(R.id.call_emergency)).getText().toString());
        alert.findViewById(R.id.alert_now).performClick();
        waitFor(() -> alert.findViewById(R.id.error_sending).isShown(), () -> screen(alert));
        assertEquals(0, helpAlerts(family));
        // SMS is enabled in this test, so the absence of a text shows that a missing address stops
        // texts too.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        alert.findViewById(R.id.call_emergency).performClick();
        // Without CALL_PHONE, the tap requests that permission; an activity is still started, but
        // not a direct call.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(alert).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(Intent.ACTION_CALL.equals(shadowOf(alert).getNextStartedActivity().getAction()));
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is made on the shadow, and the result is passed in by hand with request code
        // 5, as the system would after the user allows it; the call then goes out.
        alert.onRequestPermissionsResult(5, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+351917000112", call.getDataString());
    }

    /** A place can be picked by searching its address; a failed address lookup can be retried and blocks the check-in. */
    @Test
    public void checkInPlaceBySearchAndAddressRetry() throws Exception {
        anaAndBeaInFamily();
        deviceAt(38.72, -9.13);
        // The only known address lies about 0.006° south and 0.009° west of the device, roughly
        // 0.7 km and 0.8 km. That is well beyond the 200 m radius, so the lookup at the device
        // fails and a retry is offered.
        DeviceGeocoder.know("Praça do Rossio", "Lisboa", 38.714, -9.139);
        CircleActivity circle = openCircle();
        circle.findViewById(R.id.checkin).performClick();
        CheckinActivity checkin = next(CheckinActivity.class);
        waitFor(() -> checkin.findViewById(R.id.retry_address).isShown(), () -> screen(checkin));

        // Checking in without an address shows a snackbar, keeps the button enabled and records no
        // check-in.
        checkin.findViewById(R.id.checkin).performClick();
        waitFor(() -> checkin.findViewById(android.support.design.R.id.snackbar_text) != null, () -> screen(checkin));
        assertTrue(checkin.findViewById(R.id.checkin).isEnabled());
        assertTrue(server.activities(family.getId()).stream().noneMatch(a -> "checkin".equals(a.type)));
        // Once the device's point has an address, the infos button retries the lookup and the
        // street fills the place name.
        DeviceGeocoder.know("Rua Augusta 1", "Lisboa", 38.72, -9.13);
        checkin.findViewById(R.id.infos).performClick();
        waitFor(() -> "Rua Augusta 1".equals(text(checkin, R.id.place_name)), () -> screen(checkin));

        shadowOf(checkin).clickMenuItem(R.id.search);
        AutoCompleteTextView search = first(checkin.getWindow().getDecorView(), AutoCompleteTextView.class);
        search.setText("Rossio");
        // The typed search matches the one known place, and clicking the suggestion at position 0
        // picks it.
        waitFor(() -> search.getAdapter() != null && search.getAdapter().getCount() == 1, () -> screen(checkin));
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitFor(() -> "Praça do Rossio".equals(text(checkin, R.id.place_name)), () -> screen(checkin));
        checkin.findViewById(R.id.checkin).performClick();
        waitFor(checkin::isFinishing, () -> screen(checkin));
        Entities.Activity saved = server.activities(family.getId()).get(0);
        assertEquals("Praça do Rossio", saved.parameters.get("place_name"));
        // The saved check-in takes the searched place's coordinates, not the device's.
        assertEquals("38.714", saved.parameters.get("latitude"));
    }

    /** Today and yesterday are free; an older day sends a non-premium user to PremiumActivity and the day stays. */
    @Test
    public void historyBeyondYesterdayNeedsPremium() throws Exception {
        // No premium is bought in this test.
        anaAndBeaInFamily();
        beaAt(38.70, -9.14);
        View tab = mapTab(openCircle());
        GoogleMap circleMap = map(tab.findViewById(R.id.map));
        waitFor(() -> markersAt(circleMap).size() == 1, () -> markersAt(circleMap));
        tap(circleMap, marker(circleMap, 38.70, -9.14));
        tab.findViewById(R.id.history).performClick();
        LocationHistoryActivity history = next(LocationHistoryActivity.class);
        GoogleMap map = fragmentMap(history);
        // Positions are compared as a set, so only distinct positions count.
        waitFor(() -> new HashSet<>(markersAt(map)).size() == 1, () -> markersAt(map));
        // Today is the latest day, so the next-day button is disabled.
        assertFalse(history.findViewById(R.id.next_date).isEnabled());

        history.findViewById(R.id.previous_date).performClick();
        waitFor(() -> "Yesterday".equals(text(history, R.id.selected_date)) && markersAt(map).isEmpty());
        assertNull(shadowOf(history).getNextStartedActivity());
        // A second step back, to the day before yesterday, starts PremiumActivity, and the
        // selected date stays Yesterday.
        history.findViewById(R.id.previous_date).performClick();
        idle();
        assertEquals(PremiumActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Yesterday", text(history, R.id.selected_date));

        // Stepping forward from Yesterday returns to Today and its single position.
        history.findViewById(R.id.next_date).performClick();
        waitFor(() -> "Today".equals(text(history, R.id.selected_date)) && new HashSet<>(markersAt(map)).size() == 1, () -> text(history, R.id.selected_date));
    }

    /**
     * Counts only the help_alert activities the server holds for the circle.
     */
    private int helpAlerts(Circle circle) {
        return (int) server.activities(circle.getId()).stream().filter(a -> "help_alert".equals(a.type)).count();
    }
}
