/*
 * Collects the remaining details for a new account after a first sign-in value arrives in the
 * AUTH_TYPE and AUTH_VALUE extras, verifies a phone through PhoneVerificationActivity, then
 * registers and logs in. Under EMAIL auth the user types a phone number with a country code.
 * Otherwise the given phone goes to verification at once and an email field is shown. Text-change
 * handlers enable sign-up only when all five validators pass. phoneVerified and phoneDeclined, set
 * from the verification result, decide whether onSignUpClick verifies first or calls
 * createAccount, which chains register into loginWithCredentials.
 */
package com.telleza.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.telleza.app.authentication.AccountSession;
import com.telleza.app.model.SortableEntry;
import com.telleza.app.util.AnalyticsTracker;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.UiUtils;
import com.google.i18n.phonenumbers.Phonenumber;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;


public class SignUpActivity extends SubscriptionActivity {
    private static final String TAG = SignUpActivity.class.getSimpleName();

    @BindView(R.id.root) View rootView;
    @BindView(R.id.email) EditText emailInput;
    @BindView(R.id.phone_number) View phoneNumberView;
    @BindView(R.id.country_code) Spinner countryCodeSpinner;
    @BindView(R.id.phone) EditText phoneInput;
    @BindView(R.id.first_name) EditText firstNameInput;
    @BindView(R.id.last_name) EditText lastNameInput;
    @BindView(R.id.password) EditText passwordInput;
    @BindView(R.id.sign_up) Button signupButton;

    /**
     * Set by RESULT_OK from verification and reset on every phone edit, so any change after
     * verifying requires verifying again.
     */
    private boolean phoneVerified;
    /**
     * Set by verification result code 92 and never cleared. Once set, getPhone returns null under
     * PHONE auth, the phone validator always passes, and createAccount logs in with the typed
     * email.
     */
    private boolean phoneDeclined;
    /**
     * Message for the selected country, recomputed on each country change and shown whenever
     * isPhoneValid fails.
     */
    private String phoneError;

    /**
     * Holds this activity for the anonymous promise callbacks in createAccount.
     */
    private SignUpActivity activity;
    /**
     * Accumulates the country code from the spinner and the national number from the phone field;
     * getPhone formats it as E.164 for non-PHONE auth.
     */
    private Phonenumber.PhoneNumber phoneNumberBuilder;
    private CountryCodeAdapter countryCodeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        ButterKnife.bind(this);

        activity = this;

