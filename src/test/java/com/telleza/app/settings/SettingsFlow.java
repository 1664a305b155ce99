/*
 * Helpers for the settings tests, built on AppTest. start and signIn bring up MainActivity for a
 * stored account. open goes through the navigation drawer and then launches the activity the app
 * asked for. submit and click drive dialogs and views, and each idles the main looper so the app's
 * reactions have run before the next assertion.
 */
package com.telleza.app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.telleza.R;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.User;
import com.telleza.app.TellezaApplication;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.util.AppUtils;
import com.telleza.host.AppTest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A signed-in user's hands on the drawer's screens and their dialogs. */
abstract class SettingsFlow extends AppTest {
    /**
     * The application object the tests read the current user and circles from.
     */
    protected final TellezaApplication app = AppUtils.getApp(RuntimeEnvironment.getApplication());

    /** Starts the app for the stored account and waits until MainActivity has signed it in and listed the circles. */
    protected MainActivity start() throws Exception {
        grantMainPermissions();
        MainActivity main = launch(MainActivity.class);
        // Sign-in is asynchronous: the current user appears only once MainActivity's login answer
        // has come through the looper.
        waitFor(() -> app.getCurrentUser() != null);
        return main;
    }

    protected MainActivity signIn(String email) throws Exception {
        // Every signed-in user shares the same first name and password; only the email differs
        // between calls.
        storedAccount("Ana", email, "secret1");
        return start();
    }

    /** Taps a drawer entry and starts the screen it asks for. */
    protected <A extends Activity> A open(MainActivity main, int item, Class<A> type) {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // Runs the item's action as a tap would; the activity it starts is only recorded, and next
        // launches it, failing if the app asked for another screen.
        drawer.getMenu().performIdentifierAction(item, 0);
        return next(type);
    }

    protected static AlertDialog dialog() {
        // The last dialog shown, even one already dismissed; it throws ClassCastException when
        // that dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the values into the latest dialog's fields and presses OK. */
    protected static void submit(String... values) {
        AlertDialog dialog = dialog();
        List<EditText> fields = new ArrayList<>();
        // Fields are collected in view-tree order, so values[i] goes to the i-th field. More
        // values than fields throws IndexOutOfBoundsException, and fewer leave the remaining
        // fields as they were.
        inputs(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        // The positive button runs the app's handler; idling lets whatever it posts finish before
        // the caller goes on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void inputs(View view, List<EditText> out) {
        // An EditText is taken as a leaf and not searched further.
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                inputs(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Taps a view and lets the main looper run (ButterKnife drops a second tap before that). */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Logs in on the server as another device would; the user it finds, or null when refused. */
    protected static User login(String login, String password) throws Exception {
        // Uses settled rather than await, so a refused login returns null instead of failing the
        // test.
        return settled(api().getUserService().login(login, password, new DeviceStatus()));
    }
}
