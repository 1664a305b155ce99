/*
 * Collects a name plus an email and/or phone number for one contact, checks them as they are
 * typed, and returns that contact to the calling activity as its result. onCreate binds the views,
 * then setupCountryCodes creates the shared phoneNumber object and selects the user's country, so
 * the country code and the phone error message exist before any text is checked. Each text change
 * and each country change runs onEmailOrPhoneChanged, which keeps phoneNumber in step with the
 * phone field and enables the done button only for an acceptable combination. onDoneClick then
 * packs the inputs into a single Contact.
 */
package com.telleza.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.OnTextChanged;

import com.telleza.R;
import com.telleza.api.model.Contact;
import com.telleza.app.adapter.CountryCodeAdapter;
import com.telleza.app.model.SortableEntry;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.UiUtils;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Random;

public class InviteContactActivity extends SubscriptionActivity {

    /**
     * Shared by validation and onDoneClick: its country code comes from the spinner and its
     * national number from the phone field.
     */
    private Phonenumber.PhoneNumber phoneNumber;
    private CountryCodeAdapter countryCodeAdapter;
    /**
     * Invalid-phone message for the selected country, rebuilt whenever the country changes.
     */
    private String phoneError;

    @BindView(R.id.name)
    EditText nameInput;

    @BindView(R.id.email)
    EditText emailInput;

    @BindView(R.id.phone)
    EditText phoneInput;

    @BindView(R.id.country_code)
    Spinner countryCodeSpinner;

    @BindView(R.id.done)
    Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contact);
        ButterKnife.bind(this);
        setupCountryCodes();
        UiUtils.hideKeyboard(this);
        setTitle(getString(R.string.activity_title_invite_contact));
    }

    private void setupCountryCodes() {
        // Must exist before updatePhoneNumber runs, because that method writes the country code
        // into it.
        phoneNumber = new Phonenumber.PhoneNumber();
        String country = AppUtils.getUserCountry(application.getCurrentUser());
        countryCodeAdapter = new CountryCodeAdapter(this);
        countryCodeSpinner.setAdapter(countryCodeAdapter);
        countryCodeSpinner.setSelection(countryCodeAdapter.getPositionForCode(country));
        updatePhoneNumber();
    }

    private void updatePhoneNumber() {
        SortableEntry selectedCountry = countryCodeAdapter.getItem(countryCodeSpinner.getSelectedItemPosition());
        // The selected entry's getPosition value is what gets stored as the country calling code.
        int selectedCountryCode = selectedCountry.getPosition();
        phoneNumber.setCountryCode(selectedCountryCode);
        AppUtils.setNationalHint(phoneInput, phoneNumber);
        // Built here rather than per keystroke because the message depends only on the country.
        phoneError = AppUtils.getInvalidPhoneMessage(this, phoneNumber);
    }

    @OnItemSelected(R.id.country_code)
    void onCountryCodeClick() {
        // The same digits can be valid under one country code and invalid under another, so the
        // whole form is checked again after the country changes.
        updatePhoneNumber();
        onEmailOrPhoneChanged();
    }

    @OnTextChanged({R.id.name, R.id.email, R.id.phone})
    void onEmailOrPhoneChanged() {
        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString();
        String phone = phoneInput.getText().toString();

        // An emptied field clears the national number, so hasNationalNumber is false below and
        // onDoneClick adds no phone.
        if (!phone.isEmpty()) {
            phoneNumber.setNationalNumber(AppUtils.parseNationalNumber(phone));
        } else {
            phoneNumber.clearNationalNumber();
        }

        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phone)) {
            emailInput.setError(null);
            phoneInput.setError(null);
            doneButton.setEnabled(false);
        } else if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.setError(getString(R.string.error_invalid_email_address));
            doneButton.setEnabled(false);
        } else if (phoneNumber.hasNationalNumber() && !AppUtils.isValidNumber(phoneNumber)) {
            phoneInput.setError(phoneError);
            doneButton.setEnabled(false);
        } else if (name.length() >= 3 && name.length() <= 20) {
            emailInput.setError(null);
            phoneInput.setError(null);
            doneButton.setEnabled(true);
        } else {
            nameInput.setError(getString(R.string.error_invalid_contact_name));
            doneButton.setEnabled(false);
        }
    }

    @OnClick(R.id.done)
    void onDoneClick() {
        Contact contact = new Contact();
        // The id is "C" followed by a random number from 0 to 999.
        contact.setId("C" + new Random().nextInt(1000));
        contact.setName(nameInput.getText().toString());

        if (!TextUtils.isEmpty(emailInput.getText())) {
            contact.getEmails().add(emailInput.getText().toString());
        }

        if (phoneNumber.hasNationalNumber()) {
            // Stored in E.164 form, built from the spinner's country code and the parsed national
            // digits.
            contact.getPhones().add(AppUtils.formatE164(phoneNumber));
        }

        ArrayList<Contact> contacts = new ArrayList<>();
        contacts.add(contact);

        Bundle bundle = new Bundle();
        // The caller reads the result from the "contacts" key as a one-element parcelable list.
        bundle.putParcelableArrayList("contacts", contacts);

        Intent i = new Intent(this, Contact.class);
        i.putExtras(bundle);
        setResult(RESULT_OK, i);
        finish();
    }

}
