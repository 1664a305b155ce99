/*
 * Covers the drawer's settings, profile and contact screens for a signed-in user, with each test
 * starting from a fresh sign-in through signIn or start. Changes are made as a user would, by
 * clicks and dialogs. They are checked on a reopened screen, on the server's copy of the user and
 * in the device's stored account. Activities the app starts for a result are never run by
 * Robolectric, so the test answers them through the shadows. These are the ringtone picker, image
 * picker, crop and phone verification.
 */
package com.telleza.app.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ImageView;

import com.telleza.R;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.app.activity.ContactUsActivity;
import com.telleza.app.activity.GeneralSettingsActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.PhoneVerificationActivity;
import com.telleza.app.activity.UserProfileActivity;
import com.telleza.app.authentication.AccountSession;
import com.telleza.app.util.AppPreferences;

import org.jdeferred.DoneCallback;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings, profile and contact jobs, opened from the drawer of a signed-in user. */
public class SettingsTest extends SettingsFlow {

    /**
     * Throws ClassCastException when the id is not a SwitchCompat.
     */
    private static boolean checked(Activity activity, int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    @Test
    public void generalSettingsAreKeptAndShownOnReopening() throws Exception {
        MainActivity main = signIn("ana@example.com");
        GeneralSettingsActivity settings = open(main, R.id.settings, GeneralSettingsActivity.class);
        // The values a fresh install shows before anything is changed.
        assertEquals("Current: 112", text(settings, R.id.current_emergency_number));
        assertEquals("Current: Accept while charging", text(settings, R.id.current_follow_answer_mode));
        assertTrue(checked(settings, R.id.vibrate_switch));

        click(settings, R.id.notification_sound_section);
        // The picker is only recorded, not run; the test answers it itself below.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // A null picked URI means no sound, which the reopened screen shows as Silent.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        // Tapping the section flips its switch, from on to off here; the mute switch is tapped
        // directly.
        click(settings, R.id.vibrate_section);
        click(settings, R.id.mute_events_switch);
        click(settings, R.id.satellite_view_section);
        click(settings, R.id.emergency_number_section);
        submit("911");
        click(settings, R.id.follow_answer_mode_section);
        // Picks position 1 of the answer-mode list, which the reopened screen shows as Always ask.
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        // A new screen instance must show the changes, which proves they were stored and not just
        // held by the first screen's views.
        settings.finish();

        GeneralSettingsActivity reopened = open(main, R.id.settings, GeneralSettingsActivity.class);
        assertEquals("Current: Silent", text(reopened, R.id.current_notification_sound));
        assertFalse(checked(reopened, R.id.vibrate_switch));
        assertTrue(checked(reopened, R.id.mute_events_switch));
        assertFalse(checked(reopened, R.id.satellite_view_switch));
        assertEquals("Current: 911", text(reopened, R.id.current_emergency_number));
        assertEquals("Current: Always ask", text(reopened, R.id.current_follow_answer_mode));
    }

    @Test
    public void aDeletedNotificationSoundShowsTheDefaultLabel() throws Exception {
        // The media provider finds no row for a deleted sound.
        AppPreferences.setNotificationSound(RuntimeEnvironment.getApplication(),
                Uri.parse("content://media/external/audio/media/99"));
        // The stored URI resolves to nothing, so the label falls back to Default rather than
        // failing.
        GeneralSettingsActivity settings = open(signIn("ana@example.com"), R.id.settings, GeneralSettingsActivity.class);
        assertEquals("Current: Default", text(settings, R.id.current_notification_sound));
    }

    @Test
    public void profileChangesReachTheServerAndTheStoredAccount() throws Exception {
        MainActivity main = signIn("ana@example.com");
        long id = app.getCurrentUser().getId();
        UserProfileActivity profile = open(main, R.id.edit_profile, UserProfileActivity.class);
        assertEquals("ana@example.com", text(profile, R.id.email));

        click(profile, R.id.edit_first_name);
        submit("Bia");
        click(profile, R.id.edit_last_name);
        submit("Souza");
        // The server writes arrive asynchronously, so the wait is on the last field and the first
        // one is then checked directly.
        waitFor(() -> "Souza".equals(server.user(id).lastName));
        assertEquals("Bia", server.user(id).firstName);
        assertEquals("Bia", text(profile, R.id.first_name));
        assertEquals("Souza", text(profile, R.id.last_name));

        click(profile, R.id.edit_email);
        submit("bia@example.com");
        AccountManager accounts = AccountManager.get(profile);
        // The device's account is renamed along with the email, so exactly one account of the type
        // exists, under the new address.
        waitFor(() -> accounts.getAccountsByType("com.telleza").length == 1
                && "bia@example.com".equals(accounts.getAccountsByType("com.telleza")[0].name));
        assertEquals("bia@example.com", server.user(id).email);
        assertEquals("bia@example.com", text(profile, R.id.email));

        click(profile, R.id.edit_phone);
        submit("+5511987654321");
        // A new phone is not saved directly; it opens verification, and the server gets the number
        // only after the code matches.
        PhoneVerificationActivity verification = next(PhoneVerificationActivity.class);
        // The user refuses the SMS permissions: the code comes through the server.
        verification.onRequestPermissionsResult(2, new String[0], new int[0]);
        // The server sends the code as a text to the new number, and the test reads it back.
        waitFor(() -> !server.sentTexts("+5511987654321").isEmpty());
        // Every non-digit is stripped, so only the digits of the text are typed as the code.
        String code = server.sentTexts("+5511987654321").get(0).replaceAll("\\D", "");
        ((EditText) verification.findViewById(R.id.verification_code)).setText(code);
        click(verification, R.id.verify);
        waitFor(verification::isFinishing);
        // Robolectric does not return results by itself, so the verification's intent and result
        // code are handed to the profile as its activity result.
        shadowOf(profile).receiveResult(verification.getIntent(), shadowOf(verification).getResultCode(), null);
        waitFor(() -> "+5511987654321".equals(server.user(id).phone));
        assertEquals("+5511987654321", text(profile, R.id.phone));

        click(profile, R.id.change_password);
        // The old password comes first, then the new one, in the dialog's field order.
        submit("secret1", "secret2");
        Account account = accounts.getAccountsByType("com.telleza")[0];
        waitFor(() -> "secret2".equals(accounts.getPassword(account)));
        // The new password works on the server and yields the same user id.
        assertEquals(Long.valueOf(id), login("bia@example.com", "secret2").getId());

        // Granted up front so the avatar menu goes straight to the picker, unlike
        // aDeniedPermissionKeepsTheAvatarPickerClosed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(profile).clickMenuItem(R.id.change_avatar);
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
        // After the pick, the app asks for a crop, whose result carries the bitmap in the data
        // extra.
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        waitFor(() -> server.user(id).avatar != null);
        idle();
        assertEquals(picture, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.avatar)).getDrawable()).getBitmap());
        // The current user holds the avatar value the server stored.
        assertEquals(server.user(id).avatar, app.getCurrentUser().getAvatar());
    }

    @Test
    public void aDeniedPermissionKeepsTheAvatarPickerClosed() throws Exception {
        UserProfileActivity profile = open(signIn("ana@example.com"), R.id.edit_profile, UserProfileActivity.class);
        shadowOf(profile).clickMenuItem(R.id.change_avatar);
        // Only the camera permission is asked for at first.
        String[] asked = shadowOf(profile).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(asked));
        // Robolectric records the permission request as a started activity; taking it off the
        // queue here means the null check below sees only what follows the denial.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(profile).getNextStartedActivity().getAction());
        // The denial answers the request, and afterwards nothing may be started.
        profile.onRequestPermissionsResult(3, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void profileRefusesAWrongPasswordAndBlankContacts() throws Exception {
        MainActivity main = signIn("ana@example.com");
        long id = app.getCurrentUser().getId();
        UserProfileActivity profile = open(main, R.id.edit_profile, UserProfileActivity.class);
        click(profile, R.id.change_password);
        submit("wrong", "secret2");
        // The refusal shows as text somewhere on the screen; screen gathers every visible text.
        waitFor(() -> screen(profile).contains("The password does not match"));
        AccountManager accounts = AccountManager.get(profile);
        // The stored account keeps the old password, and the new one does not log in on the
        // server.
        assertEquals("secret1", accounts.getPassword(accounts.getAccountsByType("com.telleza")[0]));
        assertNull(login("ana@example.com", "secret2"));

        // Without a phone, the email can't be cleared.
        click(profile, R.id.edit_email);
        // An empty email is blank; this user has no phone, so the change is refused and nothing
        // changes on screen or server.
        submit("");
        assertTrue(screen(profile).contains("Phone and email cannot both be blank"));
        assertEquals("ana@example.com", text(profile, R.id.email));
        assertEquals("ana@example.com", server.user(id).email);
    }

    @Test
    public void contactUsSendsTheMessageThroughTheServer() throws Exception {
        MainActivity main = signIn("ana@example.com");
        ContactUsActivity contact = open(main, R.id.contact_us, ContactUsActivity.class);
        // A user with an email is not asked for one, and send stays disabled until both subject
        // and message are filled.
        assertFalse(contact.findViewById(R.id.email).isShown());
        assertFalse(contact.findViewById(R.id.send).isEnabled());
        ((EditText) contact.findViewById(R.id.subject)).setText("Maps");
        assertFalse(contact.findViewById(R.id.send).isEnabled());
        ((EditText) contact.findViewById(R.id.message)).setText("The map is slow.");
        assertTrue(contact.findViewById(R.id.send).isEnabled());

        click(contact, R.id.send);
        waitFor(contact::isFinishing);
        // The server records one support text, with the user's email on the From line, then the
        // subject, a blank line and the message.
        assertEquals(List.of("From: ana@example.com\nSubject: Maps\n\nThe map is slow."), server.sentTexts("support"));
        assertEquals("Your message was sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactUsAsksForAnEmailOnlyWhenTheUserHasNone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<User> user = new AtomicReference<>();
        // Registered with a phone and no email, so the signed-in user has no address for the
        // contact form to use.
        ApiServices.getInstance(context).getUserService().register("Ana", "Lima", "+5511987654321", null, "secret1")
                .done(new DoneCallback<User>() {
                    public void onDone(User result) {
                        user.set(result);
                    }
                });
        waitFor(() -> user.get() != null);
        // Stored under the PHONE type, unlike the EMAIL type storedAccount uses, so start signs in
        // by phone.
        AccountSession.getInstance(context).createAccount("PHONE", "+5511987654321", "secret1");
        MainActivity main = start();

        ContactUsActivity contact = open(main, R.id.contact_us, ContactUsActivity.class);
        EditText email = contact.findViewById(R.id.email);
        assertTrue(email.isShown());
        email.setText("ana@");
        ((EditText) contact.findViewById(R.id.subject)).setText("Hi");
        ((EditText) contact.findViewById(R.id.message)).setText("Hello");
        // An incomplete address keeps send disabled even though subject and message are filled.
        assertFalse(contact.findViewById(R.id.send).isEnabled());
        email.setText("ana@example.com");
        assertTrue(contact.findViewById(R.id.send).isEnabled());
        click(contact, R.id.send);
        waitFor(contact::isFinishing);
        // The typed email becomes the From line of the support text.
        assertEquals(List.of("From: ana@example.com\nSubject: Hi\n\nHello"), server.sentTexts("support"));
    }
}
