/*
 * Connects UserProfileActivity's annotated fields to their views and routes clicks on the five
 * edit and change-password buttons to its handlers through debounced click listeners. The
 * constructor stores each field view on the target and keeps each button view here, because the
 * buttons are not fields of the activity. unbind clears the target's fields and detaches each
 * button's listener. A second call throws.
 */
package com.telleza.app.activity;

import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class UserProfileActivity_ViewBinding implements Unbinder {
  private UserProfileActivity target;

  /**
   * These buttons exist here only so that unbind can remove their click listeners. The activity
   * holds no reference to them.
   */
  private View editFirstNameButton;
  private View editLastNameButton;
  private View editPhoneButton;
  private View editEmailButton;
  private View changePasswordButton;

  public UserProfileActivity_ViewBinding(final UserProfileActivity target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    // Each lookup also checks that the view has the expected class, so a layout whose view at this
    // id has a different type fails here instead of at first use.
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.firstNameView = Utils.findRequiredViewAsType(source, R.id.first_name, "field 'firstNameView'", TextView.class);
    target.lastNameView = Utils.findRequiredViewAsType(source, R.id.last_name, "field 'lastNameView'", TextView.class);
    target.phoneView = Utils.findRequiredViewAsType(source, R.id.phone, "field 'phoneView'", TextView.class);
    target.emailView = Utils.findRequiredViewAsType(source, R.id.email, "field 'emailView'", TextView.class);
    target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
    // Only a click listener is needed for this button, so the view is found without a type check.
    view = Utils.findRequiredView(source, R.id.edit_first_name, "method 'onEditFirstName'");
    editFirstNameButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p1) {
        target.onEditFirstName();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_last_name, "method 'onEditLastName'");
    editLastNameButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p1) {
        target.onEditLastName();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_phone, "method 'onEditPhone'");
    editPhoneButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p1) {
        target.onEditPhone();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_email, "method 'onEditEmail'");
    editEmailButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p1) {
        target.onEditEmail();
      }
    });
    view = Utils.findRequiredView(source, R.id.change_password, "method 'onChangePassword'");
    changePasswordButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p1) {
        target.onChangePassword();
      }
    });
  }

  /**
   * After the null check, each field is cleared on the target, and each button's listener is
   * replaced with null before the kept reference is dropped.
   */
  public void unbind() {
    UserProfileActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.avatarView = null;
    target.firstNameView = null;
    target.lastNameView = null;
    target.phoneView = null;
    target.emailView = null;
    target.collapsingToolbar = null;

    editFirstNameButton.setOnClickListener(null);
    editFirstNameButton = null;
    editLastNameButton.setOnClickListener(null);
    editLastNameButton = null;
    editPhoneButton.setOnClickListener(null);
    editPhoneButton = null;
    editEmailButton.setOnClickListener(null);
    editEmailButton = null;
    changePasswordButton.setOnClickListener(null);
    changePasswordButton = null;
  }
}