        setupInputs();
    }

    /**
     * Sets up the phone or email input. Sign-up stays disabled until every validator passes.
     */
    private void setupInputs() {
        phoneNumberBuilder = new Phonenumber.PhoneNumber();
        // EMAIL auth already supplies the email, so the phone form with country picker is shown.
        // For any other type the phone from getPhone (AUTH_VALUE under PHONE auth) is sent for
        // verification immediately and the email field is offered.
        if (isAuthType("EMAIL")) {
            phoneNumberView.setVisibility(View.VISIBLE);
            countryCodeAdapter = new CountryCodeAdapter(this, R.layout.spinner_white_large);
            countryCodeSpinner.setAdapter(countryCodeAdapter);
            countryCodeSpinner.setSelection(countryCodeAdapter.getDefaultPosition());
            // Runs once here so the hint and phoneError match the default country before any
            // input.
            updatePhoneFormatting();
        } else {
            launchPhoneVerification(getPhone());
            emailInput.setVisibility(View.VISIBLE);
        }
        setSignUpEnabled(false);
    }

    private void updatePhoneFormatting() {
        int position = countryCodeSpinner.getSelectedItemPosition();
        SortableEntry country = countryCodeAdapter.getItem(position);
        // The selected entry's getPosition() value is used as the numeric country code.
        phoneNumberBuilder.setCountryCode(country.getPosition());
        AppUtils.setNationalHint(phoneInput, phoneNumberBuilder);
        // Cached here and shown by onPhoneChanged whenever the number fails isPhoneValid.
        phoneError = AppUtils.getInvalidPhoneMessage(this, phoneNumberBuilder);
    }

    /**
     * Sets both enabled and clickable so the button neither looks nor acts active while any
     * validator fails.
     */
    private void setSignUpEnabled(boolean enabled) {
        signupButton.setEnabled(enabled);
        signupButton.setClickable(enabled);
    }

    private boolean isAuthType(String type) {
        return getIntent().getStringExtra("AUTH_TYPE").equals(type);
    }

    private boolean isNotAuthType(String type) {
        return !isAuthType(type);
    }

    /**
     * Under PHONE auth, returns AUTH_VALUE, or null once the phone was declined. For any other
     * auth type, returns the E.164 form of phoneNumberBuilder, so the typed number only matters
     * when the user did not sign in by phone.
     */
    private String getPhone() {
        String phone = null;
        if (!isAuthType("PHONE") || !phoneDeclined) {
            phone = getIntent().getStringExtra("AUTH_VALUE");
            if (!isAuthType("PHONE")) {
                phone = AppUtils.formatE164(phoneNumberBuilder);
            }
        }
        return phone;
    }

    /**
     * Under EMAIL auth the email is the AUTH_VALUE extra; otherwise it is whatever is in the email
     * field, which may be empty.
     */
    private String getEmail() {
        String email = getIntent().getStringExtra("AUTH_VALUE");
        if (!isAuthType("EMAIL")) {
            email = emailInput.getText().toString();
        }
        return email;
    }

    private boolean isFirstNameValid() {
        String firstName = firstNameInput.getText().toString();
        // Accepts 3 to 20 characters: "Al" fails, "Ann" passes, and a 21-character name fails.
        return !TextUtils.isEmpty(firstName) && firstName.length() >= 3 && firstName.length() <= 20;
    }

    @OnTextChanged(R.id.first_name)
    void onFirstNameChanged() {
        if (!isFirstNameValid()) {
            firstNameInput.setError(getString(R.string.error_invalid_name));
        } else {
            firstNameInput.setError(null);
        }
    }

    private boolean isLastNameValid() {
        String lastName = lastNameInput.getText().toString();
        // The last name is optional: empty passes; otherwise the same 3 to 20 character bounds as
        // the first name apply.
        return TextUtils.isEmpty(lastName) || (lastName.length() >= 3 && lastName.length() <= 20);
    }

    @OnTextChanged(R.id.last_name)
    void onLastNameChanged() {
        if (!isLastNameValid()) {
            lastNameInput.setError(getString(R.string.error_invalid_name));
        } else {
            lastNameInput.setError(null);
        }
    }

    private boolean isEmailValid() {
        String email = getEmail();
        // An email matching Patterns.EMAIL_ADDRESS is required under EMAIL auth (the auth value
        // itself) and under PHONE auth after a decline. Otherwise an empty field passes and a
        // non-empty one must match. Example: under PHONE auth an empty field passes, but after a
        // decline the same empty field fails the first clause.
        return (!isAuthType("PHONE") || !phoneDeclined || Patterns.EMAIL_ADDRESS.matcher(email).matches()) &&
                ((isNotAuthType("EMAIL") && TextUtils.isEmpty(email)) ||
                (Patterns.EMAIL_ADDRESS.matcher(email).matches()));
    }

    @OnTextChanged(R.id.email)
    void onEmailChanged() {
        if (!isEmailValid()) {
            emailInput.setError(getString(R.string.error_invalid_email_address));
        } else {
            emailInput.setError(null);
        }
    }

    private boolean isPhoneValid() {
        String phone = getPhone();
        // Passes when the phone was declined, when AppUtils.isValidPhone accepts it, or when auth
        // is not PHONE and getPhone is empty. Under PHONE auth the AUTH_VALUE number must itself
        // be valid until declined.
        return (isNotAuthType("PHONE") && TextUtils.isEmpty(phone)) || phoneDeclined || AppUtils.isValidPhone(phone);
    }

    @OnTextChanged(R.id.phone)
    void onPhoneChanged(CharSequence text) {
        // A changed number has not been verified.
        phoneVerified = false;
        // An empty field clears the national number so getPhone stops formatting a stale number.
        if (!TextUtils.isEmpty(text)) {
            long phone = AppUtils.parseNationalNumber(text.toString());
            phoneNumberBuilder.setNationalNumber(phone);
        } else {
            phoneNumberBuilder.clearNationalNumber();
        }

        if (!isPhoneValid()) {
            phoneInput.setError(phoneError);
        } else {
            phoneInput.setError(null);
        }
    }

    private boolean isPasswordValid() {
        String password = passwordInput.getText().toString();
        return !TextUtils.isEmpty(password) && password.length() >= 4;
    }

    @OnTextChanged(R.id.password)
    void onPasswordChanged() {
        if (!isPasswordValid()) {
            passwordInput.setError(getString(R.string.error_invalid_password));
        } else {
            passwordInput.setError(null);
        }
    }

    /**
     * Bound to all five fields alongside their own handlers, so each edit recomputes the button
     * state from every validator, not just the edited field.
     */
    @OnTextChanged({R.id.first_name, R.id.last_name, R.id.phone, R.id.email, R.id.password})
    void onInputChanged() {
        if (isFirstNameValid() && isLastNameValid() && isPasswordValid() && isEmailValid() && isPhoneValid()) {
            setSignUpEnabled(true);
        } else {
            setSignUpEnabled(false);
        }
    }

    @OnItemSelected(R.id.country_code)
    void onCountryCodeClick() {
        // Order matters: updatePhoneFormatting sets the new country code and phoneError before
        // onPhoneChanged re-parses the text and shows that error, and only then is the button
        // state recomputed. onPhoneChanged also clears phoneVerified, so a number verified under
        // one country must be verified again.
        updatePhoneFormatting();
        onPhoneChanged(phoneInput.getText());
        onInputChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9 is the request code of the phone verification screen
        if (requestCode == 9) {
            switch (resultCode) {
                // Outside PHONE auth sign-up resumes: onSignUpClick now sees phoneVerified and
                // calls createAccount.
                case Activity.RESULT_OK:
                    phoneVerified = true;
                    if (isNotAuthType("PHONE")) {
                        onSignUpClick();
                    }
                    break;
                // Cancelling closes sign-up only under PHONE auth; otherwise the form stays open.
                case Activity.RESULT_CANCELED:
                    if (isAuthType("PHONE")) {
                        finish();
                    }
                    break;
                // Under PHONE auth this code also closes sign-up; otherwise the keyboard opens on
                // the phone field so the number can be edited.
                case 91:
                    if (isNotAuthType("PHONE")) {
                        UiUtils.showKeyboard(this, phoneInput);
                    } else {
                        finish();
                    }
                    break;
                // Outside PHONE auth, the phone field is cleared and onSignUpClick proceeds to
                // createAccount because phoneDeclined is now set. Under PHONE auth the email field
                // gets the email hint, since isEmailValid now requires an address.
                case 92:
                    phoneDeclined = true;
                    if (isNotAuthType("PHONE")) {
                        phoneInput.setText("");
                        onSignUpClick();
                    } else {
                        emailInput.setHint(getString(R.string.email));
                    }
                    break;
            }
        }
    }

    @OnClick(R.id.sign_up)
    void onSignUpClick() {
        String phone = getPhone();
        if (!TextUtils.isEmpty(phone) && !phoneVerified && !phoneDeclined) {
            launchPhoneVerification(phone);
        } else {
            createAccount();
        }
    }

    /**
     * Request code 9 is what onActivityResult checks to pick up this screen's result; the number
     * travels as the PHONE extra.
     */
    private void launchPhoneVerification(String phone) {
        Intent intent = new Intent(this, PhoneVerificationActivity.class);
        intent.putExtra("PHONE", phone);
        intent.putExtra("SIGNUP", true);
        startActivityForResult(intent, 9);
    }

    /**
     * Disables the button while the request runs; both the done and fail callbacks dismiss the
     * dialog keyed by TAG and re-enable it.
     */
    private void createAccount() {
        UiUtils.hideKeyboard(this);
        UiUtils.showProgressDialog(TAG, activity, R.string.dialog_wait_a_moment);
        signupButton.setEnabled(false);

        // After a decline, the login pair becomes EMAIL and the typed email; otherwise the
        // original extras are reused for logging in.
        final String authType = phoneDeclined ? "EMAIL" : getIntent().getStringExtra("AUTH_TYPE");
        final String authValue = phoneDeclined ? emailInput.getText().toString() : getIntent().getStringExtra("AUTH_VALUE");
        final String password = passwordInput.getText().toString();
        final String firstName = firstNameInput.getText().toString();
        // Empty optional values go to register as null rather than empty strings: the last name
        // here, and the email and phone below.
        final String lastName = !TextUtils.isEmpty(lastNameInput.getText()) ? lastNameInput.getText().toString() : null;
        final String email = getEmail();
        final String phone = getPhone();
        String userEmail = TextUtils.isEmpty(email) ? null : email;
        String userPhone = TextUtils.isEmpty(phone) ? null : phone;
        apiClient.getUserService().register(firstName, lastName, userPhone, userEmail, password)
                .then( new DonePipe<User, User, APIException, TaskState>() {
                    @Override
                    public Promise<User, APIException, TaskState> pipeDone(User user) {
                        return AccountSession.getInstance(activity).loginWithCredentials(activity, authValue, password);
                    }
                })
                .done(new DoneCallback<User>() {
                    @Override
                    public void onDone(User user) {
                        AnalyticsTracker.trackSignup(activity);
                        // Hands the credentials back to the caller with result code 10 before
                        // finishing.
                        Intent data = AccountSession.buildLoginIntent(authType, authValue, password);
                        setResult(10, data);
                        finish();
                        UiUtils.dismissProgressDialog(TAG);
                        signupButton.setEnabled(true);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException error) {
                        UiUtils.dismissProgressDialog(TAG);
                        signupButton.setEnabled(true);
                        Log.e(TAG, "Error creating user account", error);
                        // A duplicate user is reported on the field the user typed: under EMAIL
                        // auth the email came from the extras, so the phone field gets the error;
                        // otherwise the email field does.
                        switch (error.getKey()) {
                            case "user.alreadyExists":
                                if (isAuthType("EMAIL")) {
                                    phoneInput.setError(getString(R.string.message_user_with_phone_already_exists));
                                    phoneInput.requestFocus();
                                } else {
                                    emailInput.setError(getString(R.string.message_user_with_email_already_exists));
                                    emailInput.requestFocus();
                                }
                                break;
                            // Any other error key shows a generic account-creation message on the
                            // root view.
                            default:
                                UiUtils.showError(rootView, error, getString(R.string.activity_signup_message_error_creating_your_account));
                                break;
                        }
                    }
                });
    }

}
