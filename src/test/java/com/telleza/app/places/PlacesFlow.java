package com.telleza.app.places;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.WindowCallbackWrapper;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.b.a.a.a.c_2;
import com.google.firebase.messaging.RemoteMessage;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.Slider;
import com.telleza.R;
import com.telleza.api.client.TokenStore;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Place;
import com.telleza.api.model.PlaceType;
import com.telleza.api.model.Position;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.service.notification.MessagingService;
import com.telleza.host.AppTest;

import butterknife.internal.DebouncingOnClickListener;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ana, whose account is stored on this device, and Bea share the circle "Family": one made it, the other joined it
 * through an invitation. Both act through the app's own services with their own tokens before Ana's device starts
 * the app; Bea keeps moving, and Ana adds places from "another device", through such calls while Ana uses the
 * screens. Addresses come from the host's geocoder (HostGeocoder).
 */
@Config(shadows = HostGeocoder.class)
abstract class PlacesFlow extends AppTest {
    /** Where Bea is when the test begins, and Ana. */
    static final double BEA_LAT = 38.70, BEA_LNG = -9.10, ANA_LAT = 38.75, ANA_LNG = -9.15;

    protected final Application context = RuntimeEnvironment.getApplication();
    protected long ana;
    protected long bea;
    protected Circle circle;
    protected String anaToken;
    protected String beaToken;
    /** The screens on the device, the top one last. */
    private final List<ActivityController<?>> stack = new ArrayList<>();

