package com.telleza.app.invites;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.telleza.R;
import com.telleza.app.activity.InviteContactsActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.NewCircleActivity;
import com.telleza.host.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

public class InvitesTest extends AppTest {

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        RoboCursor book = new RoboCursor();
        book.setColumnNames(Arrays.asList(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1));
        book.setResults(new Object[][]{
                {"7", "Bruno Costa", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+14155552671"},
                {"7", "Bruno Costa", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "bruno@example.com"},
                {"8", "Carla Dias", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "carla@example.com"}});
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.Data.CONTENT_URI, book);
        storedAccount("Ana", "ana@example.com", "secret1");
        MainActivity main = launch(MainActivity.class);
        Thread.sleep(1500);
        idle();
        System.out.println(screen(main));
        main.findViewById(R.id.new_circle).performClick();
        NewCircleActivity newCircle = next(NewCircleActivity.class);
        ((EditText) newCircle.findViewById(R.id.name)).setText("Family");
        newCircle.findViewById(R.id.create).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        InviteContactsActivity invite = next(InviteContactsActivity.class);
        System.out.println(screen(invite));
        AutoCompleteTextView search = invite.findViewById(R.id.search_contact);
        search.setText("bru");
        idle();
        System.out.println("popup " + search.isPopupShowing() + " " + search.getAdapter().getCount());
        search.showDropDown();
        search.getListSelection();
        search.setListSelection(0);
        search.performCompletion();
        idle();
        System.out.println(screen(invite));
        shadowOf(invite).clickMenuItem(R.id.invite);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        System.out.println(sms.getLastSentMultipartTextMessageParams().getDestinationAddress() + " " + sms.getLastSentMultipartTextMessageParams().getParts());
        for (PendingIntent sent : sms.getLastSentMultipartTextMessageParams().getSentIntents()) {
            sent.send(app, Activity.RESULT_OK, null);
        }
        waitFor(() -> invite.isFinishing());
        System.out.println(shadowOf(invite).getResultCode() + " " + server.invitations(server.circleByName("Family").id).size());
        System.out.println(server.sentTexts("bruno@example.com") + " " + server.sentTexts("+14155552671"));
    }
}
