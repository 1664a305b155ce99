/*
 * Connects a NewCircleActivity to its inflated layout. The constructor finds each required view by
 * ID, casts it into the activity's fields, and wires text and click listeners that forward to the
 * activity's handler methods. Views that carry a listener are also kept here so unbind can detach
 * them, and unbind then nulls the activity's fields. The constructor runs once after the layout
 * exists, and unbind may run only once after that.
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

public class NewCircleActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; a null value marks the bindings as already cleared.
   */
  private NewCircleActivity target;

  private View viewName;

  /**
   * Kept so unbind can remove exactly this watcher instance from the name field.
   */
  private TextWatcher viewNameTextWatcher;

  private View viewLocationMode;

  private View viewChangeAvatar;

  private View viewCreate;

  public NewCircleActivity_ViewBinding(final NewCircleActivity target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    view = Utils.findRequiredView(source, R.id.name, "field 'nameInput' and method 'onNameTextChanged'");
    target.nameInput = Utils.castView(view, R.id.name, "field 'nameInput'", EditText.class);
    viewName = view;
    // Only onTextChanged forwards, and it passes just the new text; the before and after callbacks
    // are empty.
    viewNameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onNameTextChanged(p0);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(viewNameTextWatcher);
    view = Utils.findRequiredView(source, R.id.location_mode, "field 'locationModeView' and method 'onLocationModeClick'");
    target.locationModeView = Utils.castView(view, R.id.location_mode, "field 'locationModeView'", TextView.class);
    viewLocationMode = view;
    // The debouncing listener drops repeat clicks that arrive before it re-enables itself on the
    // main thread, so a fast double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLocationModeClick();
      }
    });
    // The avatar image has no listener, so no view reference is kept for it.
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.create, "field 'createButton' and method 'onCreateClick'");
    target.createButton = Utils.castView(view, R.id.create, "field 'createButton'", Button.class);
    viewCreate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCreateClick();
      }
    });
    // Change-avatar is bound only for its click; the activity gets no field for this view.
    view = Utils.findRequiredView(source, R.id.change_avatar, "method 'onChangeAvatarClick'");
    viewChangeAvatar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onChangeAvatarClick();
      }
    });
  }

  @Override
  public void unbind() {
    NewCircleActivity target = this.target;
    // A second unbind fails here instead of dereferencing the views that were already nulled
    // below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the activity's references to the views before detaching listeners.
    target.rootView = null;
    target.nameInput = null;
    target.locationModeView = null;
    target.avatarView = null;
    target.createButton = null;

    ((TextView) viewName).removeTextChangedListener(viewNameTextWatcher);
    viewNameTextWatcher = null;
    viewName = null;
    // Clearing each click listener breaks the link from the view back to this binding and its
    // target.
    viewLocationMode.setOnClickListener(null);
    viewLocationMode = null;
    viewCreate.setOnClickListener(null);
    viewCreate = null;
    viewChangeAvatar.setOnClickListener(null);
    viewChangeAvatar = null;
  }
}
