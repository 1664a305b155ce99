/*
 * Wires a LocationHistoryActivity to its layout: the constructor finds each required view under
 * the source view, stores it in the activity's fields, and attaches click listeners that forward
 * to the activity's date and position handlers. The four clickable views are also kept here so
 * unbind can detach their listeners after clearing the activity's fields. unbind works once per
 * instance; a second call throws.
 */
package com.telleza.app.activity;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class LocationHistoryActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; null marks the bindings as already cleared.
   */
  private LocationHistoryActivity target;

  /**
   * Kept apart from the activity's copy because unbind clears the activity fields first and still
   * needs this reference to remove the listener.
   */
  private View nextDateView;

  private View previousDateView;

  private View nextPositionView;

  private View previousPositionView;

  public LocationHistoryActivity_ViewBinding(final LocationHistoryActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from the source view, naming the quoted field
    // in the error, so a missing view stops binding partway through.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.selectedDateView = Utils.findRequiredViewAsType(source, R.id.selected_date, "field 'selectedDateView'", TextView.class);
    target.positionsSeekBar = Utils.findRequiredViewAsType(source, R.id.steps, "field 'positionsSeekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.next_date, "field 'nextDateView' and method 'onNextDateClick'");
    target.nextDateView = view;
    nextDateView = view;
    // The debouncing listener ignores a second click that arrives before the first has been
    // handled, so a quick double tap runs onNextDateClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextDateClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.previous_date, "field 'previousDateView' and method 'onPreviousDateClick'");
    target.previousDateView = view;
    previousDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPreviousDateClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.next_position, "field 'nextPositionView' and method 'onNextPositionClick'");
    target.nextPositionView = view;
    nextPositionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextPositionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.previous_position, "field 'previousPositionView' and method 'onPreviousPositionClick'");
    target.previousPositionView = view;
    previousPositionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPreviousPositionClick();
      }
    });
  }

  @Override
  public void unbind() {
    LocationHistoryActivity target = this.target;
    // Nulling target before clearing anything makes a repeated call fail here instead of touching
    // views already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.selectedDateView = null;
    target.positionsSeekBar = null;
    target.nextDateView = null;
    target.previousDateView = null;
    target.nextPositionView = null;
    target.previousPositionView = null;

    // Removing the listener drops the view's reference to the anonymous class, which captures the
    // activity.
    nextDateView.setOnClickListener(null);
    nextDateView = null;
    previousDateView.setOnClickListener(null);
    previousDateView = null;
    nextPositionView.setOnClickListener(null);
    nextPositionView = null;
    previousPositionView.setOnClickListener(null);
    previousPositionView = null;
  }
}
