/*
 * Connects the forgot password screen's views to fields and click handlers of a
 * ForgotPasswordActivity, and releases them in unbind(). The constructor finds each id inside the
 * given root and attaches debounced click listeners that call the email, text and go back
 * handlers. unbind() clears the activity's fields, then detaches those listeners. A second
 * unbind() call throws.
 */
package com.telleza.app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class ForgotPasswordActivity_ViewBinding implements Unbinder {
  private ForgotPasswordActivity target;

  /**
   * These hold the clickable views so their listeners can still be removed after the target's
   * fields are cleared; goBackView exists only here, because the target has no field for it.
   */
  private View emailMeView;

  private View textMeView;

  private View goBackView;

  public ForgotPasswordActivity_ViewBinding(final ForgotPasswordActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.rootView = view;
    view = Utils.findRequiredView(source, R.id.send_instructions, "field 'sendInstructionsView'");
    target.sendInstructionsView = view;
    view = Utils.findRequiredView(source, R.id.instructions_sent, "field 'instructionsSentView'");
    target.instructionsSentView = view;
    // The email button fills a typed field and gets a click handler, so it is both cast to Button
    // and stored in emailMeView.
    view = Utils.findRequiredView(source, R.id.email_me, "field 'emailMeButton' and method 'onEmailMeClick'");
    target.emailMeButton = Utils.castView(view, R.id.email_me, "field 'emailMeButton'", Button.class);
    emailMeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEmailMeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.text_me, "field 'textMeButton' and method 'onTextMeClick'");
    target.textMeButton = Utils.castView(view, R.id.text_me, "field 'textMeButton'", Button.class);
    textMeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTextMeClick();
      }
    });
    target.sentWithSuccessView = Utils.findRequiredViewAsType(source, R.id.sent_with_success, "field 'sentWithSuccessView'", TextView.class);
    // go_back is bound only to a method, so it is found but not assigned to the target.
    view = Utils.findRequiredView(source, R.id.go_back, "method 'onGoBackClick'");
    goBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoBackClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Taking target into a local and then nulling this.target makes any later unbind() call throw.
    ForgotPasswordActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.sendInstructionsView = null;
    target.instructionsSentView = null;
    target.emailMeButton = null;
    target.textMeButton = null;
    target.sentWithSuccessView = null;

    emailMeView.setOnClickListener(null);
    emailMeView = null;
    textMeView.setOnClickListener(null);
    textMeView = null;
    goBackView.setOnClickListener(null);
    goBackView = null;
  }
}
