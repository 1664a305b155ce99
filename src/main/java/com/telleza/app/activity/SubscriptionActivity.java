/*
 * Reconciles the current user's premium flag on the server with the purchases reported by the
 * billing library when this screen is created. onCreate gathers the application, API and
 * preference handles. checkSubscription then uses the user's premium flag, the stored last-check
 * time and the pending_subscription key to decide whether to start billing at all. If it does,
 * startBilling builds billingProcessor with a BillingListener, whose b() callback picks a purchase
 * record and either cancels premium on the server or submits the pending purchase. Each server
 * call changes the premium flag and drops the pending key only on success.
 */
package com.telleza.app.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;

import com.b.a.a.a.c_2;
import com.b.a.a.a.f;
import com.b.a.a.a.i;
import com.c.j;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AnalyticsTracker;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.UserIdCodec;

import java.util.Date;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;


public class SubscriptionActivity extends AppCompatActivity {

    private static final String TAG = SubscriptionActivity.class.getSimpleName();

    /**
     * Holds this activity so the anonymous callbacks in BillingListener can pass it to the
     * analytics tracker.
     */
    private SubscriptionActivity activity;
    protected TellezaApplication application;
    private c_2 billingProcessor;
    protected ApiServices apiClient;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        application = AppUtils.getApp(this);
        apiClient = ApiServices.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        j.a(this);
        com.c.a.a_2.a(this);
        checkSubscription();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // billingProcessor stays null when checkSubscription started no billing or when the
        // availability check in startBilling failed, so the call is guarded.
        if (billingProcessor != null) {
            billingProcessor.c();
        }
    }

    // Premium users are re-checked at most once a day; non-premium users only while a purchase is pending
    private void checkSubscription() {
        User user = application.getCurrentUser();
        if (user != null) {
            // A missing key yields -1, which DateUtils.isToday does not count as today, so a
            // premium user with no stored check time is re-checked.
            Long lastCheck = preferences.getLong("last_subscription_check", -1);
            if (user.isPremium() && !DateUtils.isToday(lastCheck)) {
                // The time is saved before billing starts, so even if billing is unavailable or
                // fails, a premium user is not re-checked again until another day.
                preferences.edit().putLong("last_subscription_check", new Date().getTime()).apply();
                startBilling();
            } else if (!user.isPremium() && preferences.contains("pending_subscription")) {
                startBilling();
            }
        }
    }

    private void startBilling() {
        if (!c_2.a(application)) {
            Log.d(TAG, "Billing service is unavailable");
        } else {
            // The purchase decisions are made later in BillingListener.b(), not here.
            billingProcessor = new c_2(this, UserIdCodec.getKey(), new BillingListener());
        }
    }

    private class BillingListener implements c_2.b_2 {

        @Override
        public void b() {
            User user = application.getCurrentUser();
            billingProcessor.e();

            i d = null;
            // The monthly product is tested before the annual one, so when both report true the
            // monthly record is used; when neither does, d stays null.
            if (billingProcessor.b("premium_monthly_001")) {
                d = billingProcessor.e("premium_monthly_001");
            } else if (billingProcessor.b("premium_annually_001")) {
                d = billingProcessor.e("premium_annually_001");
            }

            // The two cases exclude each other: cancelling needs a premium user, submitting needs
            // a non-premium one; a premium user with a record, or a non-premium user without one,
            // changes nothing.
            if (shouldCancel(user, d)) {
                cancelSubscription();
            } else if (shouldSubmitPending(user, d)) {
                submitPendingSubscription(d);
            }
        }

        private boolean shouldCancel(User user, i d) {
            return user.isPremium() && d == null;
        }

        private boolean shouldSubmitPending(User user, i d) {
            boolean should = false;

            if (!user.isPremium() && d != null) {
                boolean isSubscription = d.e.c.h;
                boolean isPurchased = f.PurchasedSuccessfully.equals(d.e.c.e);
                // All four checks must hold, so a purchase found while the pending_subscription
                // key is absent is not submitted from here.
                if (isSubscription && isPurchased && preferences.contains("pending_subscription") && billingProcessor.a(d)) {
                    should = true;
                }
            }

            return should;
        }

        private void cancelSubscription() {
            apiClient.getUserService()
                    .cancelPremium()
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void response) {
                            application.setPremium(false);
                            // The pending key is cleared too, so the now non-premium user does not
                            // start billing again on the next onCreate.
                            preferences.edit().remove("pending_subscription").apply();
                            AnalyticsTracker.trackCancelPremium(activity);
                        }
                    }).fail(new FailCallback<APIException>() {
                        @Override
                        public void onFail(APIException e) {
                            Log.e(TAG, "Error canceling subscription", e);
                        }
                    });
        }

        private void submitPendingSubscription(i d) {
            apiClient.getUserService()
                    .subscribePremium(d.a, d.c, d.b)
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void response) {
                            application.setPremium(true);
                            // On failure the pending key stays, so while the user remains
                            // non-premium checkSubscription starts billing again on the next
                            // onCreate and the submission is retried.
                            preferences.edit().remove("pending_subscription").apply();
                            AnalyticsTracker.trackPremium(activity);
                        }
                    }).fail(new FailCallback<APIException>() {
                        @Override
                        public void onFail(APIException e) {
                            Log.e(TAG, "Error submitting pending subscription", e);
                        }
                    });
        }

        @Override
        public void a(String a, i i) {
        }

        @Override
        public void a(int a, Throwable e) {
        }

        @Override
        public void a() {
        }
    }
}
