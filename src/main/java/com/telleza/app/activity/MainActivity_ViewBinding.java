/*
 * Connects a MainActivity to its layout: the constructor finds the toolbar, drawer, navigation,
 * refresh, list and placeholder views, stores them in the activity, and routes clicks on the
 * new-circle button, the try-again view and the create-circle view to the activity. The new-circle
 * button and the create-circle view both call onNewCircleClick. unbind clears all thirteen
 * activity fields, then detaches the three click listeners held here.
 */
package com.telleza.app.activity;

import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null to detect a repeat call.
   */
  private MainActivity target;

  private View newCircleView;

  private View tryAgainView;

  /**
   * The only place the create-circle view is kept, since the activity has no field for it; unbind
   * needs it to remove the listener.
   */
  private View createCircleView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent or, for typed lookups, if the view has the wrong
    // class, so fields before the failing one stay set and later ones are left unassigned.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.navigationView = Utils.findRequiredViewAsType(source, R.id.navigation_view, "field 'navigationView'", NavigationView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.refresh_layout, "field 'refreshLayout'", SwipeRefreshLayout.class);
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.circlesLayout = Utils.findRequiredView(source, R.id.circles_layout, "field 'circlesLayout'");
    target.createCircleLayout = Utils.findRequiredView(source, R.id.create_circle_layout, "field 'createCircleLayout'");
    target.invitationsView = Utils.findRequiredViewAsType(source, R.id.invitations_pager, "field 'invitationsView'", RecyclerView.class);
    target.circlesView = Utils.findRequiredViewAsType(source, R.id.circles, "field 'circlesView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.new_circle, "field 'newCircleButton' and method 'onNewCircleClick'");
    // The same view object is cast to FloatingActionButton for the activity and kept as a plain
    // View here for unbinding.
    target.newCircleButton = Utils.castView(view, R.id.new_circle, "field 'newCircleButton'", FloatingActionButton.class);
    newCircleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNewCircleClick();
      }
    });
    target.hiUserView = Utils.findRequiredViewAsType(source, R.id.hi_user, "field 'hiUserView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.try_again, "field 'tryAgainView' and method 'onTryAgainClick'");
    target.tryAgainView = view;
    tryAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTryAgainClick();
      }
    });
    target.logoView = Utils.findRequiredView(source, R.id.logo, "field 'logoView'");
    // Reuses onNewCircleClick, so this view and the floating button run the same handler.
    view = Utils.findRequiredView(source, R.id.create_circle, "method 'onNewCircleClick'");
    createCircleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNewCircleClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first means a failure later in unbind still leaves this binding marked as
    // cleared.
    this.target = null;

    target.toolbar = null;
    target.drawerLayout = null;
    target.navigationView = null;
    target.refreshLayout = null;
    target.coordinatorLayout = null;
    target.circlesLayout = null;
    target.createCircleLayout = null;
    target.invitationsView = null;
    target.circlesView = null;
    target.newCircleButton = null;
    target.hiUserView = null;
    target.tryAgainView = null;
    target.logoView = null;

    // The activity fields are already null at this point, so these separately held references are
    // what let the listeners be removed.
    newCircleView.setOnClickListener(null);
    newCircleView = null;
    tryAgainView.setOnClickListener(null);
    tryAgainView = null;
    createCircleView.setOnClickListener(null);
    createCircleView = null;
  }
}
