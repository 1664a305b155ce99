package com.telleza.app.account;

import com.telleza.R;
import com.telleza.app.activity.SignUpActivity;
import com.telleza.app.activity.WelcomeActivity;
import com.telleza.app.authentication.AccountSession;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The account jobs as a new user goes through them, against the stand-in server. */
public class AccountJobsTest extends AccountFlow {

    @Test
    public void unknownEmailSignsUp() throws Exception {
        WelcomeActivity welcome = freshStart();
        click(welcome, R.id.enter_email);
        type(welcome, R.id.email, "ana@example.com");
        click(welcome, R.id.continue_with_email);
        waitForScreen();
        SignUpActivity signUp = next(SignUpActivity.class);
        type(signUp, R.id.first_name, "Ana");
        type(signUp, R.id.password, "secret1");
        click(signUp, R.id.sign_up);
        waitFor(signUp::isFinishing);
        answer(signUp, welcome);
        waitFor(() -> main.findViewById(R.id.circles_layout).isShown());

        assertNotNull(server.findUser("ana@example.com"));
        assertEquals("ana@example.com", AccountSession.getInstance(RuntimeEnvironment.getApplication()).getAccount().name);
        assertTrue(welcome.isFinishing());
        System.out.println(screen(main));
    }
}
