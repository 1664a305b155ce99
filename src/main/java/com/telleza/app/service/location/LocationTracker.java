/*
 * Keeps a single tracker that gets device locations through one-shot provider requests driven by
 * alarms, filters each fix, and posts accepted ones to the position API. A request tries the
 * network provider first, which background mode skips, and falls back to GPS. A 20-second alarm
 * guards each provider request, and timeouts and rejected fixes end by scheduling the next request
 * alarm. Received fixes pass a speed check in MovementDetector, a freshness check, and then
 * distance and accuracy rules before sendPosition posts them. Only a successful post updates the
 * last location, send time and inside-place state used to judge later fixes. Manual modes use a
 * five-second schedule until a post completes or a 60-second cancel alarm returns the tracker to
 * automatic mode.
 */
package com.telleza.app.service.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.telleza.api.exception.APIException;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Place;
import com.telleza.api.model.Position;
import com.telleza.api.service.ApiServices;
import com.telleza.app.TellezaApplication;
import com.telleza.app.service.AppLogger;
import com.telleza.app.util.AppPreferences;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.LocationHelper;
import com.telleza.app.util.NetworkUtils;

import java.util.Date;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Its own alarm broadcasts and the provider callbacks arrive on this same object, so all state
 * lives in instance fields shared by onReceive, onLocationChanged and the post callbacks.
 */
public class LocationTracker extends BroadcastReceiver implements LocationListener {

    private static final String TAG = LocationTracker.class.getSimpleName();
    private static final String REQUEST_LOCATION_ACTION = "com.telleza.intent.action.REQUEST_LOCATION";
    private static final String REQUEST_NETWORK_TIMEOUT_ACTION = "com.telleza.intent.action.REQUEST_NETWORK_TIMEOUT";
    private static final String REQUEST_GPS_TIMEOUT_ACTION = "com.telleza.intent.action.REQUEST_GPS_TIMEOUT";
    private static final String CANCEL_MANUAL_REQUEST = "com.telleza.intent.action.CANCEL_MANUAL_REQUEST";
    /**
     * Both provider timeouts are 20 seconds. If no fix arrives by then, the matching timeout
     * action is delivered to onReceive.
     */
    private static final int NETWORK_REQUEST_TIMEOUT_INTERVAL = 20000;
    private static final int GPS_REQUEST_TIMEOUT_INTERVAL = 20000;
    /**
     * Next-request delays in automatic mode: 45 seconds while the detector reports movement, 180
     * seconds otherwise.
     */
    private static final int UPDATE_INTERVAL_MORE = 45000;
    private static final int UPDATE_INTERVAL_LESS = 180000;
    private static final int MANUAL_REQUEST_INTERVAL = 5000;
    /**
     * Accuracy radii in meters. A fix can be sent at 50 or less and counts as poor at 500 or more;
     * anything in between is neither.
     */
    private static final float GOOD_ACCURACY = 50f;
    private static final float POOR_ACCURACY = 500f;
    private static final float MINIMUM_DISTANCE = 50f;
    /**
     * A fix closer than MINIMUM_DISTANCE to the last sent one is still accepted once more than 15
     * minutes have passed since the last successful send.
     */
    private static final long MINIMUM_SEND_TIME = 15 * 60 * 1000;
    /**
     * Fixes older than two minutes of wall-clock time are rejected as stale.
     */
    private static final long TOO_OLD_TIME = 2 * 60 * 1000;
    /**
     * Window after an unflagged send during which later background sends are flagged as automatic
     * requests.
     */
    private static final long AUTO_REQUEST_INTERVAL = 45 * 1000;

    // Location modes; 1 and 2 are the non automatic requests
    public static final int LOCATION_MODE_AUTO = 0;
    public static final int LOCATION_MODE_EXTERNAL = 1;
    public static final int LOCATION_MODE_INTERNAL = 2;
    public static final int LOCATION_MODE_BACKGROUND = 3;

    /**
     * Lazily created singleton. The post callbacks reach the tracker through this field rather
     * than through this.
     */
    private static LocationTracker instance;

    private AppLogger logService;
    private ApiServices positionApi;

    private TellezaApplication app;
    private LocationManager locationManager;
    private AlarmManager alarmManager;
    private Context context;
    private boolean started;

