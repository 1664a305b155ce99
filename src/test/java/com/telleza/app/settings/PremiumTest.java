/*
 * Drives the premium flow end to end. Tests sign a user in, put purchases in through bought, and
 * open screens from the drawer so that each screen runs the subscription check. They then read the
 * result in three places: the server's user, the app's current user and shared preferences. The
 * check keeps its state in two preference keys. last_subscription_check holds the time of the last
 * run, and nextDay moves it back a day so the next screen checks again. pending_subscription holds
 * a purchase the server has not yet accepted.
 */
package com.telleza.app.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;

import com.b.a.a.a.c_2;
import com.telleza.R;
import com.telleza.api.model.Circle;
import com.telleza.api.model.LocationMode;
import com.telleza.api.service.ApiServices;
import com.telleza.app.activity.GeneralSettingsActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.PremiumActivity;

import org.jdeferred.DoneCallback;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Premium and the subscription check every screen runs. The billing stand-in answers unpaid; a purchase is there
 * only when a test puts it in, as the store would after the user paid.
 */
public class PremiumTest extends SettingsFlow {
    /**
     * The same default preferences the app writes, so tests can read the check's keys and rewrite
     * them between steps.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The device's clock shows today's date: the framework's (DateUtils.isToday) starts near 1970 under Robolectric,
     * while the app's own code reads the real time (new Date()).
     */
    @Before
    public void setDeviceClock() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * Runs after every test, also a failed one, so purchases put in by one test never reach the
     * next.
     */
    @After
    public void clearStore() {
        c_2.clearPurchases();
    }

    /** The user paid in the store; registered on the server too unless the store's record has not reached it. */
    private void bought(String product, String token, boolean serverKnows) {
        // The order id is built from the token: token-1 gives order-token-1.
        c_2.registerPurchase(product, "order-" + token, token);
        // With serverKnows false the server has no record of the token, so the app's submission is
        // refused until a test registers it there.
        if (serverKnows) {
            server.registerPurchase(product, token);
        }
    }

    private static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false, and an id missing from the
        // layout throws a NullPointerException.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the premium screen from the drawer and waits until the store has answered. */
    private PremiumActivity premium(MainActivity main) throws Exception {
        PremiumActivity premium = open(main, R.id.premium, PremiumActivity.class);
        // Either button ends the wait, so paid and unpaid users both get through here and callers
        // assert which one showed.
        waitFor(() -> shown(premium, R.id.subscribe) || shown(premium, R.id.already_premium));
        return premium;
    }

    /** A day passes: the last subscription check was yesterday. */
    private void nextDay() {
        // Writes a time exactly one day back instead of removing the key, so the check sees its
        // last run as yesterday; apply() updates the in-memory value at once, so the next screen
        // reads it.
        preferences.edit().putLong("last_subscription_check", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).apply();
    }

    /** Any screen opened runs the subscription check; the store answers it on the main looper. */
    private void openAnyScreen(MainActivity main) {
        // General settings serves only as a screen to open; nothing on it is asserted by the
        // callers.
        open(main, R.id.settings, GeneralSettingsActivity.class);
    }

    @Test
    public void unpaidUserIsNotMadePremiumAndStaysBehindTheLimits() throws Exception {
        long id = storedAccount("Ana", "ana@example.com", "secret1");
        login("ana@example.com", "secret1");
        AtomicInteger created = new AtomicInteger();
        // Two circles are created before the main screen starts, so the user already has as many
        // as an unpaid user may keep.
        for (String name : new String[] {"Home", "Work"}) {
            ApiServices.getInstance(app).getCircleService().create(name, LocationMode.anytime, null, null)
                    .done(new DoneCallback<Circle>() {
                        public void onDone(Circle circle) {
                            created.incrementAndGet();
                        }
                    });
        }
        // The callbacks come through the main looper, so the count moves only while waitFor idles
        // it.
        waitFor(() -> created.get() == 2);
        MainActivity main = start();
        waitFor(() -> app.getCircles().size() == 2);

        click(main, R.id.new_circle);
        PremiumActivity premium = next(PremiumActivity.class);
        waitFor(() -> shown(premium, R.id.subscribe));
        assertFalse(shown(premium, R.id.already_premium));
        // Tapping subscribe with no purchase in the store must change nothing, even after a screen
        // has run the check.
        click(premium, R.id.subscribe);
        openAnyScreen(main);

        assertFalse(server.user(id).premium);
        assertFalse(app.getCurrentUser().isPremium());
        assertFalse(preferences.contains("pending_subscription"));
        assertTrue(shown(premium, R.id.subscribe));
        assertFalse(shown(premium, R.id.already_premium));
        // The limit still holds: another tap on new circle leads to the premium screen again.
        premium.finish();
        click(main, R.id.new_circle);
        next(PremiumActivity.class);
    }

