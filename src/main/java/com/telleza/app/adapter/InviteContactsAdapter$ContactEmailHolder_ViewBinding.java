/*
 * Wires a ContactEmailHolder to the views of one inflated e-mail row through ButterKnife and later
 * detaches it. The constructor finds the e-mail field, the enabled checkbox and the done icon in
 * the source view and stores them in the holder. It routes text changes to onEmailChanged and
 * checkbox toggles to onEnabledChanged. It keeps the views and the watcher it attached, so unbind
 * can take exactly those listeners off again; unbind may run only once.
 */
package com.telleza.app.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class InviteContactsAdapter$ContactEmailHolder_ViewBinding implements Unbinder {
  private InviteContactsAdapter.ContactEmailHolder target;

  private View emailView;

  /**
   * Kept so unbind can remove this exact watcher, since a TextView can carry several watchers at
   * once.
   */
  private TextWatcher emailTextWatcher;

  private View enabledView;

  public InviteContactsAdapter$ContactEmailHolder_ViewBinding(
      final InviteContactsAdapter.ContactEmailHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.email, "field 'emailInput' and method 'onEmailChanged'");
    target.emailInput = Utils.castView(view, R.id.email, "field 'emailInput'", EditText.class);
    emailView = view;
    // Only onTextChanged forwards, passing the current text, so validation runs on every keystroke
    // and on every setText call.
    emailTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onEmailChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(emailTextWatcher);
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
    InviteContactsAdapter.ContactEmailHolder target = this.target;
    // A second unbind fails here instead of nulling an already cleared holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.emailInput = null;
    target.enabledCheckBox = null;
    target.doneIcon = null;

    ((TextView) emailView).removeTextChangedListener(emailTextWatcher);
    emailTextWatcher = null;
    emailView = null;
    ((CompoundButton) enabledView).setOnCheckedChangeListener(null);
    enabledView = null;
  }
}
