/*
 * Connects WelcomeActivity's annotated fields and handlers to the views in its layout. The
 * constructor looks up each view by ID and stores it in the target's field. It also attaches a
 * listener that forwards text changes, spinner selections or clicks to the matching target method,
 * keeping its own references to those views and listeners. unbind reverses all of this: it clears
 * the target's fields, detaches each listener and drops its references, and it may run only once
 * per binding.
 */
package com.telleza.app.activity;

import android.support.v4.view.ViewPager;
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
import com.viewpagerindicator.CirclePageIndicator;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  private View emailView;

  private TextWatcher emailTextWatcher;

  private View phoneView;

  private TextWatcher phoneTextWatcher;

  private View countryCodeView;

  private View continueWithEmailView;

  private View continueWithPhoneView;

  private View enterEmailView;

  private View enterPhoneView;

  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView raises an error naming the quoted field or method when the ID is missing
    // from source; the AsType and castView variants also require the view to be of the given
    // class.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.tourPager = Utils.findRequiredViewAsType(source, R.id.tour_pager, "field 'tourPager'", ViewPager.class);
    target.tourIndicator = Utils.findRequiredViewAsType(source, R.id.tour_indicator, "field 'tourIndicator'", CirclePageIndicator.class);
    target.chooseLogin = Utils.findRequiredView(source, R.id.choose_login, "field 'chooseLogin'");
    target.emailLogin = Utils.findRequiredView(source, R.id.email_login, "field 'emailLogin'");
    target.phoneLogin = Utils.findRequiredView(source, R.id.phone_login, "field 'phoneLogin'");
    view = Utils.findRequiredView(source, R.id.email, "field 'emailInput' and method 'onEmailChanged'");
    target.emailInput = Utils.castView(view, R.id.email, "field 'emailInput'", EditText.class);
    emailView = view;
    // Only onTextChanged forwards, so onEmailChanged receives the whole current text after each
    // edit; the other two callbacks do nothing.
    emailTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onEmailChanged(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(emailTextWatcher);
    view = Utils.findRequiredView(source, R.id.phone, "field 'phoneInput' and method 'onPhoneChanged'");
    target.phoneInput = Utils.castView(view, R.id.phone, "field 'phoneInput'", EditText.class);
    phoneView = view;
    // Same pattern as the email watcher: each edit passes the full phone text to onPhoneChanged.
    phoneTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onPhoneChanged(s);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(phoneTextWatcher);
    view = Utils.findRequiredView(source, R.id.country_code, "field 'countryCodeSpinner' and method 'onCountryCodeClick'");
    target.countryCodeSpinner = Utils.castView(view, R.id.country_code, "field 'countryCodeSpinner'", Spinner.class);
    countryCodeView = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        // A selection reaches onCountryCodeClick regardless of position; onNothingSelected is left
        // empty, so a cleared selection changes nothing.
        target.onCountryCodeClick();
      }

      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    view = Utils.findRequiredView(source, R.id.continue_with_email, "field 'continueWithEmailButton' and method 'onContinueWithEmailClick'");
    target.continueWithEmailButton = Utils.castView(view, R.id.continue_with_email, "field 'continueWithEmailButton'", Button.class);
    continueWithEmailView = view;
    // DebouncingOnClickListener drops a click that follows another one too quickly, so a double
    // tap does not start two API lookups.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinueWithEmailClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.continue_with_phone, "field 'continueWithPhoneButton' and method 'onContinueWithPhoneClick'");
    target.continueWithPhoneButton = Utils.castView(view, R.id.continue_with_phone, "field 'continueWithPhoneButton'", Button.class);
    continueWithPhoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContinueWithPhoneClick();
      }
    });
    // enter_email and enter_phone have no field on the target, so the view kept here is the only
    // reference used to detach their listeners.
    view = Utils.findRequiredView(source, R.id.enter_email, "method 'onEnterEmailClick'");
    enterEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnterEmailClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.enter_phone, "method 'onEnterPhoneClick'");
    enterPhoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEnterPhoneClick();
      }
    });
  }

  @Override
  public void unbind() {
    WelcomeActivity target = this.target;
    // A null target means unbind already ran, so a second call raises this exception instead of
    // touching the activity again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The target's view fields are cleared so the activity no longer holds on to its views.
    target.rootView = null;
    target.tourPager = null;
    target.tourIndicator = null;
    target.chooseLogin = null;
    target.emailLogin = null;
    target.phoneLogin = null;
    target.emailInput = null;
    target.phoneInput = null;
    target.countryCodeSpinner = null;
    target.continueWithEmailButton = null;
    target.continueWithPhoneButton = null;

    ((TextView) emailView).removeTextChangedListener(emailTextWatcher);
    // Listeners are removed through the views kept here, since the target's fields were just set
    // to null; removal needs the same watcher instances that were added.
    emailTextWatcher = null;
    emailView = null;
    ((TextView) phoneView).removeTextChangedListener(phoneTextWatcher);
    phoneTextWatcher = null;
    phoneView = null;
    ((AdapterView<?>) countryCodeView).setOnItemSelectedListener(null);
    countryCodeView = null;
    // Each click listener is detached before its reference is dropped, so the views no longer call
    // back into the activity.
    continueWithEmailView.setOnClickListener(null);
    continueWithEmailView = null;
    continueWithPhoneView.setOnClickListener(null);
    continueWithPhoneView = null;
    enterEmailView.setOnClickListener(null);
    enterEmailView = null;
    enterPhoneView.setOnClickListener(null);
    enterPhoneView = null;
  }
}
