/*
 * Binds the views of one circle card to a CircleHolder and later clears them. The constructor
 * finds six views by id in the inflated row and stores each in a holder field. unbind then clears
 * those same fields again.
 */
package com.telleza.app.adapter;

import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class CirclesAdapter$CircleHolder_ViewBinding implements Unbinder {
  private CirclesAdapter.CircleHolder target;

  /**
   * Each lookup is a required one, so ButterKnife throws if the id is missing from the layout or
   * the view has another type. The quoted field name appears in that error message.
   */
  public CirclesAdapter$CircleHolder_ViewBinding(CirclesAdapter.CircleHolder target, View source) {
    this.target = target;

    target.circleView = Utils.findRequiredViewAsType(source, R.id.circle, "field 'circleView'", CardView.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
    target.locationModeView = Utils.findRequiredViewAsType(source, R.id.location_mode, "field 'locationModeView'", ImageView.class);
    target.activitiesLayout = Utils.findRequiredViewAsType(source, R.id.activities_layout, "field 'activitiesLayout'", ViewGroup.class);
    target.noActivitiesView = Utils.findRequiredView(source, R.id.no_activities, "field 'noActivitiesView'");
  }

  @Override
  public void unbind() {
    CirclesAdapter.CircleHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is detached before its fields are cleared, so a call that fails part-way still
    // counts as released.
    this.target = null;

    target.circleView = null;
    target.avatarView = null;
    target.nameView = null;
    target.locationModeView = null;
    target.activitiesLayout = null;
    target.noActivitiesView = null;
  }
}
