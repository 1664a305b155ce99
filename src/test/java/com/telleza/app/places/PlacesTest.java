/*
 * Exercises the everyday places features end to end. The tests cover listing places and events
 * with the members inside, adding a place at a searched address, editing and removing an event,
 * keeping a chosen row while another vanishes, the details screen with paged activities, and
 * per-member alerts. Each test sets up the circle through family and changes the server through
 * the PlacesFlow helpers while the screens run. Ana's pushes are delivered when a change must
 * reach her device, and the test then checks both the screens and the places the server stores.
 */
package com.telleza.app.places;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.Slider;
import com.telleza.R;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.Time;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.ConfigurePlaceActivity;
import com.telleza.app.activity.EditPlaceActivity;
import com.telleza.app.activity.PlaceActivity;
import com.telleza.app.activity.PremiumActivity;
import com.telleza.app.util.AppPreferences;
import com.telleza.app.util.AppUtils;
import com.telleza.host.DeviceGeocoder;
import com.telleza.server.Entities;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The places jobs of a circle, through the real screens, against the stand-in server. */
public class PlacesTest extends PlacesFlow {

    @Test
    public void placesTabListsThePlacesAndEventsWithTheMembersInside() throws Exception {
        family(false);
        // Home sits at Bea's position, so she is the one member shown inside.
        anaAdds("Home", BEA_LAT, BEA_LNG, 200);
        CircleActivity circleScreen = openPlaces();
        assertEquals(1, membersShown(row(circleScreen, "Home")));

        // From her other device Ana adds an event that is over; a pull on the list fetches the circle's places
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -1);
        anaAdds(event("Fair", ANA_LAT, ANA_LNG, start, 2));
        // The swipe layout wraps the list. No pushes are delivered here, so the pull is what
        // brings the new event to the screen.
        pullToRefresh((SwipeRefreshLayout) places(circleScreen).getParent());
        waitFor(() -> places(circleScreen).getChildCount() == 2);
        assertTrue(texts(row(circleScreen, "Fair")).contains("The event ended"));
        assertEquals(1, membersShown(row(circleScreen, "Home")));

