/*
 * Checks the main screen's circle work end to end: listing circles and invitations, and creating,
 * editing, leaving and deleting circles. It also covers premium and permission gates, pushes that
 * redraw or drop rows, and the timed hints, rating request and update notice. Setup goes through
 * the app's own ApiServices under whichever token logIn last stored, so other users act through
 * the same services. signIn then starts MainActivity with permissions granted and waits for it to
 * register with KeyRegistry, next picks up screens opened from there, and relaunch pauses and
 * resumes the main screen so it reloads. The tall-screen qualifier lets every row be laid out,
 * which the row helpers need because they scan only child views.
 */
package com.telleza.app.circles;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.telleza.R;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.Place;
import com.telleza.api.model.Position;
import com.telleza.api.model.User;
import com.telleza.api.model.view.CirclesView;
import com.telleza.api.service.ApiServices;
import com.telleza.api.service.CircleService;
import com.telleza.api.service.UserService;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.ContactUsActivity;
import com.telleza.app.activity.EditCircleActivity;
import com.telleza.app.activity.InviteContactsActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.NewCircleActivity;
import com.telleza.app.activity.PremiumActivity;
import com.telleza.app.key.KeyRegistry;
import com.telleza.host.AppTest;
import com.telleza.server.Entities;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's circle jobs, run against the stand-in server through the real screens, on a tall phone so that
 * every row of the lists shows. Other users' doings go through the app's own services under their tokens.
 */
