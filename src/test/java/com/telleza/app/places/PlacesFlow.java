/*
 * Shared set-up and gestures for the places tests. family builds the two accounts and their circle
 * through the app's services before any screen starts. anaAdds, adds and beaMovesTo change server
 * state mid-test under a chosen token, and openPlaces starts the app and lands on the Places tab.
 * The other helpers act on screens as a user would and idle the main looper afterwards, so the
 * app's reaction is visible to the next assertion. back pops the activity stack that openPlaces
 * began.
 */
package com.telleza.app.places;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.b.a.a.a.c_2;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.Slider;
import com.telleza.R;
import com.telleza.api.client.TokenStore;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Place;
import com.telleza.api.model.PlaceType;
import com.telleza.api.model.Position;
import com.telleza.api.model.User;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.host.AppTest;
import com.telleza.host.DeviceGeocoder;

import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ana, whose account is stored on this device, and Bea share the circle "Family": one made it, the other joined it
 * through an invitation. Both act through the app's own services with their own tokens before Ana's device starts
 * the app; Bea keeps moving, and Ana adds places from "another device", through such calls while Ana uses the
 * screens. Addresses come from the host's geocoder (DeviceGeocoder, finding an address 100 m around a position).
 */
@Config(shadows = DeviceGeocoder.class)
abstract class PlacesFlow extends AppTest {
    /** Where Bea is when the test begins, and Ana. */
    static final double BEA_LAT = 38.70, BEA_LNG = -9.10, ANA_LAT = 38.75, ANA_LNG = -9.15;

    /**
     * The application the app runs in; TokenStore and system services are looked up through it.
     */
    protected final Application context = RuntimeEnvironment.getApplication();
    /**
     * User IDs that family fills in.
     */
    protected long ana;
    protected long bea;
    /**
     * The circle family creates; place calls and server lookups use its ID.
     */
    protected Circle circle;
    /**
     * Log-in tokens family obtains; passing one to as makes a call act for that user.
     */
    protected String anaToken;
    protected String beaToken;
    /** The screens on the device, the top one last. */

    @Before
    public void freshDevice() throws Exception {
        // Resets the geocoder with the 100 m search distance the class comment describes.
        DeviceGeocoder.reset(100);
    }

    @After
    public void clearPurchases() {
        // Drops the purchases family registers through c_2 once each test ends.
        c_2.clearPurchases();
    }

    /** Ana and Bea sign up, Ana (premium when asked, through a store purchase) makes "Family" and Bea joins it. */
    protected void family(boolean anaPremium) throws Exception {
        // In this form Ana owns the circle.
        family(true, anaPremium);
    }

    /** As above; or Bea makes "Family" and Ana joins it. */
    protected void family(boolean anaOwns, boolean anaPremium) throws Exception {
        grantMainPermissions();
        // Ana's account is stored on the device, so the app signs her in itself; Bea's is only
        // registered with the server.
        ana = storedAccount("Ana", "ana@example.com", "secret1");
        bea = PlacesFlow.<User>settled(api().getUserService()
                .register("Bea", "Lima", null, "bea@example.com", "secret2")).getId();
        // Ana logs in after Bea; the subscription and position calls below pass no token of their
        // own.
        beaToken = logIn("bea@example.com", "secret2", new DeviceStatus());
        anaToken = logIn("ana@example.com", "secret1", new DeviceStatus());
        if (anaPremium) {
            // The same purchase ID is registered with the server and with c_2. subscribePremium
            // then presents it with the product and order IDs, and settled blocks until the
            // promise resolves.
            server.registerPurchase("premium_monthly_001", "purchase-ana");
            c_2.registerPurchase("premium_monthly_001", "order-ana", "purchase-ana");
            settled(api().getUserService().subscribePremium("premium_monthly_001", "purchase-ana", "order-ana"));
        }
        // Ana's position lies several kilometres from Bea's start, so the two are never inside the
        // same 200 m place.
        settled(api().getUserService().postPosition(new Position("gps", ANA_LAT, ANA_LNG, 10f), false, false));
        // The owner's token creates the circle and invites the other user by email, who accepts.
        // Only one contact is invited, so invitations.get(0) is the invitation made here.
        circle = as(anaOwns ? anaToken : beaToken,
                () -> api().getCircleService().create("Family", LocationMode.anytime, null, null));
        Contact contact = new Contact();
        contact.setName("Guest");
        contact.getEmails().add(anaOwns ? "bea@example.com" : "ana@example.com");
        List<Invitation> invitations = as(anaOwns ? anaToken : beaToken,
                () -> api().getCircleService().invite(circle, List.of(contact)));
        as(anaOwns ? beaToken : anaToken, () -> api().getCircleService().acceptInvitation(invitations.get(0)));
        // Leaves no token in the store, so the token the app later holds comes from its own
        // sign-in.
        TokenStore.getInstance(context).setToken(null);
        beaMovesTo(BEA_LAT, BEA_LNG);
        // sent before Ana's device starts the app
        server.takePushes(ana);
    }

    /** A place Ana added from another device. */
    protected Place anaAdds(String name, double latitude, double longitude, float radius) throws InterruptedException {
        return anaAdds(place(name, latitude, longitude, radius));
    }

    /**
     * A plain place, not an event, with no dates.
     */
    protected static Place place(String name, double latitude, double longitude, float radius) {
        Place place = new Place();
        place.setName(name);
        place.setType(PlaceType.place);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setRadius(radius);
        return place;
    }

