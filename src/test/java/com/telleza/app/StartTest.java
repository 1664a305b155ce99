/*
 * Launches MainActivity on a fresh install and expects WelcomeActivity to be started next. It
 * prints that screen's text and checks that its window is shown.
 */
package com.telleza.app;

import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.WelcomeActivity;
import com.telleza.host.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The start, as a device runs it: the launcher opens MainActivity; on a fresh install the account manager hands
 * the sign-in to the app's AccountAuthenticator, whose WelcomeActivity shows. The README's run command runs this
 * and prints the screen.
 */
public class StartTest extends AppTest {

    @Test
    public void freshStartShowsWelcome() throws Exception {
        launch(MainActivity.class);
        WelcomeActivity welcome = next(WelcomeActivity.class);
        String screen = screen(welcome);
        System.out.println(screen);
        // The printed screen text doubles as the failure message, so a failing run shows what was
        // on screen.
        assertTrue(screen, welcome.getWindow().getDecorView().isShown());
    }
}
