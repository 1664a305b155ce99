/*
 * Checks that the device status receiver reports the battery level when its alarm fires and the
 * location setting when providers change. It also checks that a notification about location is
 * shown while location is off and removed once it is back on.
 */
package com.telleza.app.background;

import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;

import com.telleza.server.Entities;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** DeviceStatusReceiver: battery and location state, on its alarm and on provider changes. */
public class DeviceStatusTest extends BackgroundTest {
    private static final String UPDATE = "com.telleza.intent.action.UPDATE_DEVICE_STATUS";

    @Test
    public void reportsBatteryAndWarnsWhenLocationIsOff() throws Exception {
        startDevice();
        // Level 45 on a scale of 50 is expected to reach the server as 90, a percentage.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // Keeps the server's entity for the device's account; the waits below read its fields as
        // the app's reports change them.
        Entities.User user = server.user(ana);
        fire(UPDATE);
        waitFor(() -> Integer.valueOf(90).equals(user.batteryLevel));

        locationManager().setLocationEnabled(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor(() -> Boolean.FALSE.equals(user.locationEnabled));
        assertTrue(notifications().toString(), shown("location"));

        locationManager().setLocationEnabled(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        waitFor(() -> Boolean.TRUE.equals(user.locationEnabled));
        assertFalse(notifications().toString(), shown("location"));
    }
}
