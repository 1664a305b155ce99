/*
 * Runs the welcome screen: a six-page feature tour above a panel where the user chooses email or
 * phone, then enters and validates that value. ButterKnife.bind in onCreate wires the view fields
 * and handlers. After that, initLoginForms disables both continue buttons and primes phoneNumber
 * with the default country. Each text or country change re-validates the input and toggles the
 * matching button. A continue click looks the user up through the API and passes the result to
 * launchAuthActivity, which opens sign-up or login; onActivityResult hands that flow's outcome to
 * setPendingResult.
 */
package com.telleza.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.OnTextChanged;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.User;
import com.telleza.api.task.TaskState;
import com.telleza.app.adapter.CountryCodeAdapter;
import com.telleza.app.authentication.AuthActivity;
import com.telleza.app.fragment.TourFragment;
import com.telleza.app.model.SortableEntry;
import com.telleza.app.util.AnalyticsTracker;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.UiUtils;
import com.google.i18n.phonenumbers.Phonenumber;
import com.viewpagerindicator.CirclePageIndicator;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


public class WelcomeActivity extends AuthActivity {

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    @BindView(R.id.root)
    View rootView;

    @BindView(R.id.tour_pager)
    ViewPager tourPager;

    @BindView(R.id.tour_indicator)
    CirclePageIndicator tourIndicator;

    @BindView(R.id.choose_login)
    View chooseLogin;

    @BindView(R.id.email_login)
    View emailLogin;

    @BindView(R.id.phone_login)
    View phoneLogin;

    @BindView(R.id.email)
    EditText emailInput;

    @BindView(R.id.phone)
    EditText phoneInput;

    @BindView(R.id.country_code)
    Spinner countryCodeSpinner;

    @BindView(R.id.continue_with_email)
    Button continueWithEmailButton;

    @BindView(R.id.continue_with_phone)
    Button continueWithPhoneButton;

