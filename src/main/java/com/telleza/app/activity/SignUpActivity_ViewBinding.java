/*
 * Connects a SignUpActivity's views to its fields and sends their input events to its handler
 * methods. The constructor looks up each required view by id and stores it on the target. It then
 * attaches a TextWatcher to the email, phone, first name, last name and password inputs; each
 * watcher calls that field's own handler and then onInputChanged. Choosing a country code item
 * calls onCountryCodeClick, and a debounced click on the sign-up button calls onSignUpClick. Each
 * view that gets a listener is kept, together with its watcher, so that unbind can detach exactly
 * those listeners. unbind may run only once.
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

public class SignUpActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first thing in unbind; a null value means the bindings have
   * already been released.
   */
  private SignUpActivity target;

  /**
   * Each input view is kept with the watcher instance added to it, because
   * removeTextChangedListener needs that same object to detach it.
   */
  private View emailInputView;
  private TextWatcher emailWatcher;
  private View phoneInputView;
  private TextWatcher phoneWatcher;
  private View countryCodeView;
  private View firstNameInputView;
  private TextWatcher firstNameWatcher;
  private View lastNameInputView;
  private TextWatcher lastNameWatcher;
  private View passwordInputView;
  private TextWatcher passwordWatcher;
  private View signupButtonView;

  public SignUpActivity_ViewBinding(final SignUpActivity target, View source) {
    this.target = target;

    View view;
    // rootView and phoneNumberView are bound as plain fields with no listener, so no view is kept
    // for them here.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    // The description string names the field and methods bound to this id, and it is used in the
    // error raised when the view is missing from the layout.
    view = Utils.findRequiredView(source, R.id.email, "field 'emailInput', method 'onEmailChanged', and method 'onInputChanged'");
    target.emailInput = Utils.castView(view, R.id.email, "field 'emailInput'", EditText.class);
    emailInputView = view;
    // Only onTextChanged is used. It fires on every edit, and it runs the field-specific handler
    // before onInputChanged, in that order.
    emailWatcher = new TextWatcher() {
      public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        target.onEmailChanged();
        target.onInputChanged();
      }

      public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
      }

      public void afterTextChanged(Editable p1) {
      }
    };
    ((TextView) view).addTextChangedListener(emailWatcher);
    target.phoneNumberView = Utils.findRequiredView(source, R.id.phone_number, "field 'phoneNumberView'");
    view = Utils.findRequiredView(source, R.id.phone, "field 'phoneInput', method 'onPhoneChanged', and method 'onInputChanged'");
    target.phoneInput = Utils.castView(view, R.id.phone, "field 'phoneInput'", EditText.class);
    phoneInputView = view;
    phoneWatcher = new TextWatcher() {
      public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        // Unlike the other fields, the phone handler is given the changed text itself (p1).
        target.onPhoneChanged(p1);
        target.onInputChanged();
      }

      public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
      }

      public void afterTextChanged(Editable p1) {
      }
    };
    ((TextView) view).addTextChangedListener(phoneWatcher);
    view = Utils.findRequiredView(source, R.id.country_code, "field 'countryCodeSpinner' and method 'onCountryCodeClick'");
    target.countryCodeSpinner = Utils.castView(view, R.id.country_code, "field 'countryCodeSpinner'", Spinner.class);
    countryCodeView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
        target.onCountryCodeClick();
      }

      public void onNothingSelected(AdapterView<?> p1) {
      }
    });
    view = Utils.findRequiredView(source, R.id.first_name, "field 'firstNameInput', method 'onFirstNameChanged', and method 'onInputChanged'");
    target.firstNameInput = Utils.castView(view, R.id.first_name, "field 'firstNameInput'", EditText.class);
    firstNameInputView = view;
    firstNameWatcher = new TextWatcher() {
      public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        target.onFirstNameChanged();
        target.onInputChanged();
      }

      public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
      }

      public void afterTextChanged(Editable p1) {
      }
    };
    ((TextView) view).addTextChangedListener(firstNameWatcher);
    view = Utils.findRequiredView(source, R.id.last_name, "field 'lastNameInput', method 'onLastNameChanged', and method 'onInputChanged'");
    target.lastNameInput = Utils.castView(view, R.id.last_name, "field 'lastNameInput'", EditText.class);
    lastNameInputView = view;
    lastNameWatcher = new TextWatcher() {
      public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        target.onLastNameChanged();
        target.onInputChanged();
      }

      public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
      }

      public void afterTextChanged(Editable p1) {
      }
    };
    ((TextView) view).addTextChangedListener(lastNameWatcher);
    view = Utils.findRequiredView(source, R.id.password, "field 'passwordInput', method 'onPasswordChanged', and method 'onInputChanged'");
    target.passwordInput = Utils.castView(view, R.id.password, "field 'passwordInput'", EditText.class);
    passwordInputView = view;
    passwordWatcher = new TextWatcher() {
      public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        target.onPasswordChanged();
        target.onInputChanged();
      }

      public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
      }

      public void afterTextChanged(Editable p1) {
      }
    };
    ((TextView) view).addTextChangedListener(passwordWatcher);
    view = Utils.findRequiredView(source, R.id.sign_up, "field 'signupButton' and method 'onSignUpClick'");
    target.signupButton = Utils.castView(view, R.id.sign_up, "field 'signupButton'", Button.class);
    signupButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a double tap
    // calls onSignUpClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p1) {
        target.onSignUpClick();
      }
    });
  }

  /**
   * Releases the bindings. It throws if called again, clears every field it set on the target, and
   * detaches each listener it added so the views no longer call back into the activity.
   */
  public void unbind() {
    SignUpActivity target = this.target;
    // A second call finds target already null and throws, because the fields below would otherwise
    // be detached twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The views are cleared first, and then each listener is removed through the views this
    // binding kept, which stay valid even after the target's fields are null.
    target.rootView = null;
    target.emailInput = null;
    target.phoneNumberView = null;
    target.phoneInput = null;
    target.countryCodeSpinner = null;
    target.firstNameInput = null;
    target.lastNameInput = null;
    target.passwordInput = null;
    target.signupButton = null;

    ((TextView) emailInputView).removeTextChangedListener(emailWatcher);
    emailWatcher = null;
    emailInputView = null;
    ((TextView) phoneInputView).removeTextChangedListener(phoneWatcher);
    phoneWatcher = null;
    phoneInputView = null;
    ((AdapterView<?>) countryCodeView).setOnItemSelectedListener(null);
    countryCodeView = null;
    ((TextView) firstNameInputView).removeTextChangedListener(firstNameWatcher);
    firstNameWatcher = null;
    firstNameInputView = null;
    ((TextView) lastNameInputView).removeTextChangedListener(lastNameWatcher);
    lastNameWatcher = null;
    lastNameInputView = null;
    ((TextView) passwordInputView).removeTextChangedListener(passwordWatcher);
    passwordWatcher = null;
    passwordInputView = null;
    // The sign-up click listener is anonymous, so it is cleared by replacing it with null.
    signupButtonView.setOnClickListener(null);
    signupButtonView = null;
  }
}
