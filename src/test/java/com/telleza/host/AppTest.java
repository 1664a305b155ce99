/*
 * Gives every Robolectric test a device around the app. Before each test a local ApiServer starts
 * and a system property points the app's API base URL at it. After each test the started
 * activities are torn down, the server stops, and the listed singletons' static references are
 * nulled, so the next test builds them anew. In between, helpers act as the user: launch, next and
 * show start screens and record their controllers. waitFor and idle drive the main looper, where
 * the server's answers arrive, while await, settled and outcome turn the app's promises into plain
 * values.
 */
package com.telleza.host;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.WindowCallbackWrapper;
import android.telephony.SmsManager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.google.firebase.messaging.RemoteMessage;
import com.telleza.api.client.TokenStore;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.app.authentication.AccountSession;
import com.telleza.app.service.notification.MessagingService;
import com.telleza.server.ApiServer;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device around the app in each test: the stand-in API server on this machine with the base-URL setting
 * pointed at it, the host's account manager, a fresh process (no singleton of an earlier test), and a user's
 * hands (start the next screen, wait until an answer shows, read the screen).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public abstract class AppTest {
    /** Singletons a new process would not have. */
    private static final String[] SINGLETONS = {
            "com.telleza.api.service.ApiServices", "com.telleza.api.client.RequestQueueHolder",
            "com.telleza.app.service.notification.NotificationService", "com.telleza.app.service.location.LocationTracker",
            "com.telleza.app.service.AppLogger", "com.telleza.app.authentication.AccountSession",
            "com.telleza.app.key.KeyRegistry", "com.telleza.api.client.TokenStore",
            "com.telleza.app.util.component.TileBitmapCache"};

    /**
     * Replaced in startServer for every test; subclasses read and register state on it.
     */
    protected ApiServer server;
    /** The screens started in this test, bottom first; all are closed after it. */
    protected final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        // Each test's server has its own base URL, so the property is written anew every time.
        System.setProperty("telleza.api.url", server.baseUrl());
        // a new process starts with ButterKnife's click debouncing open; the sandbox keeps it from the last test
        openClicks();
    }

    @After
    public void stopDevice() throws Exception {
        // Controllers are closed in start order; one that is already finished throws and is
        // skipped, so the rest still close.
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        server.stop();
        // a click's lock-out that a failed test left behind would swallow the next test's clicks
        openClicks();
        // Every static, non-final, non-primitive field of each listed class is set to null. Final
        // statics can't be reset this way and primitives can't hold null, so both keep their
        // values. A class name that can't be found fails the teardown.
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static void openClicks() throws ReflectiveOperationException {
        // The static flag is shared by every ButterKnife listener in the JVM; setting it true lets
        // the next click through.
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
    }

    /**
     * A user who signed up on this device earlier: registered on the server through the app's UserService, and
     * the account stored by the app's AccountSession, so the next start signs in by itself. Returns the user's id.
     */
    protected long storedAccount(String firstName, String email, String password) throws InterruptedException {
        // Every stored account has the same last name and no phone; await fails the test if the
        // server refuses the registration.
        User user = await(api().getUserService().register(firstName, "Lima", null, email, password));
        // The account is stored only after the server registration succeeded, under the EMAIL
        // type.
        AccountSession.getInstance(RuntimeEnvironment.getApplication()).createAccount("EMAIL", email, password);
        return user.getId();
    }

    /** The app's services, as the app reaches them. */
    protected static ApiServices api() {
        return ApiServices.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The promise's value once it settled (null when rejected). */
    @SuppressWarnings("unchecked")
    protected static <T> T settled(Promise promise) throws InterruptedException {
        // Index 0 holds the resolved value and stays null on rejection, so a refusal and a null
        // result look the same here.
        return (T) outcome(promise)[0];
    }

    /** Waits until the app's promise settles; returns what it resolved with, fails on its error. */
    @SuppressWarnings("unchecked")
    protected static <T> T await(Promise promise) throws InterruptedException {
        Object[] outcome = outcome(promise);
        // The rejection's text becomes the failure message, so a refused call reports why it
        // failed.
        assertNull(String.valueOf(outcome[1]), outcome[1]);
        return (T) outcome[0];
    }

    /** What the promise resolved with and what it was rejected with, once it settled. */
    @SuppressWarnings("unchecked")
    private static Object[] outcome(Promise promise) throws InterruptedException {
        AtomicBoolean settled = new AtomicBoolean();
        Object[] outcome = new Object[2];
        promise.always(new AlwaysCallback() {
            public void onAlways(Promise.State state, Object resolved, Object rejected) {
                outcome[0] = resolved;
                outcome[1] = rejected;
                // The flag is set last, so a reader that sees it set also sees both slots filled.
                settled.set(true);
            }
        });
        // Waiting idles the main looper, where the callback runs; a promise that never settles
        // fails the test after ten seconds.
        waitFor(settled::get);
        return outcome;
    }

    /** A call through the app's services with another user's token; the device's token is put back after. */
    protected static <T> T as(String token, Supplier<Promise> call) throws InterruptedException {
        TokenStore tokens = TokenStore.getInstance(RuntimeEnvironment.getApplication());
        String mine = tokens.getToken();
        tokens.setToken(token);
        try {
            // settled waits for the answer before finally restores the token, so the call goes out
            // with the other user's token.
            return settled(call.get());
        } finally {
            tokens.setToken(mine);
        }
    }

    /** The user logs in through the app's UserService, as on another device; returns the token the services now send. */
    protected static String logIn(String email, String password, DeviceStatus status) throws InterruptedException {
        // Fails the test if the login is refused; on success it reads the token the login left in
        // TokenStore.
        await(api().getUserService().login(email, password, status));
        return TokenStore.getInstance(RuntimeEnvironment.getApplication()).getToken();
    }

    /** Hands the pushes the server sent to the user's device to the app, as Firebase would; returns their events. */
    protected List<String> deliverPushes(long userId) {
        return hand(server.takePushes(userId));
    }

    /** Hands these pushes to the app's MessagingService; returns their events. */
    protected static List<String> hand(List<Map<String, String>> pushes) {
        // One service instance handles all the pushes in list order, and a push without an event
        // key adds null to the result.
        MessagingService messaging = Robolectric.buildService(MessagingService.class).create().get();
        List<String> events = new ArrayList<>();
        for (Map<String, String> push : pushes) {
            events.add(push.get("event"));
            messaging.onMessageReceived(new RemoteMessage(push));
        }
        return events;
    }

    /** The permissions MainActivity asks for after sign-in, granted by the user earlier. */
    protected static void grantMainPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The phone has an SMS service (splitting a text asks it; IMS texting is off), and no text sent before counts.
     */
    protected static void phoneHasSmsService() {
        // The proxy answers asBinder with a new Binder. A method returning a primitive gets that
        // type's default, taken from a one-element array (0, false or 0.0). Every object or void
        // method gets null.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(AppTest.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getReturnType().isPrimitive() && method.getReturnType() != void.class
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : null));
        // Clears any multipart send recorded earlier, so later assertions see only this test's
        // texts.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    /** Launches a screen as the launcher or another screen would, with its intent. */
    protected <A extends Activity> A launch(Class<A> type, Intent intent) {
        // setup takes the activity through creation to a resumed, visible screen; the controller
        // is kept so stopDevice can close it.
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    protected <A extends Activity> A launch(Class<A> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Starts the screen the app asked the system for last, as the device would. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A next(Class<A> type) {
        // Takes the intent off the recorded queue, so the same start is never launched twice.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no screen was started", intent != null);
        // Only the class name is compared; an intent for another screen fails here with its
        // component in the message.
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        // Launches with the app's own intent, so the new screen sees the extras it was sent.
        return launch(type, intent);
    }

    /** The screen the app asked for comes on top of the current one, as the system does it. */
    protected <A extends Activity> A show(Class<A> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no screen was started", intent != null);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The lower screen is paused before the new one is set up and stopped after it, the order
        // the system uses when a screen comes on top.
        started.get(started.size() - 1).pause();
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        started.get(started.size() - 1).stop();
        started.add(controller);
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (answers of the server come through it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds of real time; each round idles, then sleeps 10 ms so work on other threads
        // can post its answer back.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        // One last idle and check after the loop, so a condition that turned true at the very end
        // still passes.
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The user taps the view; the screen settles. */
    protected static void click(View view) {
        // Fails when the view has no click listener, since performClick returns false then.
        assertTrue(view.performClick());
        idle();
    }

    /** Presses the positive button of the dialog on screen. */
    protected static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The user's finger pulls the list down and lets go. The spinner calls the app back when the drawing system
     * ends its view animation, which Robolectric does not draw: the test ends it as a frame would.
     */
    protected static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Ten moves of 80 px each carry the finger from y 10 to 810, 10 ms apart, and the finger
        // lifts at 120 ms.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 80, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 810, 0));
        assertTrue("not pulled", layout.isRefreshing());
        // A second of looper time passes and the layout is still refreshing, so it does not end by
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("not pulled", layout.isRefreshing());
        // View's protected onAnimationEnd is reached by reflection and called on the spinner's
        // circle child.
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
        // Wraps the existing callback so the window keeps its behaviour, and the returned list
        // fills and empties as modes start and end.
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

    /** The user types the text into the view's field. */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        // Idles so that work the app posts in reaction to the text has run before the next
        // assertion.
        idle();
    }

    protected static String text(Activity activity, int id) {
        // Throws when the view is missing or is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts of the dialog on top. */
    protected static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The visible texts under the view, each followed by '|'. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE is skipped with all its children; only each view's own flag
        // is checked, not its parents'.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                // Each text is followed by '|', so texts a and b read a|b| and an empty text still
                // adds a lone '|'.
                out.append(((TextView) view).getText()).append('|');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    /** The screen as a user sees it: the activity and its visible texts. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // isShown also requires every parent to be visible and attached, unlike texts(View), and a
        // hidden view ends this branch.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, and each text goes on its own indented line under the
        // activity's simple name.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
