/*
 * Binds a ContactPhoneHolder to one phone row: a country-code spinner, the phone field, the
 * enabled checkbox and the done icon. Spinner selections go to onCountryCodeSelected, every text
 * change goes to onPhoneChanged with the current text, and checkbox toggles go to onEnabledChanged
 * with the new state. Clearing the selection does nothing. The binding keeps each view it gave a
 * listener, plus the text watcher, so unbind can detach exactly those. unbind nulls the holder's
 * fields first and throws if it has already run.
 */
package com.telleza.app.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class InviteContactsAdapter$ContactPhoneHolder_ViewBinding implements Unbinder {
  private InviteContactsAdapter.ContactPhoneHolder target;

  /**
   * Kept only so unbind can clear its item-selected listener.
   */
  private View countryCodeView;

  private View phoneView;

  private TextWatcher phoneTextWatcher;

  private View enabledView;

  public InviteContactsAdapter$ContactPhoneHolder_ViewBinding(
      final InviteContactsAdapter.ContactPhoneHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.country_code, "field 'countryCodeSpinner' and method 'onCountryCodeSelected'");
    target.countryCodeSpinner = Utils.castView(view, R.id.country_code, "field 'countryCodeSpinner'", Spinner.class);
    countryCodeView = view;
    // The spinner is reached through AdapterView because the selection listener is declared there;
    // the picked position and id are not forwarded.
    AdapterView<?> adapterView = (AdapterView<?>) view;
    adapterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onCountryCodeSelected();
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    view = Utils.findRequiredView(source, R.id.phone, "field 'phoneInput' and method 'onPhoneChanged'");
    target.phoneInput = Utils.castView(view, R.id.phone, "field 'phoneInput'", EditText.class);
    phoneView = view;
    // Text changes call the holder synchronously, so a setText made after binding already runs
    // phone validation.
    phoneTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onPhoneChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(phoneTextWatcher);
    // The checkbox forwards only its new checked state, not the button itself.
    view = Utils.findRequiredView(source, R.id.enabled, "field 'enabledCheckBox' and method 'onEnabledChanged'");
    target.enabledCheckBox = Utils.castView(view, R.id.enabled, "field 'enabledCheckBox'", CheckBox.class);
    enabledView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onEnabledChanged(p1);
      }
    });
    target.doneIcon = Utils.findRequiredViewAsType(source, R.id.done, "field 'doneIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    InviteContactsAdapter.ContactPhoneHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the rest of the work means a repeat call hits the check above rather
    // than a half-cleared holder.
    this.target = null;

    target.countryCodeSpinner = null;
    target.phoneInput = null;
    target.enabledCheckBox = null;
    target.doneIcon = null;

    ((AdapterView<?>) countryCodeView).setOnItemSelectedListener(null);
    countryCodeView = null;
    ((TextView) phoneView).removeTextChangedListener(phoneTextWatcher);
    phoneTextWatcher = null;
    phoneView = null;
    ((CompoundButton) enabledView).setOnCheckedChangeListener(null);
    enabledView = null;
  }
}