        // Two places are all the circle of an owner without premium may have
        click(circleScreen.findViewById(R.id.add_place));
        // Home and Fair fill the two places allowed, so the tap opens the premium screen instead
        // of the editor, and nothing is added.
        show(PremiumActivity.class);
        assertEquals(2, server.places(circle.getId()).size());
    }

    @Test
    public void addPlaceWhereTheSearchedAddressIs() throws Exception {
        family(false);
        // The geocoder learns one address, which it returns for the search typed below.
        Address augusta = DeviceGeocoder.know("Rua Augusta 1, Lisboa", 38.7100, -9.1370);
        CircleActivity circleScreen = openPlaces();
        click(circleScreen.findViewById(R.id.add_place));
        EditPlaceActivity edit = show(EditPlaceActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText("School");

        // The map goes to the address found for the search; the slider sets the radius of the circle on it
        shadowOf(edit).clickMenuItem(R.id.search);
        idle();
        AutoCompleteTextView search = edit.findViewById(R.id.address);
        // Lowercase partial text is enough to bring up the suggestion popup.
        search.setText("rua augusta");
        waitFor(search::isPopupShowing);
        // Choosing the first suggestion moves the map to it, as a user's tap would.
        search.setListSelection(0);
        search.performCompletion();
        idle();
        Slider radius = edit.findViewById(R.id.radius);
        // The exact radius is read back from the slider, not computed from the share.
        slide(radius, 0.5f);
        shadowOf(edit).clickMenuItem(R.id.next);
        click(edit.findViewById(R.id.done));
        waitFor(edit::isFinishing);

        Entities.Place stored = server.places(circle.getId()).get(0);
        assertEquals("School", stored.name);
        assertEquals("place", stored.type);
        assertEquals(radius.getValue(), stored.radius, 0f);
        float[] meters = new float[1];
        Location.distanceBetween(augusta.getLatitude(), augusta.getLongitude(), stored.latitude,
                stored.longitude, meters);
        // The centre must lie within 1.5 m of the found address.
        assertTrue(meters[0] + " m from the address", meters[0] < 1.5);
        // Back on the tab, the new place is listed
        back();
        // Neither member is within the new place's radius.
        assertEquals(0, membersShown(row(circleScreen, "School")));
    }

    @Test
    public void editAnEventThenRemoveIt() throws Exception {
        family(false);
        // No start is given, so the event has no dates; as a weekly event it needs only a day and
        // times.
        Place practice = event("Practice", BEA_LAT, BEA_LNG, null, 0);
        practice.setRecurringEvent(true);
        practice.setEveryMonday(true);
        practice.setStartTime(new Time(18, 0, 0));
        practice.setEndTime(new Time(20, 0, 0));
        anaAdds(practice);
        CircleActivity circleScreen = openPlaces();

        // Renamed, widened and starting earlier
        longPressAndTap(circleScreen, "Practice", R.id.edit);
        EditPlaceActivity edit = show(EditPlaceActivity.class);
        EditText name = edit.findViewById(R.id.name);
        assertEquals("Practice", name.getText().toString());
        name.setText("Training");
        Slider radius = edit.findViewById(R.id.radius);
        slide(radius, 0.25f);
        shadowOf(edit).clickMenuItem(R.id.next);
        // Only the start moves, to 17:30; the 20:00 end still lies after it, so it is kept rather
        // than adjusted.
        pickTime(edit, R.id.recurring_start_time, 17, 30);
        click(edit.findViewById(R.id.done));
        waitFor(edit::isFinishing);

        Entities.Place stored = server.places(circle.getId()).get(0);
        assertEquals("Training", stored.name);
        assertEquals(radius.getValue(), stored.radius, 0f);
        float[] moved = new float[1];
        Location.distanceBetween(BEA_LAT, BEA_LNG, stored.latitude, stored.longitude, moved);
        // Editing must leave the centre where it stood.
        assertTrue(moved[0] + " m from where it stood", moved[0] < 1.5);
        assertEquals("17:30:00", stored.startTime);
        assertEquals("20:00:00", stored.endTime);
        assertTrue(stored.everyMonday);
        back();
        // row fails unless the list shows the new name.
        row(circleScreen, "Training");

        // Removed after a confirmation
        longPressAndTap(circleScreen, "Training", R.id.remove);
        // Removal waits for the confirmation; afterwards the list shows its empty view.
        confirm();
        waitFor(() -> server.places(circle.getId()).isEmpty());
        waitFor(() -> circleScreen.findViewById(R.id.no_places).isShown());
    }

    @Test
    public void thePlaceChosenStaysChosenWhenOneAboveItGoes() throws Exception {
        family(false);
        Place home = anaAdds("Home", BEA_LAT, BEA_LNG, 200);
        Place school = anaAdds("School", ANA_LAT, ANA_LNG, 200);
        CircleActivity circleScreen = openPlaces();
        // The list order is read from the screen rather than assumed, and the lower row is the one
        // chosen.
        boolean homeAbove = texts(places(circleScreen).getChildAt(0)).contains("Home");
        List<ActionMode> modes = actionModes(circleScreen);
        assertTrue(row(circleScreen, homeAbove ? "School" : "Home").performLongClick());
        idle();

        // From her other device Ana removes the place above; here she removes the one she chose
        server.takePushes(ana);
        as(anaToken, () -> api().getCircleService().deletePlace(homeAbove ? home : school));
        deliverPushes(ana);
        waitFor(() -> places(circleScreen).getAdapter().getItemCount() == 1);
        // The bar opened on the lower row is still open, and after the shift its place is listed
        // first. The server ends empty only if Remove acts on the chosen place and not on its old
        // position.
        modes.get(modes.size() - 1).getMenu().performIdentifierAction(R.id.remove, 0);
        idle();
        confirm();
        waitFor(() -> server.places(circle.getId()).isEmpty());
    }

    @Test
    public void placeDetailsShowTheMembersInsideAndOlderActivitiesOnDemand() throws Exception {
        family(false);
        anaAdds("Home", BEA_LAT, BEA_LNG, 200);
        // Bea leaves and comes back twelve times: 24 activities after the creation
        for (int i = 0; i < 12; i++) {
            beaMovesTo(ANA_LAT, ANA_LNG);
            beaMovesTo(BEA_LAT, BEA_LNG);
        }
        CircleActivity circleScreen = openPlaces();
        click(row(circleScreen, "Home"));
        PlaceActivity details = show(PlaceActivity.class);

        assertEquals(1, ((RecyclerView) details.findViewById(R.id.members)).getAdapter().getItemCount());
        LinearLayout activities = details.findViewById(R.id.activities);
        // The first page holds 20 rows, newest first. A row's title can fill in after the row
        // appears, hence the check on the last one. Bea's last move brought her home, so the
        // newest row is her arrival.
        waitFor(() -> activities.getChildCount() == 20 && title(activities, 19).length() > 0);
        assertEquals("Bea arrived", title(activities, 0));
        assertEquals("Bea left", title(activities, 1));
        // The older five on demand
        click(details.findViewById(R.id.show_more));
        waitFor(() -> activities.getChildCount() == 25 && title(activities, 24).length() > 0);
        assertEquals("You created this place", title(activities, 24));
        assertFalse(details.findViewById(R.id.show_more).isShown());
    }

    @Test
    public void alertsChosenForAMemberAreKeptAndObeyed() throws Exception {
        family(false);
        // Home lies away from both members' positions, so no one starts inside it.
        anaAdds("Home", 38.80, -9.20, 200);
        CircleActivity circleScreen = openPlaces();
        // Ana wants no alert when Bea arrives home, only when she leaves
        longPressAndTap(circleScreen, "Home", R.id.settings);
        ConfigurePlaceActivity alerts = show(ConfigurePlaceActivity.class);
        LinearLayout rows = alerts.findViewById(R.id.members);
        View beaRow = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Matched by prefix, since the row may show more than the first name.
            if (((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString().startsWith("Bea")) {
                beaRow = rows.getChildAt(i);
            }
        }
        // Turning arrival alerts off leaves the leave alert on, as the two preference checks show.
        click(beaRow.findViewById(R.id.arrive_switch));
        Place home = AppUtils.getApp(context).getCirclePlaces(circle).get(0);
        Member beaMember = null;
        for (Member member : AppUtils.getApp(context).getCircleMembers(circle)) {
            // Long.valueOf(bea).equals also copes with a member whose user ID is null.
            if (Long.valueOf(bea).equals(member.getUserId())) {
                beaMember = member;
            }
        }
        assertFalse(AppPreferences.isArriveNotificationEnabled(context, beaMember, home));
        assertTrue(AppPreferences.isLeaveNotificationEnabled(context, beaMember, home));
        // The alerts screen is finished here so that back can pop it and resume the tab.
        alerts.finish();
        back();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Bea arrives: the tab shows her inside, without an alert; she leaves: an alert
        server.takePushes(ana);
        beaMovesTo(38.80, -9.20);
        deliverPushes(ana);
        waitFor(() -> membersShown(row(circleScreen, "Home")) == 1);
        // The arrival shows on the tab but raises no notification, since it was switched off for
        // Bea.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        beaMovesTo(BEA_LAT, BEA_LNG);
        deliverPushes(ana);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification left = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bea left Home", shadowOf(left).getContentText().toString());
        waitFor(() -> membersShown(row(circleScreen, "Home")) == 0);
    }

    /**
     * Title text of the activity row at the given index.
     */
    private static String title(LinearLayout activities, int index) {
        return ((TextView) activities.getChildAt(index).findViewById(R.id.title)).getText().toString();
    }
}