    /**
     * Last successfully posted fix, not the last received one. It stays null until the first post
     * succeeds, and while null the distance, accuracy and freshness comparisons pass.
     */
    private Location lastLocation;
    private boolean insidePlace;
    private MovementDetector movementDetector;

    /**
     * Set only in the post success callback.
     */
    private Date lastSentTime;
    /**
     * Time of the last send that was not flagged as an automatic request; read by
     * isAutoRequestActive.
     */
    private Date lastManualTime;
    /**
     * One of the LOCATION_MODE constants. It selects the schedule interval and provider order, and
     * a finished manual request resets it to automatic.
     */
    private int mode;

    public static LocationTracker getInstance(Context context) {
        if (instance == null)
            instance = new LocationTracker(context);
        return instance;
    }

    private LocationTracker(Context context) {
        this.context = context;
        positionApi = ApiServices.getInstance(context);
        app = AppUtils.getApp(context);
        logService = AppLogger.getInstance(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        movementDetector = new MovementDetector();
        mode = LOCATION_MODE_AUTO;
    }

    /**
     * Registers for the four actions before the first request so the alarms it sets are delivered
     * back here. A second call while started does nothing.
     */
    public synchronized void start() {
        if (!started) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(REQUEST_LOCATION_ACTION);
            filter.addAction(REQUEST_NETWORK_TIMEOUT_ACTION);
            filter.addAction(REQUEST_GPS_TIMEOUT_ACTION);
            filter.addAction(CANCEL_MANUAL_REQUEST);
            context.registerReceiver(this, filter);
            // If any followers are stored, the tracker runs in background mode, which skips the
            // network provider and uses the five-second schedule.
            mode = AppPreferences.getFollowers(context).isEmpty() ? LOCATION_MODE_AUTO : LOCATION_MODE_BACKGROUND;
            started = true;
            requestLocation();
        }
    }

