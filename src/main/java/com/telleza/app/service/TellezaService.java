/*
 * Runs the app's background work as a started service. onStartCommand logs in with the stored
 * account and loads the circles, places and followers view into the application object. Only after
 * that does it subscribe notifications and start location tracking and the device-status receiver.
 * Each failure path releases the wake lock taken by TellezaServiceReceiver and broadcasts
 * RESTART_SERVICE or STOP_SERVICE back to it. Task removal and destruction both tear the
 * components down and, unless the receiver cleared the static shouldRestart flag, broadcast
 * START_SERVICE so the receiver brings the service back.
 */
package com.telleza.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.telleza.api.exception.APIException;
import com.telleza.api.model.User;
import com.telleza.api.model.view.ServiceView;
import com.telleza.api.service.ApiServices;
import com.telleza.app.TellezaApplication;
import com.telleza.app.authentication.AccountSession;
import com.telleza.app.service.devicestatus.DeviceStatusReceiver;
import com.telleza.app.service.location.LocationTracker;
import com.telleza.app.service.notification.NotificationService;
import com.telleza.app.util.AppPreferences;
import com.telleza.app.util.AppUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * Long-running service that logs in with the stored account and loads circles, places and
 * followers. It then starts the notification, location and device-status components, and it
 * restarts through TellezaServiceReceiver broadcasts.
 */
public class TellezaService extends Service {
    private static final String LOG_TAG = TellezaService.class.getSimpleName();
    /**
     * TellezaServiceReceiver clears this before stopping the service, so stopService() skips the
     * restart broadcast. It is set back to true whenever the service is created.
     */
    public static boolean shouldRestart = true;
    /**
     * Outer reference for the anonymous callbacks, which need this service as a Context for
     * intents and preferences.
     */
    private TellezaService service;
    private AppLogger logger;
    private TellezaApplication app;
    private ApiServices api;
    private LocationTracker locationTracker;
    private DeviceStatusReceiver deviceStatusReceiver;
    private NotificationService notificationService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Resolves the collaborators once per service instance; start and stopService rely on
        // these fields being set.
        initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so no client can bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        start(intent);
        // START_STICKY asks the system to recreate the service if its process is killed; the
        // intent passed on such a restart may be null.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Swiping the app away tears the components down just as destruction does, including the
        // restart broadcast.
        stopService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destruction, including stops requested by TellezaServiceReceiver, which is
        // why the shouldRestart check in stopService matters.
        stopService();
    }

    private void initialize() {
        // Reset here so a service created after a deliberate stop will again ask to be restarted
        // when it dies.
        shouldRestart = true;
        service = this;
        logger = AppLogger.getInstance(this);
        app = AppUtils.getApp(this);
        api = ApiServices.getInstance(this);
        locationTracker = LocationTracker.getInstance(this);
        notificationService = NotificationService.getInstance(this);
        // A new DeviceStatusReceiver is built for each service instance, while the other
        // collaborators are obtained through getInstance.
        deviceStatusReceiver = new DeviceStatusReceiver(this);
    }

    private void start(final Intent intent) {
        logger.logInfo(LOG_TAG, "Starting service...");
        // The view request is made inside the login callback, so it is sent only after login
        // succeeds.
        AccountSession.getInstance(this).loginWithStoredAccount(this)
                .done(new DoneCallback<User>() {
                    @Override
                    public void onDone(User success) {
                        api.getViewService().getServicesView()
                                .done(new DoneCallback<ServiceView>() {
                                    @Override
                                    public void onDone(ServiceView success) {
                                        // The application object is filled before the components
                                        // start, so they find circles, places and users already
                                        // loaded.
                                        app.putCircles(success.getCircles());
                                        app.putPlaces(success.getPlaces());
                                        app.putUsers(success.getFollowers());
                                        // Followers are saved to preferences only when present, so
                                        // a null list leaves the previously saved value untouched.
                                        if (success.getFollowers() != null) {
                                            AppPreferences.setFollowers(service, success.getFollowers());
                                        }
                                        notificationService.subscribe();
                                        locationTracker.start();
                                        deviceStatusReceiver.start();
                                        logger.logInfo(LOG_TAG, "Service started with success");
                                    }
                                })
                                .fail(new FailCallback<APIException>() {
                                    @Override
                                    public void onFail(APIException error) {
                                        logger.logError(LOG_TAG, "Error loading service dependencies. The service will be restarted soon...", error);
                                        // Releases the wake lock held since startWakefulService
                                        // before asking for a restart; the always callback below
                                        // releases it again on every outcome.
                                        TellezaServiceReceiver.completeWakefulIntent(intent);
                                        Intent action = new Intent(service, TellezaServiceReceiver.class);
                                        action.setAction("com.telleza.intent.action.RESTART_SERVICE");
                                        sendBroadcast(action);
                                    }
                                })
                                .always(new AlwaysCallback<ServiceView, APIException>() {
                                    @Override
                                    public void onAlways(Promise.State state, ServiceView result, APIException error) {
                                        // Runs after either done or fail, so the wake lock is also
                                        // released when loading succeeds.
                                        TellezaServiceReceiver.completeWakefulIntent(intent);
                                    }
                                });
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException error) {
                        TellezaServiceReceiver.completeWakefulIntent(intent);
                        Intent action = new Intent(service, TellezaServiceReceiver.class);
                        // These two keys mean that retrying with the stored account cannot
                        // succeed, so the service is shut down; any other error leads to a delayed
                        // restart.
                        if ("authentication.noAccount".equals(error.getKey())
                                || "user.auth.password.notMatch".equals(error.getKey())) {
                            logger.logError(LOG_TAG, "No user account was found or password does not match. The service will shutdown...");
                            action.setAction("com.telleza.intent.action.STOP_SERVICE");
                        } else {
                            logger.logError(LOG_TAG, "Error authenticating user account. The service will be restarted soon...", error);
                            action.setAction("com.telleza.intent.action.RESTART_SERVICE");
                        }
                        sendBroadcast(action);
                    }
                });
    }

    private void stopService() {
        // Every component is stopped before the restart decision, so a restarted instance begins
        // from stopped components.
        notificationService.unsubscribe();
        locationTracker.stop();
        deviceStatusReceiver.stop();
        logger.logDebug(LOG_TAG, "Service stopped with success");
        // True unless TellezaServiceReceiver stopped the service on purpose. In that case no
        // START_SERVICE is sent.
        if (shouldRestart) {
            logger.logInfo(LOG_TAG, "The service will be restarted soon...");
            Intent intent = new Intent(this, TellezaServiceReceiver.class);
            intent.setAction("com.telleza.intent.action.START_SERVICE");
            sendBroadcast(intent);
        }
    }
}
