/*
 * Connects a PlaceActivityHolder's avatar, title, time and divider fields to views in a source
 * view, and nulls them on unbind.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class PlaceActivityHolder_ViewBinding implements Unbinder {
  private PlaceActivityHolder target;

  public PlaceActivityHolder_ViewBinding(PlaceActivityHolder target, View source) {
    this.target = target;

    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.timeView = Utils.findRequiredViewAsType(source, R.id.time, "field 'timeView'", TextView.class);
    // The divider is fetched as a plain View, so only its presence is checked, not its type.
    target.dividerView = Utils.findRequiredView(source, R.id.divider, "field 'dividerView'");
  }

  @Override
  public void unbind() {
    PlaceActivityHolder target = this.target;
    // Unbinding twice throws, because the first call clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarView = null;
    target.titleView = null;
    target.timeView = null;
    target.dividerView = null;
  }
}
