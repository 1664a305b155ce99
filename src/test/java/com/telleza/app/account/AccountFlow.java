package com.telleza.app.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.WelcomeActivity;
import com.telleza.host.AppTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's hands on the sign-in screens, and the system's part between them (answers of screens). */
abstract class AccountFlow extends AppTest {

    /** A fresh start: MainActivity asks the account manager, which opens the welcome screen. */
    protected MainActivity main;

    protected WelcomeActivity freshStart() {
        // The permissions MainActivity asks for after sign-in, granted by the user
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = launch(MainActivity.class);
        return next(WelcomeActivity.class);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("not clickable: " + activity.getResources().getResourceEntryName(id), view.performClick());
        idle();
    }

    /** Waits until the app asks the system for another screen. */
    protected static void waitForScreen() throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** The finished screen's result, delivered to the screen that started it, as the system does. */
    protected static void answer(Activity finished, Activity caller) {
        ShadowActivity shadow = shadowOf(finished);
        assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }
}