@Config(qualifiers = "w411dp-h891dp")
public class CirclesTest extends AppTest {
    /**
     * Every service, preference, notification manager and started-activity check in these tests is
     * read through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ------------------------------------------------------------------ jobs

    @Test
    public void listsCirclesWithTheirLatestActivities() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        logIn("ana@example.com");
        Circle home = await(circles().create("Casa", LocationMode.anytime, null, null));
        // The place sits at latitude -23.5 with a 100 m radius, and the posted positions alternate
        // between it and -23.6, about 11 km south. Each of the four posts therefore crosses the
        // boundary, and the server records four user_ activities.
        Place school = new Place();
        school.setName("Escola");
        school.setLatitude(-23.5);
        school.setLongitude(-46.6);
        school.setRadius(100f);
        await(circles().addPlace(home, school, null, null));
        for (double latitude : new double[] {-23.5, -23.6, -23.5, -23.6}) {
            await(users().postPosition(new Position(latitude, -46.6), false, false));
        }
        await(circles().checkin(home, "Padaria", "Rua A", new Position(-23.6, -46.6)));

        MainActivity main = signIn();
        String screen = screen(main);
        // The card shows only the latest activities, so 'You left Escola' appears at most once. A
        // blank text would show as '||' in the card's joined texts.
        assertTrue(screen, screen.contains("Casa") && screen.contains("You arrived at Escola"));
        assertEquals(screen, screen.indexOf("You left Escola"), screen.lastIndexOf("You left Escola"));
        String card = texts(((RecyclerView) main.findViewById(R.id.circles)).getChildAt(0));
        assertFalse(card, card.contains("||"));
        assertEquals(4, server.activities(home.getId()).stream().filter(a -> a.type.startsWith("user_")).count());
    }

    @Test
    public void createsCircleFromEmptyState() throws Exception {
        long ana = storedAccount("Ana", "ana@example.com", "secret1");
        MainActivity main = signIn();
        assertTrue(screen(main), screen(main).contains("Hi, Ana!"));

        click(main.findViewById(R.id.create_circle));
        NewCircleActivity form = next(NewCircleActivity.class);
        // The avatar takes two result-based steps: a picker answered with a content Uri, then a
        // crop answered with an 8x8 bitmap in the 'data' extra.
        click(form.findViewById(R.id.change_avatar));
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://photos/1")));
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        ((EditText) form.findViewById(R.id.name)).setText("Praia");
        click(form.findViewById(R.id.location_mode));
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the location-mode list is places_only, as the server record then shows.
        modes.getListView().performItemClick(null, 1, 1);
        click(form.findViewById(R.id.create));
        waitFor(() -> server.circleByName("Praia") != null);

        Entities.Circle created = server.circleByName("Praia");
        assertEquals("places_only", created.locationMode);
        assertEquals(Long.valueOf(ana), created.ownerId);
        // After creating, the form starts InviteContactsActivity for a result, and answering it
        // opens the new circle's screen. The avatar reaches the server only after the circle
        // itself exists.
        waitFor(() -> shadowOf(form).peekNextStartedActivityForResult() != null);
        Intent invite = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(InviteContactsActivity.class.getName(), invite.getComponent().getClassName());
        shadowOf(form).receiveResult(invite, Activity.RESULT_OK, null);
        CircleActivity circle = next(CircleActivity.class);
        assertEquals("Praia", circle.getTitle().toString());
        waitFor(() -> server.circleByName("Praia").avatar != null);

        // Resuming the main screen makes it read its list again.
        relaunch(main);
        assertTrue(screen(main), screen(main).contains("Praia"));
    }

    @Test
    public void nonPremiumUserWithTwoCirclesIsSentToPremium() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        logIn("ana@example.com");
        await(circles().create("Casa", LocationMode.anytime, null, null));
        await(circles().create("Praia", LocationMode.anytime, null, null));

        MainActivity main = signIn();
        // With two circles already and no premium, new_circle opens the premium screen instead of
        // the form.
        click(main.findViewById(R.id.new_circle));
        next(PremiumActivity.class);
        assertNull(server.circleByName("Rua"));
    }

    @Test
    public void acceptsAndRefusesInvitations() throws Exception {
        long ana = storedAccount("Ana", "ana@example.com", "secret1");
        user("Bia", "bia@example.com");
        logIn("bia@example.com");
        Circle street = await(circles().create("Rua", LocationMode.anytime, null, null));
        Circle school = await(circles().create("Escola", LocationMode.anytime, null, null));
        invite(street, "ana@example.com");
        invite(school, "ana@example.com");

        MainActivity main = signIn();
        assertTrue(screen(main), screen(main).contains("Bia invited you to join Rua"));
        RecyclerView invitations = main.findViewById(R.id.invitations_pager);
        // Each pending invitation is one entry in the pager's adapter.
        assertEquals(2, invitations.getAdapter().getItemCount());

        click(invitationRow(main, "Rua").findViewById(R.id.accept));
        // Accepting turns the invitation into a circle row and makes the user a member on the
        // server.
        waitFor(() -> screen(main).contains("Rua") && !screen(main).contains("join Rua"));
        assertNotNull(server.members(street.getId()).stream().filter(m -> m.userId == ana).findAny().orElse(null));
        assertEquals(1, list(main).getAdapter().getItemCount());

        click(invitationRow(main, "Escola").findViewById(R.id.refuse));
        waitFor(() -> !screen(main).contains("Escola"));
        // Refusing marks the invitation 'refused' on the server, and with none left the
        // invitations pager is hidden.
        assertEquals("refused", server.invitations(school.getId()).get(0).state);
        assertEquals(View.GONE, invitations.getVisibility());
    }

    @Test
    public void opensCircleOnTheAskedTab() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        logIn("ana@example.com");
        Circle home = await(circles().create("Casa", LocationMode.anytime, null, null));

        MainActivity main = signIn(new Intent(app, MainActivity.class).putExtra("CIRCLE_ID", home.getId())
                .putExtra("VIEW_TAB", 2));
        CircleActivity chat = next(CircleActivity.class);
        ViewPager tabs = chat.findViewById(R.id.pager);
        waitFor(() -> tabs.getAdapter() != null);
        assertEquals(2, tabs.getCurrentItem());
        relaunch(main);
        // Resuming the main screen starts nothing further, so the CIRCLE_ID and VIEW_TAB extras
        // cause a single jump.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Opening a circle from its row starts on the first tab.
        click(list(main).getChildAt(0));
        CircleActivity members = next(CircleActivity.class);
        ViewPager memberTabs = members.findViewById(R.id.pager);
        waitFor(() -> memberTabs.getAdapter() != null);
        assertEquals("Casa", members.getTitle().toString());
        assertEquals(0, memberTabs.getCurrentItem());
    }

    @Test
    public void ownerEditsAndDeletesCircle() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        long bia = user("Bia", "bia@example.com");
        logIn("ana@example.com");
        Circle home = await(circles().create("Casa", LocationMode.anytime, null, null));
        invite(home, "bia@example.com");
        logIn("bia@example.com");
        // The second user's acceptance gives the circle two members, which the edit screen's list
        // waits for.
        await(circles().acceptInvitation(invitations().get(0)));

        MainActivity main = signIn();
        // A long press opens the circle's actions in the window's decor view, outside the
        // activity's content.
        list(main).getChildAt(0).performLongClick();
        idle();
        click(main.getWindow().getDecorView().findViewById(R.id.edit_circle));
        EditCircleActivity edit = next(EditCircleActivity.class);
        waitFor(() -> ((RecyclerView) edit.findViewById(R.id.members)).getAdapter().getItemCount() == 2);

        ((EditText) edit.findViewById(R.id.name)).setText("Lar");
        // Each change reaches the server separately: the name by save, the location mode as soon
        // as it is picked, and admin permission from the member's row.
        click(edit.findViewById(R.id.save));
        waitFor(() -> "Lar".equals(server.circle(home.getId()).name));
        click(edit.findViewById(R.id.location_mode));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        waitFor(() -> "places_only".equals(server.circle(home.getId()).locationMode));
        View biaRow = row(edit.findViewById(R.id.members), "Bia");
        click(biaRow.findViewById(R.id.admin));
        waitFor(() -> "admin".equals(server.members(home.getId()).stream().filter(m -> m.userId == bia)
                .findAny().get().permission));

        click(edit.findViewById(R.id.delete));
        // Deleting needs the confirm dialog's positive button. The circle is then gone from the
        // server and, after relaunch, from the list.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(edit::isFinishing);
        assertNull(server.circle(home.getId()));
        relaunch(main);
        assertFalse(screen(main), screen(main).contains("Lar"));
    }

    @Test
    public void leavesCircle() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        logIn("ana@example.com");
        Circle home = await(circles().create("Casa", LocationMode.anytime, null, null));
        await(circles().create("Praia", LocationMode.anytime, null, null));

        MainActivity main = signIn();
        row(list(main), "Casa").performLongClick();
        idle();
        click(main.getWindow().getDecorView().findViewById(R.id.leave_circle));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> !screen(main).contains("Casa"));
        // The user is Casa's only member, so leaving leaves no circle on the server, and Praia
        // keeps the one remaining row.
        assertNull(server.circle(home.getId()));
        assertEquals(1, list(main).getAdapter().getItemCount());
    }

    @Test
    public void tellsOfNewerVersion() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        // This request tells the server of a newer app version, and signing in then posts the
        // notification looked up by id -2.
        seenVersion(60);

        signIn();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(-2) != null);
    }

    @Test
    public void firstTimeHintsShowOneAfterAnother() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        logIn("ana@example.com");
        await(circles().create("Casa", LocationMode.anytime, null, null));
        MainActivity main = signIn();
        ViewGroup window = (ViewGroup) main.getWindow().getDecorView();
        // Child count of the decor view before any hint is added.
        int plain = window.getChildCount();

        // One second of main-looper time later, a hint overlay is added as the next child,
        // starting with the main-menu title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(plain + 1, window.getChildCount());
        String hint = texts(window.getChildAt(plain));
        assertTrue(hint, hint.startsWith(main.getString(R.string.activity_main_showcase_main_menu_title) + "|"));
        // Tapping moves the same overlay on to the circle-features hint.
        click(window.getChildAt(plain));
        hint = texts(window.getChildAt(plain));
        assertTrue(hint, hint.startsWith(main.getString(R.string.activity_main_showcase_circle_features_title) + "|"));
        // At most three more taps, stopping early once the overlay is gone, so a hint sequence
        // that never ends fails the assertion instead of looping.
        for (int taps = 0; taps < 3 && window.getChildCount() > plain; taps++) {
            click(window.getChildAt(plain));
        }
        assertEquals(plain, window.getChildCount());
    }

    @Test
    public void ratingRequestOffersFeedbackThroughContactUs() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        MainActivity main = signIn();
        View request = main.findViewById(R.id.irr_layout);
        assertFalse(request.isShown());

        // The rating request shows only after five seconds of main-looper time; its Feedback
        // button hides it and opens ContactUsActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(request.isShown());
        ArrayList<View> feedback = new ArrayList<>();
        request.findViewsWithText(feedback, "Feedback", View.FIND_VIEWS_WITH_TEXT);
        click(feedback.get(0));
        assertFalse(request.isShown());
        next(ContactUsActivity.class);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void newCircleNeedsValidNameAndKeepsServerLimit() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        logIn("ana@example.com");
        await(circles().create("Casa", LocationMode.anytime, null, null));
        MainActivity main = signIn();
        // The second circle is created after the main screen loaded, so the screen still knows of
        // one circle and opens the form. Only the server's limit then stops a third.
        await(circles().create("Praia", LocationMode.anytime, null, null));

        click(main.findViewById(R.id.new_circle));
        NewCircleActivity form = next(NewCircleActivity.class);
        EditText name = form.findViewById(R.id.name);
        // A two-letter name is refused on the form with a field error and no dialog.
        name.setText("Ab");
        click(form.findViewById(R.id.create));
        assertNotNull(name.getError());
        assertNull(ShadowDialog.getLatestDialog());
        // 'Rua' passes the form, but the server refuses a third circle. The user is sent to the
        // premium screen and nothing is created.
        name.setText("Rua");
        click(form.findViewById(R.id.create));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(PremiumActivity.class);
        assertNull(server.circleByName("Rua"));
    }

    @Test
    public void circleActivitiesRedrawOrDropTheirRow() throws Exception {
        long ana = storedAccount("Ana", "ana@example.com", "secret1");
        user("Bia", "bia@example.com");
        logIn("bia@example.com");
        Circle street = await(circles().create("Rua", LocationMode.anytime, null, null));
        invite(street, "ana@example.com");
        logIn("ana@example.com");
        Member member = await(circles().acceptInvitation(invitations().get(0)));
        MainActivity main = signIn();
        server.takePushes(ana); // sent before this device signed in

        // Changes are made under the other user's token, and the token switches back before the
        // pushes reach the viewing device.
        logIn("bia@example.com");
        street.setName("Rua Nova");
        await(circles().update(street));
        logIn("ana@example.com");
        deliverPushes(ana);
        waitFor(() -> screen(main).contains("Rua Nova"));

        logIn("bia@example.com");
        await(circles().removeMember(member));
        logIn("ana@example.com");
        deliverPushes(ana);
        waitFor(() -> !screen(main).contains("Rua Nova"));
        // Being removed drops the row and shows a toast, and with no circles left the empty state
        // returns.
        assertEquals("You have just been removed from Rua Nova", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(main), screen(main).contains("Create a circle"));
    }

    @Test
    public void invitationAnsweredElsewhereIsDroppedQuietly() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        user("Bia", "bia@example.com");
        logIn("bia@example.com");
        Circle street = await(circles().create("Rua", LocationMode.anytime, null, null));
        invite(street, "ana@example.com");
        MainActivity main = signIn();
        // The invitation is accepted through the service after the screen loaded it, so the screen
        // still lists it. Refusing it must then drop it without an error message, and the server
        // keeps both members.
        await(circles().acceptInvitation(invitations().get(0)));

        click(invitationRow(main, "Rua").findViewById(R.id.refuse));
        waitFor(() -> !screen(main).contains("join Rua"));
        assertFalse(screen(main), screen(main).contains("Could not"));
        assertEquals(2, server.members(street.getId()).size());
    }

    @Test
    public void onlyOwnersAndAdminsEditAndOnlyOwnersDelete() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        user("Bia", "bia@example.com");
        logIn("bia@example.com");
        Circle street = await(circles().create("Rua", LocationMode.anytime, null, null));
        Circle school = await(circles().create("Escola", LocationMode.anytime, null, null));
        invite(street, "ana@example.com");
        invite(school, "ana@example.com");
        logIn("ana@example.com");
        Member admin = await(circles().acceptInvitation(invitations().get(0)));
        // An accepted invitation leaves the pending list, so get(0) reaches the other one next.
        await(circles().acceptInvitation(invitations().get(0)));
        logIn("bia@example.com");
        admin.setPermission(Permission.admin);
        await(circles().updateMemberPermission(admin));

        MainActivity main = signIn();
        // Which invitation came first is not fixed, so the admin membership's circle id decides
        // which circle is which.
        Circle adminCircle = admin.getCircleId().equals(street.getId()) ? street : school;
        Circle userCircle = adminCircle == street ? school : street;
        row(list(main), userCircle.getName()).performLongClick();
        idle();
        // In the plain-member circle the actions have no edit item but offer leaving. In the admin
        // circle editing opens, but delete stays hidden.
        assertNull(main.getWindow().getDecorView().findViewById(R.id.edit_circle));
        assertTrue(main.getWindow().getDecorView().findViewById(R.id.leave_circle).isShown());

        row(list(main), adminCircle.getName()).performLongClick();
        idle();
        click(main.getWindow().getDecorView().findViewById(R.id.edit_circle));
        EditCircleActivity edit = next(EditCircleActivity.class);
        assertEquals(View.GONE, edit.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void updateCheckRunsEveryFiveDaysForVersionsTwoAhead() throws Exception {
        storedAccount("Ana", "ana@example.com", "secret1");
        // With 56 recorded, the first sign-in runs a check, stores last_version_check and posts
        // nothing.
        seenVersion(56);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        signIn();
        waitFor(() -> preferences.contains("last_version_check"));
        assertNull(shadowOf(notifications).getNotification(-2));

        // With 60 recorded, a sign-in right after the last check does not check again, so still
        // nothing is posted.
        seenVersion(60);
        signIn();
        assertNull(shadowOf(notifications).getNotification(-2));

        // Backdating the check by 5 × 24 × 3600 × 1000 = 432,000,000 ms, five days, lets the next
        // sign-in check again and post the notice. The L keeps the product in long arithmetic.
        preferences.edit().putLong("last_version_check", System.currentTimeMillis() - 5 * 24 * 3600 * 1000L).apply();
        signIn();
        waitFor(() -> shadowOf(notifications).getNotification(-2) != null);
    }

    // ------------------------------------------------------------------ helpers

    private CircleService circles() {
        return ApiServices.getInstance(app).getCircleService();
    }

    private UserService users() {
        return ApiServices.getInstance(app).getUserService();
    }

    /** The invitations waiting for the user whose token the services send. */
    private List<Invitation> invitations() throws InterruptedException {
        // Reads the circles view under the current token and returns its pending invitations.
        CirclesView view = await(ApiServices.getInstance(app).getViewService().getCirclesView());
        return view.getInvitations();
    }

