/*
 * Exercises a circle's members tab. It covers rows showing each member's place and latest
 * activity, redraws driven by pushes or by pull-to-refresh, and the long-press action mode with
 * its per-row menu items. It also covers the feature buttons with their premium and permission
 * gates, following a member from the map, and a vehicle row. The other member's actions run
 * through the app's services under bea's token, and deliverPushes then hands the server's pushes
 * to the viewing device. Tests that want a change to arrive only through refresh first take those
 * pushes away. Rows are looked up by name among the list's laid-out children.
 */
package com.telleza.app.circle;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.Menu;
import android.widget.TextView;

import com.telleza.R;
import com.telleza.api.model.Circle;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.Position;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.app.activity.CheckinActivity;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.ConnectVehiclesActivity;
import com.telleza.app.activity.InviteContactsActivity;
import com.telleza.app.TellezaApplication;
import com.telleza.app.activity.PremiumActivity;
import com.telleza.app.fragment.circle.MapFragment;
import com.telleza.app.model.MemberMarkerItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The members tab of a circle: rows, live updates and the member actions. */
public class MembersTest extends CircleFlow {

    /**
     * Returns an index among the currently laid-out child views, not an adapter position. Returns
     * -1 when no child's texts begin with the name and '|'.
     */
    private static int rowOf(RecyclerView members, String name) {
        for (int i = 0; i < members.getChildCount(); i++) {
            if (texts(members.getChildAt(i)).startsWith(name + "|")) {
                return i;
            }
        }
        return -1;
    }

    private static String row(RecyclerView members, String name) {
        int index = rowOf(members, name);
        // An absent row reads as an empty string, so polls such as contains("Located") stay false
        // until the row appears.
        return index < 0 ? "" : texts(members.getChildAt(index));
    }

    private void beaMovesTo(double latitude, double longitude) throws InterruptedException {
        asBea(() -> api().getUserService().postPosition(new Position("gps", latitude, longitude, 10f), false, false));
    }

    /** Whether Bea's device got the event, collecting what the server sent it. */
    private boolean pushed(List<Map<String, String>> toBea, String event) {
        // takePushes hands each push over once, so pushes are gathered into toBea; an event taken
        // during an earlier poll still counts on a later one.
        toBea.addAll(server.takePushes(bea));
        return toBea.stream().anyMatch(push -> push.get("event").equals(event));
    }

    @Test
    public void rowsShowPositionsAndActivitiesAsTheyChange() throws Exception {
        twoUsersInOneCircle();
        Place home = new Place();
        home.setName("Home");
        home.setLatitude(38.70);
        home.setLongitude(-9.10);
        home.setRadius(300f);
        // The place is centred on 38.70, -9.10 with a 300 m radius. The first move, to 38.75,
        // -9.20, lies several kilometres away and so reads as 'Located' rather than an arrival.
        Place place = as(anaToken, () -> api().getCircleService().addPlace(new Circle(circleId), home, null, null));
        CircleActivity circle = openCircle();
        RecyclerView members = circle.findViewById(R.id.members);
        assertEquals("Bea|No recent activity|", row(members, "Bea"));

        // A position pushed later redraws Bea's row
        beaMovesTo(38.75, -9.20);
        deliverPushes(ana);
        waitFor(() -> row(members, "Bea").contains("Located"));

        // Bea's device answers the online query: her status reads online
        asBea(() -> api().getCircleService().goOnline(new User(ana)));
        deliverPushes(ana);
        idle();
        // The status view in bea's row opens a dialog describing her device's state.
        members.getChildAt(rowOf(members, "Bea")).findViewById(R.id.status).performClick();
        idle();
        assertTrue(dialogText(), dialogText().contains("Online"));
        ShadowDialog.getLatestDialog().dismiss();

        // Bea arrives home while no push reaches the device; pulling the list down reads the members again
        beaMovesTo(38.70, -9.10);
        // Discarding the pushes leaves the refresh as the only way the row learns of the move to
        // the place's exact centre. The server also counts that position as within the place.
        server.takePushes(ana);
        pullToRefresh(circle.findViewById(R.id.refresh_layout));
        waitFor(() -> row(members, "Bea").startsWith("Bea|Home|Arrived"));
        assertEquals(1, server.membersWithin(place.getId()).size());
    }

