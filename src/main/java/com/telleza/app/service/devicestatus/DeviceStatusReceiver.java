/*
 * Reports the device's battery level and location-enabled state to the user service through two
 * triggers. start schedules an inexact repeating wakeup alarm every 15 minutes that broadcasts a
 * custom action, and registers this receiver for that action and for location provider changes.
 * stop cancels the alarm and unregisters the receiver. Each broadcast first loads the current user
 * and then picks a report by its action: the alarm sends battery and location, while a provider
 * change sends location only when it differs from the last value this instance saw. A location
 * change also shows or cancels a notification.
 */
package com.telleza.app.service.devicestatus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.EntityLoader;
import com.telleza.app.util.LocationHelper;
import com.telleza.app.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class DeviceStatusReceiver extends BroadcastReceiver {
  private static final String TAG = DeviceStatusReceiver.class.getSimpleName();

  private TellezaApplication app;
  private Context context;
  private ApiServices api;
  /**
   * The alarm is set and cancelled with this one PendingIntent, so cancel in stop matches the
   * alarm that start scheduled.
   */
  private PendingIntent statusIntent;
  /**
   * Stays null until the first provider change is handled, so that first change is always
   * reported.
   */
  private Boolean lastLocationEnabled;

  public DeviceStatusReceiver(Context context) {
    this.context = context;
    this.app = AppUtils.getApp(context);
    this.api = ApiServices.getInstance(context);
    // Request code 0 and the action string identify this PendingIntent; FLAG_UPDATE_CURRENT reuses
    // a matching one instead of creating another.
    this.statusIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.telleza.intent.action.UPDATE_DEVICE_STATUS"), PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public void start() {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // The first trigger is the current elapsed time, so a report can fire soon after start;
    // ELAPSED_REALTIME_WAKEUP wakes the device for it.
    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 15 * DateUtils.MINUTE_IN_MILLIS, statusIntent);

    IntentFilter filter = new IntentFilter();
    filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    filter.addAction("com.telleza.intent.action.UPDATE_DEVICE_STATUS");
    // The receiver is registered at runtime, so it gets these broadcasts only between start and
    // stop.
    context.registerReceiver(this, filter);
  }

  public void stop() {
    try {
      // Stop alarm used to wake us up to update device status
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(statusIntent);

      // unregisterReceiver throws IllegalArgumentException when not registered; the error is only
      // logged.
      context.unregisterReceiver(this);
    } catch (IllegalArgumentException err) {
      Log.w(TAG, "Error stopping device status receiver", err);
    }
  }

  private void reportDeviceStatus() {
    // Relies on onReceive having loaded the current user first; the cached user gets fresh values
    // before the request is built from them.
    User user = app.getCurrentUser();
    user.setBatteryLevel(AppUtils.getBatteryLevel(context));
    user.setLocationEnabled(LocationHelper.isLocationEnabled(context));

    DeviceStatus status = new DeviceStatus();
    status.setBatteryLevel(user.getBatteryLevel());
    status.setLocationEnabled(user.isLocationEnabled());

    api.getUserService().updateDeviceStatus(status)
      .done(new DoneCallback<Void>() {
        @Override
        public void onDone(Void result) {
          // On success the app is signalled a stop and then a start, in that order.
          app.notifyServiceStopped();
          app.notifyServiceStarted();
        }
      }).fail(new FailCallback<APIException>() {
        @Override
        public void onFail(APIException err) {
          Log.e(TAG, "Error updating device status", err);
        }
      });
  }

  private void reportLocationStatus() {
    boolean locationEnabled = LocationHelper.isLocationEnabled(context);
    // The null check runs first so the Boolean is not unboxed while null. Example: null and
    // disabled reports and stores false; a second disabled event then does nothing until location
    // turns back on.
    if(lastLocationEnabled == null || lastLocationEnabled != locationEnabled) {
      lastLocationEnabled = locationEnabled;

      User currentUser = app.getCurrentUser();
      currentUser.setLocationEnabled(locationEnabled);

      DeviceStatus status = new DeviceStatus();
      // Only the location field is set here; battery is left unset on this status.
      status.setLocationEnabled(locationEnabled);

      if (!locationEnabled) {
        Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Notification id -1 is the same id cancelled below, so turning location back on removes
        // it; tapping it opens the location settings screen.
        UiUtils.showNotification(context, -1, null, context.getString(R.string.app_name),
                context.getString(R.string.notification_you_have_turned_location_off), locationSettings, true);
      } else {
        UiUtils.cancelNotification(context, -1);
      }

      api.getUserService().updateDeviceStatus(status)
        .done(new DoneCallback<Void>() {
          @Override
          public void onDone(Void result) {
            // Unlike the periodic report, only a start is signalled here.
            app.notifyServiceStarted();
          }
        }).fail(new FailCallback<APIException>() {
          @Override
          public void onFail(APIException err) {
            Log.e(TAG, "Error updating location status", err);
          }
        });
    }
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // The user is reloaded on every broadcast; if loading fails, nothing is reported for that
    // broadcast.
    EntityLoader.loadCurrentUser(app).done(new DoneCallback<Void>() {
      @Override
      public void onDone(Void result) {
        // Actions other than these two fall through the switch without any report.
        switch(intent.getAction()) {
          case LocationManager.PROVIDERS_CHANGED_ACTION:           reportLocationStatus(); break;
          case "com.telleza.intent.action.UPDATE_DEVICE_STATUS":    reportDeviceStatus(); break;
        }
      }
    }).fail(new FailCallback<APIException>() {
      @Override
      public void onFail(APIException err) {
        Log.e(TAG, "Error loading authenticated user", err);
      }
    });
  }
}
