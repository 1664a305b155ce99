package com.telleza.app.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telleza.R;
import com.telleza.app.activity.GeneralSettingsActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.util.AppUtils;
import com.telleza.host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings, profile, contact and premium jobs, opened from the drawer of a signed-in user. */
public class SettingsTest extends AppTest {

    /** Starts the app for a stored account and waits until MainActivity has signed it in. */
    private MainActivity signIn(String email) throws Exception {
        storedAccount("Ana", email, "secret1");
        MainActivity main = launch(MainActivity.class);
        waitFor(() -> AppUtils.getApp(main).getCurrentUser() != null);
        return main;
    }

    /** Taps a drawer entry and starts the screen it asks for. */
    private <A extends Activity> A open(MainActivity main, int item, Class<A> type) {
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(item, 0);
        return next(type);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the values into the latest dialog's fields and presses OK. */
    private static void submit(String... values) {
        AlertDialog dialog = dialog();
        List<EditText> fields = new ArrayList<>();
        inputs(dialog.getWindow().getDecorView(), fields);
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setText(values[i]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void inputs(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                inputs(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    @Test
    public void generalSettingsAreKeptAndShownOnReopening() throws Exception {
        MainActivity main = signIn("ana@example.com");
        GeneralSettingsActivity settings = open(main, R.id.settings, GeneralSettingsActivity.class);
        System.out.println(screen(settings));
        assertEquals("Current: 112", text(settings, R.id.current_emergency_number));
        assertEquals("Current: Accept while charging", text(settings, R.id.current_follow_answer_mode));
        assertTrue(checked(settings, R.id.vibrate_switch));

        settings.findViewById(R.id.notification_sound_section).performClick();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (android.os.Parcelable) null));
        settings.findViewById(R.id.vibrate_section).performClick();
        settings.findViewById(R.id.mute_events_switch).performClick();
        settings.findViewById(R.id.satellite_view_section).performClick();
        settings.findViewById(R.id.emergency_number_section).performClick();
        submit("911");
        settings.findViewById(R.id.follow_answer_mode_section).performClick();
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        settings.finish();

        GeneralSettingsActivity reopened = open(main, R.id.settings, GeneralSettingsActivity.class);
        System.out.println(screen(reopened));
        assertEquals("Current: Silent", text(reopened, R.id.current_notification_sound));
        assertFalse(checked(reopened, R.id.vibrate_switch));
        assertTrue(checked(reopened, R.id.mute_events_switch));
        assertFalse(checked(reopened, R.id.satellite_view_switch));
        assertEquals("Current: 911", text(reopened, R.id.current_emergency_number));
        assertEquals("Current: Always ask", text(reopened, R.id.current_follow_answer_mode));
    }
}
