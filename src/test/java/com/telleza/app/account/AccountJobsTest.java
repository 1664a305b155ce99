/*
 * Runs the account jobs in full as a new user would: the tour and choosing email or phone, sign-up
 * by email or by verified phone, login, password reset, logout from the drawer, and a later start
 * with a stored account. Each screen the app starts is taken with next() in the order it was
 * started. Results go back to the caller through answer(), and a completed sign-in is recognised
 * by waitForMain. After the UI steps, the tests check both the server's users and texts and the
 * local AccountSession and TokenStore.
 */
package com.telleza.app.account;

import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;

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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs as a new user goes through them, against the stand-in server. */
public class AccountJobsTest extends AccountFlow {

    private AccountSession session() {
        // AccountSession is fetched fresh each time, so each check reads the current stored
        // account.
        return AccountSession.getInstance(context);
    }

    /** Signed in: MainActivity greets the user who has no circle yet. */
    private void waitForMain(String firstName) throws InterruptedException {
        // The create-circle layout appears only once a user is signed in and has no circle, so it
        // serves as the signal that sign-in is done.
        waitFor(() -> main.findViewById(R.id.create_circle_layout).isShown());
        // The greeting is built from the string resource with the first name, and the screen text
        // is the failure message.
        assertTrue(screen(main), screen(main).contains(main.getString(R.string.activity_main_hi, firstName)));
    }

    @Test
    public void freshStartShowsTourThenEmailOrPhoneForm() throws Exception {
        WelcomeActivity welcome = freshStart();
        // The tour pager holds exactly six pages.
        assertEquals(6, ((ViewPager) welcome.findViewById(R.id.tour_pager)).getAdapter().getCount());
        assertTrue(screen(welcome).contains(welcome.getString(R.string.activity_welcome_tour_first_feature_name)));

        click(welcome, R.id.enter_email);
        assertTrue(welcome.findViewById(R.id.email).isShown());
        // Each form hides the other entry button, so only one way of continuing is visible at a
        // time.
        assertFalse(welcome.findViewById(R.id.enter_phone).isShown());
        // Back leaves the form and returns to the chooser without leaving the screen.
        back(welcome);
        click(welcome, R.id.enter_phone);
        assertTrue(welcome.findViewById(R.id.phone).isShown());
        assertFalse(welcome.findViewById(R.id.email).isShown());

        // Back to the chooser, back again leaves: the sign-in is canceled and the app closes
        back(welcome);
        // The second back leaves the chooser, which finishes the welcome screen and then
        // MainActivity, and leaves no account stored.
        back(welcome);
        assertTrue(welcome.isFinishing());
        waitFor(main::isFinishing);
        assertNull(session().getAccount());
    }

    @Test
    public void unknownEmailSignsUp() throws Exception {
        WelcomeActivity welcome = continueWithEmail("ana@example.com");
        SignUpActivity signUp = next(SignUpActivity.class);
        type(signUp, R.id.first_name, "Ana");
        type(signUp, R.id.password, "secret1");
        click(signUp, R.id.sign_up);
        waitFor(signUp::isFinishing);
        // Sign-up's result goes to the welcome screen, which completes the sign-in and lets
        // MainActivity show the user.
        answer(signUp, welcome);
        waitForMain("Ana");

        assertTrue(welcome.isFinishing());
        assertEquals("Ana", server.findUser("ana@example.com").firstName);
        assertTrue(server.findUser("ana@example.com").logged);
        assertEquals("ana@example.com", session().getAccount().name);
        // An email sign-up stores EMAIL as the account's auth type.
        assertEquals("EMAIL", session().getStoredAuthType());
    }

    @Test
    public void unknownPhoneSignsUpAfterVerifyingIt() throws Exception {
        WelcomeActivity welcome = freshStart();
        click(welcome, R.id.enter_phone);
        type(welcome, R.id.phone, "2015550123");
        click(welcome, R.id.continue_with_phone);
        waitForScreen();
        // An unknown phone starts sign-up first, and sign-up then starts the verification, so the
        // two next() calls must keep this order.
        SignUpActivity signUp = next(SignUpActivity.class);
        PhoneVerificationActivity verification = next(PhoneVerificationActivity.class);
        // The user keeps the SMS permissions: the server sends the code
        String[] asked = shadowOf(verification).getLastRequestedPermission().requestedPermissions;
        // Every permission in the request is denied, yet the test then waits for the server's
        // text, so the code reaches the user that way.
        verification.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> !server.sentTexts("+12015550123").isEmpty());
        // The code is the first run of six digits in the first text sent to that number.
        Matcher code = Pattern.compile("\\d{6}").matcher(server.sentTexts("+12015550123").get(0));
        assertTrue(code.find());

