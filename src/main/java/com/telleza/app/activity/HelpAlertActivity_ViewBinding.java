/*
 * Connects HelpAlertActivity to its layout. The constructor looks up the state sections, text
 * views and two buttons by id into the activity's fields. It also attaches debounced click
 * listeners that route cancel, call emergency, alert now and try again to the activity's handlers.
 * unbind clears those fields and listeners, and calling it a second time throws because the target
 * has been set to null.
 */
package com.telleza.app.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class HelpAlertActivity_ViewBinding implements Unbinder {
  private HelpAlertActivity target;

  /**
   * These views are kept only so unbind can detach their listeners; alert now and try again have
   * no activity field.
   */
  private View alertNowView;

  private View tryAgainView;

  private View cancelView;

  private View callEmergencyView;

  public HelpAlertActivity_ViewBinding(HelpAlertActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the field, if the id is missing, and the AsType variant
    // also throws if the view is not a TextView; the plain View fields accept any view type.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.alertInfoView = Utils.findRequiredViewAsType(source, R.id.alert_info, "field 'alertInfoView'", TextView.class);
    target.waitingAlertView = Utils.findRequiredView(source, R.id.waiting_alert, "field 'waitingAlertView'");
    target.alertTimerView = Utils.findRequiredViewAsType(source, R.id.alert_timer, "field 'alertTimerView'", TextView.class);
    target.locationModeNoteView = Utils.findRequiredViewAsType(source, R.id.location_mode_note, "field 'locationModeNoteView'", TextView.class);
    target.sendingAlertView = Utils.findRequiredView(source, R.id.sending_alert, "field 'sendingAlertView'");
    target.alertSentView = Utils.findRequiredView(source, R.id.alert_sent, "field 'alertSentView'");
    target.lastKnownLocationView = Utils.findRequiredViewAsType(source, R.id.last_known_location, "field 'lastKnownLocationView'", TextView.class);
    target.lastKnownLocationAddressView = Utils.findRequiredViewAsType(source, R.id.last_known_location_address, "field 'lastKnownLocationAddressView'", TextView.class);
    target.errorSendingView = Utils.findRequiredView(source, R.id.error_sending, "field 'errorSendingView'");
    target.errorMessageView = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageView'", TextView.class);
    // Cancel and call emergency both fill a Button field and take a click method, so a single
    // lookup serves both and the cast checks the type.
    view = Utils.findRequiredView(source, R.id.cancel, "field 'cancelButton' and method 'onCancelClick'");
    target.cancelButton = Utils.castView(view, R.id.cancel, "field 'cancelButton'", Button.class);
    cancelView = view;
    // Debounced, so rapid repeated taps on cancel are collapsed before they reach onCancelClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.call_emergency, "field 'callEmergencyButton' and method 'onCallEmergencyClick'");
    target.callEmergencyButton = Utils.castView(view, R.id.call_emergency, "field 'callEmergencyButton'", Button.class);
    callEmergencyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCallEmergencyClick();
      }
    });
    // Alert now has only a click method; the activity cancels the countdown there before sending.
    view = Utils.findRequiredView(source, R.id.alert_now, "method 'onAlertNowClick'");
    alertNowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAlertNowClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.try_again, "method 'onTryAgainClick'");
    tryAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTryAgainClick();
      }
    });
  }

  @Override
  public void unbind() {
    HelpAlertActivity target = this.target;
    // target doubles as the bound flag, so a second unbind fails fast instead of touching nulled
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.alertInfoView = null;
    target.waitingAlertView = null;
    target.alertTimerView = null;
    target.locationModeNoteView = null;
    target.sendingAlertView = null;
    target.alertSentView = null;
    target.lastKnownLocationView = null;
    target.lastKnownLocationAddressView = null;
    target.errorSendingView = null;
    target.errorMessageView = null;
    target.cancelButton = null;
    target.callEmergencyButton = null;

    // Each listener captured the activity, so removing it stops taps made after unbind from
    // reaching the unbound screen.
    cancelView.setOnClickListener(null);
    cancelView = null;
    callEmergencyView.setOnClickListener(null);
    callEmergencyView = null;
    alertNowView.setOnClickListener(null);
    alertNowView = null;
    tryAgainView.setOnClickListener(null);
    tryAgainView = null;
  }
}