    @Test
    public void activityPushesRedrawOrRemoveTheirRow() throws Exception {
        twoUsersInOneCircle();
        beaMovesTo(38.75, -9.20);
        CircleActivity circle = openCircle();
        RecyclerView members = circle.findViewById(R.id.members);
        waitFor(() -> row(members, "Bea").contains("Located"));

        // location_mode_changed: Bea shares her location at places only, so her row hides it
        Member member = asBea(() -> api().getCircleService().addMember(new Circle(circleId), new User(bea)));
        member.setLocationMode(LocationMode.places_only);
        asBea(() -> api().getCircleService().updateMemberLocationMode(member));
        deliverPushes(ana);
        // Outside any place her position is now hidden, so the row falls back to the no-activity
        // text.
        waitFor(() -> row(members, "Bea").equals("Bea|No recent activity|"));

        // member_left: Bea's row goes
        asBea(() -> api().getCircleService().leave(new Circle(circleId)));
        deliverPushes(ana);
        waitFor(() -> rowOf(members, "Bea") < 0);
        // Only the viewing user's row remains, so the list's texts start with it.
        assertTrue(texts(members).startsWith("Ana|"));
    }

    @Test
    public void requestMemberLocation() throws Exception {
        twoUsersInOneCircle();
        CircleActivity circle = openCircle();
        RecyclerView members = circle.findViewById(R.id.members);
        // actionModes collects each started action mode, and the list empties when the mode
        // finishes; the first request waits for that.
        List<ActionMode> modes = actionModes(circle);

        longPress(members, rowOf(members, "Bea"));
        tapAction(modes, R.id.request_location);
        // The toast shows at once, before location_requested reaches bea's pushes.
        assertEquals("Sending the location request…", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> toBea = new ArrayList<>();
        waitFor(() -> pushed(toBea, "location_requested"));
        waitFor(modes::isEmpty);

        // Asked again before Bea's device answered
        longPress(members, rowOf(members, "Bea"));
        tapAction(modes, R.id.request_location);
        // No answer from bea arrived, so the repeated request is turned away with a message on
        // screen.
        waitFor(() -> screen(circle).contains("A location request was already sent to Bea"));
    }

    @Test
    public void ownerRowMenusAndVehiclesNeedPremium() throws Exception {
        twoUsersInOneCircle();
        CircleActivity circle = openCircle();
        RecyclerView members = circle.findViewById(R.id.members);
        List<ActionMode> modes = actionModes(circle);

        longPress(members, rowOf(members, "Ana"));
        // The user's own row offers update_location and leave_circle, and another member's row
        // offers request_location and remove instead. Each mode is finished so that modes.get(0)
        // is the next one.
        Menu own = modes.get(0).getMenu();
        assertTrue(own.findItem(R.id.update_location).isVisible() && own.findItem(R.id.leave_circle).isVisible());
        assertFalse(own.findItem(R.id.request_location).isVisible() || own.findItem(R.id.remove).isVisible());
        modes.get(0).finish();

        longPress(members, rowOf(members, "Bea"));
        Menu other = modes.get(0).getMenu();
        assertTrue(other.findItem(R.id.request_location).isVisible() && other.findItem(R.id.remove).isVisible());
        assertFalse(other.findItem(R.id.update_location).isVisible() || other.findItem(R.id.leave_circle).isVisible());
        modes.get(0).finish();

        // Under the default setup add_vehicles leads to the premium screen.
        click(circle.findViewById(R.id.add_vehicles));
        show(PremiumActivity.class);
    }

    @Test
    public void plainMemberMayNotInviteAddVehiclesOrRemoveTheOwner() throws Exception {
        // This setup makes the viewer a plain member. Invite and add-vehicle answer with a dialog
        // and start no screen, and the row menu still offers a location request but not removal.
        twoUsersInOneCircle(false, true);
        CircleActivity circle = openCircle();
        RecyclerView members = circle.findViewById(R.id.members);

        click(circle.findViewById(R.id.invite_contacts));
        assertTrue(dialogText(), dialogText().contains("Cannot invite contacts"));
        click(circle.findViewById(R.id.add_vehicles));
        assertTrue(dialogText(), dialogText().contains("Cannot add vehicles"));
        assertTrue(shadowOf(context).getNextStartedActivity() == null);

        List<ActionMode> modes = actionModes(circle);
        longPress(members, rowOf(members, "Bea"));
        assertTrue(modes.get(0).getMenu().findItem(R.id.request_location).isVisible());
        assertFalse(modes.get(0).getMenu().findItem(R.id.remove).isVisible());
    }

    @Test
    public void featureButtonsOpenTheirScreens() throws Exception {
        twoUsersInOneCircle(true, true);
        CircleActivity circle = openCircle();

        click(circle.findViewById(R.id.checkin));
        // Each feature screen must get the circle's id in CIRCLE_ID, and the -1 default makes a
        // missing extra fail. pressBack closes each screen before the next button.
        assertEquals(circleId, show(CheckinActivity.class).getIntent().getLongExtra("CIRCLE_ID", -1));
        pressBack();
        click(circle.findViewById(R.id.invite_contacts));
        assertEquals(circleId, show(InviteContactsActivity.class).getIntent().getLongExtra("CIRCLE_ID", -1));
        pressBack();
        click(circle.findViewById(R.id.add_vehicles));
        assertEquals(circleId, show(ConnectVehiclesActivity.class).getIntent().getLongExtra("CIRCLE_ID", -1));
    }

    @Test
    public void followAndStopFollowingAMemberOnTheMap() throws Exception {
        twoUsersInOneCircle();
        beaMovesTo(38.75, -9.20);
        CircleActivity circle = openCircle();
        // Tab 3 holds the map.
        tab(circle, 3);
        // The stand-in map draws no markers to tap: the tap on Bea's marker comes as the clustering library hands it on
        TellezaApplication app = (TellezaApplication) context;
        // No marker view exists to tap, so the click reaches the map fragment's cluster-item
        // handler directly. The item it receives is built from the app's cached membership and
        // current position for bea.
        MemberMarkerItem marker = new MemberMarkerItem();
        marker.setMember(app.getUserMember(new Circle(circleId), new User(bea)));
        marker.setPosition(app.getUserPositions(new User(bea)).getCurrent());
        for (Fragment fragment : circle.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                ((MapFragment) fragment).onClusterItemClick(marker);
            }
        }
        idle();
        TextView follow = circle.findViewById(R.id.follow_icon_text);
        assertEquals("Follow", follow.getText().toString());

        List<Map<String, String>> toBea = new ArrayList<>();
        // Following asks for confirmation, then pushes follow_requested to bea and flips the label
        // to 'Stop'.
        click(circle.findViewById(R.id.follow));
        confirm();
        assertEquals("You are following Bea", ShadowToast.getTextOfLatestToast());
        waitFor(() -> pushed(toBea, "follow_requested"));
        assertEquals("Stop", follow.getText().toString());

        // Stopping needs no confirmation. toBea still holds follow_requested, but only
        // follow_cancelled satisfies this wait.
        click(circle.findViewById(R.id.follow));
        waitFor(() -> pushed(toBea, "follow_cancelled"));
        assertEquals("You stopped following Bea", ShadowToast.getTextOfLatestToast());
        assertEquals("Follow", follow.getText().toString());
    }

