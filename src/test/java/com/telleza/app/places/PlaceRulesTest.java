/*
 * Checks the rules the places screens enforce. Each test builds the shared circle through family,
 * drives the real screens, and then reads what the app shows or what the server stored. One test
 * walks the event form through its date, time and weekday checks. One lists events in each of
 * their states and lets a premium owner pass the two-place limit. One has the server refuse an
 * addition the screen thought allowed, and the last covers what a plain member and then an admin
 * may do.
 */
package com.telleza.app.places;

import android.view.ActionMode;
import android.widget.EditText;
import android.widget.TextView;

import com.telleza.R;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.User;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.EditPlaceActivity;
import com.telleza.app.activity.PremiumActivity;
import com.telleza.server.Entities;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the places jobs rest on: event times and days, event states, who may add places and how many. */
public class PlaceRulesTest extends PlacesFlow {

    @Test
    public void eventTimesAndDaysAreCheckedBeforeTheEventIsSaved() throws Exception {
        family(false);
        CircleActivity circleScreen = openPlaces();
        click(circleScreen.findViewById(R.id.add_place));
        EditPlaceActivity edit = show(EditPlaceActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText("Fair");
        shadowOf(edit).clickMenuItem(R.id.next);
        flip(edit.findViewById(R.id.configure_event_switch));

        // A one-off event must start in the future
        pickDate(edit, R.id.start_date, Calendar.getInstance());
        pickTime(edit, R.id.start_time, 0, 0);
        // None of the refused attempts reaches the server; the empty place list checked just
        // before the final Done shows that.
        click(edit.findViewById(R.id.done));
        assertTrue(screen(edit).contains("The start must be in the future"));

        // An end not after the start moves to two hours after it
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        pickDate(edit, R.id.start_date, tomorrow);
        // The start becomes 20:30 tomorrow. The end field does not lie after it, so it is moved to
        // 20:30 + 2 h = 22:30, the value read back below.
        pickTime(edit, R.id.start_time, 20, 30);
        assertTrue(screen(edit).contains("The end date was adjusted"));
        assertEquals("22:30", ((TextView) edit.findViewById(R.id.end_time)).getText().toString());

        // A weekly event needs a day, and its end time likewise follows the start
        flip(edit.findViewById(R.id.recurring_switch));
        click(edit.findViewById(R.id.done));
        assertTrue(screen(edit).contains("Choose at least one day"));
        click(edit.findViewById(R.id.monday));
        click(edit.findViewById(R.id.wednesday));
        // An end of 08:00 lies before the recurring start, which the stored values show as 09:00.
        // It is pushed to two hours after that start, 11:00.
        pickTime(edit, R.id.recurring_end_time, 8, 0);
        assertTrue(screen(edit).contains("The end time was adjusted"));
        assertTrue(server.places(circle.getId()).isEmpty());
        click(edit.findViewById(R.id.done));
        // The stored place is read only once the screen has finished, so the save has gone
        // through.
        waitFor(edit::isFinishing);

        Entities.Place stored = server.places(circle.getId()).get(0);
        assertEquals("event", stored.type);
        assertTrue(stored.recurringEvent);
        // The day flags are compared Sunday first, so only the Monday and Wednesday slots are
        // true.
        assertEquals(List.of(false, true, false, true, false, false, false), List.of(stored.everySunday,
                stored.everyMonday, stored.everyTuesday, stored.everyWednesday, stored.everyThursday,
                stored.everyFriday, stored.everySaturday));
        assertEquals("09:00:00", stored.startTime);
        assertEquals("11:00:00", stored.endTime);
        // The event carries the device's own time zone ID.
        assertEquals(TimeZone.getDefault().getID(), stored.timezone);
    }

    @Test
    public void eventsShowWhetherTheyWaitRunOrEndedAndPremiumLiftsTheLimit() throws Exception {
        // Ana is premium here, which the last step relies on.
        family(true);
        Calendar now = Calendar.getInstance();
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DATE, 1);
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DATE, -1);
        Calendar anHourAgo = (Calendar) now.clone();
        anHourAgo.add(Calendar.HOUR_OF_DAY, -1);
        // Each event lasts the given hours from its start. Tomorrow's Fair has not begun,
        // yesterday's 2 h Market has ended, and the two that started an hour ago with 3 h still
        // run.
        anaAdds(event("Fair", ANA_LAT, ANA_LNG, tomorrow, 2));
        anaAdds(event("Market", ANA_LAT, ANA_LNG, yesterday, 2));
        // Concert runs at a spot away from both members' positions, so it waits for members.
        anaAdds(event("Concert", 38.80, -9.20, anHourAgo, 3));
        // Picnic sits at Bea's position, so while it runs she counts as inside.
        anaAdds(event("Picnic", BEA_LAT, BEA_LNG, anHourAgo, 3));
        CircleActivity circleScreen = openPlaces();

