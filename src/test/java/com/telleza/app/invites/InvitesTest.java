/*
 * Robolectric tests that drive the invite and vehicle-connection screens by clicking and typing in
 * real views. They then check both what the screens show and what the server exposed by AppTest
 * recorded. Each test first builds an account, a circle or an address book. Asynchronous work is
 * awaited with waitFor or idle before anything is asserted. Setup grants permissions and turns on
 * real spinner selection, and teardown undoes both. Activity results are forwarded by hand with
 * returnResult, because Robolectric does not pass a finished child's result to the screen that
 * started it.
 */
package com.telleza.app.invites;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.b.a.a.a.c_2;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.telleza.R;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.LocationMode;
import com.telleza.api.service.ApiServices;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.ConnectVehiclesActivity;
import com.telleza.app.activity.InviteContactActivity;
import com.telleza.app.activity.InviteContactsActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.NewCircleActivity;
import com.telleza.app.activity.PremiumActivity;
import com.telleza.app.adapter.CountryCodeAdapter;
import com.telleza.host.AppTest;
import com.telleza.server.Entities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import vehicle.auth.VehicleSignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inviting contacts to a circle (from a new circle and from its Members tab), the invitation on the invited
 * user's main screen, and connecting the vehicles of a vehicle account to a circle.
 */
@SuppressWarnings("unchecked")
public class InvitesTest extends AppTest {
    /**
     * The Robolectric application, whose shadow grants permissions and supplies the content
     * resolver that addressBook fakes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by newCircleInvites, so a test can later hand the invite screen's result back to
     * it; it stays null in tests that never call that helper.
     */
    private NewCircleActivity newCircle;

    /**
     * The phone around the app: location and storage allowed, a spinner reports its selection after layout as on
     * a device, and the phone has an SMS service (splitting a text asks it; IMS texting is off).
     */
    @Before
    public void phone() {
        grantMainPermissions();
        // The property is set before any activity is launched, so every spinner created in the
        // test uses it; putAway clears it so it does not leak into later test classes in the same
        // JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        phoneHasSmsService();
    }

    @After
    public void putAway() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // Purchases registered by ownCircle(true) are cleared, so the next test does not start out
        // as premium.
        c_2.clearPurchases();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void invitesAddressBookContactsFromANewCircle() throws Exception {
        // SEND_SMS is granted here, so the app texts from the device; the Members-tab test leaves
        // it out to exercise the server-side path.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        // Contact 7 has two data rows, so a single suggestion carries both its phone and its
        // e-mail; contact 8 has only an e-mail and a name that "bru" does not match.
        addressBook(new Object[][]{
                {"7", "Bruno Costa", Phone.CONTENT_ITEM_TYPE, "+14155552671"},
                {"7", "Bruno Costa", Email.CONTENT_ITEM_TYPE, "bruno@example.com"},
                {"8", "Carla Dias", Email.CONTENT_ITEM_TYPE, "carla@example.com"}});
        storedAccount("Ana", "ana@example.com", "secret1");
        InviteContactsActivity invite = newCircleInvites("Family");

        AutoCompleteTextView search = invite.findViewById(R.id.search_contact);
        search.setText("bru");
        waitFor(() -> search.getAdapter().getCount() > 0);
        // Exactly one suggestion: the two rows of contact 7 merge into one entry, and contact 8 is
        // filtered out.
        assertEquals(1, search.getAdapter().getCount());
        // The listener is called directly with a null parent and view and position 0, so it must
        // find the picked contact from the position alone.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        String rows = screen(invite);
        // Only the national digits are checked, because the row may show the number without its +1
        // prefix.
        assertTrue(rows, rows.contains("Bruno Costa") && rows.contains("4155552671") && rows.contains("bruno@example.com"));

        shadowOf(invite).clickMenuItem(R.id.invite);
        // deviceSendsText blocks until the app hands a multipart text to SmsManager, then reports
        // every part as sent.
        ShadowSmsManager.TextMultipartParams text = deviceSendsText();
        assertEquals("+14155552671", text.getDestinationAddress());
        // The first part of the text carries the circle name in double quotes.
        assertTrue(text.getParts().toString(), text.getParts().get(0).contains("\"Family\""));
        // The screen finishes only after the send, showing done_all and returning RESULT_OK to the
        // new-circle screen.
        waitFor(invite::isFinishing);
        assertTrue(invite.findViewById(R.id.done_all).isShown());
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());

