/*
 * Connects MemberActivity's annotated fields and click handlers to its layout. The constructor
 * finds each view by id, stores it in the target's field, and attaches click listeners that
 * forward to onShowMoreButtonClick, onCallClick and onLocationHistoryClick. unbind reverses this
 * by nulling the fields and detaching the listeners, and it may run only once.
 */
package com.telleza.app.activity;

import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;
import com.rey.material.widget.ProgressView;

public class MemberActivity_ViewBinding implements Unbinder {
  private MemberActivity target;

  private View showMoreClickView;
  private View callClickView;
  private View historyClickView;

  public MemberActivity_ViewBinding(final MemberActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws with the description text when the id is not found in the layout.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.collapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'collapsingToolbar'", CollapsingToolbarLayout.class);
    target.activitiesLayout = Utils.findRequiredViewAsType(source, R.id.activities, "field 'activitiesLayout'", LinearLayout.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    // show_more is both a field and a click target, so one lookup serves both. The same view is
    // kept in showMoreClickView so unbind can detach its listener.
    view = Utils.findRequiredView(source, R.id.show_more, "field 'showMoreButton' and method 'onShowMoreButtonClick'");
    target.showMoreButton = Utils.castView(view, R.id.show_more, "field 'showMoreButton'", Button.class);
    showMoreClickView = view;
    // DebouncingOnClickListener filters rapid repeated clicks before forwarding to the target
    // method.
    showMoreClickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowMoreButtonClick();
      }
    });
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressView.class);
    view = Utils.findRequiredView(source, R.id.call, "field 'callView' and method 'onCallClick'");
    target.callView = view;
    callClickView = view;
    callClickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCallClick();
      }
    });
    target.callIconView = Utils.findRequiredViewAsType(source, R.id.call_icon, "field 'callIconView'", ImageView.class);
    target.historyIconView = Utils.findRequiredViewAsType(source, R.id.history_icon, "field 'historyIconView'", ImageView.class);
    // history has no field, only a click handler.
    historyClickView = Utils.findRequiredView(source, R.id.history, "method 'onLocationHistoryClick'");
    historyClickView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLocationHistoryClick();
      }
    });
  }

  @Override
  public void unbind() {
    MemberActivity target = this.target;
    // target doubles as the bound flag: a second unbind finds it null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.collapsingToolbar = null;
    target.activitiesLayout = null;
    target.avatarView = null;
    target.showMoreButton = null;
    target.progressView = null;
    target.callView = null;
    target.callIconView = null;
    target.historyIconView = null;

    // Listeners are removed so the views no longer hold references to the target.
    showMoreClickView.setOnClickListener(null);
    showMoreClickView = null;
    callClickView.setOnClickListener(null);
    callClickView = null;
    historyClickView.setOnClickListener(null);
    historyClickView = null;
  }
}