        assertTrue(texts(row(circleScreen, "Fair")).contains("Waiting for the event to start"));
        assertTrue(texts(row(circleScreen, "Market")).contains("The event ended"));
        assertTrue(texts(row(circleScreen, "Concert")).contains("Waiting for members"));
        assertEquals(1, membersShown(row(circleScreen, "Picnic")));

        // Ana's subscription lets her circle have more than two places
        click(circleScreen.findViewById(R.id.add_place));
        // With four places already in the circle, the editor must open here rather than the
        // premium screen.
        show(EditPlaceActivity.class);
    }

    @Test
    public void theServerRefusesAThirdPlaceTheScreenDidNotKnowAbout() throws Exception {
        family(false);
        // When the tab opens, the circle holds this one place.
        anaAdds("Home", BEA_LAT, BEA_LNG, 200);
        CircleActivity circleScreen = openPlaces();
        // Gym is added after the tab opened, and no pushes are delivered. The screen still counts
        // one place and lets the user start a third.
        anaAdds("Gym", ANA_LAT, ANA_LNG, 200);

        click(circleScreen.findViewById(R.id.add_place));
        EditPlaceActivity edit = show(EditPlaceActivity.class);
        ((EditText) edit.findViewById(R.id.name)).setText("School");
        shadowOf(edit).clickMenuItem(R.id.next);
        click(edit.findViewById(R.id.done));
        // The refusal comes back asynchronously, so the test waits until an activity start is
        // recorded before checking it is the premium screen.
        waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
        show(PremiumActivity.class);
        // The editor stays open after the refusal.
        assertFalse(edit.isFinishing());
        // Only Home and Gym are on the server.
        assertEquals(2, server.places(circle.getId()).size());
    }

    @Test
    public void onlyOwnersAndAdminsChangePlaces() throws Exception {
        // Bea owns the circle and neither user is premium, so Ana starts as a plain member.
        family(false, false);
        adds(beaToken, place("Home", BEA_LAT, BEA_LNG, 200));
        CircleActivity circleScreen = openPlaces();

        // A plain member may set alerts but not add, edit or remove places
        click(circleScreen.findViewById(R.id.add_place));
        assertTrue(dialogText().contains("Only admins of this circle can create places."));
        ShadowDialog.getLatestDialog().dismiss();
        // The list is read before the press; its last entry afterwards is the bar this row opened.
        List<ActionMode> modes = actionModes(circleScreen);
        assertTrue(row(circleScreen, "Home").performLongClick());
        idle();
        ActionMode mode = modes.get(modes.size() - 1);
        assertTrue(mode.getMenu().findItem(R.id.settings).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.edit).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.remove).isVisible());
        mode.finish();

        // Made an admin of a circle at its limit, Ana learns that its owner needs premium
        Member member = asBea(() -> api().getCircleService().addMember(circle, new User(ana)));
        member.setPermission(Permission.admin);
        asBea(() -> api().getCircleService().updateMemberPermission(member));
        // A second place brings the circle to the two places its owner's account allows.
        adds(beaToken, place("Gym", ANA_LAT, ANA_LNG, 200));
        // Delivering Ana's queued pushes lets the tab list both places before the next tap.
        deliverPushes(ana);
        waitFor(() -> places(circleScreen).getChildCount() == 2);
        click(circleScreen.findViewById(R.id.add_place));
        // For an admin the refusal names the owner, whose account sets the limit.
        assertTrue(dialogText().contains("Bea needs a premium account to add more places."));
    }
}