    @Test
    public void vehicleRowShowsNoStatusOfTheUserItsRowShowedBefore() throws Exception {
        twoUsersInOneCircle();
        // A vehicle account with one van is registered and moved, then fetched and synced into the
        // circle under bea's token. The van's row is first while it reported most recently.
        server.moveVehicle(server.registerVehicleAccount("vin-bea", "Van").get(0).id, 38.74, -9.15);
        List<Vehicle> vans = asBea(() -> api().getVehicleService().fetchVinliVehicles(new Circle(circleId), "vin-bea"));
        asBea(() -> api().getVehicleService().syncVinliVehicles(new Circle(circleId), vans));
        server.takePushes(ana);
        CircleActivity circle = openCircle();
        RecyclerView members = circle.findViewById(R.id.members);
        waitFor(() -> rowOf(members, "Van") == 0);

        // Bea reports where she is later than the van; the list is pulled down and her row goes first
        beaMovesTo(38.75, -9.20);
        server.takePushes(ana);
        pullToRefresh(circle.findViewById(R.id.refresh_layout));
        waitFor(() -> rowOf(members, "Bea") == 0);
        // Once the refresh reads bea's newer position, her row moves to the top and the van takes
        // another row view. That view may have shown a user before, and tapping its status must
        // open no dialog.
        members.getChildAt(rowOf(members, "Van")).findViewById(R.id.status).performClick();
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
