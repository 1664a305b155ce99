/*
 * Wires a MonthlyActivityHolder's month label and daily activities layout to views found in a
 * source view, and clears them again on unbind.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class MonthlyActivityHolder_ViewBinding implements Unbinder {
  private MonthlyActivityHolder target;

  public MonthlyActivityHolder_ViewBinding(MonthlyActivityHolder target, View source) {
    this.target = target;

    // Throws if the id is missing or if the view found has another type.
    target.monthView = Utils.findRequiredViewAsType(source, R.id.month, "field 'monthView'", TextView.class);
    target.dailyActivitiesLayout = Utils.findRequiredViewAsType(source, R.id.daily_activities, "field 'dailyActivitiesLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MonthlyActivityHolder target = this.target;
    // A second unbind throws, so each binding can be released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.monthView = null;
    target.dailyActivitiesLayout = null;
  }
}
