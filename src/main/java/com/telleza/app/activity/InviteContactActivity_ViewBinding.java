/*
 * Connects the invite-contact activity's views to its fields and handlers. The constructor finds
 * each required view by id, casts it, stores it on the target and attaches a listener that calls
 * the matching target method. The views and listener objects are also kept in this binding so
 * unbind can detach exactly those listeners later. All three text fields forward to the same
 * validation method, the spinner forwards selection changes and the done button forwards clicks.
 * unbind may run only once; it clears the target's view fields and removes every listener added
 * here.
 */
package com.telleza.app.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class InviteContactActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private InviteContactActivity target;

  private View nameView;
  /**
   * Each watcher is kept because removeTextChangedListener needs the same instance that was added.
   */
  private TextWatcher nameWatcher;
  private View emailView;
  private TextWatcher emailWatcher;
  private View phoneView;
  private TextWatcher phoneWatcher;
  private View countryCodeView;
  private View doneView;

  public InviteContactActivity_ViewBinding(InviteContactActivity target, View source) {
    this.target = target;

    View view;
    // Throws, quoting this description, if the layout has no view with this id.
    view = Utils.findRequiredView(source, R.id.name, "field 'nameInput' and method 'onEmailOrPhoneChanged'");
    target.nameInput = Utils.castView(view, R.id.name, "field 'nameInput'", EditText.class);
    nameView = view;
    nameWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Runs the full form validation on every keystroke in the name field; the other two
        // watcher callbacks do nothing.
        target.onEmailOrPhoneChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(nameWatcher);
    view = Utils.findRequiredView(source, R.id.email, "field 'emailInput' and method 'onEmailOrPhoneChanged'");
    target.emailInput = Utils.castView(view, R.id.email, "field 'emailInput'", EditText.class);
    emailView = view;
    emailWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Email edits trigger the same validation as name edits.
        target.onEmailOrPhoneChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(emailWatcher);
    view = Utils.findRequiredView(source, R.id.phone, "field 'phoneInput' and method 'onEmailOrPhoneChanged'");
    target.phoneInput = Utils.castView(view, R.id.phone, "field 'phoneInput'", EditText.class);
    phoneView = view;
    phoneWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        // Phone edits trigger it too, which is what keeps the activity's phoneNumber in step with
        // the typed digits.
        target.onEmailOrPhoneChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(phoneWatcher);
    view = Utils.findRequiredView(source, R.id.country_code, "field 'countryCodeSpinner' and method 'onCountryCodeClick'");
    target.countryCodeSpinner = Utils.castView(view, R.id.country_code, "field 'countryCodeSpinner'", Spinner.class);
    countryCodeView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        // Fires for any selection, including one made from code, and re-checks the form against
        // the new country code.
        target.onCountryCodeClick();
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    view = Utils.findRequiredView(source, R.id.done, "field 'doneButton' and method 'onDoneClick'");
    target.doneButton = Utils.castView(view, R.id.done, "field 'doneButton'", Button.class);
    doneView = view;
    // The debouncing listener drops a second tap that arrives before the first has been handled,
    // so onDoneClick does not run twice for a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneClick();
      }
    });
  }

  @Override
  public void unbind() {
    InviteContactActivity target = this.target;
    // A second call fails instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The target's view fields are cleared first; the listeners are then removed through the views
    // kept in this binding, not through the target fields.
    target.nameInput = null;
    target.emailInput = null;
    target.phoneInput = null;
    target.countryCodeSpinner = null;
    target.doneButton = null;

    ((TextView) nameView).removeTextChangedListener(nameWatcher);
    nameWatcher = null;
    nameView = null;
    ((TextView) emailView).removeTextChangedListener(emailWatcher);
    emailWatcher = null;
    emailView = null;
    ((TextView) phoneView).removeTextChangedListener(phoneWatcher);
    phoneWatcher = null;
    phoneView = null;
    ((AdapterView<?>) countryCodeView).setOnItemSelectedListener(null);
    countryCodeView = null;
    doneView.setOnClickListener(null);
    doneView = null;
  }
}
