/*
 * Connects a MemberNotificationsHolder to its row. The constructor finds the avatar, name and both
 * switch views, stores them in the holder, and gives each switch a click listener that calls the
 * matching holder method. It keeps its own references to the switch views so unbind() can remove
 * those listeners after clearing the holder's fields, and a second unbind() throws
 * IllegalStateException.
 */
package com.telleza.app.adapter;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class MemberNotificationsHolder_ViewBinding implements Unbinder {
  private MemberNotificationsHolder target;

  private View arriveSwitchView;

  private View leaveSwitchView;

  public MemberNotificationsHolder_ViewBinding(final MemberNotificationsHolder target, View source) {
    this.target = target;

    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
    View view;
    // The switch is looked up once as a plain View, then cast to SwitchCompat for the field, and
    // the same view also gets the click listener.
    view = Utils.findRequiredView(source, R.id.arrive_switch, "field 'arriveSwitch' and method 'onArriveSwitchClick'");
    target.arriveSwitch = Utils.castView(view, R.id.arrive_switch, "field 'arriveSwitch'", SwitchCompat.class);
    arriveSwitchView = view;
    // ButterKnife's debouncing listener skips a click that follows another before the main thread
    // has re-enabled clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onArriveSwitchClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.leave_switch, "field 'leaveSwitch' and method 'onLeaveSwitchClick'");
    target.leaveSwitch = Utils.castView(view, R.id.leave_switch, "field 'leaveSwitch'", SwitchCompat.class);
    leaveSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLeaveSwitchClick();
      }
    });
  }

  @Override
  public void unbind() {
    MemberNotificationsHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarView = null;
    target.nameView = null;
    target.arriveSwitch = null;
    target.leaveSwitch = null;

    // The stored switch views are used here because the holder's switch fields were set to null
    // above.
    arriveSwitchView.setOnClickListener(null);
    arriveSwitchView = null;
    leaveSwitchView.setOnClickListener(null);
    leaveSwitchView = null;
  }
}