        List<Entities.Invitation> invitations = server.invitations(server.circleByName("Family").id);
        assertEquals(1, invitations.size());
        // One invitation holds both addresses of the contact, compared as sorted type:value
        // strings.
        assertEquals(Arrays.asList("email:bruno@example.com", "phone:+14155552671"), guests(invitations.get(0)));
        assertEquals(1, server.sentTexts("bruno@example.com").size());
        // The server e-mails the contact but does not text the phone, because the device already
        // did.
        assertTrue(server.sentTexts("+14155552671").isEmpty());

        // NewCircleActivity needs the invite result before it moves on to the created circle.
        returnResult(newCircle, invite);
        assertEquals("Family", next(CircleActivity.class).getTitle().toString());
    }

    @Test
    public void invitesATypedContactFromTheMembersTabWithoutSmsPermission() throws Exception {
        // Without SEND_SMS the invite screen shows its SMS warning, and texting falls to the
        // server.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        CircleActivity circle = ownCircle(false);
        ((FloatingActionsMenu) circle.findViewById(R.id.features_menu)).expand();
        circle.findViewById(R.id.invite_contacts).performClick();
        InviteContactsActivity invite = next(InviteContactsActivity.class);
        assertTrue(invite.findViewById(R.id.sms_warning).isShown());

        invite.findViewById(R.id.invite_by_phone_or_email).performClick();
        InviteContactActivity form = next(InviteContactActivity.class);
        type(form, R.id.name, "Bruno Costa");
        type(form, R.id.phone, "4155552671");
        type(form, R.id.email, "bruno@example.com");
        form.findViewById(R.id.done).performClick();
        // The form's RESULT_OK and its contacts extra are passed back to the invite screen by
        // hand.
        returnResult(invite, form);
        idle();
        assertTrue(screen(invite), screen(invite).contains("Bruno Costa"));

        shadowOf(invite).clickMenuItem(R.id.invite);
        waitFor(invite::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
        // No SMS was handed to SmsManager, because the permission was missing.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        // The device could not text, so the server did.
        assertEquals(1, server.sentTexts("+14155552671").size());
        assertEquals(1, server.sentTexts("bruno@example.com").size());
        assertEquals(1, server.invitations(server.circleByName("Family").id).size());
    }

    @Test
    public void invitedUserSeesTheInvitationOnTheMainScreen() throws Exception {
        // Ana invited Bruno's address earlier, from her own phone.
        ApiServices services = ApiServices.getInstance(app);
        // The owner account, its circle and the invitation are all created through the app's own
        // services; await blocks until each call completes.
        await(services.getUserService().register("Ana", "Lima", null, "ana@example.com", "secret1"));
        await(services.getUserService().login("ana@example.com", "secret1", new DeviceStatus()));
        Circle family = (Circle) await(services.getCircleService().create("Family", LocationMode.anytime, null, null));
        Contact bruno = new Contact();
        bruno.setName("Bruno Costa");
        bruno.getEmails().add("bruno@example.com");
        await(services.getCircleService().invite(family, Collections.singletonList(bruno)));

        // The app then starts with the stored account of the invited e-mail address.
        storedAccount("Bruno", "bruno@example.com", "secret2");
        MainActivity main = launch(MainActivity.class);
        // The main screen loads invitations asynchronously, so the test waits for the invitation
        // text before checking that the pager is shown.
        waitFor(() -> screen(main).contains("Ana invited you to join Family"));
        assertTrue(main.findViewById(R.id.invitations_pager).isShown());
    }

    @Test
    public void connectsTheVehiclesOfAVehicleAccount() throws Exception {
        CircleActivity circle = ownCircle(true);
        // The token matches the account id registered on the next line, so the connect screen
        // lists that account's vehicles.
        VehicleSignIn.setToken("vehicle-account-1");
        // The returned vehicles follow the order of the names given, so index 0 is the blue van.
        long van = server.registerVehicleAccount("vehicle-account-1", "Blue van", "Red truck").get(0).id;
        ((FloatingActionsMenu) circle.findViewById(R.id.features_menu)).expand();
        circle.findViewById(R.id.add_vehicles).performClick();
        ConnectVehiclesActivity connect = next(ConnectVehiclesActivity.class);

        connect.findViewById(R.id.connect).performClick();
        RecyclerView vehicles = connect.findViewById(R.id.vehicles);
        waitFor(() -> vehicles.getChildCount() == 2);
        // Once vehicles are listed, the account-connection panel is hidden.
        assertFalse(connect.findViewById(R.id.connect_account).isShown());
        // Rows are matched by their name text rather than by position, so the test does not depend
        // on the order the list shows.
        for (int i = 0; i < vehicles.getChildCount(); i++) {
            View row = vehicles.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals("Blue van")) {
                row.findViewById(R.id.selected).performClick();
            }
        }
        connect.findViewById(R.id.add_vinli_vehicle).performClick();
        waitFor(connect::isFinishing);

        long circleId = server.circleByName("Family").id;
        List<Long> vehicleMembers = new ArrayList<>();
        for (Entities.Member member : server.members(circleId)) {
            if (member.vehicleId != null) {
                vehicleMembers.add(member.vehicleId);
            }
        }
        // Only the checked van becomes a member; members without a vehicleId are people and are
        // skipped.
        assertEquals(Collections.singletonList(van), vehicleMembers);

        // The server tells the circle's phones; the Members tab shows the van.
        long ana = server.findUser("ana@example.com").id;
        // Delivering the pending pushes for the owner's user id makes the open Members tab refresh
        // from the server.
        deliverPushes(ana);
        waitFor(() -> screen(circle).contains("Blue van"));
        assertFalse(screen(circle).contains("Red truck"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void vehiclesCheckedAcrossALongListAreTheOnesConnected() throws Exception {
        CircleActivity circle = ownCircle(true);
        VehicleSignIn.setToken("vehicle-account-1");
        // Thirty vehicles, named Van 1 to Van 30, so the list is long enough that rows must be
        // recycled while scrolling.
        String[] names = new String[30];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Van " + (i + 1);
        }
        List<Entities.Vehicle> fleet = server.registerVehicleAccount("vehicle-account-1", names);
        ((FloatingActionsMenu) circle.findViewById(R.id.features_menu)).expand();
        circle.findViewById(R.id.add_vehicles).performClick();
        ConnectVehiclesActivity connect = next(ConnectVehiclesActivity.class);
        connect.findViewById(R.id.connect).performClick();
        RecyclerView vehicles = connect.findViewById(R.id.vehicles);
        waitFor(() -> vehicles.getChildCount() > 0);

        // The first van is checked; the list jumps to its end, where the last one is checked
        vehicles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.selected).performClick();
        // After jumping to position 29, idle lays the list out so a view holder exists there,
        // while the holder for position 0 may have been recycled; the checked state must therefore
        // be kept by adapter position rather than in the row views.
        vehicles.scrollToPosition(29);
        idle();
        vehicles.findViewHolderForAdapterPosition(29).itemView.findViewById(R.id.selected).performClick();
        connect.findViewById(R.id.add_vinli_vehicle).performClick();
        waitFor(connect::isFinishing);

        List<Long> vehicleMembers = new ArrayList<>();
        for (Entities.Member member : server.members(server.circleByName("Family").id)) {
            if (member.vehicleId != null) {
                vehicleMembers.add(member.vehicleId);
            }
        }
        // Both checked vehicles must be connected, and in the order the server lists its members.
        assertEquals(Arrays.asList(fleet.get(0).id, fleet.get(29).id), vehicleMembers);
    }

    @Test
    public void anInvitedContactNeedsANameAndAValidEmailOrPhone() throws Exception {
        InviteContactActivity form = launch(InviteContactActivity.class);
        View done = form.findViewById(R.id.done);
        // With every field empty, the done button starts out disabled.
        assertFalse(done.isEnabled());

        type(form, R.id.email, "bruno@example.com");
        assertFalse(done.isEnabled());
        // Typing an e-mail before any name puts the name error on the name field.
        assertEquals(form.getString(R.string.error_invalid_contact_name), error(form, R.id.name));
        // A two-letter name and a 29-letter name are both refused, so the name length has bounds
        // on both sides.
        type(form, R.id.name, "Bo");
        assertFalse(done.isEnabled());
        type(form, R.id.name, "Bruno Costa");
        assertTrue(done.isEnabled());
        type(form, R.id.name, "Bruno Costa Oliveira da Silva");
        assertFalse(done.isEnabled());
        type(form, R.id.name, "Bruno Costa");

        // An address with nothing after the @ is refused, with the invalid-email error on that
        // field.
        type(form, R.id.email, "bruno@");
        assertFalse(done.isEnabled());
        assertEquals(form.getString(R.string.error_invalid_email_address), error(form, R.id.email));
        // Clearing the e-mail leaves the phone as the only address; six digits are too few to be a
        // valid number.
        type(form, R.id.email, "");
        type(form, R.id.phone, "415555");
        assertFalse(done.isEnabled());
        // The error string is formatted with an empty argument and compared as a prefix, so extra
        // detail appended after it does not matter.
        String invalidPhone = form.getString(R.string.error_invalid_phone_number, "");
        assertTrue(error(form, R.id.phone), error(form, R.id.phone).startsWith(invalidPhone));
        type(form, R.id.phone, "4155552671");
        assertTrue(done.isEnabled());
        Spinner country = form.findViewById(R.id.country_code);
        // The same ten digits are invalid under the GB code and valid again under US; idle lets
        // the spinner report its selection so the form rechecks.
        country.setSelection(((CountryCodeAdapter) country.getAdapter()).getPositionForCode("GB"));
        idle();
        assertFalse(done.isEnabled());
        country.setSelection(((CountryCodeAdapter) country.getAdapter()).getPositionForCode("US"));
        idle();
        assertTrue(done.isEnabled());

        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        List<Contact> contacts = shadowOf(form).getResultIntent().getExtras().getParcelableArrayList("contacts");
        assertEquals(1, contacts.size());
        assertEquals("Bruno Costa", contacts.get(0).getName());
        // The phone is returned with the US country code prepended as +1. The e-mail list is empty
        // because the e-mail was cleared before the result was built.
        assertEquals(Collections.singletonList("+14155552671"), contacts.get(0).getPhones());
        assertTrue(contacts.get(0).getEmails().isEmpty());
    }

    @Test
    public void aPastedPhoneThatIsNoPlainNumberIsRefused() throws Exception {
        InviteContactActivity form = launch(InviteContactActivity.class);
        type(form, R.id.name, "Bruno Costa");
        // A pasted number with a plus sign, spaces and a dash is refused rather than cleaned up.
        type(form, R.id.phone, "+1 415-555-2671");
        assertFalse(form.findViewById(R.id.done).isEnabled());
        assertTrue(error(form, R.id.phone).startsWith(form.getString(R.string.error_invalid_phone_number, "")));
        // Twenty digits are also refused, even though they start with a valid number.
        type(form, R.id.phone, "41555526710000000000");
        assertFalse(form.findViewById(R.id.done).isEnabled());
    }

    @Test
    public void aRowWithAnErrorHoldsTheInvitationAndOnlyPhonesAreTexted() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        // The phone "+1555" has too few digits for a valid number, so this row starts out with an
        // error.
        addressBook(new Object[][]{
                {"9", "Dora Reis", Phone.CONTENT_ITEM_TYPE, "+1555"},
                {"9", "Dora Reis", Email.CONTENT_ITEM_TYPE, "dora@example.com"}});
        storedAccount("Ana", "ana@example.com", "secret1");
        InviteContactsActivity invite = newCircleInvites("Family");
        AutoCompleteTextView search = invite.findViewById(R.id.search_contact);
        search.setText("dor");
        waitFor(() -> search.getAdapter().getCount() > 0);
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        ((EditText) invite.findViewById(R.id.phones).findViewById(R.id.phone)).setText("+1 555");

        shadowOf(invite).clickMenuItem(R.id.invite);
        idle();
        String fixErrors = invite.getString(R.string.activity_invite_contacts_message_fix_errors);
        assertTrue(screen(invite), screen(invite).contains(fixErrors));
        long circleId = server.circleByName("Family").id;
        // A single row in error holds back the whole invitation, so the server records none.
        assertTrue(server.invitations(circleId).isEmpty());

        // Unchecking the phone leaves the e-mail, which the server sends; the device texts nothing.
        invite.findViewById(R.id.phones).findViewById(R.id.enabled).performClick();
        shadowOf(invite).clickMenuItem(R.id.invite);
        waitFor(invite::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
        assertEquals(Collections.singletonList("email:dora@example.com"), guests(server.invitations(circleId).get(0)));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals(1, server.sentTexts("dora@example.com").size());
    }

    @Test
    public void vehiclesNeedPremium() throws Exception {
        CircleActivity circle = ownCircle(false);
        // Without premium, the add-vehicles button opens PremiumActivity instead of the connect
        // screen.
        circle.findViewById(R.id.add_vehicles).performClick();
        next(PremiumActivity.class);
    }

    @Test
    public void anAccountWithoutVehiclesShowsItsPanel() throws Exception {
        CircleActivity circle = ownCircle(true);
        VehicleSignIn.setToken("vehicle-account-2");
        // The account is registered with no vehicle names, so it has no vehicles.
        server.registerVehicleAccount("vehicle-account-2");
        circle.findViewById(R.id.add_vehicles).performClick();
        ConnectVehiclesActivity connect = next(ConnectVehiclesActivity.class);
        connect.findViewById(R.id.connect).performClick();
        // The empty-account panel replaces both the chooser and the connection panel.
        waitFor(() -> connect.findViewById(R.id.no_vinli_vehicles).isShown());
        assertFalse(connect.findViewById(R.id.choose_vehicles).isShown());
        assertFalse(connect.findViewById(R.id.connect_account).isShown());
    }

    // ------------------------------------------------------------------ helpers

    /** The device's address book: rows of its contacts data (contact id, name, kind, phone or e-mail). */
    private void addressBook(Object[][] rows) {
        RoboCursor data = new RoboCursor();
        // The column order must match the order of values in each row array given to addressBook.
        data.setColumnNames(Arrays.asList(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1));
        data.setResults(rows);
        // Every query on Data.CONTENT_URI returns this same cursor, so any filtering by what is
        // typed must happen in the app.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Data.CONTENT_URI, data);
    }

    /** From the main screen (no circle yet), a new circle of that name; the invite screen it opens. */
    private InviteContactsActivity newCircleInvites(String name) throws InterruptedException {
        MainActivity main = launch(MainActivity.class);
        // The create button appears only after the main screen has found that the account has no
        // circle.
        waitFor(() -> main.findViewById(R.id.create_circle).isShown());
        main.findViewById(R.id.create_circle).performClick();
        newCircle = next(NewCircleActivity.class);
        type(newCircle, R.id.name, name);
        newCircle.findViewById(R.id.create).performClick();
        // Creating the circle is asynchronous, so the test waits until the next activity has been
        // started.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return next(InviteContactsActivity.class);
    }

    /**
     * Ana's circle "Family", made earlier through the app's own service (after a premium purchase the store
     * and the server know of, when asked), opened from the main screen on its Members tab.
     */
    private CircleActivity ownCircle(boolean premium) throws InterruptedException {
        storedAccount("Ana", "ana@example.com", "secret1");
        if (premium) {
            // The same purchase token is registered with c_2 and with the server, so the later
            // premium subscription call can be matched on both sides.
            c_2.registerPurchase("premium_monthly_001", "order-1", "purchase-1");
            server.registerPurchase("premium_monthly_001", "purchase-1");
        }
        ApiServices services = ApiServices.getInstance(app);
        await(services.getUserService().login("ana@example.com", "secret1", new DeviceStatus()));
        if (premium) {
            await(services.getUserService().subscribePremium("premium_monthly_001", "purchase-1", "order-1"));
        }
        await(services.getCircleService().create("Family", LocationMode.anytime, null, null));
        // The server's premium flag for the owner must match the requested premium state before
        // the UI is opened.
        assertEquals(premium, server.findUser("ana@example.com").premium);

        MainActivity main = launch(MainActivity.class);
        RecyclerView circles = main.findViewById(R.id.circles);
        // The account has exactly one circle, so the first row is "Family".
        waitFor(() -> circles.getChildCount() > 0);
        circles.getChildAt(0).performClick();
        CircleActivity circle = next(CircleActivity.class);
        // The test waits until the Members tab lists the owner before returning the circle screen.
        waitFor(() -> screen(circle).contains("Ana"));
        return circle;
    }

    /** The radio sends the text the app handed to the device's SmsManager and reports each part sent. */
    private ShadowSmsManager.TextMultipartParams deviceSendsText() throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The text is handed to SmsManager asynchronously, so the helper polls until one has been
        // recorded.
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams text = sms.getLastSentMultipartTextMessageParams();
        // Each part's sent PendingIntent is fired with RESULT_OK, as the radio would, so the app's
        // sent-confirmation handling runs.
        for (PendingIntent sent : text.getSentIntents()) {
            sent.send(app, Activity.RESULT_OK, null);
        }
        return text;
    }

    /** The system hands the finished child's result to the screen that started it. */
    private static void returnResult(Activity caller, Activity child) {
        // The child's starting intent lets the caller's shadow match the result to the request
        // that started it.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Returns null when the field shows no error.
        return error == null ? null : error.toString();
    }

    private static List<String> guests(Entities.Invitation invitation) {
        List<String> guests = new ArrayList<>();
        for (Entities.GuestInformation guest : invitation.guestsInformation) {
            // Each guest becomes a type:value string, and the list is sorted so comparisons do not
            // depend on the server's order.
            guests.add(guest.type + ":" + guest.value);
        }
        Collections.sort(guests);
        return guests;
    }
}