        // Picks a code certain to differ from the real one: if the sent code is 123456 it types
        // 654321, otherwise it types 123456.
        type(verification, R.id.verification_code, code.group().equals("123456") ? "654321" : "123456");
        click(verification, R.id.verify);
        waitFor(() -> verification.getString(R.string.activity_phone_verification_dialog_message_wrong_code).equals(dialogMessage()));
        // Dismisses the wrong-code dialog so the correct code can be typed.
        confirm();
        type(verification, R.id.verification_code, code.group());
        click(verification, R.id.verify);
        waitFor(verification::isFinishing);
        // Verification answers sign-up, not the welcome screen, because sign-up is the screen that
        // started it.
        answer(verification, signUp);

        type(signUp, R.id.first_name, "Ana");
        type(signUp, R.id.password, "secret1");
        click(signUp, R.id.sign_up);
        waitFor(signUp::isFinishing);
        answer(signUp, welcome);
        waitForMain("Ana");

        assertEquals("Ana", server.findUser("+12015550123").firstName);
        // A user who signed up by phone has no email on the server.
        assertNull(server.findUser("+12015550123").email);
        assertEquals("+12015550123", session().getAccount().name);
        // The account is named after the number with the +1 prefix, and its auth type is PHONE.
        assertEquals("PHONE", session().getStoredAuthType());
    }

    @Test
    public void knownEmailLogsIn() throws Exception {
        User ana = registered("Ana", "ana@example.com", null, "secret1");
        WelcomeActivity welcome = continueWithEmail("ana@example.com");
        LoginActivity login = next(LoginActivity.class);
        // A known email leads to login, which greets the user by first name.
        assertTrue(screen(login).contains(login.getString(R.string.activity_login_welcome_back, "Ana")));
        type(login, R.id.password, "secret1");
        click(login, R.id.login);
        waitFor(login::isFinishing);
        answer(login, welcome);
        waitForMain("Ana");

        assertTrue(server.user(ana.getId()).logged);
        assertEquals("ana@example.com", session().getAccount().name);
        // A password login stores a token as well as the account.
        assertNotNull(TokenStore.getInstance(context).getToken());
    }

    @Test
    public void forgottenPasswordIsSentByEmail() throws Exception {
        registered("Ana", "ana@example.com", null, "secret1");
        WelcomeActivity welcome = continueWithEmail("ana@example.com");
        LoginActivity login = next(LoginActivity.class);
        click(login, R.id.forgot_password);
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        // The user has an email, so the email option is used, and exactly one message is sent to
        // it.
        click(forgot, R.id.email_me);
        waitFor(() -> forgot.findViewById(R.id.instructions_sent).isShown());

        // After sending, the send controls are hidden and the confirmation is shown in their
        // place.
        assertFalse(forgot.findViewById(R.id.send_instructions).isShown());
        assertTrue(screen(forgot).contains(forgot.getString(R.string.activity_forgot_password_instructions_sent, "ana@example.com")));
        assertEquals(1, server.sentTexts("ana@example.com").size());
    }

    @Test
    public void logOutFromTheDrawer() throws Exception {
        // The account is stored before launch, so MainActivity signs in without asking; the
        // returned server id is used for later checks.
        long id = storedAccount("Ana", "ana@example.com", "secret1");
        main = launch(MainActivity.class);
        waitForMain("Ana");

        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        idle();
        // Accepts the logout confirmation dialog.
        confirm();
        waitForScreen();
        next(WelcomeActivity.class);

        // The token is cleared asynchronously after logout, so the test waits for it before
        // checking the account and the server.
        waitFor(() -> TokenStore.getInstance(context).getToken() == null);
        assertNull(session().getAccount());
        assertFalse(server.user(id).logged);
        assertFalse(main.findViewById(R.id.create_circle_layout).isShown());
    }

    @Test
    public void laterStartSignsInWithTheStoredAccount() throws Exception {
        long id = storedAccount("Ana", "ana@example.com", "secret1");
        main = launch(MainActivity.class);
        waitForMain("Ana");

        // No screen was started, because the stored account was enough to sign in.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(server.user(id).logged);
        assertNotNull(TokenStore.getInstance(context).getToken());
    }
}
