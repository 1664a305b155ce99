/*
 * Binds the invite-contacts screen's root, selected-contacts list, search field, SMS warning text
 * and invite button onto the activity, and routes taps on the invite button to
 * inviteByPhoneOrEmail. unbind clears those fields and detaches the button's listener, and a
 * second call throws.
 */
package com.telleza.app.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class InviteContactsActivity_ViewBinding implements Unbinder {
  private InviteContactsActivity target;

  /**
   * Only the button gets a listener, so it is the only view this binding keeps for unbind.
   */
  private View inviteView;

  public InviteContactsActivity_ViewBinding(InviteContactsActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws, quoting its description, if the id is missing from the layout.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.selectedContactsView = Utils.findRequiredViewAsType(source, R.id.selected_contacts, "field 'selectedContactsView'", RecyclerView.class);
    target.searchContactInput = Utils.findRequiredViewAsType(source, R.id.search_contact, "field 'searchContactInput'", AutoCompleteTextView.class);
    view = Utils.findRequiredView(source, R.id.invite_by_phone_or_email, "field 'inviteByPhoneOrEmailButton' and method 'inviteByPhoneOrEmail'");
    target.inviteByPhoneOrEmailButton = Utils.castView(view, R.id.invite_by_phone_or_email, "field 'inviteByPhoneOrEmailButton'", Button.class);
    inviteView = view;
    // Debounced, so a tap that arrives before the previous one is handled is dropped.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.inviteByPhoneOrEmail();
      }
    });
    target.smsWarningView = Utils.findRequiredViewAsType(source, R.id.sms_warning, "field 'smsWarningView'", TextView.class);
  }

  @Override
  public void unbind() {
    InviteContactsActivity target = this.target;
    // Guards against unbinding twice; the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.selectedContactsView = null;
    target.searchContactInput = null;
    target.inviteByPhoneOrEmailButton = null;
    target.smsWarningView = null;

    inviteView.setOnClickListener(null);
    inviteView = null;
  }
}
