package com.telleza.app.circle;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.WindowCallbackWrapper;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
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

import com.b.a.a.a.c_2;

import butterknife.internal.DebouncingOnClickListener;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two users in one circle "Family": Ana, whose account is stored on this device, and Bea, who acts through the
 * app's own services with her own token. The screens are stacked and resumed as the system does it.
 */
abstract class CircleFlow extends AppTest {
    protected final Application context = RuntimeEnvironment.getApplication();
    protected long ana;
    protected long bea;
    protected long circleId;
    protected String anaToken;
    protected String beaToken;
    /** The screens on the device, the top one last. */
    private final List<ActivityController<?>> stack = new ArrayList<>();

    /** Ana owns the circle, without premium. */
    protected void twoUsersInOneCircle() throws Exception {
        twoUsersInOneCircle(true, false);
    }

    /**
     * Bea signs up; the owner (Ana, or Bea) makes the circle and invites the other, who accepts. A premium Ana buys
     * a subscription in the store first. Ana's device then signs in by itself.
     */
    protected void twoUsersInOneCircle(boolean anaOwns, boolean anaPremium) throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ana = storedAccount("Ana", "ana@example.com", "secret1");
        User registered = await(api().getUploadService().register("Bea", "Lima", null, "bea@example.com", "secret2"));
        bea = registered.getId();
        DeviceStatus located = new DeviceStatus();
        located.setLocationEnabled(true);
        await(api().getUploadService().login("bea@example.com", "secret2", located));
        beaToken = TokenStore.getInstance(context).getToken();

        await(api().getUploadService().login("ana@example.com", "secret1", new DeviceStatus()));
        anaToken = TokenStore.getInstance(context).getToken();
        if (anaPremium) {
            server.registerPurchase("premium_monthly_001", "purchase-ana");
            c_2.registerPurchase("premium_monthly_001", "order-ana", "purchase-ana");
            await(api().getUploadService().subscribePremium("premium_monthly_001", "purchase-ana", "order-ana"));
        }
        if (!anaOwns) {
            TokenStore.getInstance(context).setToken(beaToken);
        }
        Circle circle = await(api().getCircleService().create("Family", LocationMode.anytime, null, null));
        circleId = circle.getId();
        Contact contact = new Contact();
        contact.setName("Guest");
        contact.getEmails().add(anaOwns ? "bea@example.com" : "ana@example.com");
        List<Invitation> invitations = await(api().getCircleService().invite(circle, List.of(contact)));
        TokenStore.getInstance(context).setToken(anaOwns ? beaToken : anaToken);
        await(api().getCircleService().acceptInvitation(invitations.get(0)));
        TokenStore.getInstance(context).setToken(null);
        server.takePushes(ana);
    }

    /** A new process starts with ButterKnife's click debouncing open; the sandbox keeps it from the last test. */
    @Before
    public void freshDebouncer() throws Exception {
        Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.set(null, true);
    }

    @After
    public void closeScreens() {
        c_2.clearPurchases();
        for (ActivityController<?> controller : stack) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    protected ApiServices api() {
        return ApiServices.getInstance(context);
    }

    /** Bea's call through the app's services, made with her token; the device's token is put back after. */
    protected <T> T asBea(Supplier<Promise> call) throws InterruptedException {
        return as(beaToken, call);
    }

    protected <T> T as(String token, Supplier<Promise> call) throws InterruptedException {
        TokenStore tokens = TokenStore.getInstance(context);
        String mine = tokens.getToken();
        tokens.setToken(token);
        try {
            return CircleFlow.<T>await(call.get());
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
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        MainActivity main = (MainActivity) stack.get(0).get();
        RecyclerView circles = main.findViewById(R.id.circles);
        waitFor(() -> circles.getChildCount() > 0);
        assertTrue(circles.getChildAt(0).performClick());
        CircleActivity activity = show(CircleActivity.class);
        waitFor(() -> activity.findViewById(R.id.pager) != null
                && ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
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

    /** The top screen finished: its result goes to the one below, which comes back. */
    protected Activity back() {
        ActivityController<?> finished = stack.remove(stack.size() - 1);
        assertTrue(finished.get().isFinishing());
        ActivityController<?> below = stack.get(stack.size() - 1);
        try {
            shadowOf(below.get()).receiveResult(finished.get().getIntent(), shadowOf(finished.get()).getResultCode(),
                    shadowOf(finished.get()).getResultIntent());
        } catch (RuntimeException startedWithoutResult) {
            // the screen below asked for no result
        }
        finished.pause();
        below.restart().resume();
        finished.stop().destroy();
        idle();
        return below.get();
    }

    /** The user presses back on the top screen. */
    protected Activity pressBack() {
        stack.get(stack.size() - 1).get().onBackPressed();
        return back();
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

    /**
     * The user's finger pulls the list down and lets go. The spinner calls the app back when the drawing system
     * ends its view animation, which Robolectric does not draw: the test ends it as a frame would.
     */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 810, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("not pulled", layout.isRefreshing());
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // the spinner's circle, which hands its animation's end to the layout
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                animationEnd.invoke(layout.getChildAt(i));
            }
        }
        idle();
    }

    /** The action modes the screen shows, as the window sees them start and end. */
    protected static List<ActionMode> actionModes(Activity activity) {
        List<ActionMode> modes = new ArrayList<>();
        Window window = activity.getWindow();
        window.setCallback(new WindowCallbackWrapper(window.getCallback()) {
            @Override
            public void onActionModeStarted(ActionMode mode) {
                modes.add(mode);
                super.onActionModeStarted(mode);
            }

            @Override
            public void onActionModeFinished(ActionMode mode) {
                modes.remove(mode);
                super.onActionModeFinished(mode);
            }
        });
        return modes;
    }

    /** Taps a menu item of the action mode's bar. */
    protected static void tapAction(List<ActionMode> modes, int id) {
        assertTrue(modes.get(modes.size() - 1).getMenu().findItem(id).isVisible());
        modes.get(modes.size() - 1).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Presses the positive button of the dialog on screen. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The user taps the view; the screen settles. */
    protected static void click(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /** The long press on a row of a list. */
    protected static void longPress(RecyclerView list, int index) {
        assertTrue(list.getChildAt(index).performLongClick());
        idle();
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
