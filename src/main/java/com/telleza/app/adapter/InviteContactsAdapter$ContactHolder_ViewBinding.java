/*
 * Binds a ContactHolder to the views of one contact row: the photo, the name, the remove button,
 * the done-all icon and the two containers that receive the phone and e-mail rows. Only the remove
 * button gets a listener, which forwards to onRemoveClick. unbind clears the fields, drops that
 * listener and throws if it is called twice.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class InviteContactsAdapter$ContactHolder_ViewBinding implements Unbinder {
  private InviteContactsAdapter.ContactHolder target;

  private View removeView;

  public InviteContactsAdapter$ContactHolder_ViewBinding(
      final InviteContactsAdapter.ContactHolder target, View source) {
    this.target = target;

    View view;
    // The required-view lookups fail with the given description when an id is missing or the view
    // has the wrong type, so a layout without these ids breaks binding at once.
    target.photoView = Utils.findRequiredViewAsType(source, R.id.photo, "field 'photoView'", ImageView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.remove, "field 'removeButton' and method 'onRemoveClick'");
    target.removeButton = Utils.castView(view, R.id.remove, "field 'removeButton'", ImageButton.class);
    removeView = view;
    // DebouncingOnClickListener filters out rapid repeated clicks, so a quick double tap reaches
    // onRemoveClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveClick(p0);
      }
    });
    target.doneAllIcon = Utils.findRequiredViewAsType(source, R.id.done_all, "field 'doneAllIcon'", ImageView.class);
    target.phonesView = Utils.findRequiredViewAsType(source, R.id.phones, "field 'phonesView'", ViewGroup.class);
    target.emailsView = Utils.findRequiredViewAsType(source, R.id.emails, "field 'emailsView'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    InviteContactsAdapter.ContactHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.photoView = null;
    target.nameView = null;
    target.removeButton = null;
    target.doneAllIcon = null;
    target.phonesView = null;
    target.emailsView = null;

    removeView.setOnClickListener(null);
    removeView = null;
  }
}
