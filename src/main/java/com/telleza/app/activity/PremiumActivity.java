/*
 * Shows either a premium sales screen or an already-premium panel, and runs a subscription
 * purchase through billingProcessor2. onCreate calls refreshPremiumState. It closes the screen
 * when there is no current user, and shows the already-premium panel when the user is premium or
 * the pending_subscription preference exists. Otherwise it builds the five-page tour and creates
 * billingProcessor2 in initBilling. The b() callback fills in prices, and a(String, i) passes a
 * checked purchase to recordSubscription, which reports it to the API and falls back to setting
 * pending_subscription when the report fails.
 */
package com.telleza.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.b.a.a.a.c_2;
import com.b.a.a.a.f;
import com.b.a.a.a.h;
import com.b.a.a.a.i;
import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.User;
import com.telleza.api.task.TaskState;
import com.telleza.app.fragment.TourFragment;
import com.telleza.app.util.AnalyticsTracker;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.UserIdCodec;
import com.rey.material.widget.ProgressView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Date;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


public class PremiumActivity extends SubscriptionActivity implements c_2.b_2 {
    private final static String TAG = PremiumActivity.class.getSimpleName();

    @BindView(R.id.root) View rootView;
    @BindView(R.id.premium_intro) View premiumIntroView;
    @BindView(R.id.tour_pager) ViewPager tourPager;
    @BindView(R.id.tour_indicator) CirclePageIndicator tourIndicator;
    @BindView(R.id.progress_view) ProgressView progressView;

    @BindView(R.id.subscription_options) View subscriptionOptionsView;
    @BindView(R.id.monthly_option) RadioButton monthlyRadioButton;
    @BindView(R.id.annually_option) RadioButton annuallyRadioButton;
    @BindView(R.id.subscribe) Button subscribeButton;

    @BindView(R.id.already_premium) View alreadyPremiumView;

    /**
     * Created only on the non-premium path through initBilling and left null otherwise, which is
     * why onActivityResult and onDestroy check it before use.
     */
    private c_2 billingProcessor2;
    /**
     * Default shared preferences: they hold the pending_subscription flag read by
     * refreshPremiumState and the last_subscription_check timestamp written by recordSubscription.
     */
    private SharedPreferences preferences;

    /**
     * Holds this activity for the anonymous promise callbacks in recordSubscription, where a bare
     * this would refer to the callback object.
     */
    private PremiumActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        ButterKnife.bind(this);

        activity = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run after ButterKnife.bind because its display branches set visibility on bound
        // views; finish() inside it does not return from onCreate, so the keyboard and title lines
        // still run.
        refreshPremiumState();
        UiUtils.hideKeyboard(this);

