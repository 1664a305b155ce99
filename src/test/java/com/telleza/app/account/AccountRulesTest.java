/*
 * Tests the rules behind sign-in: what the welcome and sign-up fields accept, which screen a known
 * phone leads to, and how server errors appear on fields, in toasts or in text. It also covers
 * phone verification, whether skipped, closed early, or re-requested after the device's text
 * fails. Several tests open SignUpActivity directly with AUTH_TYPE and AUTH_VALUE extras and
 * answer its verification request by hand through verificationAnswers. In those tests no other
 * screen is involved. Server state is read through server.findUser and server.sentTexts after the
 * UI has settled.
 */
package com.telleza.app.account;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.telleza.R;
import com.telleza.api.client.TokenStore;
import com.telleza.api.model.User;
import com.telleza.app.activity.ForgotPasswordActivity;
import com.telleza.app.activity.LoginActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.PhoneVerificationActivity;
import com.telleza.app.activity.SignUpActivity;
import com.telleza.app.activity.WelcomeActivity;
import com.telleza.app.authentication.AccountSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the account jobs rest on: field checks, the lookup, and the error paths. */
public class AccountRulesTest extends AccountFlow {
    /**
     * This is the form that the plain ten-digit number typed in the tests is stored and sent in:
     * +1 followed by the digits.
     */
    private static final String PHONE = "+12015550123";

    /**
     * Opens sign-up directly with the extras the welcome screen would pass, skipping the lookup.
     */
    private SignUpActivity signUp(String authType, String authValue) {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra("AUTH_TYPE", authType);
        intent.putExtra("AUTH_VALUE", authValue);
        return launch(SignUpActivity.class, intent);
    }