    /** A new process starts with ButterKnife's click debouncing open; the sandbox keeps it from the last test. */
    @Before
    public void freshDevice() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
        HostGeocoder.reset();
    }

    @After
    public void closeScreens() {
        c_2.clearPurchases();
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                stack.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    /** Ana and Bea sign up, Ana (premium when asked, through a store purchase) makes "Family" and Bea joins it. */
    protected void family(boolean anaPremium) throws Exception {
        family(true, anaPremium);
    }

    /** As above; or Bea makes "Family" and Ana joins it. */
    protected void family(boolean anaOwns, boolean anaPremium) throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ana = storedAccount("Ana", "ana@example.com", "secret1");
        bea = PlacesFlow.<User>await(api().getUploadService()
                .register("Bea", "Lima", null, "bea@example.com", "secret2")).getId();
        await(api().getUploadService().login("bea@example.com", "secret2", new DeviceStatus()));
        beaToken = TokenStore.getInstance(context).getToken();
        await(api().getUploadService().login("ana@example.com", "secret1", new DeviceStatus()));
        anaToken = TokenStore.getInstance(context).getToken();
        if (anaPremium) {
            server.registerPurchase("premium_monthly_001", "purchase-ana");
            c_2.registerPurchase("premium_monthly_001", "order-ana", "purchase-ana");
            await(api().getUploadService().subscribePremium("premium_monthly_001", "purchase-ana", "order-ana"));
        }
        await(api().getUploadService().postPosition(new Position("gps", ANA_LAT, ANA_LNG, 10f), false, false));
        circle = as(anaOwns ? anaToken : beaToken,
                () -> api().getCircleService().create("Family", LocationMode.anytime, null, null));
        Contact contact = new Contact();
        contact.setName("Guest");
        contact.getEmails().add(anaOwns ? "bea@example.com" : "ana@example.com");
        List<Invitation> invitations = as(anaOwns ? anaToken : beaToken,
                () -> api().getCircleService().invite(circle, List.of(contact)));
        as(anaOwns ? beaToken : anaToken, () -> api().getCircleService().acceptInvitation(invitations.get(0)));
        TokenStore.getInstance(context).setToken(null);
        beaMovesTo(BEA_LAT, BEA_LNG);
        // sent before Ana's device starts the app
        server.takePushes(ana);
    }

    /** A place Ana added from another device. */
    protected Place anaAdds(String name, double latitude, double longitude, float radius) throws InterruptedException {
        return anaAdds(place(name, latitude, longitude, radius));
    }

    protected static Place place(String name, double latitude, double longitude, float radius) {
        Place place = new Place();
        place.setName(name);
        place.setType(PlaceType.place);
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        place.setRadius(radius);
        return place;
    }

    /** An event of radius 200 m; a one-off one lasts the hours from the start when a start is given. */
    protected static Place event(String name, double latitude, double longitude, Calendar start, int hours) {
        Place event = new Place();
        event.setName(name);
        event.setType(PlaceType.event);
        event.setLatitude(latitude);
        event.setLongitude(longitude);
        event.setRadius(200f);
        if (start != null) {
            event.setStartDate(start.getTime());
            event.setEndDate(new Date(start.getTimeInMillis() + hours * 3_600_000L));
        }
        return event;
    }

    protected Place anaAdds(Place place) throws InterruptedException {
        return adds(anaToken, place);
    }

    protected Place adds(String token, Place place) throws InterruptedException {
        return as(token, () -> api().getCircleService().addPlace(circle, place, null, null));
    }

    protected void beaMovesTo(double latitude, double longitude) throws InterruptedException {
        asBea(() -> api().getUploadService().postPosition(new Position("gps", latitude, longitude, 10f), false, false));
    }

    protected ApiServices api() {
        return ApiServices.getInstance(context);
    }

    protected <T> T asBea(Supplier<Promise> call) throws InterruptedException {
        return as(beaToken, call);
    }

    /** A call through the app's services with the given token; the device's token is put back after. */
    protected <T> T as(String token, Supplier<Promise> call) throws InterruptedException {
        TokenStore tokens = TokenStore.getInstance(context);
        String mine = tokens.getToken();
        tokens.setToken(token);
        try {
            return PlacesFlow.<T>await(call.get());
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

    /** Ana starts the app, which signs her in and lists her circles; she taps "Family", then its Places tab. */
    protected CircleActivity openPlaces() throws Exception {
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        RecyclerView circles = stack.get(0).get().findViewById(R.id.circles);
        waitFor(() -> circles.getChildCount() > 0);
        click(circles.getChildAt(0));
        CircleActivity activity = show(CircleActivity.class);
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        idle();
        return activity;
    }

    /** The screen the app asked for comes on top of the current one, as the system does it. */
    protected <A extends Activity> A show(Class<A> type) {
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertTrue("no screen was started", intent != null);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        stack.get(stack.size() - 1).pause();
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        stack.get(stack.size() - 1).stop();
        stack.add(controller);
        idle();
        return controller.get();
    }

    /** The top screen finished; the one below comes back. */
    protected Activity back() {
        ActivityController<?> finished = stack.remove(stack.size() - 1);
        assertTrue(finished.get().getClass().getSimpleName() + " is still open", finished.get().isFinishing());
        ActivityController<?> below = stack.get(stack.size() - 1);
        finished.pause();
        below.restart().resume();
        finished.stop().destroy();
        idle();
        return below.get();
    }

    /** Hands the pushes the server sent to Ana's device to the app, as Firebase would. */
    protected void deliverPushes() {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        for (Map<String, String> push : server.takePushes(ana)) {
            service.onMessageReceived(new RemoteMessage(push));
        }
    }

    /**
     * The user's finger pulls the list down and lets go. The spinner then moves to its place in an animation,
     * which ends on a drawn frame; nothing is drawn here, so that frame's end call is made for it.
     */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 810, 0));
        assertTrue(layout.isRefreshing());
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getAnimation() != null) {
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        }
        idle();
    }

    /** The places list of the tab. */
    protected static RecyclerView places(Activity activity) {
        return activity.findViewById(R.id.places);
    }

    /** The row of the place in the list, scrolled into view. */
    protected static View row(Activity activity, String name) {
        RecyclerView list = places(activity);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError(name + " is not listed: " + texts(list));
    }

    /** The member avatars of a row. */
    protected static int membersShown(View row) {
        RecyclerView members = row.findViewById(R.id.members_within_place_view);
        return members.getVisibility() == View.VISIBLE ? members.getAdapter().getItemCount() : 0;
    }

    /** The user taps the view; the screen settles. */
    protected static void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** The user flips the switch. */
    protected static void flip(View view) {
        view.performClick();
        idle();
    }

    /** Records the action modes the screen starts, as the window sees them. */
    protected static List<ActionMode> actionModes(Activity activity) {
        List<ActionMode> modes = new ArrayList<>();
        Window window = activity.getWindow();
        window.setCallback(new WindowCallbackWrapper(window.getCallback()) {
            @Override
            public void onActionModeStarted(ActionMode mode) {
                modes.add(mode);
                super.onActionModeStarted(mode);
            }
        });
        return modes;
    }

    /** The long press on the place's row, then a tap on an item of the bar it opens. */
    protected static void longPressAndTap(Activity activity, String place, int item) {
        List<ActionMode> modes = actionModes(activity);
        assertTrue(row(activity, place).performLongClick());
        idle();
        ActionMode mode = modes.get(modes.size() - 1);
        assertTrue(mode.getMenu().findItem(item).isVisible());
        mode.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Presses the positive button of the dialog on screen. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The finger drags the slider's thumb to the given share of its track. */
    protected static void slide(Slider slider, float share) {
        long t = SystemClock.uptimeMillis();
        float x = slider.getWidth() * share, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The picker the screen opened last. */
    private static Dialog picker(Activity activity) {
        List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
        return (Dialog) ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
    }

    /** In the time picker the view opens, the user sets the time and presses OK. */
    protected static void pickTime(Activity activity, int viewId, int hour, int minute) {
        click(activity.findViewById(viewId));
        TimePickerDialog dialog = (TimePickerDialog) picker(activity);
        dialog.hour(hour).minute(minute);
        click(dialog.findViewById(Dialog.ACTION_POSITIVE));
    }

    /** In the date picker the view opens, the user sets the day and presses OK. */
    protected static void pickDate(Activity activity, int viewId, Calendar day) {
        click(activity.findViewById(viewId));
        DatePickerDialog dialog = (DatePickerDialog) picker(activity);
        dialog.date(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        click(dialog.findViewById(Dialog.ACTION_POSITIVE));
    }

    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