    @Test
    public void premiumLastsUntilTheDailyCheckFindsNoPurchase() throws Exception {
        MainActivity main = signIn("ana@example.com");
        long id = app.getCurrentUser().getId();
        // Bought before the premium screen opens, so the store's answer already holds the purchase
        // when the screen asks.
        bought("premium_monthly_001", "token-1", true);
        PremiumActivity premium = premium(main);
        click(premium, R.id.subscribe);
        // The server turns premium only once the app has submitted the purchase; the local user
        // follows its answer.
        waitFor(() -> server.user(id).premium);
        assertTrue(app.getCurrentUser().isPremium());
        assertTrue(shown(premium, R.id.already_premium));
        assertFalse(shown(premium, R.id.premium_intro));
        // Only the intent's data is checked; Robolectric records the started activity without
        // running it.
        click(premium, R.id.manage_subscription);
        assertEquals("https://play.google.com/store/account", shadowOf(app).getNextStartedActivity().getDataString());

        // The next day the store still has the purchase: premium stays.
        nextDay();
        openAnyScreen(main);
        // The check ran and stamped a time of today; this needs the clock set in setDeviceClock.
        assertTrue(DateUtils.isToday(preferences.getLong("last_subscription_check", -1)));
        assertTrue(server.user(id).premium);
        assertTrue(app.getCurrentUser().isPremium());

        // The subscription ends in the store; the same day nothing is checked again.
        long checked = preferences.getLong("last_subscription_check", -1);
        c_2.clearPurchases();
        openAnyScreen(main);
        // The stamp is unchanged, which proves no check ran again on the same day, so the server
        // still holds premium.
        assertEquals(checked, preferences.getLong("last_subscription_check", -1));
        assertTrue(server.user(id).premium);

        nextDay();
        openAnyScreen(main);
        // With the stamp a day old the check runs, finds no purchase, and the server drops
        // premium.
        waitFor(() -> !server.user(id).premium);
        assertFalse(app.getCurrentUser().isPremium());
        assertTrue(shown(premium(main), R.id.subscribe));
    }

    @Test
    public void purchaseTheServerRefusedIsSubmittedByTheNextCheck() throws Exception {
        MainActivity main = signIn("ana@example.com");
        long id = app.getCurrentUser().getId();
        bought("premium_annually_001", "token-2", false);
        PremiumActivity premium = premium(main);
        // Selects the annual option so that the annual purchase put in above is the one
        // subscribed.
        click(premium, R.id.annually_option);
        click(premium, R.id.subscribe);
        // The server did not know the token, so the app keeps the purchase under
        // pending_subscription instead of granting premium.
        waitFor(() -> preferences.contains("pending_subscription"));
        assertFalse(server.user(id).premium);
        assertFalse(app.getCurrentUser().isPremium());
        // The screen shows the paid state from the store's answer, even though neither the server
        // nor the user is premium yet.
        assertTrue(shown(premium, R.id.already_premium));

        // Once the server knows the token, the next check submits the pending purchase and removes
        // the key.
        server.registerPurchase("premium_annually_001", "token-2");
        openAnyScreen(main);
        waitFor(() -> server.user(id).premium);
        assertTrue(app.getCurrentUser().isPremium());
        assertFalse(preferences.contains("pending_subscription"));
    }
}