        setTitle(getString(R.string.activity_title_premium));
    }

    private void refreshPremiumState() {
        User user = application.getCurrentUser();
        if (user == null) {
            finish();
        } else if (user.isPremium() || preferences.contains("pending_subscription")) {
            premiumIntroView.setVisibility(View.GONE);
            alreadyPremiumView.setVisibility(View.VISIBLE);
        } else {
            // Tour and billing are set up only on this path, so billingProcessor2 stays null for
            // premium users.
            setupTour();
            premiumIntroView.setVisibility(View.VISIBLE);
            alreadyPremiumView.setVisibility(View.GONE);
            initBilling();
        }
    }

    private void setupTour() {
        float density = getResources().getDisplayMetrics().density;
        TourPagerAdapter pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
        // The limit equals the page count (five), so every TourFragment the adapter holds stays
        // attached while swiping.
        tourPager.setOffscreenPageLimit(pagerAdapter.getCount());
        tourPager.setAdapter(pagerAdapter);
        tourIndicator.setViewPager(tourPager);
        // Sizes are dp scaled to pixels: at density 2.0 the dot radius is 12 px and the stroke 2
        // px.
        tourIndicator.setRadius(6 * density);
        tourIndicator.setStrokeColor(Color.WHITE);
        tourIndicator.setStrokeWidth(1 * density);
        tourIndicator.setFillColor(Color.WHITE);
        tourIndicator.setCentered(true);
    }

    private void initBilling() {
        // When c_2.a(this) is false the screen logs and closes, leaving billingProcessor2 null.
        if (!c_2.a(this)) {
            Log.i(TAG, "Billing service is unavailable");
            finish();
        } else {
            // This progress is hidden again in updatePrices, which runs only from the b()
            // callback.
            UiUtils.showProgress(rootView);
            billingProcessor2 = new c_2(this, UserIdCodec.getKey(), this);
        }
    }

    /**
     * Reveals the plan choices and subscribe button, then formats each product's h value into its
     * radio button label.
     */
    private void updatePrices() {
        UiUtils.hideProgress(rootView);
        progressView.setVisibility(View.GONE);
        subscriptionOptionsView.setVisibility(View.VISIBLE);
        subscribeButton.setVisibility(View.VISIBLE);
        h monthlyProduct = billingProcessor2.c("premium_monthly_001");
        h annualProduct = billingProcessor2.c("premium_annually_001");
        // Labels change only when both products resolve; if either is null, both radio buttons
        // keep their layout text.
        if (monthlyProduct != null && annualProduct != null) {
            monthlyRadioButton.setText(getString(R.string.activity_premium_purchase_monthly, monthlyProduct.h));
            annuallyRadioButton.setText(getString(R.string.activity_premium_purchase_annually, annualProduct.h));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to billingProcessor2 so it can see the outcome of flows it started,
        // and skips this when billing was never created.
        if (billingProcessor2 != null) {
            billingProcessor2.a(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases billingProcessor2 through c() only if it was created.
        if (billingProcessor2 != null) {
            billingProcessor2.c();
        }
    }

    @OnClick(R.id.subscribe)
    void onSubscribeMonthlyClick() {
        if (monthlyRadioButton.isChecked()) {
            billingProcessor2.a(this, "premium_monthly_001", UserIdCodec.encodeUserId(application.getCurrentUser()));
        } else {
            billingProcessor2.a(this, "premium_annually_001", UserIdCodec.encodeUserId(application.getCurrentUser()));
        }
    }

    @OnClick(R.id.manage_subscription)
    void onManageSubscriptionClick() {
        // Opens the store account page through whatever app handles a VIEW intent for that URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/account"));
        startActivity(intent);
    }


    @Override
    public void a() {}

    /**
     * Prices appear only once this callback arrives, so the progress started in initBilling stays
     * until then.
     */
    @Override
    public void b() {
        updatePrices();
    }

    @Override
    public void a(int errorCode, Throwable error) {}

    /**
     * Records a subscription only when three checks pass: the product id is one of the two plan
     * ids, transaction.e.c.e equals f.PurchasedSuccessfully, and billingProcessor2.a(transaction)
     * returns true. Any other product or state is ignored.
     */
    @Override
    public void a(String productId, i transaction) {
        boolean subscribed = "premium_monthly_001".equals(productId) || "premium_annually_001".equals(productId);
        if (subscribed && f.PurchasedSuccessfully.equals(transaction.e.c.e)) {
            if (billingProcessor2.a(transaction)) {
                // The three transaction fields are passed in recordSubscription's parameter order:
                // product id, purchase token, order id.
                recordSubscription(
                        transaction.e.c.c,
                        transaction.e.c.g,
                        transaction.e.c.a
                );
            }
        }
    }

    /**
     * Updates the screen before the API call returns: the timestamp and the already-premium panel
     * are set at once. The server response only decides between marking the application premium
     * and setting pending_subscription.
     */
    private void recordSubscription(String productId, String purchaseToken, String orderId) {
        // Stored as milliseconds since the epoch.
        preferences.edit().putLong("last_subscription_check", new Date().getTime()).apply();
        premiumIntroView.setVisibility(View.GONE);
        alreadyPremiumView.setVisibility(View.VISIBLE);
        apiClient.getUserService().subscribePremium(productId, purchaseToken, orderId)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        // Only a confirmed server response marks the application premium and sends
                        // the analytics event.
                        application.setPremium(true);
                        AnalyticsTracker.trackPremium(activity);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error subscribing premium", exception);
                        // Sets the flag that refreshPremiumState treats as premium, so the
                        // purchase options stay hidden on the next visit even though the report
                        // failed.
                        preferences.edit().putBoolean("pending_subscription", true).apply();
                    }
                })
                .progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState state) {
                        // The wait dialog is keyed by TAG, so the PROCESSED branch dismisses the
                        // same dialog that PENDING showed.
                        if (TaskState.PENDING.equals(state)) {
                            UiUtils.showProgressDialog(TAG, PremiumActivity.this, R.string.dialog_wait_a_moment);
                        } else if (TaskState.PROCESSED.equals(state)) {
                            UiUtils.dismissProgressDialog(TAG);
                        }
                    }
                });
    }

    /**
     * Serves TourFragment pages built from parallel title and description resource arrays, where
     * index i of each array belongs to page i.
     */
    private class TourPagerAdapter extends FragmentPagerAdapter {

        private int[] titleIds = {
                R.string.activity_premium_tour_first_title,
                R.string.activity_premium_tour_second_title,
                R.string.activity_premium_tour_third_title,
                R.string.activity_premium_tour_fourth_title,
                R.string.activity_premium_tour_fifth_title
        };

        private int[] descriptionIds = {
                R.string.activity_premium_tour_first_description,
                R.string.activity_premium_tour_second_description,
                R.string.activity_premium_tour_third_description,
                R.string.activity_premium_tour_fourth_description,
                R.string.activity_premium_tour_fifth_description
        };

        private String[] pageTitles = {"*", "*", "*", "*", "*"};
        /**
         * Field initializers run in declaration order, so titleIds and descriptionIds must stay
         * above this line for createPage to read them. The five pages are built once and reused by
         * every getItem call.
         */
        private Fragment[] pages = {createPage(0), createPage(1), createPage(2), createPage(3), createPage(4)};

        public TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Passes the resolved title and description strings as the TITLE and DESCRIPTION arguments
         * of a new TourFragment.
         */
        private Fragment createPage(int position) {
            Bundle arguments = new Bundle();
            arguments.putString("TITLE", getString(titleIds[position]));
            arguments.putString("DESCRIPTION", getString(descriptionIds[position]));
            TourFragment fragment = new TourFragment();
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public Fragment getItem(int position){
            return pages[position];
        }

        @Override
        public int getCount(){
            // The count comes from pages, so the title, description and pageTitles arrays must
            // have at least as many entries for every position to resolve.
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }
    }

}
