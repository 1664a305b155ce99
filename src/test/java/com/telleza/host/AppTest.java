package com.telleza.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.app.authentication.AccountSession;
import com.telleza.server.ApiServer;

import org.jdeferred.DoneCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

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

    protected ApiServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
        System.setProperty("telleza.api.url", server.baseUrl());
    }

    @After
    public void stopDevice() throws Exception {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        server.stop();
        // a click's lock-out that a failed test left behind would swallow the next test's clicks
        Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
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

    /**
     * A user who signed up on this device earlier: registered on the server through the app's UserService, and
     * the account stored by the app's AccountSession, so the next start signs in by itself. Returns the user's id.
     */
    @SuppressWarnings("unchecked")
    protected long storedAccount(String firstName, String email, String password) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<User> user = new AtomicReference<>();
        ApiServices.getInstance(context).getUploadService().register(firstName, "Lima", null, email, password)
                .done(new DoneCallback<User>() {
                    public void onDone(User result) {
                        user.set(result);
                    }
                });
        waitFor(() -> user.get() != null);
        AccountSession.getInstance(context).createAccount("EMAIL", email, password);
        return user.get().getId();
    }

    /** Launches a screen as the launcher or another screen would, with its intent. */
    protected <A extends Activity> A launch(Class<A> type, Intent intent) {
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
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no screen was started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        return launch(type, intent);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run until the condition holds (answers of the server come through it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(10);
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The screen as a user sees it: the activity and its visible texts. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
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
