/*
 * Gives the sign-in tests a shared base that drives screens as a user and as the system would. It
 * offers taps, text errors, the back key, waiting for a started screen, handing a finished
 * screen's result to its caller, and reading the top dialog. freshStart opens MainActivity and
 * keeps it in main, then takes the WelcomeActivity it starts, and continueWithEmail builds on
 * that. Each UI step ends by idling the main looper so that queued work runs before the next
 * assertion.
 */
package com.telleza.app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telleza.R;
import com.telleza.api.model.User;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.WelcomeActivity;
import com.telleza.host.AppTest;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's hands on the sign-in screens, and the system's part between them (the answers of screens). */
abstract class AccountFlow extends AppTest {
    /**
     * This is the same application context that the account and token singletons are fetched with.
     */
    protected final Context context = RuntimeEnvironment.getApplication();

    /** The screen the launcher opened. */
    protected MainActivity main;

    @Before
    public void permissionsGranted() {
        grantMainPermissions();
    }

    /** Starts the app as the launcher does; without a stored account the account manager opens the welcome screen. */
    protected WelcomeActivity freshStart() {
        // Kept in main so that later steps can wait on this screen or read it after sign-in.
        main = launch(MainActivity.class);
        return next(WelcomeActivity.class);
    }

    /** From a fresh start the user continues with the email, and the app asks for its next screen. */
    protected WelcomeActivity continueWithEmail(String email) throws InterruptedException {
        WelcomeActivity welcome = freshStart();
        // Opens the email form first, because the email field and continue button are used only in
        // that form.
        click(welcome, R.id.enter_email);
        type(welcome, R.id.email, email);
        click(welcome, R.id.continue_with_email);
        // The lookup answers asynchronously, so the method returns only once the next screen has
        // been requested; the caller then takes it with next().
        waitForScreen();
        return welcome;
    }

    /** A user who signed up on another device: known to the server, no account stored here. */
    protected User registered(String firstName, String email, String phone, String password) throws InterruptedException {
        // The last name is passed as null, and await blocks until the promise resolves.
        return await(api().getUserService().register(firstName, null, phone, email, password));
    }

    /** A tap: only on a shown, enabled view. */
    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The && chain short-circuits, so performClick runs only when the view is shown and
        // enabled; otherwise the assertion fails and names the view's resource entry.
        assertTrue("not clickable: " + activity.getResources().getResourceEntryName(id),
                view.isShown() && view.isEnabled() && view.performClick());
        // Runs the work the click posted to the main looper before the caller checks the result.
        idle();
    }

    protected static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).isEnabled();
    }

    protected static CharSequence error(Activity activity, int id) {
        // This is null when the field shows no error, which the tests use to detect a valid value.
        return ((TextView) activity.findViewById(id)).getError();
    }

    /**
     * The back key. Robolectric's Activity.onBackPressed only marks the activity finished, where the device's back
     * calls the activity's own finish(): call it as the device does.
     */
    protected static void back(Activity activity) {
        activity.onBackPressed();
        if (activity.isFinishing()) {
            // Clears the finishing mark so that finish() runs its own path and isn't skipped as
            // already finished. This happens only when onBackPressed asked to finish, so a back
            // press the screen handled itself leaves it running.
            shadowOf(activity).resetIsFinishing();
            activity.finish();
        }
        idle();
    }

    /** Waits until the app asks the system for another screen. */
    protected static void waitForScreen() throws InterruptedException {
        // Uses peek, which doesn't consume the intent, so that a following next() can still take
        // the started screen.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    }

    /** The finished screen's result, delivered to the screen that started it, as the system does. */
    protected static void answer(Activity finished, Activity caller) {
        ShadowActivity shadow = shadowOf(finished);
        // A result is delivered only from a screen that finished, as on a device.
        assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
        // Hands back the intent that started the finished screen along with its result code and
        // data, which reaches the caller's onActivityResult.
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** The message of the dialog on top. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        // Reads the standard android.R.id.message text view of the latest dialog, and fails first
        // if no dialog is showing.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
