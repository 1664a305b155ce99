/*
 * Connects the views of the place editing screen to fields and handlers of an EditPlaceActivity,
 * and later disconnects them. The constructor looks up each view by id inside the given root,
 * stores it on the activity, and attaches a listener that forwards text changes, switch toggles or
 * clicks to the matching activity method. Views that received a listener are also kept in this
 * object's own fields, so unbind() can detach every listener after it has cleared the activity's
 * fields. unbind() may be called only once per instance; a second call throws.
 */
package com.telleza.app.activity;

import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;
import com.google.android.gms.maps.MapView;
import com.rey.material.widget.Slider;

/**
 * Implements Butter Knife's Unbinder so the owner can release all bindings with a single unbind()
 * call.
 */
public class EditPlaceActivity_ViewBinding implements Unbinder {
  private EditPlaceActivity target;

  /**
   * Each view that gets a listener is stored here as well as on the target, because unbind()
   * clears the target's fields before it detaches listeners; the seven day views and the done view
   * exist only here, since the target has no field for them.
   */
  private View nameView;

  /**
   * Kept so unbind() can pass the exact same watcher instance to removeTextChangedListener, which
   * removes a listener by identity.
   */
  private TextWatcher nameTextWatcher;

  private View configureEventSwitchView;

  private View recurringSwitchView;

  private View startDateView;

  private View startTimeView;

  private View endDateView;

  private View endTimeView;

  private View recurringStartTimeView;

  private View recurringEndTimeView;

  private View sundayView;

  private View mondayView;

  private View tuesdayView;

  private View wednesdayView;

  private View thursdayView;

  private View fridayView;

  private View saturdayView;

  private View doneView;

