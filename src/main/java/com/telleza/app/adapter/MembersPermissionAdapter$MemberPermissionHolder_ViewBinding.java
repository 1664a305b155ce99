/*
 * Connects the avatar, name and admin checkbox of a permission row to its holder. Clicks on the
 * checkbox are forwarded to the holder's onAdminCheckClick(). unbind() clears the fields, removes
 * the click listener and can be called only once.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class MembersPermissionAdapter$MemberPermissionHolder_ViewBinding implements Unbinder {
  private MembersPermissionAdapter.MemberPermissionHolder target;

  private View adminClickView;

  public MembersPermissionAdapter$MemberPermissionHolder_ViewBinding(final MembersPermissionAdapter.MemberPermissionHolder target,
      View source) {
    this.target = target;

    View view;
    // A missing view, or a view of the wrong type, stops the binding with an exception that names
    // the field.
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
    // The checkbox lookup serves both the field and the click method, which is why the message
    // names both.
    view = Utils.findRequiredView(source, R.id.admin, "field 'adminCheckBox' and method 'onAdminCheckClick'");
    target.adminCheckBox = Utils.castView(view, R.id.admin, "field 'adminCheckBox'", CheckBox.class);
    // A separate reference to the checkbox is kept so that unbind() can remove its listener after
    // the holder's field is gone.
    adminClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAdminCheckClick();
      }
    });
  }

  @Override
  public void unbind() {
    MembersPermissionAdapter.MemberPermissionHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarView = null;
    target.nameView = null;
    target.adminCheckBox = null;

    // Removing the listener drops its captured reference to the holder.
    adminClickView.setOnClickListener(null);
    adminClickView = null;
  }
}
