/*
 * End-to-end tests of the map jobs: the circle map with a member's card and following, a check-in
 * under a typed name, a help alert with text and call, a premium user's location history, and an
 * activity's detail map. Each test builds its data with MapFlow's setup and drives the screens
 * through clicks, dialogs and key events. It then checks both what is shown and what the server
 * recorded or pushed.
 */
package com.telleza.app.map;

import android.Manifest;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.telleza.R;
import com.telleza.api.model.Position;
import com.telleza.app.activity.ActivityDetailsActivity;
import com.telleza.app.activity.CheckinActivity;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.HelpAlertActivity;
import com.telleza.app.activity.LocationHistoryActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.MemberActivity;
import com.telleza.host.DeviceGeocoder;
import com.telleza.server.Entities;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map jobs, each through the real screens against the stand-in server. */
public class MapJobsTest extends MapFlow {

    /**
     * The three markers are Ana, Bea and the van, while School appears only as a circle. The
     * geocoder learns an address at the point Bea moves to next.
     */
    @Test
    public void mapShowsTheCircleAndAMembersCard() throws Exception {
        familyOnTheMap();
        DeviceGeocoder.know("Rua Augusta 1", "Lisboa", 38.71, -9.12);

        View tab = mapTab(openCircle());
        GoogleMap map = map(tab.findViewById(R.id.map));
        waitFor(() -> markersAt(map).size() == 3, () -> markersAt(map));
        assertTrue(markersAt(map).containsAll(List.of(new LatLng(38.72, -9.13), new LatLng(38.70, -9.14), new LatLng(38.74, -9.15))));
        assertEquals(new LatLng(38.75, -9.16), circles(map).get(0).getCenter());

        beaAt(38.71, -9.12);
        deliverPushes();
        // Bea's marker moves to the pushed position rather than a second marker being added, so
        // her old position is gone.
        waitFor(() -> markersAt(map).contains(new LatLng(38.71, -9.12)), () -> markersAt(map));
        assertFalse(markersAt(map).contains(new LatLng(38.70, -9.14)));

        tap(map, marker(map, 38.71, -9.12));
        // The first argument is only the failure message; the member card's joined texts must
        // start with her full name and the located state.
        assertTrue(texts(tab.findViewById(R.id.bottom_sheet)), texts(tab.findViewById(R.id.member)).startsWith("Bea Lima|Located"));
        tab.findViewById(R.id.follow).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button confirms the follow; the server must push follow_requested
        // to Bea, and the button then offers to stop.
        waitFor(() -> pushed(bea, "follow_requested"));
        assertEquals("Stop", ((TextView) tab.findViewById(R.id.follow_icon_text)).getText().toString());

        tab.findViewById(R.id.details).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // The details dialog fills its content later, so the wait comes before the address is
        // read; the address is expected to join street and city.
        waitFor(() -> details.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        assertEquals("Rua Augusta 1, Lisboa", ((TextView) details.findViewById(R.id.address)).getText().toString());
        details.dismiss();

        // A second tap cancels the follow without a dialog, and the label returns to Follow.
        tab.findViewById(R.id.follow).performClick();
        waitFor(() -> pushed(bea, "follow_cancelled"));
        assertEquals("Follow", ((TextView) tab.findViewById(R.id.follow_icon_text)).getText().toString());
    }

    /**
     * The device fix and the known address share one point, so the lookup at the device finds it
     * and fills both the place name and the address with the street.
     */
    @Test
    public void checkInAtATypedPlaceName() throws Exception {
        anaAndBeaInFamily();
        deviceAt(38.72, -9.13);
        DeviceGeocoder.know("Rua Augusta 1", "Lisboa", 38.72, -9.13);
        CircleActivity circle = openCircle();
        circle.findViewById(R.id.checkin).performClick();
        CheckinActivity checkin = next(CheckinActivity.class);
        waitFor(() -> checkin.findViewById(R.id.place_information).getVisibility() == View.VISIBLE, () -> screen(checkin));
        assertEquals("Rua Augusta 1", text(checkin, R.id.place_name));
        assertEquals("Rua Augusta 1", text(checkin, R.id.address));

        checkin.findViewById(R.id.infos).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name dialog's input is found by type, as the first EditText in the dialog's view
        // tree.
        first(name.getWindow().getDecorView(), EditText.class).setText("Café Nicola");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Café Nicola", text(checkin, R.id.place_name));
        checkin.findViewById(R.id.checkin).performClick();
        waitFor(checkin::isFinishing, () -> screen(checkin));
        assertEquals("Checked in", ShadowToast.getTextOfLatestToast());

        // The saved check-in keeps the typed name together with the looked-up address and the
        // device's coordinates, all as strings.
        Entities.Activity saved = server.activities(family.getId()).get(0);
        assertEquals("checkin", saved.type);
        assertEquals(Map.of("place_name", "Café Nicola", "address", "Rua Augusta 1", "latitude", "38.72", "longitude", "-9.13"), saved.parameters);
    }

    /**
     * Both SMS and call permissions are granted, so the alert can text the member and place the
     * call.
     */
    @Test
    public void helpAlertToAllCirclesWithSmsThenCall() throws Exception {
        anaAndBeaInFamily();
        phoneSendsSms();
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        deviceAt(38.72, -9.13);
        DeviceGeocoder.know("Rua Augusta 1", "Lisboa", 38.72, -9.13);
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.circles)).getChildCount() > 0);
        shadowOf(main).clickMenuItem(R.id.help_alert);
        HelpAlertActivity alert = next(HelpAlertActivity.class);
        // alert_now is clicked at once, without waiting for any countdown.
        alert.findViewById(R.id.alert_now).performClick();

        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null, () -> screen(alert));
        assertEquals(BEA_PHONE, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(String.join("", sms.getLastSentMultipartTextMessageParams().getParts()).contains("Ana"));
        // Each sent PendingIntent is fired with RESULT_OK, reporting every message part as sent;
        // the sent state is awaited only after this.
        for (PendingIntent sent : sms.getLastSentMultipartTextMessageParams().getSentIntents()) {
            sent.send(context, android.app.Activity.RESULT_OK, null);
        }
        waitFor(() -> alert.findViewById(R.id.alert_sent).isShown(), () -> screen(alert));
        waitFor(() -> "Rua Augusta 1".equals(text(alert, R.id.last_known_location_address)));

        // With no circle chosen, the alert is recorded on the family circle with street and city,
        // and Bea is pushed an activity event.
        Entities.Activity sent = server.activities(family.getId()).get(0);
        assertEquals("help_alert", sent.type);
        assertEquals("Rua Augusta 1, Lisboa", sent.parameters.get("full_address"));
        assertTrue(pushed(bea, "activity"));

        // This test sets no emergency number, and the call goes to tel:112.
        alert.findViewById(R.id.call_emergency).performClick();
        Intent call = shadowOf(alert).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
    }

    /**
     * Premium is bought before the positions are posted. The circle map shows one marker because
     * only Bea posts a position in this test.
     */
    @Test
    public void locationHistoryOfAPremiumUser() throws Exception {
        anaAndBeaInFamily();
        buyPremium();
        beaAt(38.70, -9.14);
        beaAt(38.71, -9.13);
        beaAt(38.72, -9.12);
        View tab = mapTab(openCircle());
        GoogleMap circleMap = map(tab.findViewById(R.id.map));
        waitFor(() -> markersAt(circleMap).size() == 1, () -> markersAt(circleMap));
        tap(circleMap, marker(circleMap, 38.72, -9.12));
        tab.findViewById(R.id.history).performClick();

        LocationHistoryActivity history = next(LocationHistoryActivity.class);
        GoogleMap map = fragmentMap(history);
        // History markers follow the order in which the three positions were posted, and the seek
        // bar's max equals their count.
        waitFor(() -> markersAt(map).size() == 3, () -> markersAt(map));
        idle();
        assertEquals(List.of(new LatLng(38.70, -9.14), new LatLng(38.71, -9.13), new LatLng(38.72, -9.12)),
                markersAt(map));
        SeekBar steps = history.findViewById(R.id.steps);
        assertEquals(3, steps.getMax());
        // Two right-key presses from where the bar starts are expected to centre the camera on the
        // second of the three positions, at zoom 16.
        steps.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        steps.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        assertEquals(new LatLng(38.71, -9.13), map.getCameraPosition().target);
        assertEquals(16f, map.getCameraPosition().zoom, 0);
        assertTrue(history.findViewById(R.id.previous_position).isEnabled());

        // Going back two days shows an empty day for a premium user, and no PremiumActivity is
        // started.
        history.findViewById(R.id.previous_date).performClick();
        history.findViewById(R.id.previous_date).performClick();
        waitFor(() -> markersAt(map).isEmpty() && steps.getMax() == 0);
        assertNull("a premium user stays", shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void activityDetailsShowsTheCheckinOnTheMap() throws Exception {
        anaAndBeaInFamily();
        beaAt(38.70, -9.14);
        // Bea checks in at a point apart from her posted position, so the detail map's marker can
        // be told apart from her live one.
        as(beaToken, () -> api().getCircleService().checkin(family, "Café Nicola", "Rua Augusta 1", new Position(38.71, -9.14)));
        CircleActivity circle = openCircle();
        RecyclerView members = circle.findViewById(R.id.members);
        waitFor(() -> rowWith(members, "Bea") != null);
        rowWith(members, "Bea").performClick();
        MemberActivity member = next(MemberActivity.class);
        waitFor(() -> withText(member.findViewById(R.id.activities), "Café Nicola") != null, () -> screen(member));
        // The activity row's click listener sits on an ancestor of the text view, so
        // clickableAround climbs to it.
        clickableAround(withText(member.findViewById(R.id.activities), "Café Nicola")).performClick();

        ActivityDetailsActivity details = next(ActivityDetailsActivity.class);
        GoogleMap map = map(details.findViewById(R.id.map));
        // The detail map holds one marker, at the check-in point, and no place areas.
        waitFor(() -> markersAt(map).size() == 1, () -> markersAt(map));
        assertEquals(new LatLng(38.71, -9.14), markersAt(map).get(0));
        assertTrue(circles(map).isEmpty());
        assertTrue(texts(details.findViewById(R.id.member)), texts(details.findViewById(R.id.member)).startsWith("Bea|Checked in at Café Nicola|Rua Augusta 1|"));

        // Bea moves while the details are open, and the marker stays at the check-in point, so the
        // screen shows the activity and not her live position.
        beaAt(38.73, -9.10);
        deliverPushes();
        assertEquals(List.of(new LatLng(38.71, -9.14)), markersAt(map));
    }
}