  /**
   * Every lookup searches inside source, so the given root must contain all of these ids; the
   * constructor binds them one by one in a fixed order.
   */
  public EditPlaceActivity_ViewBinding(final EditPlaceActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an exception that includes the quoted description when the id is
    // not found in source, so a layout missing any of these ids stops binding at that point.
    view = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.rootView = view;
    view = Utils.findRequiredView(source, R.id.configure_place, "field 'configurePlaceView'");
    target.configurePlaceView = view;
    view = Utils.findRequiredView(source, R.id.confirm_place, "field 'confirmPlaceView'");
    target.confirmPlaceView = view;
    view = Utils.findRequiredView(source, R.id.name, "field 'nameInput' and method 'onNameChanged'");
    // castView checks that the found view really is an EditText and reports the field name if it
    // is not.
    target.nameInput = Utils.castView(view, R.id.name, "field 'nameInput'", EditText.class);
    nameView = view;
    // Only onTextChanged forwards anything: it passes the whole current text to onNameChanged
    // after each edit, while the before and after callbacks are left empty.
    nameTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onNameChanged(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(nameTextWatcher);
    // Views with no listener are looked up and cast in one call and are not kept here, since
    // unbind() only needs to clear the target field for them.
    target.radiusSlider = Utils.findRequiredViewAsType(source, R.id.radius, "field 'radiusSlider'", Slider.class);
    view = Utils.findRequiredView(source, R.id.configure_event_switch, "field 'configureEventSwitch' and method 'onEventSwitchChanged'");
    target.configureEventSwitch = Utils.castView(view, R.id.configure_event_switch, "field 'configureEventSwitch'", SwitchCompat.class);
    configureEventSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onEventSwitchChanged(p1);
      }
    });
    target.configureEventView = Utils.findRequiredView(source, R.id.configure_event, "field 'configureEventView'");
    target.timezoneNoteView = Utils.findRequiredViewAsType(source, R.id.timezone_note, "field 'timezoneNoteView'", TextView.class);
    // The recurring switch is wired the same way as the event switch and forwards its new checked
    // state to onRecurringSwitchChanged.
    view = Utils.findRequiredView(source, R.id.recurring_switch, "field 'recurringSwitch' and method 'onRecurringSwitchChanged'");
    target.recurringSwitch = Utils.castView(view, R.id.recurring_switch, "field 'recurringSwitch'", SwitchCompat.class);
    recurringSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onRecurringSwitchChanged(p1);
      }
    });
    target.recurringDaysView = Utils.findRequiredView(source, R.id.recurring_days, "field 'recurringDaysView'");
    target.datesView = Utils.findRequiredView(source, R.id.dates, "field 'datesView'");
    view = Utils.findRequiredView(source, R.id.start_date, "field 'startDateView' and method 'onStartDateClick'");
    target.startDateView = Utils.castView(view, R.id.start_date, "field 'startDateView'", TextView.class);
    startDateView = view;
    // DebouncingOnClickListener collapses rapid repeated taps, so a quick double tap opens the
    // start date handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartDateClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.start_time, "field 'startTimeView' and method 'onStartTimeClick'");
    target.startTimeView = Utils.castView(view, R.id.start_time, "field 'startTimeView'", TextView.class);
    startTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartTimeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.end_date, "field 'endDateView' and method 'onEndDateClick'");
    target.endDateView = Utils.castView(view, R.id.end_date, "field 'endDateView'", TextView.class);
    endDateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEndDateClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.end_time, "field 'endTimeView' and method 'onEndTimeClick'");
    target.endTimeView = Utils.castView(view, R.id.end_time, "field 'endTimeView'", TextView.class);
    endTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEndTimeClick();
      }
    });
    // The recurring start and end time views reuse the same pattern as the date and time views: a
    // typed field on the target plus a debounced click handler.
    view = Utils.findRequiredView(source, R.id.recurring_start_time, "field 'recurringStartTimeView' and method 'onRecurringStartTimeClick'");
    target.recurringStartTimeView = Utils.castView(view, R.id.recurring_start_time, "field 'recurringStartTimeView'", TextView.class);
    recurringStartTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecurringStartTimeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.recurring_end_time, "field 'recurringEndTimeView' and method 'onRecurringEndTimeClick'");
    target.recurringEndTimeView = Utils.castView(view, R.id.recurring_end_time, "field 'recurringEndTimeView'", TextView.class);
    recurringEndTimeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRecurringEndTimeClick();
      }
    });
    target.snapshotMapView = Utils.findRequiredViewAsType(source, R.id.snapshot_map, "field 'snapshotMapView'", MapView.class);
    // All seven day views share onDayClick and pass the clicked view p0 along, so the activity
    // must tell the days apart by that view, for example by its id.
    view = Utils.findRequiredView(source, R.id.sunday, "method 'onDayClick'");
    sundayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.monday, "method 'onDayClick'");
    mondayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tuesday, "method 'onDayClick'");
    tuesdayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.wednesday, "method 'onDayClick'");
    wednesdayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.thursday, "method 'onDayClick'");
    thursdayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.friday, "method 'onDayClick'");
    fridayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.saturday, "method 'onDayClick'");
    saturdayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDayClick(p0);
      }
    });
    // The done view has no target field and is only given a click handler that calls onDoneClick.
    view = Utils.findRequiredView(source, R.id.done, "method 'onDoneClick'");
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Reading target into a local and setting this.target to null first makes a second unbind()
    // call reach the null check and throw.
    EditPlaceActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's view fields stops it from holding views once the bindings are
    // released.
    target.rootView = null;
    target.configurePlaceView = null;
    target.confirmPlaceView = null;
    target.nameInput = null;
    target.radiusSlider = null;
    target.configureEventSwitch = null;
    target.configureEventView = null;
    target.timezoneNoteView = null;
    target.recurringSwitch = null;
    target.recurringDaysView = null;
    target.datesView = null;
    target.startDateView = null;
    target.startTimeView = null;
    target.endDateView = null;
    target.endTimeView = null;
    target.recurringStartTimeView = null;
    target.recurringEndTimeView = null;
    target.snapshotMapView = null;

    ((TextView) nameView).removeTextChangedListener(nameTextWatcher);
    nameTextWatcher = null;
    nameView = null;
    ((CompoundButton) configureEventSwitchView).setOnCheckedChangeListener(null);
    configureEventSwitchView = null;
    ((CompoundButton) recurringSwitchView).setOnCheckedChangeListener(null);
    recurringSwitchView = null;
    // Each click listener is removed before its reference is dropped; if it were only dropped, the
    // view would still call into the activity.
    startDateView.setOnClickListener(null);
    startDateView = null;
    startTimeView.setOnClickListener(null);
    startTimeView = null;
    endDateView.setOnClickListener(null);
    endDateView = null;
    endTimeView.setOnClickListener(null);
    endTimeView = null;
    recurringStartTimeView.setOnClickListener(null);
    recurringStartTimeView = null;
    recurringEndTimeView.setOnClickListener(null);
    recurringEndTimeView = null;
    sundayView.setOnClickListener(null);
    sundayView = null;
    mondayView.setOnClickListener(null);
    mondayView = null;
    tuesdayView.setOnClickListener(null);
    tuesdayView = null;
    wednesdayView.setOnClickListener(null);
    wednesdayView = null;
    thursdayView.setOnClickListener(null);
    thursdayView = null;
    fridayView.setOnClickListener(null);
    fridayView = null;
    saturdayView.setOnClickListener(null);
    saturdayView = null;
    doneView.setOnClickListener(null);
    doneView = null;
  }
}