    /** An event of radius 200 m; a one-off one lasts the hours from the start when a start is given. */
    protected static Place event(String name, double latitude, double longitude, Calendar start, int hours) {
        Place event = new Place();
        event.setName(name);
        event.setType(PlaceType.event);
        event.setLatitude(latitude);
        event.setLongitude(longitude);
        event.setRadius(200f);
        // Without a start the event gets no dates, and times can be set on it instead. With hours
        // 2 the end is 2 × 3,600,000 = 7,200,000 ms after the start, computed as a long.
        if (start != null) {
            event.setStartDate(start.getTime());
            event.setEndDate(new Date(start.getTimeInMillis() + hours * 3_600_000L));
        }
        return event;
    }

    protected Place anaAdds(Place place) throws InterruptedException {
        return adds(anaToken, place);
    }

    protected Place adds(String token, Place place) throws InterruptedException {
        // Every place goes to the circle from family; the token decides who adds it.
        return as(token, () -> api().getCircleService().addPlace(circle, place, null, null));
    }

    protected void beaMovesTo(double latitude, double longitude) throws InterruptedException {
        asBea(() -> api().getUserService().postPosition(new Position("gps", latitude, longitude, 10f), false, false));
    }

    protected <T> T asBea(Supplier<Promise> call) throws InterruptedException {
        return as(beaToken, call);
    }

    /** Ana starts the app, which signs her in and lists her circles; she taps "Family", then its Places tab. */
    protected CircleActivity openPlaces() throws Exception {
        // setup takes MainActivity through create, start and resume. It becomes the first entry of
        // started, the stack back unwinds.
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        RecyclerView circles = started.get(0).get().findViewById(R.id.circles);
        // The circle list fills asynchronously; its first row is Family, the only circle either
        // user belongs to.
        waitFor(() -> circles.getChildCount() > 0);
        click(circles.getChildAt(0));
        CircleActivity activity = show(CircleActivity.class);
        // Tab 1 can be selected only once the pager has an adapter; false skips the scroll
        // animation.
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        return activity;
    }

    /** The top screen finished; the one below comes back. */
    protected Activity back() {
        ActivityController<?> finished = started.remove(started.size() - 1);
        // Fails with the screen's class name if the code under test did not finish it.
        assertTrue(finished.get().getClass().getSimpleName() + " is still open", finished.get().isFinishing());
        ActivityController<?> below = started.get(started.size() - 1);
        // Follows Android's order when the top activity finishes: it pauses, the one below
        // restarts and resumes, and only then is the finished one stopped and destroyed.
        finished.pause();
        below.restart().resume();
        finished.stop().destroy();
        idle();
        return below.get();
    }

    /** The places list of the tab. */
    protected static RecyclerView places(Activity activity) {
        return activity.findViewById(R.id.places);
    }

    /** The row of the place in the list, scrolled into view. */
    protected static View row(Activity activity, String name) {
        RecyclerView list = places(activity);
        // A RecyclerView keeps views only for rows in view, so each position is scrolled to and
        // the visible children are searched. Names must match exactly, and an absent name fails
        // with every text of the list.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError(name + " is not listed: " + texts(list));
    }

    /** The member avatars of a row. */
    protected static int membersShown(View row) {
        RecyclerView members = row.findViewById(R.id.members_within_place_view);
        // A hidden avatar list counts as none, even if its adapter still holds items.
        return members.getVisibility() == View.VISIBLE ? members.getAdapter().getItemCount() : 0;
    }

    /** The user flips the switch. */
    protected static void flip(View view) {
        view.performClick();
        idle();
    }

    /** The long press on the place's row, then a tap on an item of the bar it opens. */
    protected static void longPressAndTap(Activity activity, String place, int item) {
        // The list is read before the press; its last entry afterwards is the bar this press
        // opened. The item must be visible, so a test fails rather than trigger an action the user
        // could not reach.
        List<ActionMode> modes = actionModes(activity);
        assertTrue(row(activity, place).performLongClick());
        idle();
        ActionMode mode = modes.get(modes.size() - 1);
        assertTrue(mode.getMenu().findItem(item).isVisible());
        mode.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The finger drags the slider's thumb to the given share of its track. */
    protected static void slide(Slider slider, float share) {
        long t = SystemClock.uptimeMillis();
        // For a slider 400 px wide and a share of 0.5, the touch lands at x = 200, halfway down.
        // The down and up events 50 ms apart make a tap.
        float x = slider.getWidth() * share, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Running the main looper one second ahead lets the slider's delayed updates finish before
        // its value is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The picker the screen opened last. */
    private static Dialog picker(Activity activity) {
        // The last fragment is taken to be the dialog the tap has just opened.
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        return (Dialog) ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
    }

    /** In the time picker the view opens, the user sets the time and presses OK. */
    protected static void pickTime(Activity activity, int viewId, int hour, int minute) {
        click(activity.findViewById(viewId));
        TimePickerDialog dialog = (TimePickerDialog) picker(activity);
        dialog.hour(hour).minute(minute);
        // OK hands the time to the screen, which may adjust other fields, as PlaceRulesTest
        // checks.
        click(dialog.findViewById(Dialog.ACTION_POSITIVE));
    }

    /** In the date picker the view opens, the user sets the day and presses OK. */
    protected static void pickDate(Activity activity, int viewId, Calendar day) {
        click(activity.findViewById(viewId));
        DatePickerDialog dialog = (DatePickerDialog) picker(activity);
        // The Calendar fields go in unchanged, so the month is zero-based, as Calendar keeps it.
        dialog.date(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        click(dialog.findViewById(Dialog.ACTION_POSITIVE));
    }
}