    /** The phone verification the sign-up screen asked for, answered with the given result. */
    private void verificationAnswers(SignUpActivity signUp, int resultCode) {
        // Takes the verification request sign-up started, checks that it targets
        // PhoneVerificationActivity for PHONE, then hands back the given result code with no data.
        Intent verification = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhoneVerificationActivity.class.getName(), verification.getComponent().getClassName());
        assertEquals(PHONE, verification.getStringExtra("PHONE"));
        shadowOf(signUp).receiveResult(verification, resultCode, null);
        idle();
    }

    @Test
    public void welcomeFormsTakeOnlyValidValuesAndAKnownPhoneGoesToLogin() throws Exception {
        User bob = registered("Bob", null, PHONE, "secret1");
        WelcomeActivity welcome = freshStart();
        click(welcome, R.id.enter_email);
        type(welcome, R.id.email, "ana@");
        assertEquals(welcome.getString(R.string.error_invalid_email_address), error(welcome, R.id.email));
        // An invalid email both shows the field error and disables continue; a valid one clears
        // both.
        assertFalse(enabled(welcome, R.id.continue_with_email));
        type(welcome, R.id.email, "ana@example.com");
        assertNull(error(welcome, R.id.email));
        assertTrue(enabled(welcome, R.id.continue_with_email));

        back(welcome);
        click(welcome, R.id.enter_phone);
        type(welcome, R.id.phone, "20155");
        assertTrue(String.valueOf(error(welcome, R.id.phone)).startsWith("Enter a valid phone number"));
        assertFalse(enabled(welcome, R.id.continue_with_phone));
        type(welcome, R.id.phone, "+1 201-555-0123");
        // A number with a country prefix, spaces or dashes is refused just like a short one; only
        // the plain digits below are accepted.
        assertTrue(String.valueOf(error(welcome, R.id.phone)).startsWith("Enter a valid phone number"));
        assertFalse(enabled(welcome, R.id.continue_with_phone));
        type(welcome, R.id.phone, "2015550123");
        click(welcome, R.id.continue_with_phone);
        waitForScreen();
        LoginActivity login = next(LoginActivity.class);
        // Login receives the auth type, the number prefixed with +1 and the user's server id, and
        // -1 is the default if the id were missing.
        assertEquals("PHONE", login.getIntent().getStringExtra("AUTH_TYPE"));
        assertEquals(PHONE, login.getIntent().getStringExtra("AUTH_VALUE"));
        assertEquals((long) bob.getId(), login.getIntent().getLongExtra("AUTH_ID", -1));
        assertTrue(screen(login).contains(login.getString(R.string.activity_login_welcome_back, "Bob")));
    }

    @Test
    public void loginKeepsShortPasswordsOffAndShowsTheServersError() throws Exception {
        registered("Ana", "ana@example.com", null, "secret1");
        WelcomeActivity welcome = continueWithEmail("ana@example.com");
        LoginActivity login = next(LoginActivity.class);
        // Login stays disabled while the password is empty or as short as three characters.
        assertFalse(enabled(login, R.id.login));
        type(login, R.id.password, "sec");
        assertFalse(enabled(login, R.id.login));
        type(login, R.id.password, "wrong1");
        click(login, R.id.login);
        String message = login.getString(R.string.message_password_does_not_match);
        // The server's mismatch is shown as the app's own message on the login screen.
        waitFor(() -> screen(login).contains(message));

        // A failed login keeps the screen open and stores neither an account nor a token.
        assertFalse(login.isFinishing());
        assertNull(AccountSession.getInstance(context).getAccount());
        assertNull(TokenStore.getInstance(context).getToken());
    }

    @Test
    public void signUpFieldRules() throws Exception {
        SignUpActivity signUp = signUp("EMAIL", "ana@example.com");
        assertFalse(enabled(signUp, R.id.sign_up));
        type(signUp, R.id.first_name, "An");
        // A two-letter first name is refused and a three-letter one accepted.
        assertEquals(signUp.getString(R.string.error_invalid_name), error(signUp, R.id.first_name));
        type(signUp, R.id.first_name, "Ana");
        type(signUp, R.id.password, "abc");
        // A three-character password is refused and four characters are enough.
        assertEquals(signUp.getString(R.string.error_invalid_password), error(signUp, R.id.password));
        assertFalse(enabled(signUp, R.id.sign_up));
        type(signUp, R.id.password, "abcd");
        // Last name and phone are optional, but checked when given
        assertTrue(enabled(signUp, R.id.sign_up));
        // A two-letter last name disables sign-up, as the first name does, until it is changed to
        // a valid one.
        type(signUp, R.id.last_name, "Li");
        assertFalse(enabled(signUp, R.id.sign_up));
        type(signUp, R.id.last_name, "Lima");
        type(signUp, R.id.phone, "20155");
        assertNotNull(error(signUp, R.id.phone));
        assertFalse(enabled(signUp, R.id.sign_up));
        type(signUp, R.id.phone, "2015550123");
        assertTrue(enabled(signUp, R.id.sign_up));
        // A long first name made of several words also disables sign-up.
        type(signUp, R.id.first_name, "Anastasia Maria Clara");
        assertFalse(enabled(signUp, R.id.sign_up));

        // Signing up by phone, the email is optional but checked when given
        SignUpActivity byPhone = signUp("PHONE", PHONE);
        type(byPhone, R.id.first_name, "Ana");
        type(byPhone, R.id.password, "abcd");
        assertTrue(enabled(byPhone, R.id.sign_up));
        type(byPhone, R.id.email, "ana@");
        assertEquals(byPhone.getString(R.string.error_invalid_email_address), error(byPhone, R.id.email));
        assertFalse(enabled(byPhone, R.id.sign_up));
    }

    @Test
    public void aPastedPhoneThatIsNoPlainNumberIsRefused() throws Exception {
        SignUpActivity signUp = signUp("EMAIL", "ana@example.com");
        type(signUp, R.id.first_name, "Ana");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.phone, "+1 201-555-0123");
        // A formatted number is refused here just as on the welcome screen.
        assertNotNull(error(signUp, R.id.phone));
        assertFalse(enabled(signUp, R.id.sign_up));
    }

    /** Ana signs up by e-mail with Bob's phone and verifies it; the server's answer is on its way. */
    private SignUpActivity signUpWithBobsVerifiedPhone() throws Exception {
        registered("Bob", "bob@example.com", PHONE, "secret1");
        SignUpActivity signUp = signUp("EMAIL", "ana@example.com");
        type(signUp, R.id.first_name, "Ana");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.phone, "2015550123");
        click(signUp, R.id.sign_up);
        // The phone is verified successfully, so sign-up goes on to the server, where Bob already
        // owns this number.
        verificationAnswers(signUp, Activity.RESULT_OK);
        return signUp;
    }

    @Test
    public void verifiedPhoneOfAnotherUserShowsTheFieldError() throws Exception {
        SignUpActivity signUp = signUpWithBobsVerifiedPhone();
        waitFor(() -> signUp.getString(R.string.message_user_with_phone_already_exists)
                .equals(String.valueOf(error(signUp, R.id.phone))));

        assertFalse(signUp.isFinishing());
        // The failed sign-up keeps the screen open and creates no user.
        assertNull(server.findUser("ana@example.com"));
    }

    @Test
    public void aPhoneChangedAfterAFailedSignUpIsVerifiedAgain() throws Exception {
        SignUpActivity signUp = signUpWithBobsVerifiedPhone();
        waitFor(() -> error(signUp, R.id.phone) != null);
        type(signUp, R.id.phone, "2015550124");
        // The number changed, so the earlier verification no longer counts and sign-up asks again
        // for the new number.
        click(signUp, R.id.sign_up);
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The null check turns a missing request into an assertion failure instead of a
        // NullPointerException.
        assertEquals("+12015550124", again == null ? null : again.getStringExtra("PHONE"));
        assertNull(server.findUser("ana@example.com"));
    }

    @Test
    public void skippedVerificationWithAKnownEmailShowsTheEmailError() throws Exception {
        registered("Bob", "ana@example.com", null, "secret1");
        SignUpActivity signUp = signUp("PHONE", PHONE);
        // A result code other than RESULT_OK marks the verification as not done.
        verificationAnswers(signUp, 92);
        type(signUp, R.id.first_name, "Ana");
        type(signUp, R.id.password, "secret1");
        type(signUp, R.id.email, "ana@example.com");
        click(signUp, R.id.sign_up);
        // The email conflict from the server appears on the email field.
        waitFor(() -> signUp.getString(R.string.message_user_with_email_already_exists)
                .equals(String.valueOf(error(signUp, R.id.email))));
    }

    @Test
    public void verificationClosedBeforeThePermissionsAnswer() throws Exception {
        launch(PhoneVerificationActivity.class, new Intent(context, PhoneVerificationActivity.class).putExtra("PHONE", PHONE));
        // Destroys the verification screen before any permission result arrives; the test passes
        // if that raises nothing.
        started.remove(started.size() - 1).pause().stop().destroy();
    }

    @Test
    public void aCodeResentByTheServerAfterAnSmsIsAccepted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        // Grants the SMS permissions and gives the device an SMS service, so verification sends
        // the text from the device itself.
        phoneHasSmsService();
        PhoneVerificationActivity verification = launch(PhoneVerificationActivity.class,
                new Intent(context, PhoneVerificationActivity.class).putExtra("PHONE", PHONE));
        // The first text from the device is reported as sent.
        deviceSendsText(Activity.RESULT_OK);
        // Advances the main looper by sixty seconds so that delayed work runs; the request button
        // must then be shown and enabled, since click asserts that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        click(verification, R.id.request_verification_code);
        // This time the device reports a generic failure for the text, and the test then waits for
        // the server to text the code instead.
        deviceSendsText(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        waitFor(() -> !server.sentTexts(PHONE).isEmpty());
        Matcher code = Pattern.compile("\\d{6}").matcher(server.sentTexts(PHONE).get(0));
        assertTrue(code.find());
        type(verification, R.id.verification_code, code.group());
        click(verification, R.id.verify);
        waitFor(verification::isFinishing);
        // A code sent by the server is accepted, and the screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(verification).getResultCode());
    }

    /** The radio reports each part of the text the app handed to the device's SmsManager with this result. */
    private void deviceSendsText(int result) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Waits for the app's multipart send, then clears it so the next call waits for a new send
        // and doesn't replay this one.
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        List<PendingIntent> sent = sms.getLastSentMultipartTextMessageParams().getSentIntents();
        sms.clearLastSentMultipartTextMessageParams();
        for (PendingIntent part : sent) {
            // Each part's sent PendingIntent fires with the given result, as the radio would
            // report it.
            part.send(context, result, null);
        }
        idle();
    }

    @Test
    public void skippedVerificationMakesTheEmailTheAccount() throws Exception {
        SignUpActivity signUp = signUp("PHONE", PHONE);
        verificationAnswers(signUp, 92);
        type(signUp, R.id.first_name, "Ana");
        type(signUp, R.id.password, "secret1");
        // With the phone unverified and no email, sign-up stays disabled, so the email becomes
        // required.
        assertFalse(enabled(signUp, R.id.sign_up));
        type(signUp, R.id.email, "ana@example.com");
        click(signUp, R.id.sign_up);
        waitFor(signUp::isFinishing);

        // The screen's result code and AUTH_TYPE show that the account is created by email.
        assertEquals(10, shadowOf(signUp).getResultCode());
        assertEquals("EMAIL", shadowOf(signUp).getResultIntent().getStringExtra("AUTH_TYPE"));
        assertEquals("ana@example.com", shadowOf(signUp).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        // The unverified phone is never saved on the server, neither on the user nor as its own
        // lookup key.
        assertNull(server.findUser("ana@example.com").phone);
        assertNull(server.findUser(PHONE));
    }

    @Test
    public void rejectedStoredPasswordLogsOutAndAsksAgain() throws Exception {
        registered("Ana", "ana@example.com", null, "secret1");
        // The password was changed on another device
        AccountSession.getInstance(context).createAccount("EMAIL", "ana@example.com", "secret0");
        main = launch(MainActivity.class);
        waitForScreen();
        next(WelcomeActivity.class);

        // The rejected stored login shows the mismatch toast, removes the account, and sends the
        // user back to the welcome screen.
        assertEquals(main.getString(R.string.message_password_does_not_match), ShadowToast.getTextOfLatestToast());
        assertNull(AccountSession.getInstance(context).getAccount());
    }

    @Test
    public void userWithoutEmailGetsThePasswordByText() throws Exception {
        registered("Bob", null, PHONE, "secret1");
        WelcomeActivity welcome = freshStart();
        click(welcome, R.id.enter_phone);
        type(welcome, R.id.phone, "2015550123");
        click(welcome, R.id.continue_with_phone);
        waitForScreen();
        click(next(LoginActivity.class), R.id.forgot_password);
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        // A user with no email is offered only the text option.
        assertFalse(forgot.findViewById(R.id.email_me).isShown());
        click(forgot, R.id.text_me);
        waitFor(() -> forgot.findViewById(R.id.instructions_sent).isShown());

        assertTrue(screen(forgot).contains(forgot.getString(R.string.activity_forgot_password_instructions_sent, PHONE)));
        // Exactly one text goes to the user's number.
        assertEquals(1, server.sentTexts(PHONE).size());
    }
}
