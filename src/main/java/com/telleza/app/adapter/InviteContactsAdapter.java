/*
 * Runs a RecyclerView list of contacts to invite, where each contact row expands into one editable
 * row per phone number and per e-mail, each with its own checkbox. onBindViewHolder builds fresh
 * phone and e-mail holders for every entry and records them in maps keyed by contact. The public
 * methods search those maps to show server results, lock finished entries and collapse rows. Local
 * validation on each edit sets error flags that hasValidationErrors reads. saveSelectedContacts
 * writes the checked, still-enabled entries back into the contacts before getContactsWithDetails
 * keeps those not left empty.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.OnTextChanged;

import com.telleza.R;
import com.telleza.api.model.Contact;
import com.telleza.api.model.User;
import com.telleza.app.model.SortableEntry;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.component.adapter.BaseListAdapter;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteContactsAdapter extends BaseListAdapter<Contact, InviteContactsAdapter.ContactHolder> {

    private ListenerContracts.ViewClickListener listener;
    /**
     * Maps each contact to the row holder showing it; onBindViewHolder keeps each holder under at
     * most one contact.
     */
    private Map<Contact, ContactHolder> holders = new HashMap<>();
    /**
     * Per-contact e-mail row holders, replaced with new lists on every bind and emptied when the
     * contact is marked done.
     */
    private Map<Contact, List<ContactEmailHolder>> emailHolders = new HashMap<>();
    private Map<Contact, List<ContactPhoneHolder>> phoneHolders = new HashMap<>();
    /**
     * Field initializers run after BaseListAdapter's constructor, so getContext() is called once
     * that has finished; this one adapter is shared by every phone spinner.
     */
    private CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(getContext(), R.layout.spinner_small);

    public InviteContactsAdapter(Context context) {
        super(context, new ArrayList<Contact>());
    }

    public void setListener(ListenerContracts.ViewClickListener listener) {
        this.listener = listener;
    }


    /**
     * Row holder for one contact; done marks a row that markContactDone collapsed, and
     * onBindViewHolder resets it.
     */
    class ContactHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.photo) ImageView photoView;
        @BindView(R.id.name) TextView nameView;
        @BindView(R.id.remove) ImageButton removeButton;
        @BindView(R.id.done_all) ImageView doneAllIcon;
        @BindView(R.id.phones) ViewGroup phonesView;
        @BindView(R.id.emails) ViewGroup emailsView;

        private boolean done;

        ContactHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Looks the contact up by the current adapter position and drops all three map entries for
         * it, so a later saveSelectedContacts empties that contact's phones and e-mails; the
         * listener then gets the view and the same position.
         */
        @OnClick(R.id.remove) void onRemoveClick(View v) {
            int position = getAdapterPosition();
            Contact contact = getItem(position);
            phoneHolders.remove(contact);
            emailHolders.remove(contact);
            holders.remove(contact);

            if (listener != null) {
                listener.onViewClick(v, position);
            }
        }

    }

    /**
     * One editable phone row. phoneNumber is the working number: its country code follows the
     * spinner and its national part follows the text. hasError is read by hasValidationErrors;
     * serverError and serverInvalid are set by the adapter only around a single validatePhone
     * call.
     */
    public class ContactPhoneHolder {
        @BindView(R.id.country_code) Spinner countryCodeSpinner;
        @BindView(R.id.phone) EditText phoneInput;
        @BindView(R.id.enabled) CheckBox enabledCheckBox;
        @BindView(R.id.done) ImageView doneIcon;

        private PhoneNumber phoneNumber;
        private boolean hasError;
        private boolean serverError;
        private boolean serverInvalid;

        /**
         * phoneNumber is assigned before setText because binding already attached the watcher, and
         * setText runs onPhoneChanged against this field. A parsed number selects its spinner
         * position and fills in the national digits. An unparsable string starts from an empty
         * number with the default country. In both cases updatePhoneNumber then takes the country
         * code from the selected spinner entry.
         */
        public ContactPhoneHolder(View view, String phoneNumberStr, User user) {
            ButterKnife.bind(this, view);
            countryCodeSpinner.setAdapter(countryCodeAdapter);
            phoneNumber = AppUtils.parsePhoneNumber(phoneNumberStr, user);
            if (phoneNumber != null) {
                int position = countryCodeAdapter.getPositionForNumber(phoneNumber);
                countryCodeSpinner.setSelection(position);
                phoneInput.setText(String.valueOf(phoneNumber.getNationalNumber()));
            } else {
                countryCodeSpinner.setSelection(countryCodeAdapter.getDefaultPosition());
                phoneNumber = new PhoneNumber();
                applyPhoneInput(null);
            }
            updatePhoneNumber();
        }

        /**
         * The selected entry's position value becomes the country code and the field hint is
         * refreshed to match; e.g. an entry with position value 1 gives country code 1.
         */
        private void updatePhoneNumber() {
            int position = countryCodeSpinner.getSelectedItemPosition();
            SortableEntry entry = countryCodeAdapter.getItem(position);
            phoneNumber.setCountryCode(entry.getPosition());
            AppUtils.setNationalHint(phoneInput, phoneNumber);
        }

        /**
         * Empty or null input clears the national part; any other text goes through
         * AppUtils.parseNationalNumber. Both paths end in validation.
         */
        private void applyPhoneInput(String s) {
            if (!TextUtils.isEmpty(s)) {
                phoneNumber.setNationalNumber(AppUtils.parseNationalNumber(s));
            } else {
                phoneNumber.clearNationalNumber();
            }
            validatePhone();
        }

        /**
         * Checks run only while the row is checked, in this order: a locally invalid number wins
         * and clears both server flags, then a server-reported invalid number, then a server
         * error, and only a clean pass clears everything. Unchecking removes the error and
         * hasError but leaves the server flags as they are.
         */
        private void validatePhone() {
            if (enabledCheckBox.isChecked()) {
                if (!AppUtils.isValidNumber(phoneNumber)) {
                    phoneInput.setError(getContext().getString(R.string.activity_invite_contacts_message_error_invalid_phone_number_fix_or_uncheck));
                    hasError = true;
                    serverInvalid = false;
                    serverError = false;
                }
                else if (serverInvalid) {
                    phoneInput.setError(getContext().getString(R.string.activity_invite_contacts_message_error_detected_invalid_phone_number_fix_or_uncheck));
                    hasError = true;
                }
                else if (serverError) {
                    phoneInput.setError(getContext().getString(R.string.activity_invite_contacts_message_error_detected_an_error_please_try_again_or_uncheck));
                    hasError = true;
                }
                else {
                    phoneInput.setError(null);
                    hasError = false;
                    serverInvalid = false;
                    serverError = false;
                }
            } else {
                phoneInput.setError(null);
                hasError = false;
            }
        }

        @SuppressWarnings("unused")
        @OnItemSelected(R.id.country_code) void onCountryCodeSelected() {
            updatePhoneNumber();
            onPhoneChanged(phoneInput.getText());
        }

        @SuppressWarnings("unused")
        @OnTextChanged(R.id.phone) void onPhoneChanged(CharSequence s) {
            applyPhoneInput(s.toString());
        }

        @SuppressWarnings("unused")
        @OnCheckedChanged(R.id.enabled) void onEnabledChanged(boolean checked) {
            phoneInput.setEnabled(checked);
            countryCodeSpinner.setEnabled(checked);
            onPhoneChanged(phoneInput.getText());
        }
    }


    /**
     * One editable e-mail row; emailError is read by hasValidationErrors, and emailDuplicate is
     * raised by revalidateEmail for one validation pass.
     */
    public class ContactEmailHolder {
        @BindView(R.id.email) EditText emailInput;
        @BindView(R.id.enabled) CheckBox enabledCheckBox;
        @BindView(R.id.done) ImageView doneIcon;

        private boolean emailError;
        private boolean emailDuplicate;

        /**
         * Binding attaches the watcher before setText, so the initial address goes through
         * onEmailChanged right away.
         */
        public ContactEmailHolder(View view, String email) {
            ButterKnife.bind(this, view);
            emailInput.setText(email);
        }

        @SuppressWarnings("unused")
        @OnTextChanged(R.id.email) void onEmailChanged(CharSequence s) {
            if (enabledCheckBox.isChecked()) {
                if (!Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    emailInput.setError(getContext().getString(R.string.activity_invite_contacts_message_error_invalid_email_fix_or_uncheck));
                    emailError = true;
                    emailDuplicate = false;
                } else if (emailDuplicate) {
                    emailInput.setError(getContext().getString(R.string.activity_invite_contacts_message_error_detected_an_email_error_please_try_again_or_uncheck));
                    emailError = true;
                }
                else {
                    emailInput.setError(null);
                    emailError = false;
                    emailDuplicate = false;
                }
            } else {
                emailInput.setError(null);
                emailError = false;
            }
        }

        @SuppressWarnings("unused")
        @OnCheckedChanged(R.id.enabled) void onEnabledChanged(boolean checked) {
            emailInput.setEnabled(checked);
            onEmailChanged(emailInput.getText());
        }

    }


    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        User currentUser = AppUtils.getApp(getContext()).getCurrentUser();

        Contact contact = getItems().get(position);
        holder.nameView.setText(contact.getName());
        if (contact.getPhotoUri() != null) {
            holder.photoView.setImageURI(Uri.parse(contact.getPhotoUri()));
        } else {
            AvatarLoader.load(contact.getName(), holder.photoView, (int) getContext().getResources().getDimension(R.dimen.avatar_nano));
        }

        // A recycled holder is opened again and no longer stands for the contact it showed before.
        holder.removeButton.setVisibility(View.VISIBLE);
        holder.phonesView.setVisibility(View.VISIBLE);
        holder.emailsView.setVisibility(View.VISIBLE);
        holder.doneAllIcon.setVisibility(View.GONE);
        holder.done = false;

        // Removes the entry for whichever contact this recycled holder showed before, so
        // markContactDone cannot collapse a row now showing someone else; put then replaces any
        // older holder of the new contact.
        holders.values().remove(holder);
        holders.put(contact, holder);
        int contactIdx = 0;

        // Fresh lists replace earlier ones, so rows from a previous bind of this contact are no
        // longer reached by the public methods.
        phoneHolders.put(contact, new ArrayList<ContactPhoneHolder>());
        emailHolders.put(contact, new ArrayList<ContactEmailHolder>());

        // Old child rows go before new ones are inflated; e.g. two phones and one e-mail yield two
        // phone rows, one e-mail row and lists of sizes 2 and 1.
        holder.phonesView.removeAllViews();
        for (contactIdx = 0; contactIdx < contact.getPhones().size(); contactIdx++) {
            String phoneNumber = contact.getPhones().get(contactIdx);
            View phoneView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_phone, null, false);
            ContactPhoneHolder phoneHolder = new ContactPhoneHolder(phoneView, phoneNumber, currentUser);
            phoneHolders.get(contact).add(phoneHolder);
            holder.phonesView.addView(phoneView);
        }

        holder.emailsView.removeAllViews();
        for (contactIdx = 0; contactIdx < contact.getEmails().size(); contactIdx++) {
            String email = contact.getEmails().get(contactIdx);
            View emailView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_email, null, false);
            ContactEmailHolder emailHolder = new ContactEmailHolder(emailView, email);
            emailHolders.get(contact).add(emailHolder);
            holder.emailsView.addView(emailView);
        }
    }

    // Collapses the contact row once none of its phones or e-mails can still be edited.
    public void markContactDone(Contact contact) {
        ContactHolder holder = holders.get(contact);
        // Skips contacts that are not bound or are already collapsed.
        if (holder == null || holder.done) {
            return;
        }

        // done stays true only if every e-mail and phone checkbox has been disabled, as
        // disableEmail and disablePhone do; a contact with no entries collapses at once.
        boolean done = true;
        for (ContactEmailHolder emailHolder : emailHolders.get(contact)) {
            if (emailHolder.enabledCheckBox.isEnabled()) {
                done = false;
                break;
            }
        }

        for (ContactPhoneHolder phoneHolder : phoneHolders.get(contact)) {
            if (phoneHolder.enabledCheckBox.isEnabled()) {
                done = false;
                break;
            }
        }

        if (done) {
            // Emptied lists make saveSelectedContacts write no entries for this contact and
            // hasValidationErrors skip its rows.
            emailHolders.get(contact).clear();
            phoneHolders.get(contact).clear();
            holder.removeButton.setVisibility(View.GONE);
            holder.emailsView.setVisibility(View.GONE);
            holder.phonesView.setVisibility(View.GONE);
            holder.doneAllIcon.setVisibility(View.VISIBLE);
            holder.done = true;
        }
    }

    /**
     * Matches rows by their current text; each match shows the duplicate error for one pass, and
     * because the flag is reset afterwards, the next edit clears the error if the address is
     * well-formed.
     */
    public void revalidateEmail(Contact contact, String email) {
        for (ContactEmailHolder emailHolder : emailHolders.get(contact)) {
            if (emailHolder.emailInput.getText().toString().equals(email)) {
                emailHolder.emailDuplicate = true;
                emailHolder.onEmailChanged(email);
                emailHolder.emailDuplicate = false;
            }
        }
    }

    /**
     * onEnabledChanged(false) runs first, disabling the field and clearing its error; the disabled
     * checkbox is what markContactDone and saveSelectedContacts treat as finished.
     */
    public void disableEmail(Contact contact, String email) {
        for (ContactEmailHolder emailHolder : emailHolders.get(contact)) {
            if (emailHolder.emailInput.getText().toString().equals(email)) {
                emailHolder.onEnabledChanged(false);
                emailHolder.enabledCheckBox.setEnabled(false);
                emailHolder.enabledCheckBox.setVisibility(View.GONE);
                emailHolder.doneIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rows match when AppUtils.formatE164 of their working number equals the given string; the
     * error stays until that row is validated again.
     */
    public void markPhoneServerError(Contact contact, String phone) {
        for (ContactPhoneHolder phoneHolder : phoneHolders.get(contact)) {
            if (AppUtils.formatE164(phoneHolder.phoneNumber).equals(phone)) {
                phoneHolder.serverError = true;
                phoneHolder.validatePhone();
                phoneHolder.serverError = false;
            }
        }
    }

    /**
     * Same matching, but shows the server-invalid message; a number that fails local validation
     * still shows the local message instead.
     */
    public void markPhoneNumberError(Contact contact, String phone) {
        for (ContactPhoneHolder phoneHolder : phoneHolders.get(contact)) {
            if (AppUtils.formatE164(phoneHolder.phoneNumber).equals(phone)) {
                phoneHolder.serverInvalid = true;
                phoneHolder.validatePhone();
                phoneHolder.serverInvalid = false;
            }
        }
    }

    /**
     * As in disableEmail, the row's inputs are disabled first, then the checkbox is locked and
     * swapped for the done icon.
     */
    public void disablePhone(Contact contact, String phone) {
        for (ContactPhoneHolder phoneHolder : phoneHolders.get(contact)) {
            if (AppUtils.formatE164(phoneHolder.phoneNumber).equals(phone)) {
                phoneHolder.onEnabledChanged(false);
                phoneHolder.enabledCheckBox.setEnabled(false);
                phoneHolder.enabledCheckBox.setVisibility(View.GONE);
                phoneHolder.doneIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rewrites each contact's lists from its rows, keeping only rows whose checkbox is both
     * enabled and checked; a contact with no recorded rows ends with empty lists.
     */
    public void saveSelectedContacts() {
        for (Contact contact : getItems()) {
            contact.getPhones().clear();
            if (phoneHolders.containsKey(contact)) {
                for (ContactPhoneHolder phoneHolder : phoneHolders.get(contact)) {
                    if (phoneHolder.enabledCheckBox.isEnabled() && phoneHolder.enabledCheckBox.isChecked()) {
                        SortableEntry countryCodeEntry = countryCodeAdapter.getItem(phoneHolder.countryCodeSpinner.getSelectedItemPosition());
                        String phoneInput = phoneHolder.phoneInput.getText().toString();
                        // The stored phone is '+', then the entry's position value, then the raw
                        // field text; e.g. position value 1 and text 5551234 give +15551234.
                        contact.getPhones().add("+" + countryCodeEntry.getPosition() + phoneInput);
                    }
                }
            }
            contact.getEmails().clear();
            if (emailHolders.containsKey(contact)) {
                for (ContactEmailHolder emailHolder : emailHolders.get(contact)) {
                    if (emailHolder.enabledCheckBox.isEnabled() && emailHolder.enabledCheckBox.isChecked()) {
                        contact.getEmails().add(emailHolder.emailInput.getText().toString());
                    }
                }
            }
        }
    }

    /**
     * Scans every recorded row, including unchecked ones, whose flags were cleared when they were
     * unchecked, and returns on the first error.
     */
    public boolean hasValidationErrors() {
        for (List<ContactPhoneHolder> holders : phoneHolders.values()) {
            for (ContactPhoneHolder holder : holders) {
                if (holder.hasError) {
                    return true;
                }
            }
        }

        for (List<ContactEmailHolder> holders : emailHolders.values()) {
            for (ContactEmailHolder holder : holders) {
                if (holder.emailError) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the contacts' current lists, so after saveSelectedContacts only contacts with a
     * checked, enabled entry remain; list order is kept.
     */
    public List<Contact> getContactsWithDetails() {
        List<Contact> contacts = new ArrayList<>();
        for (Contact contact : getItems()) {
            if (!contact.getEmails().isEmpty() || !contact.getPhones().isEmpty()) {
                contacts.add(contact);
            }
        }
       return contacts;
    }
}