    /**
     * Cancels both timeout alarms, the next-request alarm and any pending provider update so none
     * of them reaches this object after stopping.
     */
    public synchronized void stop() {
        if (started) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. Catching it lets the alarm and update cleanup still run.
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
            }
            cancelNetworkTimeout();
            cancelGpsTimeout();
            removeUpdates();
            started = false;
        }
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Ignored unless started. The mode is set before dispatching so that requestLocation and the
     * manual-cancel check see it.
     */
    public void locate(int mode) {
        logService.logInfo(TAG, "Locating with mode %s (Service started: %s)", mode, started);
        if (started) {
            this.mode = mode;
            Intent intent = new Intent(REQUEST_LOCATION_ACTION);
            // Calls onReceive directly on the caller's thread instead of broadcasting, so the
            // request starts at once.
            onReceive(context, intent);
        }
    }

    private PendingIntent locationPendingIntent() {
        Intent intent = new Intent(REQUEST_LOCATION_ACTION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent networkTimeoutIntent() {
        Intent intent = new Intent(REQUEST_NETWORK_TIMEOUT_ACTION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent gpsTimeoutIntent() {
        Intent intent = new Intent(REQUEST_GPS_TIMEOUT_ACTION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * With create false, FLAG_NO_CREATE returns null when no matching PendingIntent exists, which
     * lets callers test whether a cancel alarm is pending. All four intents share request code 0
     * but differ by action, so they stay distinct.
     */
    private PendingIntent cancelRequestIntent(boolean create) {
        Intent intent = new Intent(CANCEL_MANUAL_REQUEST);
        return PendingIntent.getBroadcast(context, 0, intent, create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE);
    }

    private void scheduleNetworkTimeout() {
        long timeout = SystemClock.elapsedRealtime() + NETWORK_REQUEST_TIMEOUT_INTERVAL;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeout, networkTimeoutIntent());
    }

    private void cancelNetworkTimeout() {
        alarmManager.cancel(networkTimeoutIntent());
    }

    private void scheduleGpsTimeout() {
        long timeout = SystemClock.elapsedRealtime() + GPS_REQUEST_TIMEOUT_INTERVAL;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeout, gpsTimeoutIntent());
    }

    private void cancelGpsTimeout() {
        alarmManager.cancel(gpsTimeoutIntent());
    }

    /**
     * Paths that end a request without sending call this to keep the cycle going. Each call
     * replaces the single next-request alarm because the PendingIntent matches.
     */
    private void scheduleLocationUpdate() {
        long interval;
        if (mode == LOCATION_MODE_AUTO) {
            interval = movementDetector.isMoving() ? UPDATE_INTERVAL_MORE : UPDATE_INTERVAL_LESS;
        } else {
            // Both manual modes and background mode use five seconds.
            interval = MANUAL_REQUEST_INTERVAL;
        }
        logService.logDebug(TAG, "Scheduling location updates with interval of %s milliseconds", interval);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval + SystemClock.elapsedRealtime(), locationPendingIntent());
    }

    /**
     * Also cancels the next-request alarm, so callers that end a request must schedule again or
     * start a new request.
     */
    private void removeUpdates() {
        alarmManager.cancel(locationPendingIntent());
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            logService.logDebug(TAG, "Removing location updates");
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Only the first manual request arms the 60-second cancel alarm. Later requests made while it
     * is pending do not push it back, so it fires about a minute after the first one.
     */
    private void scheduleManualCancel() {
        if (cancelRequestIntent(false) == null) {
            long cancelTime = SystemClock.elapsedRealtime() + 60 * 1000;
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, cancelTime, cancelRequestIntent(true));
        }
    }

    /**
     * Cancelling the PendingIntent itself, not just the alarm, makes the next
     * cancelRequestIntent(false) return null, so a later manual request can arm a new alarm.
     */
    private void cancelManualRequest() {
        PendingIntent pi = cancelRequestIntent(false);
        if (pi != null) {
            alarmManager.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Example: automatic mode with the network provider enabled uses the network; background mode
     * with GPS enabled goes straight to GPS; with neither provider enabled it only reschedules.
     */
    private void requestLocation() {
        if (mode != LOCATION_MODE_BACKGROUND && isNetworkEnabled())
            requestNetworkLocation();
        else if (isGpsEnabled())
            requestGpsLocation();
        else {
            logService.logDebug(TAG, "Network and GPS providers are disabled");
            scheduleLocationUpdate();
        }
    }

    private void requestNetworkLocation() {
        // Even the provider request requires an Internet connection. Without one, or without both
        // location permissions, the next request is scheduled instead.
        if (NetworkUtils.isNetworkConnected(context)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                logService.logDebug(TAG, "Requesting Network single update...");
                locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
                scheduleNetworkTimeout();
            } else {
                logService.logDebug(TAG, "Location permission was denied");
                scheduleLocationUpdate();
            }
        } else {
            logService.logDebug(TAG, "No connection with Internet");
            scheduleLocationUpdate();
        }
    }

    private void requestGpsLocation() {
        // Uses the same connection and permission gates as the network request, but arms the GPS
        // timeout.
        if (NetworkUtils.isNetworkConnected(context)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                logService.logDebug(TAG, "Requesting GPS single update...");
                locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
                scheduleGpsTimeout();
            } else {
                logService.logDebug(TAG, "Location permission was denied");
                scheduleLocationUpdate();
            }
        } else {
            logService.logDebug(TAG, "Not connected to the Internet");
            scheduleLocationUpdate();
        }
    }

    private boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isGpsReady() {
        // Passes null so the poor-accuracy condition never applies. On a network timeout, GPS is
        // tried only when it is enabled and the detector reports movement.
        return isGpsUsable(null);
    }

    private boolean isGpsUsable(Location fallbackLocation) {
        // Example: GPS enabled, detector not moving, and a fallback fix with accuracy 600 gives
        // true; accuracy 120 gives false.
        return isGpsEnabled() && (movementDetector.isMoving() || hasPoorAccuracy(fallbackLocation));
    }

    private boolean isWithinPlace(Location location, Place place) {
        float[] results = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), place.getLatitude(), place.getLongitude(), results);
        // distanceBetween yields meters, so the place radius is compared as meters.
        return results[0] <= place.getRadius();
    }

    private boolean hasGoodAccuracy(Location location) {
        return location.hasAccuracy() && location.getAccuracy() <= GOOD_ACCURACY;
    }

    private boolean isMoreAccurate(Location location) {
        // && binds before ||, so when a previous fix exists, a fix without accuracy is never more
        // accurate.
        return lastLocation == null || location.hasAccuracy() && location.getAccuracy() < lastLocation.getAccuracy();
    }

    private boolean hasPoorAccuracy(Location location) {
        return location != null && location.hasAccuracy() && location.getAccuracy() >= POOR_ACCURACY;
    }

    /**
     * Example in automatic mode: a fix 30 meters from the last sent one fails the distance test
     * but still passes if the last send was 20 minutes ago. Manual and background modes always
     * pass.
     */
    private boolean isMovedEnough(Location location) {
        return mode != LOCATION_MODE_AUTO
                || lastLocation == null
                || location.distanceTo(lastLocation) >= MINIMUM_DISTANCE
                || (lastSentTime != null && System.currentTimeMillis() - lastSentTime.getTime() > MINIMUM_SEND_TIME);
    }

    /**
     * Requires a fix time strictly later than the last sent fix, so a fix already posted is
     * rejected if it is delivered again.
     */
    private boolean isFresh(Location location) {
        return (lastLocation == null || location.getTime() > lastLocation.getTime())
                && System.currentTimeMillis() - location.getTime() < TOO_OLD_TIME;
    }

    /**
     * Example in background mode: a send at 0 s is unflagged and sets lastManualTime; a send at 30
     * s is flagged and leaves it unchanged; a send at 50 s is unflagged again.
     */
    private boolean isAutoRequestActive() {
        return mode == LOCATION_MODE_BACKGROUND
                && lastManualTime != null && System.currentTimeMillis() - lastManualTime.getTime() < AUTO_REQUEST_INTERVAL;
    }

    /**
     * Reports no change before the first successful post, so this test never holds the first fix
     * back for GPS confirmation.
     */
    private boolean insideChanged(boolean insidePlace) {
        return lastLocation != null && this.insidePlace != insidePlace;
    }

    /**
     * Stops at the first place that contains the fix. With no circles or places, the result is
     * false.
     */
    private boolean isInsideAnyPlace(Location location) {
        boolean insidePlace = false;
        for (Circle circle : app.getCircles()) {
            for (Place place : app.getCirclePlaces(circle)) {
                if (isWithinPlace(location, place)) {
                    insidePlace = true;
                    break;
                }
            }
            if (insidePlace)
                break;
        }
        return insidePlace;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms and locate both arrive here. Each case ends either with a new provider request or
        // with a scheduled next request.
        switch (intent.getAction()) {
            case REQUEST_LOCATION_ACTION:
                // Clearing pending timeouts and updates first keeps an earlier request's timeout
                // or late fix from acting on this one.
                cancelNetworkTimeout();
                cancelGpsTimeout();
                removeUpdates();
                requestLocation();
                // Manual modes also arm the cancel fallback in case no post completes.
                if (mode == LOCATION_MODE_EXTERNAL || mode == LOCATION_MODE_INTERNAL)
                    scheduleManualCancel();
                break;
            case REQUEST_NETWORK_TIMEOUT_ACTION:
                removeUpdates();
                // The network request produced no fix within 20 seconds, so its single update is
                // removed before deciding on GPS.
                if (isGpsReady()) {
                    logService.logDebug(TAG, "A Network timeout happened. Will request a GPS location...");
                    requestGpsLocation();
                } else {
                    logService.logDebug(TAG, "A Network timeout happened and GPS is not ready. Nothing to do here.");
                    scheduleLocationUpdate();
                }
                break;
            case REQUEST_GPS_TIMEOUT_ACTION:
                logService.logDebug(TAG, "A GPS timeout happened. Nothing to do here.");
                removeUpdates();
                scheduleLocationUpdate();
                break;
            // Fires 60 seconds after a manual request whose post never completed, and reverts to
            // automatic scheduling.
            case CANCEL_MANUAL_REQUEST:
                logService.logDebug(TAG, "Cancelling non automatic requests...");
                mode = LOCATION_MODE_AUTO;
                cancelManualRequest();
                removeUpdates();
                scheduleLocationUpdate();
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        logService.logDebug(TAG, "Location received from provider %s with latitude %s, longitude %s and accuracy of %s meters (%s).", location.getProvider(), location.getLatitude(), location.getLongitude(), location.getAccuracy(), new Date(location.getTime()));
        // The single update has been consumed. Removing it also cancels the next-request alarm, so
        // each rejecting branch below reschedules.
        removeUpdates();

        // Computed for the current fix against all places before any filtering, then compared with
        // the state saved at the last successful post.
        final boolean insidePlace = isInsideAnyPlace(location);
        // In the check below, a fix with accuracy of 500 meters or worse short-circuits past
        // addLocation, so it is not stored in the detector and cannot change the moving state.
        boolean insideChanged = insideChanged(insidePlace);

        // Locations with poor accuracy skip the speed check
        if (hasPoorAccuracy(location) || movementDetector.addLocation(location)) {
            // Freshness is tested after the speed check, so a stale fix may already be stored in
            // the detector.
            if (isFresh(location)) {
                if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
                    cancelNetworkTimeout();
                    // Accuracy is not checked here; the split by accuracy comes next.
                    if (isMovedEnough(location) || isMoreAccurate(location)) {
                        // A good network fix that changes the inside-place state is sent directly
                        // only while GPS is disabled; otherwise it is confirmed with GPS.
                        if (hasGoodAccuracy(location) && (!insideChanged || !isGpsEnabled())) {
                            sendPosition(location, insidePlace);
                            scheduleLocationUpdate();
                        } else if (isGpsUsable(location) || (isGpsEnabled() && insideChanged)) {
                            logService.logDebug(TAG, "Location with invalid accuracy. Will locate using GPS...");
                            requestGpsLocation();
                        } else {
                            logService.logDebug(TAG, "Location with invalid accuracy");
                            scheduleLocationUpdate();
                        }
                    } else {
                        logService.logDebug(TAG, "Location with invalid distance");
                        scheduleLocationUpdate();
                    }
                } else if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    cancelGpsTimeout();
                    // GPS fixes have no further fallback and are sent only at 50 meters or better.
                    if ((isMovedEnough(location) || isMoreAccurate(location)) && hasGoodAccuracy(location)) {
                        sendPosition(location, insidePlace);
                        scheduleLocationUpdate();
                    } else {
                        logService.logDebug(TAG, "Location with invalid distance or accuracy");
                        scheduleLocationUpdate();
                    }
                }
            } else {
                logService.logDebug(TAG, "Location with invalid date: %s", new Date(location.getTime()));
                scheduleLocationUpdate();
            }
        } else {
            logService.logDebug(TAG, "Location with invalid speed: %s miles", location.getSpeed());
            scheduleLocationUpdate();
        }
    }

    private void sendPosition(final Location location, final boolean inside) {
        logService.logDebug(TAG, "This is a valid location!");
        // Evaluated before the post, using the lastManualTime left by earlier sends.
        final boolean autoRequest = isAutoRequestActive();
        final Position position = new Position(location.getProvider(), location.getLatitude(), location.getLongitude(), location.getAccuracy());
        positionApi.getUserService().postPosition(position, mode == LOCATION_MODE_INTERNAL, autoRequest)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // These writes happen only after a successful post. A failed post leaves
                        // the last location, send time and inside state unchanged, so the next fix
                        // is judged against the previous one.
                        LocationTracker.instance.insidePlace = inside;
                        LocationTracker.instance.lastLocation = location;
                        LocationTracker.instance.lastSentTime = new Date();
                        if (!autoRequest)
                            LocationTracker.instance.lastManualTime = new Date();
                        LocationHelper.updatePosition(app, position);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        logService.logError(TAG, "Error updating user position", e);
                    }
                })
                .always(new AlwaysCallback<Void, APIException>() {
                    @Override
                    public void onAlways(Promise.State state, Void result, APIException e) {
                        // Reads mode when the post completes, whether it succeeded or failed. A
                        // manual mode ends here and its cancel alarm is removed.
                        if (mode == LOCATION_MODE_EXTERNAL || mode == LOCATION_MODE_INTERNAL) {
                            mode = LOCATION_MODE_AUTO;
                            cancelManualRequest();
                        }
                    }
                });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