    /** A device with a newer build of the app talked to the server (the server learns versions that way). */
    private void seenVersion(int version) throws Exception {
        // The version travels in the X-Version header, and the server must answer with HTTP 200.
        HttpURLConnection newer = (HttpURLConnection) new URL(server.baseUrl() + "/users/android/version").openConnection();
        newer.setRequestProperty("X-Version", String.valueOf(version));
        assertEquals(200, newer.getResponseCode());
    }

    /** Another user, signed up on the server through the app's own service. */
    private long user(String firstName, String email) throws InterruptedException {
        // Returns the new user's server id, which tests use to find that user's memberships and
        // pushes.
        User user = await(users().register(firstName, "Souza", null, email, "secret1"));
        return user.getId();
    }

    /** Makes the user's token the one the app's services send. */
    private void logIn(String email) throws InterruptedException {
        // Every account in these tests shares one password, and a fresh DeviceStatus goes with
        // each login.
        logIn(email, "secret1", new DeviceStatus());
    }

    private void invite(Circle circle, String email) throws InterruptedException {
        // A contact holding a single email is enough to invite that account.
        Contact contact = new Contact();
        contact.getEmails().add(email);
        await(circles().invite(circle, Collections.singletonList(contact)));
    }

    /**
     * Starts the app as the launcher (or a notification) does, with the stored account and the permissions granted
     * earlier, and waits for the overview.
     */
    private MainActivity signIn() throws InterruptedException {
        return signIn(new Intent(app, MainActivity.class));
    }

    private MainActivity signIn(Intent intent) throws InterruptedException {
        // The main permissions and the camera are granted before launch, so no permission request
        // interrupts the screen.
        grantMainPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = launch(MainActivity.class, intent);
        // Tests touch the main screen only after it has registered itself with KeyRegistry.
        waitFor(() -> KeyRegistry.getInstance().isRegistered(main));
        return main;
    }

    /** Back on the main screen after another screen closed. */
    private static void relaunch(MainActivity main) {
        // Pausing then resuming runs the callbacks of returning from another screen, and idle lets
        // the work they post finish.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.circles);
    }

    /**
     * Returns the first laid-out row whose texts contain the text anywhere, so 'Rua' also matches
     * a 'Rua Nova' row. No match fails the test.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (texts(child).contains(text)) {
                return child;
            }
        }
        throw new AssertionError("no row with " + text);
    }

    private static View invitationRow(MainActivity main, String circle) {
        // The 'join ' prefix matches invitation text such as '... invited you to join Rua' and
        // never a circle row named Rua.
        return row(main.findViewById(R.id.invitations_pager), "join " + circle);
    }
}
