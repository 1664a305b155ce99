/*
 * Connects a LoginActivity to its layout: the constructor stores the root, avatar, greeting,
 * password field and login button in the activity, forwards each password text change to
 * onPasswordChanged, and routes clicks on the login and forgot-password views to their handlers.
 * The watcher and clickable views are kept here so unbind can detach them, once, after clearing
 * the activity's fields.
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

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View passwordView;

  /**
   * Held so unbind can remove the exact watcher instance that was added.
   */
  private TextWatcher passwordWatcher;

  private View loginButtonView;

  private View forgotPasswordView;

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.welcomeView = Utils.findRequiredViewAsType(source, R.id.welcome_back, "field 'welcomeView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.password, "field 'passwordInput' and method 'onPasswordChanged'");
    // castView checks that the found view is an EditText and fails with the quoted field name
    // otherwise.
    target.passwordInput = Utils.castView(view, R.id.password, "field 'passwordInput'", EditText.class);
    passwordView = view;
    // Only onTextChanged forwards; the before and after callbacks do nothing, so the handler
    // receives the current text on each edit.
    passwordWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onPasswordChanged(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(passwordWatcher);
    view = Utils.findRequiredView(source, R.id.login, "field 'loginButton' and method 'onLoginClick'");
    target.loginButton = Utils.castView(view, R.id.login, "field 'loginButton'", Button.class);
    loginButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLoginClick();
      }
    });
    // The forgot-password view is not stored in the activity, so this class's field is the only
    // reference unbind has to detach its listener.
    view = Utils.findRequiredView(source, R.id.forgot_password, "method 'onForgotPasswordClick'");
    forgotPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onForgotPasswordClick();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second call throws here because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.avatarView = null;
    target.welcomeView = null;
    target.passwordInput = null;
    target.loginButton = null;

    ((TextView) passwordView).removeTextChangedListener(passwordWatcher);
    passwordWatcher = null;
    passwordView = null;
    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    forgotPasswordView.setOnClickListener(null);
    forgotPasswordView = null;
  }
}
