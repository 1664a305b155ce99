/*
 * Connects MembersFragment to its inflated layout. The constructor looks up each required view by
 * id, stores it in the fragment's fields, and attaches debounced click listeners that forward to
 * the fragment's handlers. unbind undoes all of this and may run only once per binding. The
 * binding keeps its own references to the three clickable views so it can still detach their
 * listeners after the fragment's fields are nulled.
 */
package com.telleza.app.fragment.circle;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

public class MembersFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind and null afterwards, which is how a second unbind call is detected.
   */
  private MembersFragment target;

  /**
   * Kept apart from the fragment's field so unbind clears the listener on the same view it was set
   * on.
   */
  private View viewInviteContacts;

  private View viewAddVehicles;

  private View viewCheckin;

  public MembersFragment_ViewBinding(final MembersFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws an exception naming the field when the id is absent or the view has
    // another type, so the layout must contain every one of these ids.
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.membersView = Utils.findRequiredViewAsType(source, R.id.members, "field 'membersView'", RecyclerView.class);
    target.featuresMenuButton = Utils.findRequiredViewAsType(source, R.id.features_menu, "field 'featuresMenuButton'", FloatingActionsMenu.class);
    // The same view both fills a field and receives a click handler, so it is fetched untyped
    // first and then cast for the field.
    view = Utils.findRequiredView(source, R.id.invite_contacts, "field 'inviteContactsButton' and method 'onInviteContactsClick'");
    target.inviteContactsButton = Utils.castView(view, R.id.invite_contacts, "field 'inviteContactsButton'", FloatingActionButton.class);
    viewInviteContacts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onInviteContactsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.add_vehicles, "field 'addVehiclesButton' and method 'onAddVehicleClick'");
    target.addVehiclesButton = Utils.castView(view, R.id.add_vehicles, "field 'addVehiclesButton'", FloatingActionButton.class);
    viewAddVehicles = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddVehicleClick();
      }
    });
    // The check-in view has a click handler but no fragment field, so only this binding keeps a
    // reference to it.
    view = Utils.findRequiredView(source, R.id.checkin, "method 'onCheckinClick'");
    viewCheckin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCheckinClick();
      }
    });
  }

  @Override
  public void unbind() {
    MembersFragment target = this.target;
    // The target is already gone after the first call, so a repeat call throws rather than
    // touching null fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.refreshLayout = null;
    target.coordinatorLayout = null;
    target.membersView = null;
    target.featuresMenuButton = null;
    target.inviteContactsButton = null;
    target.addVehiclesButton = null;

    // Detaching the listeners means the views no longer hold anonymous classes that capture the
    // fragment.
    viewInviteContacts.setOnClickListener(null);
    viewInviteContacts = null;
    viewAddVehicles.setOnClickListener(null);
    viewAddVehicles = null;
    viewCheckin.setOnClickListener(null);
    viewCheckin = null;
  }
}