    /**
     * Kept so the anonymous progress callbacks can pass this activity to the progress dialog.
     */
    private WelcomeActivity activity;
    /**
     * A single object for the whole screen: updatePhoneNumber sets its country code and
     * onPhoneChanged its national number, and formatE164 later reads both when the user continues.
     */
    private Phonenumber.PhoneNumber phoneNumber;
    /**
     * The invalid-number message for the selected country; it is recomputed only when the country
     * changes, not on every keystroke.
     */
    private String phoneError;
    private CountryCodeAdapter countryCodeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Binding must come first, because initLoginForms and initTour use the bound views and
        // binding also attaches the text and selection handlers.
        ButterKnife.bind(this);
        activity = this;
        initLoginForms();
        initTour();
    }

    private void initLoginForms() {
        phoneNumber = new Phonenumber.PhoneNumber();
        setEmailLoginEnabled(false);
        setPhoneLoginEnabled(false);
        countryCodeAdapter = new CountryCodeAdapter(this, R.layout.spinner_large);
        countryCodeSpinner.setAdapter(countryCodeAdapter);
        // The default country is selected before updatePhoneNumber, because that method reads the
        // spinner's selected position.
        countryCodeSpinner.setSelection(countryCodeAdapter.getDefaultPosition());
        updatePhoneNumber();
    }

    private void initTour() {
        final float density = getResources().getDisplayMetrics().density;
        final TourPagerAdapter adapter = new TourPagerAdapter(getSupportFragmentManager());
        // A limit equal to the page count keeps all six tour fragments alive instead of recreating
        // them while swiping.
        tourPager.setOffscreenPageLimit(adapter.getCount());
        tourPager.setAdapter(adapter);
        tourIndicator.setViewPager(tourPager);
        // Sizes are in dp scaled to pixels; for example, at density 2.0 the dots get a 12 px
        // radius and a 2 px outline.
        tourIndicator.setRadius(6 * density);
        tourIndicator.setStrokeColor(Color.WHITE);
        tourIndicator.setStrokeWidth(1 * density);
        tourIndicator.setFillColor(Color.WHITE);
        tourIndicator.setCentered(true);
    }

    @OnItemSelected(R.id.country_code)
    void onCountryCodeClick() {
        updatePhoneNumber();
        // Validity depends on the country code, so the text already typed is re-checked against
        // the newly selected country and the button and error update without further typing.
        onPhoneChanged(phoneInput.getText());
    }

    private void updatePhoneNumber() {
        SortableEntry country = countryCodeAdapter.getItem(countryCodeSpinner.getSelectedItemPosition());
        // The selected entry's getPosition value is what this code uses as the country code.
        phoneNumber.setCountryCode(country.getPosition());
        AppUtils.setNationalHint(phoneInput, phoneNumber);
        phoneError = AppUtils.getInvalidPhoneMessage(this, phoneNumber);
    }

    @OnTextChanged(R.id.email)
    void onEmailChanged(CharSequence value) {
        // An empty field clears the error rather than flagging it, so the user is not told the
        // address is invalid before typing anything.
        if (value.toString().isEmpty()) {
            emailInput.setError(null);
            setEmailLoginEnabled(false);
        } else if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            emailInput.setError(null);
            setEmailLoginEnabled(true);
        } else {
            emailInput.setError(getString(R.string.error_invalid_email_address));
            setEmailLoginEnabled(false);
        }
    }

    @OnTextChanged(R.id.phone)
    void onPhoneChanged(CharSequence value) {
        if (TextUtils.isEmpty(value)) {
            // Clearing the national number stops a value from earlier typing from staying in
            // phoneNumber once the field is emptied.
            phoneNumber.clearNationalNumber();
            phoneInput.setError(null);
            setPhoneLoginEnabled(false);
        } else {
            long phone = AppUtils.parseNationalNumber(value.toString());
            phoneNumber.setNationalNumber(phone);
            // The check uses the country code and the national number together, so the same digits
            // can pass or fail depending on the spinner.
            if (AppUtils.isValidNumber(phoneNumber)) {
                phoneInput.setError(null);
                setPhoneLoginEnabled(true);
            } else {
                phoneInput.setError(phoneError);
                setPhoneLoginEnabled(false);
            }
        }
    }

    private void setEmailLoginEnabled(boolean enabled) {
        // Both flags are set so the button neither looks active nor responds to taps while the
        // input is invalid.
        continueWithEmailButton.setEnabled(enabled);
        continueWithEmailButton.setClickable(enabled);
    }

    private void setPhoneLoginEnabled(boolean enabled) {
        continueWithPhoneButton.setEnabled(enabled);
        continueWithPhoneButton.setClickable(enabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(this, this);
    }

    @OnClick(R.id.enter_email)
    void onEnterEmailClick() {
        chooseLogin.setVisibility(View.GONE);
        emailLogin.setVisibility(View.VISIBLE);
        UiUtils.showKeyboard(this, emailInput);
    }

    @OnClick(R.id.enter_phone)
    void onEnterPhoneClick() {
        chooseLogin.setVisibility(View.GONE);
        phoneLogin.setVisibility(View.VISIBLE);
        UiUtils.showKeyboard(this, phoneInput);
    }

    @OnClick(R.id.continue_with_email)
    void onContinueWithEmailClick() {
        // The text is read at click time; the button is only enabled while onEmailChanged accepts
        // the current text.
        final String email = emailInput.getText().toString();
        apiClient.getUserService().findByEmail(email)
                .done(new DoneCallback<User>() {
                    @Override
                    public void onDone(User user) {
                        launchAuthActivity(user, "EMAIL", email);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override public void onFail(APIException error) {
                        Log.e(TAG, "Error searching user by email", error);
                        UiUtils.showError(rootView, error, getString(R.string.activity_welcome_message_error_searching_for_email));
                    }
                }).progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState value) {
                        // The dialog is keyed by TAG, so the PROCESSED branch dismisses the same
                        // dialog the PENDING branch opened.
                        if (TaskState.PENDING.equals(value)) {
                            UiUtils.showProgressDialog(TAG, activity, R.string.dialog_wait_a_moment);
                        } else if (TaskState.PROCESSED.equals(value)) {
                            UiUtils.dismissProgressDialog(TAG);
                        }
                    }
                });
    }

    @OnClick(R.id.continue_with_phone)
    void onContinueWithPhoneClick() {
        // The number is sent in E.164 form, and that same string becomes AUTH_VALUE for the next
        // screen.
        final String phone = AppUtils.formatE164(phoneNumber);
        apiClient.getUserService().findByPhone(phone)
                .done(new DoneCallback<User>() {
                    @Override
                    public void onDone(User user) {
                        launchAuthActivity(user, "PHONE", phone);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override public void onFail(APIException error) {
                        Log.e(TAG, "Error searching user by phone", error);
                        UiUtils.showError(rootView, error, getString(R.string.activity_welcome_message_error_searching_for_phone));
                    }
                }).progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState value) {
                        if (TaskState.PENDING.equals(value)) {
                            UiUtils.showProgressDialog(TAG, activity, R.string.dialog_wait_a_moment);
                        } else if (TaskState.PROCESSED.equals(value)) {
                            UiUtils.dismissProgressDialog(TAG);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // A hidden chooser means an email or phone form is showing, so back returns to the chooser
        // by hiding both forms instead of leaving the screen.
        if (chooseLogin.getVisibility() == View.GONE) {
            emailLogin.setVisibility(View.GONE);
            phoneLogin.setVisibility(View.GONE);
            chooseLogin.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the sign-up / login flow; results 10 and 11 both end this screen
        if (requestCode == 1) {
            if (resultCode == 10) {
                setPendingResult(data.getExtras());
                finish();
            } else if (resultCode == 11) {
                setPendingResult(null);
                finish();
            }
        }
    }

    private void launchAuthActivity(User user, String type, String value) {
        // A null user means the search matched no account, so sign-up opens; otherwise the user is
        // stored in the application before login opens, and both use request code 1.
        if (user == null) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("AUTH_TYPE", type);
            intent.putExtra("AUTH_VALUE", value);
            startActivityForResult(intent, 1);
        } else {
            application.putUser(user);
            Intent intent = new Intent(this, LoginActivity.class);
            // Only the login path sends AUTH_ID; both paths send AUTH_TYPE as EMAIL or PHONE and
            // AUTH_VALUE as the string that was searched.
            intent.putExtra("AUTH_ID", user.getId());
            intent.putExtra("AUTH_TYPE", type);
            intent.putExtra("AUTH_VALUE", value);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Serves six fixed tour pages; each page's text comes from titleIds and descriptionIds at the
     * same index.
     */
    private class TourPagerAdapter extends FragmentPagerAdapter {

        private int[] titleIds = new int[]{
                R.string.activity_welcome_tour_first_feature_name,
                R.string.activity_welcome_tour_second_feature_name,
                R.string.activity_welcome_tour_third_feature_name,
                R.string.activity_welcome_tour_fourth_feature_name,
                R.string.activity_welcome_tour_fifth_feature_name,
                R.string.activity_welcome_tour_sixth_feature_name
        };

        private int[] descriptionIds = new int[]{
                R.string.activity_welcome_tour_first_feature_description,
                R.string.activity_welcome_tour_second_feature_description,
                R.string.activity_welcome_tour_third_feature_description,
                R.string.activity_welcome_tour_fourth_feature_description,
                R.string.activity_welcome_tour_fifth_feature_description,
                R.string.activity_welcome_tour_sixth_feature_description
        };

        private String[] pageTitles = new String[]{"-", "-", "-", "-", "-", "-"};
        /**
         * Field initializers run in declaration order, so titleIds and descriptionIds must stay
         * above this array or createTourFragment would read null arrays; all six fragments are
         * built when the adapter is constructed.
         */
        private Fragment[] fragments = new Fragment[]{
                createTourFragment(0),
                createTourFragment(1),
                createTourFragment(2),
                createTourFragment(3),
                createTourFragment(4),
                createTourFragment(5)
        };

        public TourPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a prebuilt fragment; position must lie from 0 to 5, matching getCount.
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        private Fragment createTourFragment(int position) {
            Bundle bundle = new Bundle();
            // getString resolves through the enclosing activity, and TITLE and DESCRIPTION are the
            // argument keys the TourFragment receives.
            bundle.putString("TITLE", getString(titleIds[position]));
            bundle.putString("DESCRIPTION", getString(descriptionIds[position]));
            TourFragment f = new TourFragment();
            f.setArguments(bundle);
            return f;
        }
    }
}
