/*
 * Settings screen that shows and edits app preferences: notification sound, vibration, muting of
 * events, satellite map view, emergency number and follow answer mode. Every value is read from
 * and written straight to AppPreferences, and each label is refreshed right after a change. The
 * notification sound is chosen through the system ringtone picker and comes back through
 * onActivityResult under request code 110. Its label comes from the sound's media title, with
 * fallbacks for a silent or untitled sound.
 */
package com.telleza.app.activity;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.app.model.ConsentMode;
import com.telleza.app.util.component.dialog.EditDialog;
import com.telleza.app.util.component.dialog.FollowAnswerModeDialog;
import com.telleza.app.util.AppPreferences;
import com.telleza.app.util.UiUtils;

public class GeneralSettingsActivity extends SubscriptionActivity {

  /**
   * Used inside the dialog listeners, where `this` is the listener object.
   */
  private GeneralSettingsActivity activity;

  @BindView(R.id.current_notification_sound)
  TextView currentNotificationSoundView;

  @BindView(R.id.vibrate_switch)
  SwitchCompat vibrateSwitch;

  @BindView(R.id.mute_events_switch)
  SwitchCompat muteEventsSwitch;

  @BindView(R.id.satellite_view_switch)
  SwitchCompat satelliteViewSwitch;

  @BindView(R.id.current_emergency_number)
  TextView currentEmergencyNumberView;

