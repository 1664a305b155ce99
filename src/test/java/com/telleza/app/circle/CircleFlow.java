package com.telleza.app.circle;

import android.Manifest;
import android.app.Application;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.telleza.R;
import com.telleza.api.client.TokenStore;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.service.notification.MessagingService;
import com.telleza.host.AppTest;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two users in one circle: Ana, whose account is stored on this device and who owns the circle "Family", and Bea,
 * who joined it through Ana's invitation. Bea acts through the app's own services with her own token.
 */
abstract class CircleFlow extends AppTest {
    protected final Application context = RuntimeEnvironment.getApplication();
    protected long ana;
    protected long bea;
    protected long circleId;
    protected String beaToken;
    protected MainActivity main;

    /** Bea signs up, Ana makes the circle and invites her, Bea accepts; Ana's device then signs in by itself. */
    protected void twoUsersInOneCircle() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ana = storedAccount("Ana", "ana@example.com", "secret1");
        User registered = await(api().getUploadService().register("Bea", "Lima", null, "bea@example.com", "secret2"));
        bea = registered.getId();
        await(api().getUploadService().login("bea@example.com", "secret2", new DeviceStatus()));
        beaToken = TokenStore.getInstance(context).getToken();

        await(api().getUploadService().login("ana@example.com", "secret1", new DeviceStatus()));
        Circle circle = await(api().getCircleService().create("Family", LocationMode.anytime, null, null));
        circleId = circle.getId();
        Contact contact = new Contact();
        contact.setName("Bea");
        contact.getEmails().add("bea@example.com");
        List<Invitation> invitations = await(api().getCircleService().invite(circle, List.of(contact)));
        asBea(() -> api().getCircleService().acceptInvitation(invitations.get(0)));
        TokenStore.getInstance(context).setToken(null);
        server.takePushes(ana);
    }

    protected ApiServices api() {
        return ApiServices.getInstance(context);
    }

    /** Bea's call through the app's services, made with her token; the device's token is put back after. */
    protected <T> T asBea(java.util.function.Supplier<Promise> call) throws InterruptedException {
        TokenStore tokens = TokenStore.getInstance(context);
        String mine = tokens.getToken();
        tokens.setToken(beaToken);
        try {
            return await(call.get());
        } finally {
            tokens.setToken(mine);
        }
    }

    /** The promise's value once it settled (null when rejected). */
    @SuppressWarnings("unchecked")
    protected static <T> T await(Promise promise) throws InterruptedException {
        AtomicBoolean settled = new AtomicBoolean();
        AtomicReference<Object> value = new AtomicReference<>();
        promise.always(new AlwaysCallback() {
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                value.set(resolved);
                settled.set(true);
            }
        });
        waitFor(settled::get);
        return (T) value.get();
    }

    /** Ana starts the app, which signs her in and lists her circles; she taps "Family". */
    protected CircleActivity openCircle() throws Exception {
        main = launch(MainActivity.class);
        RecyclerView circles = main.findViewById(R.id.circles);
        waitFor(() -> circles.getChildCount() > 0);
        assertTrue(circles.getChildAt(0).performClick());
        CircleActivity activity = next(CircleActivity.class);
        waitFor(() -> activity.findViewById(R.id.pager) != null
                && ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        idle();
        return activity;
    }

    protected static void tab(CircleActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        idle();
    }

    /** Hands the pushes the server sent to the user's device to the app, as Firebase would. */
    protected void deliverPushes(long userId) {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        for (Map<String, String> push : server.takePushes(userId)) {
            service.onMessageReceived(new RemoteMessage(push));
        }
    }

    protected static View row(RecyclerView list, int index) {
        return list.getChildAt(index);
    }
}
