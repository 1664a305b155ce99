/*
 * Drives a circle member's details screen, reached through the circle's members list. openMember
 * taps the matching row and waits until loading ends. Each test then checks one of four things:
 * paging of activities, grouping by day, the premium gate on older pages, or the owner and self
 * menus for removing and leaving. Check-ins reach the server through the app's circle service
 * under bea's token, and assertions read both the rendered screen and the server's records.
 */
package com.telleza.app.circle;

import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.telleza.R;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Position;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.MemberActivity;
import com.telleza.app.activity.PremiumActivity;
import com.telleza.server.Entities;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A member's details screen, opened from the members tab. */
public class MemberDetailsTest extends CircleFlow {

    /**
     * Matches the name followed by the '|' separator, so 'Bea' picks the row 'Bea|No recent
     * activity|' but not one starting 'Bear|'. Every matching row is clicked, and the details
     * screen counts as loaded once its progress view is no longer visible.
     */
    private MemberActivity openMember(CircleActivity circle, String name) throws InterruptedException {
        RecyclerView members = circle.findViewById(R.id.members);
        for (int i = 0; i < members.getChildCount(); i++) {
            if (texts(members.getChildAt(i)).startsWith(name + "|")) {
                assertTrue(members.getChildAt(i).performClick());
            }
        }
        MemberActivity member = show(MemberActivity.class);
        waitFor(() -> member.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE);
        return member;
    }

    /**
     * Counts literal occurrences. Pattern.quote keeps regex characters in part from acting, and
     * the -1 limit keeps trailing empty pieces, so 'aXbX' split on 'X' gives three pieces and a
     * count of 2 rather than 1. Empty text yields 0.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * Each call records one check-in activity for bea at the same place, so the screen's count of
     * 'Checked in at Cafe' equals times until paging cuts it.
     */
    private void beaChecksIn(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            asBea(() -> api().getCircleService().checkin(new Circle(circleId), "Cafe", "Rua Nova",
                    new Position(38.7, -9.1)));
        }
    }

    @Test
    public void activitiesShowAPageAndMoreOnRequest() throws Exception {
        // With these setup flags show_more loads a further page; olderActivitiesNeedPremium uses
        // the default setup and gets the premium screen instead.
        twoUsersInOneCircle(true, true);
        beaChecksIn(25);
        MemberActivity member = openMember(openCircle(), "Bea");
        assertEquals(20, count(screen(member), "Checked in at Cafe"));

        // The first page held 20 of the 25 check-ins; the other 5 come as a second page, after
        // which show_more hides. The server holds 26 of bea's activities: the 25 check-ins plus
        // one from setup that is not a check-in row.
        click(member.findViewById(R.id.show_more));
        waitFor(() -> count(screen(member), "Checked in at Cafe") == 25);
        assertFalse(member.findViewById(R.id.show_more).isShown());
        assertEquals(26, server.activities(circleId).stream().filter(a -> a.userId == bea).count());
    }

    @Test
    public void theSameDayOfTwoMonthsGoesUnderEachMonth() throws Exception {
        twoUsersInOneCircle();
        beaChecksIn(3);
        List<Entities.Activity> newest = server.activities(circleId);
        // Two activities share day 15 in different months, and the list stays newest first;
        // grouping by day number alone would merge them, so each month must carry its own '15'.
        newest.get(0).occurrenceDate = new GregorianCalendar(2026, Calendar.MARCH, 15, 12, 0).getTimeInMillis();
        newest.get(1).occurrenceDate = new GregorianCalendar(2026, Calendar.FEBRUARY, 15, 12, 0).getTimeInMillis();
        newest.get(2).occurrenceDate = new GregorianCalendar(2026, Calendar.FEBRUARY, 10, 12, 0).getTimeInMillis();
        MemberActivity member = openMember(openCircle(), "Bea");
        // The whole screen is the failure message, so a failure shows how the days were grouped.
        assertTrue(screen(member), screen(member).contains("\n  March\n  15\n")
                && screen(member).contains("\n  February\n  15\n"));
    }

    @Test
    public void olderActivitiesNeedPremium() throws Exception {
        twoUsersInOneCircle();
        beaChecksIn(20);
        MemberActivity member = openMember(openCircle(), "Bea");
        // Exactly 20 check-ins fill the first page, so show_more is offered; under the default
        // setup it starts the premium screen, and the list keeps its 20 rows.
        click(member.findViewById(R.id.show_more));
        waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
        show(PremiumActivity.class);
        assertEquals(20, count(screen(member), "Checked in at Cafe"));
    }

    @Test
    public void ownerRemovesAMember() throws Exception {
        twoUsersInOneCircle();
        CircleActivity circle = openCircle();
        MemberActivity member = openMember(circle, "Bea");
        Menu menu = shadowOf(member).getOptionsMenu();
        // An owner viewing another member gets remove and not leave_circle.
        assertTrue(menu.findItem(R.id.remove).isVisible());
        assertFalse(menu.findItem(R.id.leave_circle).isVisible());

        shadowOf(member).clickMenuItem(R.id.remove);
        confirm();
        // The details screen closes once the removal is done; back() returns to the circle, whose
        // list must have dropped the member.
        waitFor(member::isFinishing);
        assertEquals(1, server.members(circleId).size());
        back();
        assertFalse(texts(circle.findViewById(R.id.members)).contains("Bea"));
    }

    @Test
    public void userLeavesTheCircleFromTheirDetails() throws Exception {
        twoUsersInOneCircle();
        CircleActivity circle = openCircle();
        MemberActivity member = openMember(circle, "Ana");
        // On the user's own details remove is hidden, so leave_circle is the way out.
        assertFalse(shadowOf(member).getOptionsMenu().findItem(R.id.remove).isVisible());

        shadowOf(member).clickMenuItem(R.id.leave_circle);
        confirm();
        waitFor(member::isFinishing);
        back();
        // Leaving closes the circle screen too, and the server keeps only bea.
        assertTrue(circle.isFinishing());
        assertEquals(bea, (long) server.members(circleId).get(0).userId);
        assertEquals(1, server.members(circleId).size());

        MainActivity main = (MainActivity) back();
        // The main list drops the circle only after a pull-to-refresh reloads it.
        pullToRefresh(main.findViewById(R.id.refresh_layout));
        waitFor(() -> !screen(main).contains("Family"));
    }
}
