/*
 * Connects GeneralSettingsActivity to its layout. The constructor looks up three text views and
 * three switches by resource id and stores them in the activity's fields. It also attaches
 * debounced click listeners that forward taps on the three switches and six section rows to the
 * matching activity methods. Each view that gets a listener is also kept in a private field so
 * unbind can detach it later. unbind reverses the constructor and can only succeed once; a second
 * call throws because the target reference has been cleared.
 */
package com.telleza.app.activity;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class GeneralSettingsActivity_ViewBinding implements Unbinder {
  /**
   * Activity that receives the views and clicks; it is non-null from construction until unbind,
   * which uses null as its already-unbound marker.
   */
  private GeneralSettingsActivity target;

  /**
   * The views held below exist only so unbind can remove their click listeners; the section rows
   * are not assigned to any activity field.
   */
  private View vibrateSwitchView;

  private View muteEventsSwitchView;

  private View satelliteViewSwitchView;

  private View notificationSoundSectionView;

  private View vibrateSectionView;

  private View muteEventsSectionView;

  private View satelliteViewSectionView;

  private View emergencyNumberSectionView;

  private View followAnswerModeSectionView;

  public GeneralSettingsActivity_ViewBinding(GeneralSettingsActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws, naming the quoted field, when the id is absent from the
    // layout or the view has another type, so a layout change fails at bind time rather than as a
    // later null.
    target.currentNotificationSoundView = Utils.findRequiredViewAsType(source, R.id.current_notification_sound, "field 'currentNotificationSoundView'", TextView.class);
    target.currentEmergencyNumberView = Utils.findRequiredViewAsType(source, R.id.current_emergency_number, "field 'currentEmergencyNumberView'", TextView.class);
    target.currentFollowAnswerModeView = Utils.findRequiredViewAsType(source, R.id.current_follow_answer_mode, "field 'currentFollowAnswerModeView'", TextView.class);
    // Each switch is looked up once as a plain view and then cast for the field, so the same
    // instance both fills vibrateSwitch and receives the listener.
    view = Utils.findRequiredView(source, R.id.vibrate_switch, "field 'vibrateSwitch' and method 'onVibrateSwitchClick'");
    target.vibrateSwitch = Utils.castView(view, R.id.vibrate_switch, "field 'vibrateSwitch'", SwitchCompat.class);
    vibrateSwitchView = view;
    // DebouncingOnClickListener ignores clicks that arrive before it re-enables itself after a
    // handled click, so a rapid double tap normally reaches onVibrateSwitchClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVibrateSwitchClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.mute_events_switch, "field 'muteEventsSwitch' and method 'onMuteEventsSwitchClick'");
    target.muteEventsSwitch = Utils.castView(view, R.id.mute_events_switch, "field 'muteEventsSwitch'", SwitchCompat.class);
    muteEventsSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMuteEventsSwitchClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.satellite_view_switch, "field 'satelliteViewSwitch' and method 'onSatelliteViewSwitchClick'");
    target.satelliteViewSwitch = Utils.castView(view, R.id.satellite_view_switch, "field 'satelliteViewSwitch'", SwitchCompat.class);
    satelliteViewSwitchView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSatelliteViewSwitchClick();
      }
    });
    // Section rows bind only a method, not a field, so the description string names just the
    // method for the error message.
    view = Utils.findRequiredView(source, R.id.notification_sound_section, "method 'onNotificationSoundSectionClick'");
    notificationSoundSectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNotificationSoundSectionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.vibrate_section, "method 'onVibrateSectionClick'");
    vibrateSectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVibrateSectionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.mute_events_section, "method 'onMuteEventsSectionClick'");
    muteEventsSectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMuteEventsSectionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.satellite_view_section, "method 'onSatelliteViewSectionClick'");
    satelliteViewSectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSatelliteViewSectionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.emergency_number_section, "method 'onEmergencyNumberSectionClick'");
    emergencyNumberSectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onEmergencyNumberSectionClick();
      }
    });
    // The follow answer mode row dispatches to onFollowSectionClick, a name that differs from the
    // id, so renaming either side means changing this line too.
    view = Utils.findRequiredView(source, R.id.follow_answer_mode_section, "method 'onFollowSectionClick'");
    followAnswerModeSectionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFollowSectionClick();
      }
    });
  }

  @Override
  public void unbind() {
    GeneralSettingsActivity target = this.target;
    // Clearing target before anything else makes a second unbind throw instead of repeating the
    // work on already-nulled fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's view fields lets the views be collected while the activity object
    // survives; code that reads these fields after unbind sees null.
    target.currentNotificationSoundView = null;
    target.currentEmergencyNumberView = null;
    target.currentFollowAnswerModeView = null;
    target.vibrateSwitch = null;
    target.muteEventsSwitch = null;
    target.satelliteViewSwitch = null;

    // Listeners are removed before their references are dropped, because each anonymous listener
    // captured the target and would otherwise keep dispatching clicks to it.
    vibrateSwitchView.setOnClickListener(null);
    vibrateSwitchView = null;
    muteEventsSwitchView.setOnClickListener(null);
    muteEventsSwitchView = null;
    satelliteViewSwitchView.setOnClickListener(null);
    satelliteViewSwitchView = null;
    notificationSoundSectionView.setOnClickListener(null);
    notificationSoundSectionView = null;
    vibrateSectionView.setOnClickListener(null);
    vibrateSectionView = null;
    muteEventsSectionView.setOnClickListener(null);
    muteEventsSectionView = null;
    satelliteViewSectionView.setOnClickListener(null);
    satelliteViewSectionView = null;
    emergencyNumberSectionView.setOnClickListener(null);
    emergencyNumberSectionView = null;
    followAnswerModeSectionView.setOnClickListener(null);
    followAnswerModeSectionView = null;
  }
}