  @BindView(R.id.current_follow_answer_mode)
  TextView currentFollowAnswerModeView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_general_settings);
    ButterKnife.bind(this);

    activity = this;
    // Runs after ButterKnife.bind, because it writes to the bound views.
    showCurrentSettings();
    UiUtils.hideKeyboard(this);
    setTitle(getString(R.string.activity_title_general_settings));
  }

  // Internal

  private void showCurrentSettings() {
    // Display current settings

    currentNotificationSoundView.setText(getString(
        R.string.activity_general_settings_notification_sound_current,
        getRingtoneTitle(AppPreferences.getNotificationSound(this))));

    currentEmergencyNumberView.setText(getString(
        R.string.activity_general_settings_emergency_number_current,
        AppPreferences.getEmergencyNumber(this)));

    // Follow answer mode

    showFollowAnswerMode();

    // Setting the switches from preferences writes nothing back, because this class saves only
    // from click handlers and setChecked does not fire a click.
    vibrateSwitch.setChecked(AppPreferences.isVibrateEnabled(this));
    muteEventsSwitch.setChecked(AppPreferences.isEventsMuted(this));
    satelliteViewSwitch.setChecked(AppPreferences.isSatelliteView(this));
  }

  // Shows the current follow answer mode
  private void showFollowAnswerMode() {
    // summary stays null for any mode other than the three checked here, including a null mode.
    ConsentMode mode = AppPreferences.getFollowAnswerMode(this);
    String summary = null;
    if (ConsentMode.BATTERY_CHARGING.equals(mode)) {
      summary = getString(R.string.follow_answer_mode_battery_charging);
    } else if (ConsentMode.ALWAYS_ASK.equals(mode)) {
      summary = getString(R.string.follow_answer_mode_always_ask);
    } else if (ConsentMode.ALWAYS_REFUSE.equals(mode)) {
      summary = getString(R.string.follow_answer_mode_always_refuse);
    }
    currentFollowAnswerModeView.setText(
        getString(R.string.activity_general_settings_follow_answer_mode_current, summary));
  }

  // Click events

  @OnClick(R.id.notification_sound_section)
  void onNotificationSoundSectionClick() {
    // The picker preselects the saved sound and offers both a "default" entry and a "silent"
    // entry.
    final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
        RingtoneManager.TYPE_NOTIFICATION);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
        getString(R.string.activity_general_settings_notification_sound_dialog_title));
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
        AppPreferences.getNotificationSound(this));
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);

    // The same request code 110 is checked in onActivityResult to pick out this result.
    startActivityForResult(intent, 110);
  }

  @OnClick(R.id.vibrate_section)
  void onVibrateSectionClick() {
    // A tap on the row outside the switch flips the switch by hand and saves the new value; for
    // example, a switch that is on becomes off and false is stored.
    boolean enabled = !vibrateSwitch.isChecked();

    vibrateSwitch.setChecked(enabled);

    AppPreferences.setVibrateEnabled(this, enabled);
  }

  @OnClick(R.id.vibrate_switch)
  void onVibrateSwitchClick() {
    // When the switch itself is tapped it has already toggled, so isChecked returns the new value
    // to store.
    AppPreferences.setVibrateEnabled(this, vibrateSwitch.isChecked());
  }

  @OnClick(R.id.mute_events_section)
  void onMuteEventsSectionClick() {
    boolean enabled = !muteEventsSwitch.isChecked();

    muteEventsSwitch.setChecked(enabled);

    AppPreferences.setEventsMuted(this, enabled);
  }

  @OnClick(R.id.mute_events_switch)
  void onMuteEventsSwitchClick() {
    AppPreferences.setEventsMuted(this, muteEventsSwitch.isChecked());
  }

  @OnClick(R.id.satellite_view_section)
  void onSatelliteViewSectionClick() {
    boolean enabled = !satelliteViewSwitch.isChecked();

    satelliteViewSwitch.setChecked(enabled);

    AppPreferences.setSatelliteView(this, enabled);
  }

  @OnClick(R.id.satellite_view_switch)
  void onSatelliteViewSwitchClick() {
    AppPreferences.setSatelliteView(this, satelliteViewSwitch.isChecked());
  }

  @OnClick(R.id.emergency_number_section)
  void onEmergencyNumberSectionClick() {
    String emergencyNumber = AppPreferences.getEmergencyNumber(this);
    // The dialog opens with the saved emergency number as its current value.
    final EditDialog dialog =
        new EditDialog(this,
            getString(R.string.activity_general_settings_emergency_number_title),
            emergencyNumber, "PHONE");
    dialog.setListener(new EditDialog.OnValueSubmitListener() {
      @Override
      public void onSubmit(boolean ok, String value) {
        // Only a confirmed submit saves the value and updates the label; a cancel leaves both
        // unchanged.
        if (ok) {
          AppPreferences.setEmergencyNumber(activity, value);
          currentEmergencyNumberView.setText(
              getString(R.string.activity_general_settings_emergency_number_current,
                  value));
        }
      }
    });
    dialog.show();
  }

  @OnClick(R.id.follow_answer_mode_section)
  void onFollowSectionClick() {
    ConsentMode mode = AppPreferences.getFollowAnswerMode(activity);
    FollowAnswerModeDialog dialog = new FollowAnswerModeDialog(activity, mode);
    dialog.setListener(new FollowAnswerModeDialog.OnModeSelectedListener() {
      @Override
      public void onModeSelected(boolean ok, ConsentMode mode) {
        if (ok) {
          // The mode is saved first, because showFollowAnswerMode reads it back from preferences
          // rather than from this argument.
          AppPreferences.setFollowAnswerMode(activity, mode);
          showFollowAnswerMode();
        }
      }
    });
    dialog.show();
  }

  // Activity Result

  @Override
  protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Both checks are needed: other request codes are not this picker's, and on cancel the saved
    // sound must stay as it was.
    if (requestCode == 110 && resultCode == RESULT_OK) {
      // The picker returns a null URI when "silent" is chosen; that null is both saved and shown
      // as the silent label.
      Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
      String title = getRingtoneTitle(uri);

      AppPreferences.setNotificationSound(this, uri);
      currentNotificationSoundView.setText(getString(R.string.activity_general_settings_notification_sound_current,
          title));
    }
  }

  /**
   * Three outcomes: a null URI gives the silent label, a sound whose row has a TITLE gives that
   * title, and anything else with a non-empty URI gives the default label.
   */
  private String getRingtoneTitle(Uri uri) {
    String title = null;

    if (uri == null) {
      title = getString(R.string.activity_general_settings_notification_sound_silent);
    } else {
      // Null projection and selection arguments ask for all columns of the row that the URI points
      // to.
      Cursor cursor = getContentResolver().query(uri, null, null, null, null);

      if (cursor != null) {
        int titleColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);

        // -1 means the cursor has no TITLE column, and an empty cursor (a deleted sound) has no
        // row; title stays null and the fallback below applies.
        if (titleColumnIndex != -1 && cursor.moveToFirst()) {
          title = cursor.getString(titleColumnIndex);
        }

        // The cursor is closed whether or not a title was found.
        cursor.close();
      }

      // Covers a null cursor as well as a missing column or row, so a sound that cannot be
      // resolved still shows the default label instead of a blank.
      if (title == null && !TextUtils.isEmpty(uri.toString())) {
        title = getString(R.string.activity_general_settings_notification_sound_default);
      }
    }

    return title;
  }

}
