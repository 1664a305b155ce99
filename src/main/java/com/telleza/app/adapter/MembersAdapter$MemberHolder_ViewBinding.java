/*
 * Connects a member row's views to the holder that fills them. The constructor looks up each child
 * view of the row by its id and stores it in the matching holder field, and unbind() sets all of
 * those fields back to null. The binding keeps its own reference to the holder, so it can be
 * unbound only once.
 */
package com.telleza.app.adapter;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class MembersAdapter$MemberHolder_ViewBinding implements Unbinder {
  private MembersAdapter.MemberHolder target;

  /**
   * Each lookup searches the row's view tree by id. If an id is missing, or the view there has a
   * different type, ButterKnife throws an exception whose message names the field, so a layout
   * that does not match the holder fails here rather than later inside the adapter.
   */
  public MembersAdapter$MemberHolder_ViewBinding(MembersAdapter.MemberHolder target,
      View source) {
    this.target = target;

    target.memberView = Utils.findRequiredViewAsType(source, R.id.member, "field 'memberView'", CardView.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
    // The status, location, activity and no-activity fields are declared as plain View, so they
    // are looked up without a type cast. The adapter only changes their visibility, tag or click
    // handler.
    target.statusView = Utils.findRequiredView(source, R.id.status, "field 'statusView'");
    target.locationModeView = Utils.findRequiredViewAsType(source, R.id.location_mode, "field 'locationModeView'", ImageView.class);
    target.onlineStatusView = Utils.findRequiredViewAsType(source, R.id.online_status, "field 'onlineStatusView'", ImageView.class);
    target.batteryLevelView = Utils.findRequiredViewAsType(source, R.id.battery_level, "field 'batteryLevelView'", ImageView.class);
    target.locationView = Utils.findRequiredView(source, R.id.location, "field 'locationView'");
    target.locationNameView = Utils.findRequiredViewAsType(source, R.id.location_name, "field 'locationNameView'", TextView.class);
    target.locationDateView = Utils.findRequiredViewAsType(source, R.id.location_date, "field 'locationDateView'", TextView.class);
    target.activityView = Utils.findRequiredView(source, R.id.activity, "field 'activityView'");
    target.activityIconView = Utils.findRequiredViewAsType(source, R.id.activity_icon, "field 'activityIconView'", ImageView.class);
    target.activityTitleView = Utils.findRequiredViewAsType(source, R.id.activity_title, "field 'activityTitleView'", TextView.class);
    target.activityDateView = Utils.findRequiredViewAsType(source, R.id.activity_date, "field 'activityDateView'", TextView.class);
    target.activityLocationDateView = Utils.findRequiredViewAsType(source, R.id.activity_location_date, "field 'activityLocationDateView'", TextView.class);
    target.noActivityView = Utils.findRequiredView(source, R.id.no_activity, "field 'noActivityView'");
  }

  @Override
  public void unbind() {
    MembersAdapter.MemberHolder target = this.target;
    // A second call to unbind() fails at this check, because the line below has already cleared
    // the stored holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every field lets the row's views be garbage-collected even while the holder object
    // itself is still referenced.
    target.memberView = null;
    target.avatarView = null;
    target.nameView = null;
    target.statusView = null;
    target.locationModeView = null;
    target.onlineStatusView = null;
    target.batteryLevelView = null;
    target.locationView = null;
    target.locationNameView = null;
    target.locationDateView = null;
    target.activityView = null;
    target.activityIconView = null;
    target.activityTitleView = null;
    target.activityDateView = null;
    target.activityLocationDateView = null;
    target.noActivityView = null;
  }
}
