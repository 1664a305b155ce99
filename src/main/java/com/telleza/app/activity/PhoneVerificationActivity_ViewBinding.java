/*
 * Connects a PhoneVerificationActivity to its inflated layout. The constructor finds each required
 * view by ID, casts it into the activity's fields, and routes clicks and text changes to the
 * activity's request, skip, verify and input handlers. Views with listeners are also kept here so
 * unbind can detach them, and unbind then nulls the activity's fields and may run only once.
 * Binding must happen before the activity reads any of these fields.
 */
package com.telleza.app.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;
import com.rey.material.widget.ProgressView;

public class PhoneVerificationActivity_ViewBinding implements Unbinder {
  /**
   * Null after unbind; checking it rejects a second unbind.
   */
  private PhoneVerificationActivity target;

  private View viewRequestVerificationCode;

  private View viewSmsTakingTooLong;

  private View viewVerify;

  private View viewVerificationCode;

  /**
   * Kept so unbind removes the same watcher instance it added.
   */
  private TextWatcher viewVerificationCodeTextWatcher;

  public PhoneVerificationActivity_ViewBinding(final PhoneVerificationActivity target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted description if the layout lacks the ID, so a missing
    // view shows up at bind time rather than on first use.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.infoView = Utils.findRequiredViewAsType(source, R.id.info, "field 'infoView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.request_verification_code, "field 'requestVerificationCodeButton' and method 'requestVerificationCode'");
    target.requestVerificationCodeButton = Utils.castView(view, R.id.request_verification_code, "field 'requestVerificationCodeButton'", Button.class);
    viewRequestVerificationCode = view;
    // Debouncing drops repeat taps that arrive before the first is handled, so one fast double tap
    // cannot start two requests and two countdowns.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.requestVerificationCode();
      }
    });
    view = Utils.findRequiredView(source, R.id.sms_taking_too_long, "field 'smsTakingTooLongButton' and method 'onSMSTakingTooLongButtonClick'");
    target.smsTakingTooLongButton = Utils.castView(view, R.id.sms_taking_too_long, "field 'smsTakingTooLongButton'", Button.class);
    viewSmsTakingTooLong = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSMSTakingTooLongButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.verify, "field 'verifyButton' and method 'onVerifyClick'");
    target.verifyButton = Utils.castView(view, R.id.verify, "field 'verifyButton'", Button.class);
    viewVerify = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVerifyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.verification_code, "field 'verificationCodeInput' and method 'onVerificationCodeChanged'");
    target.verificationCodeInput = Utils.castView(view, R.id.verification_code, "field 'verificationCodeInput'", EditText.class);
    viewVerificationCode = view;
    // Any text change, including the activity's own setText calls, refreshes the Verify button's
    // enabled state; the change details are not passed on.
    viewVerificationCodeTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onVerificationCodeChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(viewVerificationCodeTextWatcher);
    // Progress and icon views are field-only, so no view reference is kept for them.
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressView.class);
    target.smsIconView = Utils.findRequiredViewAsType(source, R.id.sms_icon, "field 'smsIconView'", ImageView.class);
  }

  @Override
  public void unbind() {
    PhoneVerificationActivity target = this.target;
    // Checked first so the views below are touched only on the first unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the activity's references to the views before their listeners are detached.
    target.rootView = null;
    target.infoView = null;
    target.requestVerificationCodeButton = null;
    target.smsTakingTooLongButton = null;
    target.verifyButton = null;
    target.verificationCodeInput = null;
    target.progressView = null;
    target.smsIconView = null;

    // Listeners are cleared before the references are dropped, so the views no longer call into
    // the activity.
    viewRequestVerificationCode.setOnClickListener(null);
    viewRequestVerificationCode = null;
    viewSmsTakingTooLong.setOnClickListener(null);
    viewSmsTakingTooLong = null;
    viewVerify.setOnClickListener(null);
    viewVerify = null;
    ((TextView) viewVerificationCode).removeTextChangedListener(viewVerificationCodeTextWatcher);
    viewVerificationCodeTextWatcher = null;
    viewVerificationCode = null;
  }
}
