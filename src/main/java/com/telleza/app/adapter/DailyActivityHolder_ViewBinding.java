/*
 * Binds the three header views of a DailyActivityHolder by id and clears them on unbind.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class DailyActivityHolder_ViewBinding implements Unbinder {
  private DailyActivityHolder target;

  public DailyActivityHolder_ViewBinding(DailyActivityHolder target, View source) {
    this.target = target;

    // Required lookups throw if an id is missing or the view has the wrong type.
    target.dayView = Utils.findRequiredViewAsType(source, R.id.day, "field 'dayView'", TextView.class);
    target.weekDayView = Utils.findRequiredViewAsType(source, R.id.week_day, "field 'weekDayView'", TextView.class);
    target.activitiesLayout = Utils.findRequiredViewAsType(source, R.id.activities, "field 'activitiesLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    DailyActivityHolder target = this.target;
    // Calling unbind a second time throws, because the target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dayView = null;
    target.weekDayView = null;
    target.activitiesLayout = null;
  }
}
