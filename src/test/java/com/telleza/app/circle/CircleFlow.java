/*
 * Sets up a circle shared by two users on the test server and drives the app's screens the way the
 * system would, for the tests that extend it. Setup switches the token in TokenStore so each
 * server call runs as the right user. It then clears the token so the device signs in by itself
 * from the stored account. Screens are kept in started with the top one last: openCircle pushes
 * the main screen, and back and pressBack pop the top one and hand its result down. The small
 * helpers act on the pager, lists and action modes, each ending with idle.
 */
package com.telleza.app.circle;

import android.app.Activity;
import android.app.Application;
import android.view.ActionMode;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.telleza.R;
import com.telleza.api.client.TokenStore;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.User;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.host.AppTest;

import com.b.a.a.a.c_2;

import org.jdeferred.Promise;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two users in one circle "Family": Ana, whose account is stored on this device, and Bea, who acts through the
 * app's own services with her own token. The screens are stacked and resumed as the system does it.
 */
abstract class CircleFlow extends AppTest {
    protected final Application context = RuntimeEnvironment.getApplication();
    protected long ana;
    protected long bea;
    protected long circleId;
    protected String anaToken;
    protected String beaToken;
    /** The screens on the device, the top one last. */

    /** Ana owns the circle, without premium. */
    protected void twoUsersInOneCircle() throws Exception {
        twoUsersInOneCircle(true, false);
    }

    /**
     * Bea signs up; the owner (Ana, or Bea) makes the circle and invites the other, who accepts. A premium Ana buys
     * a subscription in the store first. Ana's device then signs in by itself.
     */
    protected void twoUsersInOneCircle(boolean anaOwns, boolean anaPremium) throws Exception {
        grantMainPermissions();
        ana = storedAccount("Ana", "ana@example.com", "secret1");
        User registered = settled(api().getUserService().register("Bea", "Lima", null, "bea@example.com", "secret2"));
        bea = registered.getId();
        DeviceStatus located = new DeviceStatus();
        located.setLocationEnabled(true);
        beaToken = logIn("bea@example.com", "secret2", located);

        anaToken = logIn("ana@example.com", "secret1", new DeviceStatus());
        if (anaPremium) {
            server.registerPurchase("premium_monthly_001", "purchase-ana");
            c_2.registerPurchase("premium_monthly_001", "order-ana", "purchase-ana");
            settled(api().getUserService().subscribePremium("premium_monthly_001", "purchase-ana", "order-ana"));
        }
        if (!anaOwns) {
            // When the other user is to own the circle, her token is set so that create runs as
            // her.
            TokenStore.getInstance(context).setToken(beaToken);
        }
        Circle circle = settled(api().getCircleService().create("Family", LocationMode.anytime, null, null));
        circleId = circle.getId();
        Contact contact = new Contact();
        contact.setName("Guest");
        // The guest is whichever user doesn't own the circle.
        contact.getEmails().add(anaOwns ? "bea@example.com" : "ana@example.com");
        List<Invitation> invitations = settled(api().getCircleService().invite(circle, List.of(contact)));
        // Accepting must run as the guest, so the token switches to hers before the call.
        TokenStore.getInstance(context).setToken(anaOwns ? beaToken : anaToken);
        settled(api().getCircleService().acceptInvitation(invitations.get(0)));
        // Clearing the token leaves the device signed out. The pushes queued for the device's user
        // during setup are dropped, so tests see only their own.
        TokenStore.getInstance(context).setToken(null);
        server.takePushes(ana);
    }

    @After
    public void clearPurchases() {
        c_2.clearPurchases();
    }

    /** Bea's call through the app's services, made with her token; the device's token is put back after. */
    protected <T> T asBea(Supplier<Promise> call) throws InterruptedException {
        return as(beaToken, call);
    }

    /** The inviter asks the guest into the circle by e-mail; the guest accepts. */
    protected void joins(String inviterToken, Circle circle, String email, String guestToken) throws InterruptedException {
        Contact contact = new Contact();
        contact.setName("Guest");
        contact.getEmails().add(email);
        // One contact gives one invitation, which is accepted with the guest's token.
        List<Invitation> invitations = as(inviterToken, () -> api().getCircleService().invite(circle, List.of(contact)));
        as(guestToken, () -> api().getCircleService().acceptInvitation(invitations.get(0)));
    }

    /** Ana starts the app, which signs her in and lists her circles; she taps "Family". */
    protected CircleActivity openCircle() throws Exception {
        // Expects no earlier screens: index 0 is read back as the main screen just added.
        started.add(Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = (MainActivity) started.get(0).get();
        RecyclerView circles = main.findViewById(R.id.circles);
        waitFor(() -> circles.getChildCount() > 0);
        // Taps the first row of the circle list, then waits until the circle screen's pager has
        // its adapter, so tabs can be switched.
        assertTrue(circles.getChildAt(0).performClick());
        CircleActivity activity = show(CircleActivity.class);
        waitFor(() -> activity.findViewById(R.id.pager) != null
                && ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        idle();
        return activity;
    }

    /** The top screen finished: its result goes to the one below, which comes back. */
    protected Activity back() {
        ActivityController<?> finished = started.remove(started.size() - 1);
        assertTrue(finished.get().isFinishing());
        ActivityController<?> below = started.get(started.size() - 1);
        try {
            // Robolectric throws when the screen below never asked for a result for that intent.
            // In that case there is nothing to deliver.
            shadowOf(below.get()).receiveResult(finished.get().getIntent(), shadowOf(finished.get()).getResultCode(),
                    shadowOf(finished.get()).getResultIntent());
        } catch (RuntimeException startedWithoutResult) {
            // the screen below asked for no result
        }
        // Follows the system's order on return: the finished screen pauses, the one below restarts
        // and resumes, and only then is the finished one stopped and destroyed.
        finished.pause();
        below.restart().resume();
        finished.stop().destroy();
        idle();
        return below.get();
    }

    /** The user presses back on the top screen. */
    protected Activity pressBack() {
        // onBackPressed must finish the screen, which back asserts.
        started.get(started.size() - 1).get().onBackPressed();
        return back();
    }

    /**
     * Switching without smooth scrolling selects the page at once, and idle then runs the work the
     * switch posted.
     */
    protected static void tab(CircleActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        idle();
    }

    /** Taps a menu item of the action mode's bar. */
    protected static void tapAction(List<ActionMode> modes, int id) {
        // The newest action mode is the one on screen. A hidden action fails the test instead of
        // being run.
        assertTrue(modes.get(modes.size() - 1).getMenu().findItem(id).isVisible());
        modes.get(modes.size() - 1).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The long press on a row of a list. */
    protected static void longPress(RecyclerView list, int index) {
        // The index is a child of the list as laid out, not an adapter position, and the press
        // must be consumed.
        assertTrue(list.getChildAt(index).performLongClick());
        idle();
    }
}
