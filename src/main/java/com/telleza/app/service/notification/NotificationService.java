/*
 * Receives server push messages and turns them into updates of the app's in-memory state and into
 * Android notifications. The same object is also a broadcast receiver for the retry, accept and
 * refuse actions. subscribe() must run first: it registers the receiver, gets the Firebase token
 * and sends it to the server. If Play services or the token is missing, or the server call fails,
 * it sets a wake-up alarm whose broadcast calls subscribe() again. onMessage hands each message to
 * a single background thread. There it waits for the current user to load, then picks a handler
 * from the message's "event" field.
 */
package com.telleza.app.service.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ActivityType;
import com.telleza.api.model.Avatar;
import com.telleza.api.model.ChatMessage;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.Place;
import com.telleza.api.model.Position;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.api.service.ApiServices;
import com.telleza.api.task.ApiPromise;
import com.telleza.api.serialization.GsonFactory;
import com.telleza.app.TellezaApplication;
import com.telleza.app.activity.GeneralSettingsActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.model.ConsentMode;
import com.telleza.app.service.AppLogger;
import com.telleza.app.service.location.LocationTracker;
import com.telleza.app.util.AppPreferences;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader.AvatarCallback;
import com.telleza.app.util.LocationHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;

import static com.telleza.app.util.AppPreferences.isArriveNotificationEnabled;
import static com.telleza.app.util.AppPreferences.isLeaveNotificationEnabled;
import static com.telleza.app.util.AppUtils.getMemberName;
import static com.telleza.app.util.AvatarLoader.loadAvatar;
import static com.telleza.app.util.AvatarLoader.loadUserAvatar;
import static com.telleza.app.util.EntityLoader.loadActivityData;
import static com.telleza.app.util.EntityLoader.loadChatMessageData;
import static com.telleza.app.util.EntityLoader.loadCircleById;
import static com.telleza.app.util.EntityLoader.loadCircleUserMember;
import static com.telleza.app.util.EntityLoader.loadCurrentUser;
import static com.telleza.app.util.EntityLoader.loadInvitationData;
import static com.telleza.app.util.EntityLoader.loadPlace;
import static com.telleza.app.util.EntityLoader.loadPositionsVehicle;
import static com.telleza.app.util.EntityLoader.loadUser;
import static com.telleza.app.util.UiUtils.buildNotification;
import static com.telleza.app.util.UiUtils.cancelNotification;
import static com.telleza.app.util.UiUtils.getCircleNotificationId;
import static com.telleza.app.util.UiUtils.getUserNotificationId;
import static com.telleza.app.util.UiUtils.showNotification;

/**
 * Exactly one instance is meant to exist, created through getInstance. It acts both as a receiver
 * registered at runtime (in subscribe) and as the target of explicit broadcasts created by
 * senderPendingIntent. Every handler shares the same context, app, API services and background
 * thread.
 */
public class NotificationService extends BroadcastReceiver {

    /**
     * Action names this receiver registers for in subscribe(). Both follow actions carry a
     * "USER_ID" long extra and a "SENDER" PendingIntent extra, which onReceive checks before
     * acting.
     */
    private static final String RETRY_SUBSCRIPTION = "com.telleza.intent.action.RETRY_SUBSCRIPTION";
    private static final String ACCEPT_FOLLOW = "com.telleza.intent.action.ACCEPT_FOLLOW";
    private static final String REFUSE_FOLLOW = "com.telleza.intent.action.REFUSE_FOLLOW";
    /**
     * Delay in milliseconds (60 s) that scheduleRetry adds to SystemClock.elapsedRealtime(). While
     * subscribing keeps failing, a new attempt follows about once a minute.
     */
    private static final long RETRY_DELAY = 60000L;

    /**
     * Values of the "event" key in a push message's data map, matched by the switch in onMessage.
     * A message whose event matches none of these is logged and otherwise ignored.
     */
    private static final String EVENT_POSITION = "position";
    private static final String EVENT_VEHICLE_POSITION = "vehicle_position";
    private static final String EVENT_ACTIVITY = "activity";
    private static final String EVENT_INVITATION = "invitation";
    private static final String EVENT_CHAT_MESSAGE = "chat_message";
    private static final String EVENT_CIRCLE_REMOVED = "circle_removed";
    private static final String EVENT_ONLINE_STATUS = "online_status";
    private static final String EVENT_ONLINE_STATUS_CONFIRMATION = "online_status_confirmation";
    private static final String EVENT_LOCATION_REQUESTED = "location_requested";
    private static final String EVENT_LOCATION_CONFIRMED = "location_confirmed";
    private static final String EVENT_FOLLOW_REQUESTED = "follow_requested";
    private static final String EVENT_FOLLOW_CANCELLED = "follow_cancelled";
    private static final String EVENT_APP_STATUS = "app_status";
    private static final String EVENT_APP_LOGS = "app_logs";

    /**
     * Also used as the name of the background HandlerThread, so that thread shows up under this
     * class name.
     */
    static final String LOG_TAG = NotificationService.class.getSimpleName();
    /**
     * Filled by the first getInstance call and reused for the rest of the process. The context
     * given on that first call is the one every later handler uses.
     */
    private static NotificationService instance;
    Context context;
    ApiServices apiServices;
    private AppLogger logger;
    private TellezaApplication app;
    private AlarmManager alarmManager;
    /**
     * Bound to the looper of a HandlerThread started in the constructor. Runnables posted by
     * onMessage run one at a time, in the order they were posted, off the caller's thread.
     */
    private Handler handler;
    /**
     * Parses the JSON payload of most events. Events with several fields are first opened with
     * org.json and then parsed piece by piece.
     */
    private Gson gson;

    /**
     * Private so that getInstance is the only way in. The HandlerThread is started before its
     * looper is read, because getLooper() on a thread that was never started would give no looper
     * for the Handler.
     */
    private NotificationService(Context context) {
        this.context = context;
        this.app = AppUtils.getApp(context);
        this.apiServices = ApiServices.getInstance(context);
        this.logger = AppLogger.getInstance(context);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        HandlerThread handlerThread = new HandlerThread(LOG_TAG);
        handlerThread.start();

        this.handler = new Handler(handlerThread.getLooper());
        this.gson = GsonFactory.createGson();
    }

    /**
     * Lazily creates the single instance. Later calls ignore their context argument. For example,
     * a second call with an Activity context still returns the object built with the first
     * context.
     */
    public static NotificationService getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationService(context);
        }
        return instance;
    }

    /**
     * Implicit broadcast for RETRY_SUBSCRIPTION with request code 0. scheduleRetry and cancelRetry
     * both build it, and the two results compare equal. That equality lets AlarmManager.cancel
     * find the alarm set earlier.
     */
    private PendingIntent retryPendingIntent() {
        Intent i = new Intent(RETRY_SUBSCRIPTION);
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Explicit broadcast to this class, attached as the "SENDER" extra of the follow actions.
     * isSentByApp only reads its creator package; nothing here ever sends it.
     */
    private PendingIntent senderPendingIntent() {
        Intent i = new Intent(context, NotificationService.class);
        return PendingIntent.getBroadcast(context, 0, i, 0);
    }

    /**
     * Returns true only when "SENDER" holds a PendingIntent created by this app's own package.
     * getTargetPackage reports the creating package. A missing extra, or an extra of another type,
     * gives false, so the follow action is dropped.
     */
    private boolean isSentByApp(Intent intent) {
        Parcelable sender = intent.getParcelableExtra("SENDER");
        return sender instanceof PendingIntent
                && context.getPackageName().equals(((PendingIntent) sender).getTargetPackage());
    }

    /**
     * One-shot alarm on the elapsed-realtime clock that also wakes the device. Setting it again
     * with an equal PendingIntent replaces the alarm still pending, so repeated failures keep one
     * alarm, not several. When it fires, onReceive receives RETRY_SUBSCRIPTION.
     */
    private void scheduleRetry() {
        Log.i(LOG_TAG, "Scheduling to retry notifications subscription");
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + RETRY_DELAY, retryPendingIntent());
    }

    /**
     * Removes any pending retry alarm matching retryPendingIntent(). Nothing happens when none is
     * scheduled.
     */
    private void cancelRetry() {
        Log.i(LOG_TAG, "Cancelling retry of notifications subscription");
        alarmManager.cancel(retryPendingIntent());
    }

    /**
     * Entry point, and also the retry path: the alarm's broadcast calls this method again. The
     * receiver is registered before any retry is scheduled so that the alarm's broadcast can reach
     * onReceive.
     */
    public void subscribe() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(RETRY_SUBSCRIPTION);
        filter.addAction(ACCEPT_FOLLOW);
        filter.addAction(REFUSE_FOLLOW);
        context.registerReceiver(this, filter);

        // Any result other than SUCCESS, including states the user could still fix, counts as
        // unavailable and leads to another attempt in 60 s.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            scheduleRetry();
        } else {
            // The token can be null while Firebase has not generated one yet. That case also goes
            // to the one-minute retry instead of subscribing with nothing.
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token == null) {
                scheduleRetry();
            } else {
                // Followers saved in preferences are accepted again on every successful start.
                // This runs alongside the token subscription and does not wait for it.
                acceptPendingFollowers();
                subscribe(token);
            }
        }
    }

    /**
     * Cancels the retry first, so a pending alarm cannot subscribe again after this call. Then it
     * marks the current user offline and unregisters the receiver.
     */
    public void unsubscribe() {
        cancelRetry();
        markOffline();
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
    }

    /**
     * Preferences keep follower ids as strings, which are parsed back to longs here. Ids whose
     * user is not in the app's cache are skipped. Each id still found goes through the full
     * acceptFollower flow.
     */
    private void acceptPendingFollowers() {
        for (String userId : AppPreferences.getFollowers(context)) {
            User user = app.getUser(Long.valueOf(userId));
            if (user != null) {
                acceptFollower(user);
            }
        }
    }

    /**
     * Success marks the current user online. Failure logs the error and schedules a retry, which
     * runs the whole public subscribe() again, including the Play services and token checks.
     */
    private void subscribe(String token) {
        apiServices.getUserService()
                .subscribeNotifications(token)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        Log.i(LOG_TAG, "Subscription confirmed. Waiting for new notifications...");
                        markOnline();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        logger.logError(LOG_TAG, "Error subscribing notifications", exception);
                        scheduleRetry();
                    }
                });
    }

    /**
     * Does nothing when no user is logged in. Otherwise it sets the online flag and passes the
     * user to the app's notifyUserAdded.
     */
    public void markOnline() {
        User user = app.getCurrentUser();
        if (user != null) {
            user.setOnline(true);
            app.notifyUserAdded(user);
        }
    }

    /**
     * Counterpart of markOnline. It clears the online flag and reports the change through
     * notifyUserRemoved instead of notifyUserAdded.
     */
    public void markOffline() {
        User user = app.getCurrentUser();
        if (user != null) {
            user.setOnline(false);
            app.notifyUserRemoved(user);
        }
    }

    /**
     * Handles only the three registered actions. The follow actions build a User from just the
     * "USER_ID" extra, which is -1 when the extra is missing. They act only when isSentByApp
     * accepts the intent. The field context is used downstream, not this parameter.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case RETRY_SUBSCRIPTION:
                subscribe();
                break;
            case ACCEPT_FOLLOW:
                if (isSentByApp(intent)) {
                    acceptFollower(new User(intent.getLongExtra("USER_ID", -1L)));
                }
                break;
            case REFUSE_FOLLOW:
                if (isSentByApp(intent)) {
                    refuseFollower(new User(intent.getLongExtra("USER_ID", -1L)));
                }
                break;
        }
    }

    /**
     * Every message is posted to the background thread and processed only after loadCurrentUser
     * succeeds. Handlers can then compare against app.getCurrentUser(). If the user cannot be
     * loaded, the message is logged and dropped.
     */
    protected void onMessage(final RemoteMessage message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadCurrentUser(app)
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void value) {
                                try {
                                    // Each payload holds two string entries: "event" selects the
                                    // case and "message" carries that event's JSON body.
                                    String event = message.getData().get("event");
                                    String data = message.getData().get("message");
                                    Log.d(LOG_TAG, "Incoming message from event " + event + ": " + data);
                                    switch (event) {
                                        case EVENT_POSITION: {
                                            // Position updates are saved straight away through
                                            // LocationHelper, with no notification and no further
                                            // loading.
                                            Positions positions = gson.fromJson(data, Positions.class);
                                            LocationHelper.savePositions(app, positions);
                                            break;
                                        }
                                        case EVENT_VEHICLE_POSITION: {
                                            Positions positions = gson.fromJson(data, Positions.class);
                                            onVehiclePositions(positions);
                                            break;
                                        }
                                        case EVENT_ACTIVITY: {
                                            Activity activity = gson.fromJson(data, Activity.class);
                                            onActivity(activity);
                                            break;
                                        }
                                        case EVENT_INVITATION: {
                                            Invitation invitation = gson.fromJson(data, Invitation.class);
                                            onInvitation(invitation);
                                            break;
                                        }
                                        case EVENT_CHAT_MESSAGE: {
                                            ChatMessage chatMessage = gson.fromJson(data, ChatMessage.class);
                                            onChatMessage(chatMessage);
                                            break;
                                        }
                                        case EVENT_CIRCLE_REMOVED: {
                                            // The body is an object with "circle" and "user"
                                            // members. The org.json getString call turns a nested
                                            // object into its JSON text, which Gson then parses
                                            // into the model class.
                                            JSONObject json = new JSONObject(data);

                                            Circle circle = gson.fromJson(json.getString("circle"), Circle.class);
                                            User user = gson.fromJson(json.getString("user"), User.class);
                                            onCircleRemoved(circle, user);
                                            break;
                                        }
                                        case EVENT_ONLINE_STATUS: {
                                            // Another user is asking whether this device is
                                            // online; the whole body is that user, and the reply
                                            // goes back through confirmOnlineStatus.
                                            User user = gson.fromJson(data, User.class);
                                            confirmOnlineStatus(user);
                                            break;
                                        }
                                        case EVENT_ONLINE_STATUS_CONFIRMATION: {
                                            // Body {"user": id, "online": boolean}. A missing key
                                            // raises JSONException, which is caught below, so the
                                            // message is skipped.
                                            JSONObject json = new JSONObject(data);

                                            Long id = json.getLong("user");
                                            User user = new User(id);
                                            boolean online = json.getBoolean("online");
                                            setUserOnline(user, online);
                                            break;
                                        }
                                        case EVENT_LOCATION_REQUESTED: {
                                            // No body is read for this event; the request only
                                            // changes the location tracker's mode.
                                            onLocationRequested();
                                            break;
                                        }
                                        case EVENT_LOCATION_CONFIRMED: {
                                            // Body with "user" and "circle" ids and a "position"
                                            // object. When the position parses to null,
                                            // sendUserLocated shows the could-not-be-located
                                            // notification instead.
                                            JSONObject json = new JSONObject(data);

                                            Long userId = json.getLong("user");
                                            User user = new User(userId);
                                            Long circleId = json.getLong("circle");
                                            Circle circle = new Circle(circleId);
                                            Position position = gson.fromJson(json.getString("position"), Position.class);
                                            sendUserLocated(circle, user, position);
                                            break;
                                        }
                                        case EVENT_FOLLOW_REQUESTED: {
                                            // Both follow events carry only the requesting user's
                                            // id. The User built here has no other fields until
                                            // loadUser fills the cache.
                                            JSONObject json = new JSONObject(data);

                                            Long userId = json.getLong("user");
                                            User user = new User(userId);
                                            onFollowRequest(user);
                                            break;
                                        }
                                        case EVENT_FOLLOW_CANCELLED: {
                                            JSONObject json = new JSONObject(data);

                                            Long userId = json.getLong("user");
                                            User user = new User(userId);
                                            onFollowCancelled(user);
                                            break;
                                        }
                                        case EVENT_APP_STATUS: {
                                            // Starts an AppStatusTask bound to this instance; the
                                            // message body is not read.
                                            sendAppStatus();
                                            break;
                                        }
                                        case EVENT_APP_LOGS: {
                                            uploadLogs();
                                            break;
                                        }
                                    }
                                } catch (JSONException e) {
                                    logger.logError(LOG_TAG, "Error parsing notification message", e);
                                }
                            }
                        })
                        .fail(new FailCallback<APIException>() {
                            @Override
                            public void onFail(APIException exception) {
                                logger.logError(LOG_TAG, "Error loading authenticated user", exception);
                            }
                        });
            }
        });
    }

    private void sendAppStatus() {
        new AppStatusTask(this).execute();
    }

    private void uploadLogs() {
        // Switches the logger to file output and then calls scheduleFinish; the order of the two
        // calls is kept as written.
        logger.setWriteToFile(true);
        logger.scheduleFinish();
    }

    /**
     * What happens depends on the saved consent mode. ALWAYS_ASK, or BATTERY_CHARGING while not
     * charging, shows a notification with Accept and Refuse actions. BATTERY_CHARGING while
     * charging accepts at once. Any other mode does nothing, so the request stays unanswered.
     * Example: mode BATTERY_CHARGING, on battery: ask.
     */
    private void onFollowRequest(final User user) {
        Log.d(LOG_TAG, String.format("User %s is requesting to follow", user.getId()));
        ConsentMode followAnswerMode = AppPreferences.getFollowAnswerMode(context);
        if (ConsentMode.ALWAYS_ASK.equals(followAnswerMode) ||
                (ConsentMode.BATTERY_CHARGING.equals(followAnswerMode) && !AppUtils.isCharging(context))) {
            loadUser(app, user.getId())
                    .done(new DoneCallback<Void>() {
                        @Override
                        public void onDone(Void aVoid) {
                            // Reads the full user from the cache that loadUser has just filled.
                            // The bare user passed in only has an id.
                            User loadedUser = app.getUser(user.getId());

                            NotificationCompat.Builder builder = buildNotification(context, getUserNotificationId(loadedUser, 6),
                                    loadUserAvatar(context, loadedUser),
                                    context.getString(R.string.notification_follow_request, loadedUser.getFirstName()),
                                    context.getString(R.string.notification_follow_request_message, loadedUser.getFirstName()),
                                    null, true,
                                    true, true);
                            // Tapping the body must not dismiss the request. It stays until
                            // clearFollowRequest cancels it or acceptFollower posts over it using
                            // the same id arguments.
                            builder.setAutoCancel(false);

                            // Same call and arguments as the builder above. The same id is reused
                            // as the request code of both action PendingIntents, so each user gets
                            // his own PendingIntents.
                            int notificationId = getUserNotificationId(loadedUser, 6);
                            // The two actions share a request code but differ in action, so
                            // Android keeps them as separate PendingIntents. FLAG_UPDATE_CURRENT
                            // refreshes their extras if the same user asks again.
                            Intent accept = new Intent(ACCEPT_FOLLOW);
                            accept.putExtra("USER_ID", loadedUser.getId());
                            accept.putExtra("SENDER", senderPendingIntent());
                            builder.addAction(R.drawable.thumb_up, context.getString(R.string.accept), PendingIntent.getBroadcast(context, notificationId, accept, PendingIntent.FLAG_UPDATE_CURRENT));
                            Intent refuse = new Intent(REFUSE_FOLLOW);
                            refuse.putExtra("USER_ID", loadedUser.getId());
                            refuse.putExtra("SENDER", senderPendingIntent());
                            builder.addAction(R.drawable.thumb_down, context.getString(R.string.refuse), PendingIntent.getBroadcast(context, notificationId, refuse, PendingIntent.FLAG_UPDATE_CURRENT));

                            // Posted straight through NotificationManager rather than
                            // showNotification, because the builder has been given custom actions
                            // and auto-cancel settings.
                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(notificationId, builder.build());
                        }
                    })
                    .fail(new FailCallback<APIException>() {
                        @Override
                        public void onFail(APIException exception) {
                            Log.e(LOG_TAG, "Error asking about user follower", exception);
                        }
                    });
        } else if (ConsentMode.BATTERY_CHARGING.equals(followAnswerMode) && AppUtils.isCharging(context)) {
            acceptFollower(user);
        }
    }

    /**
     * Confirms on the server first, then reloads the user and posts a confirmation that reuses the
     * request's id arguments, so it can take the request's place. It then saves the follower and
     * switches tracking to background mode. If loadUser fails after the server accepted, no
     * notification is shown and the follower is not saved locally.
     */
    private void acceptFollower(final User user) {
        Log.d(LOG_TAG, String.format("Accepting user %s as a follower", user.getId()));
        apiServices.getUserService().acceptFollower(user)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        loadUser(app, user.getId())
                                .done(new DoneCallback<Void>() {
                                    @Override
                                    public void onDone(Void value) {
                                        User loadedUser = app.getUser(user.getId());

                                        NotificationCompat.Builder builder = buildNotification(context, getUserNotificationId(loadedUser, 6),
                                                loadUserAvatar(context, loadedUser),
                                                context.getString(R.string.notification_follow_accepted, loadedUser.getFirstName()),
                                                context.getString(R.string.notification_follow_accepted_message),
                                                null, true,
                                                true, true);
                                        builder.setAutoCancel(false);

                                        int notificationId = getUserNotificationId(loadedUser, 6);

                                        // The Cancel action reuses REFUSE_FOLLOW, so an accepted
                                        // follower can be removed through the same refuseFollower
                                        // path as a declined request.
                                        Intent refuse = new Intent(REFUSE_FOLLOW);
                                        refuse.putExtra("USER_ID", loadedUser.getId());
                                        refuse.putExtra("SENDER", senderPendingIntent());
                                        builder.addAction(R.drawable.clear, context.getString(R.string.cancel), PendingIntent.getBroadcast(context, notificationId, refuse, PendingIntent.FLAG_UPDATE_CURRENT));
                                        // The Settings action opens GeneralSettingsActivity with
                                        // the user's id. It is an activity PendingIntent, so it
                                        // does not clash with the broadcast one that has the same
                                        // request code.
                                        Intent settings = new Intent(context, GeneralSettingsActivity.class);
                                        settings.putExtra("USER_ID", loadedUser.getId());
                                        builder.addAction(R.drawable.settings, context.getString(R.string.settings), PendingIntent.getActivity(context, notificationId, settings, PendingIntent.FLAG_UPDATE_CURRENT));

                                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        notificationManager.notify(notificationId, builder.build());

                                        // Saved only after the notification is posted.
                                        // acceptPendingFollowers reads this list on the next
                                        // subscribe() and accepts everyone in it again.
                                        AppPreferences.addFollower(context, user);
                                        LocationTracker.getInstance(context).locate(LocationTracker.LOCATION_MODE_BACKGROUND);
                                        Log.d(LOG_TAG, String.format("User %s is now a follower", user.getId()));
                                    }
                                })
                                .fail(new FailCallback<APIException>() {
                                    @Override
                                    public void onFail(APIException exception) {
                                        Log.e(LOG_TAG, "Error accepting follower", exception);
                                    }
                                });
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error accepting follower", exception);
                    }
                });
    }

    /**
     * Removes the follower on the server. Local cleanup runs only after that succeeds, so on
     * failure the notification and the saved follower remain.
     */
    private void refuseFollower(final User user) {
        Log.d(LOG_TAG, String.format("Refusing user %s as a follower", user.getId()));
        apiServices.getUserService()
                .deleteFollower(user)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        clearFollowRequest(user);
                        Log.d(LOG_TAG, String.format("User %s is not a follower anymore", user.getId()));
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error refusing follower", exception);
                    }
                });
    }

    /**
     * The other user withdrew, so there is nothing to tell the server; only local cleanup runs.
     */
    private void onFollowCancelled(User user) {
        clearFollowRequest(user);
        Log.d(LOG_TAG, String.format("User %s canceled the follow request", user.getId()));
    }

    /**
     * Removes the notification and the saved follower entry. When the list becomes empty, tracking
     * returns to LOCATION_MODE_AUTO. Example: two followers, one refused, one left: tracking stays
     * as it was.
     */
    private void clearFollowRequest(User user) {
        cancelNotification(context, getUserNotificationId(user, 6));
        AppPreferences.removeFollower(context, user);
        if (AppPreferences.getFollowers(context).isEmpty()) {
            LocationTracker.getInstance(context).locate(LocationTracker.LOCATION_MODE_AUTO);
        }
    }

    /**
     * Puts the tracker into LOCATION_MODE_INTERNAL for this request; no notification is shown.
     */
    private void onLocationRequested() {
        Log.d(LOG_TAG, "A location was requested by another user");
        LocationTracker.getInstance(context).locate(LocationTracker.LOCATION_MODE_INTERNAL);
    }

    /**
     * Reports the answer to a location request. It first loads the current user's membership in
     * the circle, then the located user's. Both must succeed before a notification names the user.
     * The intent is created up front so that the error notifications can also open MainActivity.
     */
    private void sendUserLocated(final Circle circle, final User user, final Position position) {
        final Intent intent = new Intent(context, MainActivity.class);
        loadCircleUserMember(app, circle, app.getCurrentUser())
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        loadCircleUserMember(app, circle, user).done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void value) {
                                final User loadedUser = app.getUser(user.getId());
                                intent.putExtra("CIRCLE_ID", circle.getId());
                                if (position != null) {
                                    // Wraps the single position as the user's current one and
                                    // dates it with the time of receipt, then saves it like any
                                    // other position update.
                                    Positions positions = new Positions();
                                    positions.setId(loadedUser.getId());
                                    positions.setCurrent(position);
                                    positions.setDate(new Date());
                                    LocationHelper.savePositions(app, positions);

                                    Member member = app.getUserMember(circle, loadedUser);
                                    // The map-related tab value is added only when the member's
                                    // effective location mode is anytime. Otherwise the
                                    // notification opens the circle on its default view.
                                    if (LocationMode.anytime.equals(AppUtils.getEffectiveLocationMode(context, member))) {
                                        intent.putExtra("VIEW_TAB", 3);
                                    }
                                    intent.putExtra("POSITIONS", positions);
                                    showNotification(context, getUserNotificationId(loadedUser, 5),
                                            loadUserAvatar(context, loadedUser),
                                            context.getString(R.string.notification_user_was_located, loadedUser.getFirstName()),
                                            context.getString(R.string.notification_user_was_located_message, loadedUser.getFirstName()),
                                            intent);
                                } else {
                                    showNotification(context, getUserNotificationId(loadedUser, 5),
                                            loadUserAvatar(context, loadedUser),
                                            context.getString(R.string.notification_user_could_not_be_located, loadedUser.getFirstName()),
                                            context.getString(R.string.notification_user_could_not_be_located_message, loadedUser.getFirstName()),
                                            intent);
                                }
                            }
                        }).fail(new FailCallback<APIException>() {
                            @Override
                            public void onFail(APIException exception) {
                                Log.e(LOG_TAG, "Error loading member information", exception);
                                // A member that no longer exists leaves nothing to report, so any
                                // earlier located notification for this user is cancelled. Any
                                // other error shows a generic could-not-locate notification.
                                if ("member.doesNotExists".equals(exception.getKey())) {
                                    cancelNotification(context, getUserNotificationId(user, 5));
                                } else {
                                    showNotification(context, getUserNotificationId(user, 5),
                                            null,
                                            context.getString(R.string.notification_could_not_locate_member),
                                            context.getString(R.string.notification_something_went_wrong_while_locating_member),
                                            intent);
                                }
                            }
                        });
                    }
                })
                .fail(new FailCallback<APIException>() {
                    // Same handling as the inner failure, for when the current user's own
                    // membership cannot be loaded.
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error loading member information", exception);
                        if ("member.doesNotExists".equals(exception.getKey())) {
                            cancelNotification(context, getUserNotificationId(user, 5));
                        } else {
                            showNotification(context, getUserNotificationId(user, 5),
                                    null,
                                    context.getString(R.string.notification_could_not_locate_member),
                                    context.getString(R.string.notification_something_went_wrong_while_locating_member),
                                    intent);
                        }
                    }
                });
    }

    /**
     * Replies to another user's online-status check. Success needs no further action; failure is
     * only logged.
     */
    private void confirmOnlineStatus(final User user) {
        apiServices.getCircleService().goOnline(user)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        Log.e(LOG_TAG, "Error confirming online status to user " + user.getId(), e);
                    }
                });
    }

    /**
     * Users not in the cache are ignored. The change is reported through notifyUserAdded whether
     * the user went online or offline.
     */
    private void setUserOnline(User user, boolean online) {
        User loadedUser = app.getUser(user.getId());
        if (loadedUser != null) {
            loadedUser.setOnline(online);
            app.notifyUserAdded(loadedUser);
        }
    }

    /**
     * Loads the vehicle the positions belong to, then stores the positions on it and passes them
     * to the app's listeners. Errors are only logged.
     */
    private void onVehiclePositions(final Positions positions) {
        loadPositionsVehicle(app, positions)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        Vehicle vehicle = app.getVehicle(positions.getId());
                        app.setVehiclePositions(vehicle, positions);
                        app.notifyVehiclePositions(positions);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error loading vehicle position information", exception);
                    }
                });
    }

    /**
     * Loads the inviting user and the pending circle. If the inviter is already counted in the
     * circle, the invitation is dropped without notification or storage. Storage does not wait for
     * the avatar; only the notification is shown once the avatar arrives.
     */
    private void onInvitation(final Invitation invitation) {
        loadInvitationData(app, invitation)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        final User user = app.getUser(invitation.getUserId());
                        final Circle circle = app.getPendingCircle(invitation.getCircleId());
                        if (!app.isUserInCircle(user, circle)) {
                            loadAvatar(context, user, avatarSize(), avatarSize(), new AvatarCallback() {
                                @Override
                                public void onAvatarLoaded(Avatar avatar) {
                                        showNotification(context, getCircleNotificationId(circle, 1), avatar.getImage(),
                                                context.getString(R.string.notification_new_invitation),
                                                context.getString(R.string.notification_user_invited_you, user.getFirstName(), circle.getName()),
                                                MainActivity.class);
                                }
                            });
                            app.addInvitation(invitation);
                            app.notifyInvitation(invitation);
                        }
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error loading invitation information", exception);
                    }
                });
    }

    /**
     * A notification is shown unless the message belongs to the circle currently open and a chat
     * listener exists. Example: viewing circle A with chat listening, a message in A: no
     * notification; a message in B: notification. Every message is still stored with status SENT
     * and passed to listeners.
     */
    private void onChatMessage(final ChatMessage chatMessage) {
        loadChatMessageData(app, chatMessage)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        final User user = app.getUser(chatMessage.getUserId());
                        final Circle circle = app.getCircle(chatMessage.getCircleId());
                        if (app.getCurrentCircle() == null
                                || !app.getCurrentCircle().equals(circle)
                                || !app.hasChatListeners()) {
                            loadAvatar(context, user, avatarSize(), avatarSize(), new AvatarCallback() {
                                @Override
                                public void onAvatarLoaded(Avatar avatar) {
                                            Intent intent = new Intent(context, MainActivity.class);
                                            intent.putExtra("CIRCLE_ID", circle.getId());
                                            intent.putExtra("VIEW_TAB", 2);
                                            showNotification(context, getCircleNotificationId(circle, 3),
                                                    avatar.getImage(),
                                                    context.getString(R.string.notification_new_message_in_circle, circle.getName()),
                                                    context.getString(R.string.notification_chat_message, user.getFirstName(), chatMessage.getText()),
                                                    intent);
                                        }
                            });
                        }
                        chatMessage.setStatus(ChatMessage.Status.SENT);
                        app.addChatMessage(circle, chatMessage);
                        app.notifyChatMessage(chatMessage);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error loading chat message information", exception);
                    }
                });
    }

    /**
     * Removals made by the current user are ignored. For anyone else's removal, listeners get
     * notifyCircleUser before the circle is removed from the app, and a notification follows once
     * the avatar loads.
     */
    private void onCircleRemoved(final Circle circle, final User user) {
        loadUser(app, user.getId())
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        final User loadedUser = app.getUser(user.getId());
                        if (!app.getCurrentUser().equals(loadedUser)) {
                            loadAvatar(context, loadedUser, avatarSize(), avatarSize(), new AvatarCallback() {
                                @Override
                                public void onAvatarLoaded(Avatar avatar) {
                                        showNotification(context, getCircleNotificationId(circle, 1),
                                                avatar.getImage(),
                                                context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                                context.getString(R.string.notification_user_just_removed_the_circle, loadedUser.getFirstName()),
                                                new Intent(context, MainActivity.class));
                                }
                            });
                            app.notifyCircleUser(circle, loadedUser);
                            app.removeCircle(circle);
                        }
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error loading user information", exception);
                    }
                });
    }

    private void onActivity(final Activity activity) {
        // Added before its related data is loaded, so the activity is recorded even when the
        // loading below fails.
        app.addActivity(activity);
        loadActivityData(app, activity)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        // All lookups run for every activity type, and each case below takes only
                        // the ones it needs. circle.getId() is called unconditionally, so every
                        // activity that gets here needs its circle in the cache.
                        final Circle circle = app.getCircle(activity.getCircleId());
                        final Place place = app.getPlace(activity.getPlaceId());
                        final User user = app.getUser(activity.getUserId());
                        final Member member = app.getUserMember(circle, user);
                        final User targetUser = app.getUser(activity.getRelatedId());
                        final Member targetMember = app.getUserMember(circle, targetUser);
                        final Vehicle vehicle = app.getVehicle(activity.getVehicleId());
                        final Member vehicleMember = app.getVehicleMember(circle, vehicle);
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("CIRCLE_ID", circle.getId());
                        // Only the refreshing cases (circle_updated, place_created, place_updated)
                        // set this. For them, listeners hear about the activity only after the
                        // refresh settles.
                        ApiPromise promise = null;
                        switch (activity.getType()) {
                            case circle_updated:
                                promise = refreshCircle(circle);
                                break;
                            case circle_location_mode_changed:
                                setCircleLocationMode(activity, circle);
                                break;
                            case location_mode_changed:
                                setMemberLocationMode(member, activity);
                                break;
                            case permission_changed:
                                setMemberPermission(targetMember, activity);
                                break;
                            case user_arrives:
                            case user_leaves:
                                notifyUserPlaceEvent(user, circle, member, place, activity, intent);
                                break;
                            case new_member:
                                // For a new vehicle member, member is the owner and vehicleMember
                                // the target. For a new user member, the owner argument is null
                                // and member is the target.
                                notifyMemberJoined(circle, vehicleMember != null ? member : null,
                                        vehicleMember != null ? vehicleMember : member, intent);
                                break;
                            case member_arrives:
                            case member_leaves:
                                // A place event from a vehicle has no user member, so the
                                // vehicle's member is used instead.
                                notifyMemberPlaceEvent(circle, member == null ? vehicleMember : member,
                                        place, activity, intent);
                                break;
                            case member_removed:
                                // Prefers the member of the related user; when the removed member
                                // is a vehicle, its vehicle member is used.
                                notifyMemberRemoved(user, circle, targetMember != null ? targetMember : vehicleMember, intent);
                                break;
                            case member_left:
                                notifyMemberLeft(user, circle, member, intent);
                                break;
                            case vehicle_added:
                                notifyVehicleAdded(user, circle, vehicle, intent);
                                break;
                            case vehicle_removed:
                                notifyVehicleRemoved(user, circle, vehicle, vehicleMember, intent);
                                break;
                            case place_created:
                                promise = notifyPlaceCreated(user, circle, place, intent);
                                break;
                            case place_updated:
                                promise = refreshPlace(place);
                                break;
                            case place_removed:
                                notifyPlaceRemoved(user, circle, activity, intent);
                                break;
                            case event_started:
                                notifyEventStarted(place, circle, intent);
                                break;
                            case event_finished:
                                notifyEventEnded(place, circle, intent);
                                break;
                            case help_alert:
                                notifyHelpAlert(user, circle, member, activity, intent);
                                break;
                            case checkin:
                                notifyCheckedIn(user, circle, activity, intent);
                                break;
                        }
                        // Types not named in the switch skip all handling above and reach this
                        // notification directly.
                        if (promise == null) {
                            app.notifyActivity(activity);
                        } else {
                            promise.done(new DoneCallback<Void>() {
                                @Override
                                public void onDone(Void value) {
                                    app.notifyActivity(activity);
                                }
                            });
                        }
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error loading activity information", exception);
                    }
                });
    }

    /**
     * Wraps the circle reload in a promise that resolves with null whether the load succeeds or
     * fails. A failed refresh therefore never stops onActivity from notifying listeners.
     */
    private ApiPromise<Void> refreshCircle(final Circle circle) {
        final ApiPromise<Void> promise = new ApiPromise<>();

        loadCircleById(app, circle.getId(), true, true)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        promise.resolve(null);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error loading circle", exception);
                        promise.resolve(null);
                    }
                });

        return promise;
    }

    private void setCircleLocationMode(Activity activity, Circle circle) {
        // Enum.valueOf throws for a missing or unknown "location_mode" parameter; nothing here
        // catches that.
        circle.setLocationMode(LocationMode.valueOf(activity.getParameters().get("location_mode")));
    }

    private void setMemberLocationMode(Member member, Activity activity) {
        // Same parameter and parsing as the circle-wide mode, applied to the acting member only.
        member.setLocationMode(LocationMode.valueOf(activity.getParameters().get("location_mode")));
    }

    private void setMemberPermission(Member member, Activity activity) {
        // Applied to the related user's member, not the acting user's, because onActivity passes
        // targetMember here.
        member.setPermission(Permission.valueOf(activity.getParameters().get("permission")));
    }

    /**
     * The app state is updated before any preference check: the member's latest activity, the
     * circle's activity list and place membership. Arrivals add the member to the place; anything
     * else removes it. The notification follows only if this member's preference for this place
     * allows this direction.
     */
    private void notifyUserPlaceEvent(final User user, final Circle circle, final Member member,
            final Place place, final Activity activity, final Intent intent) {
        app.setMemberActivity(member, activity);
        app.addCircleActivity(circle, activity);
        if (activity.isOneOf(ActivityType.user_arrives)) {
            app.addPlaceMember(place, member);
        } else {
            app.removePlaceMember(place, member);
        }
        if ((activity.isOneOf(ActivityType.user_arrives) && isArriveNotificationEnabled(context, member, place)) ||
                (activity.isOneOf(ActivityType.user_leaves) && isLeaveNotificationEnabled(context, member, place))) {
            // Arrivals always open the relevant tab with the activity attached. Departures do so
            // only when the member's own location mode is anytime.
            if (activity.isOneOf(ActivityType.user_arrives) || LocationMode.anytime.equals(member.getLocationMode())) {
                intent.putExtra("VIEW_TAB", 3);
                intent.putExtra("ACTIVITY", activity);
            }
            // The current user is named with the localized "you" string instead of a first name,
            // since their own place events are not filtered out here.
            final String name = app.getCurrentUser().equals(user) ?
                    context.getString(R.string.you) : user.getFirstName();
            loadAvatar(context, user, avatarSize(), avatarSize(), new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                        if (activity.isOneOf(ActivityType.user_arrives)) {
                            // Arrive and leave notifications use the same id arguments, so a later
                            // event for the circle can take the place of an earlier one.
                            showNotification(context, getCircleNotificationId(circle, 2),
                                    avatar.getImage(),
                                    context.getString(R.string.notification_new_alert_in_circle, circle.getName()),
                                    context.getString(R.string.notification_user_arrived_at_place, name, place.getName()),
                                    intent);
                        } else {
                            showNotification(context, getCircleNotificationId(circle, 2),
                                    avatar.getImage(),
                                    context.getString(R.string.notification_new_alert_in_circle, circle.getName()),
                                    context.getString(R.string.notification_user_left_place, name, place.getName()),
                                    intent);
                        }
                }
            });
        }
    }

    /**
     * Same flow as notifyUserPlaceEvent, for members that may be vehicles. One difference:
     * departures open the tab only when the circle's location mode, not the member's, is anytime.
     */
    private void notifyMemberPlaceEvent(final Circle circle, final Member member, final Place place,
            final Activity activity, final Intent intent) {
        app.setMemberActivity(member, activity);
        app.addCircleActivity(circle, activity);
        if (activity.isOneOf(ActivityType.member_arrives)) {
            app.addPlaceMember(place, member);
        } else {
            app.removePlaceMember(place, member);
        }
        if ((activity.isOneOf(ActivityType.member_arrives) && isArriveNotificationEnabled(context, member, place)) ||
                (activity.isOneOf(ActivityType.member_leaves) && isLeaveNotificationEnabled(context, member, place))) {
            if (activity.isOneOf(ActivityType.member_arrives) || LocationMode.anytime.equals(circle.getLocationMode())) {
                intent.putExtra("VIEW_TAB", 3);
                intent.putExtra("ACTIVITY", activity);
            }
            loadAvatar(context, member, avatarSize(), avatarSize(), new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                    // The name is resolved inside the callback through getMemberName, which
                    // handles user members and vehicle members alike.
                    String name = getMemberName(app, member);
                    if (activity.isOneOf(ActivityType.member_arrives)) {
                        showNotification(context, getCircleNotificationId(circle, 2),
                                avatar.getImage(),
                                context.getString(R.string.notification_new_alert_in_circle, circle.getName()),
                                context.getString(R.string.notification_member_arrived_at_place, name, place.getName()),
                                intent);
                    } else {
                        showNotification(context, getCircleNotificationId(circle, 2),
                                avatar.getImage(),
                                context.getString(R.string.notification_new_alert_in_circle, circle.getName()),
                                context.getString(R.string.notification_member_left_place, name, place.getName()),
                                intent);
                    }
                }
            });
        }
    }

    /**
     * A user member joining gives a "joined" notification. A vehicle member gives an "added
     * vehicle" notification naming its owner and using the vehicle's avatar. Either way nothing is
     * shown when the person involved is the current user.
     */
    private void notifyMemberJoined(final Circle circle, Member member,
            final Member targetMember, final Intent intent) {
        if (targetMember.isUserMember()) {
            final User user = app.getMemberUser(targetMember);
            if (!app.getCurrentUser().equals(user)) {
                loadAvatar(context, user, avatarSize(), avatarSize(), new AvatarCallback() {
                    @Override
                    public void onAvatarLoaded(Avatar avatar) {
                            showNotification(context, getCircleNotificationId(circle, 1),
                                    avatar.getImage(),
                                    context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                    context.getString(R.string.notification_user_joined_the_circle, user.getFirstName()),
                                    intent);
                    }
                });
            }
        } else {
            // In the vehicle branch, member is the vehicle's owner, as set up by onActivity; the
            // owner's name goes into the text.
            final User user = app.getMemberUser(member);
            if (!app.getCurrentUser().equals(user)) {
                final Vehicle vehicle = app.getMemberVehicle(targetMember);
                loadAvatar(context, vehicle, avatarSize(), avatarSize(), new AvatarCallback() {
                    @Override
                    public void onAvatarLoaded(Avatar avatar) {
                            showNotification(context, getCircleNotificationId(circle, 1),
                                    avatar.getImage(),
                                    context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                    context.getString(R.string.notification_user_added_vehicle, user.getFirstName(), vehicle.getName()),
                                    intent);
                    }
                });
            }
        }
    }

    /**
     * Nothing happens when the current user did the removal. If the current user was the one
     * removed, the whole circle goes, and the notification opens MainActivity without circle
     * extras. Otherwise the member and the vehicle members it owns are dropped.
     */
    private void notifyMemberRemoved(final User user, final Circle circle, final Member member,
            final Intent intent) {
        if (!app.getCurrentUser().equals(user)) {
            final User removedUser = app.getMemberUser(member);
            if (removedUser != null && removedUser.equals(app.getCurrentUser())) {
                app.removeCircle(circle);
            } else {
                app.removeMember(member);
                app.removeOwnedVehicleMembers(member);
            }
            loadAvatar(context, member, avatarSize(), avatarSize(), new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                    // A null removedUser means the removed member is a vehicle, so the text names
                    // the vehicle and the user who removed it.
                    if (removedUser != null) {
                        if (removedUser.equals(app.getCurrentUser())) {
                            showNotification(context, getCircleNotificationId(circle, 1),
                                    avatar.getImage(),
                                    context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                    context.getString(R.string.notification_you_were_removed),
                                    MainActivity.class);
                        } else {
                            showNotification(context, getCircleNotificationId(circle, 1),
                                    avatar.getImage(),
                                    context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                    context.getString(R.string.notification_user_was_removed, removedUser.getFirstName()),
                                    intent);
                        }
                    } else {
                        Vehicle vehicle = app.getMemberVehicle(member);
                        showNotification(context, getCircleNotificationId(circle, 1),
                                avatar.getImage(),
                                context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                context.getString(R.string.notification_user_removed_vehicle, user.getFirstName(), vehicle.getName()),
                                intent);
                    }
                }
            });
        }
    }

    /**
     * Drops the leaving member and the vehicle members it owns, then shows a notification; nothing
     * happens when the current user left.
     */
    private void notifyMemberLeft(final User user, final Circle circle, Member member,
            final Intent intent) {
        if (!app.getCurrentUser().equals(user)) {
            app.removeMember(member);
            app.removeOwnedVehicleMembers(member);
            loadAvatar(context, user, avatarSize(), avatarSize(), new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                    showNotification(context, getCircleNotificationId(circle, 1),
                            avatar.getImage(),
                            context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                            context.getString(R.string.notification_user_left, user.getFirstName()),
                            intent);
                }
            });
        }
    }

    /**
     * No app state changes here; only the notification is shown, and only for vehicles added by
     * someone else.
     */
    private void notifyVehicleAdded(final User user, final Circle circle, final Vehicle vehicle,
            final Intent intent) {
        if (!app.getCurrentUser().equals(user)) {
            loadAvatar(context, vehicle, avatarSize(), avatarSize(), new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                            showNotification(context, getCircleNotificationId(circle, 1),
                                    avatar.getImage(),
                                    context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                    context.getString(R.string.notification_user_added_vehicle, user.getFirstName(), vehicle.getName()),
                                    intent);
                }
            });
        }
    }

    /**
     * Only the vehicle's member entry is removed; the Vehicle itself stays in the app.
     */
    private void notifyVehicleRemoved(final User user, final Circle circle, final Vehicle vehicle,
            Member member, final Intent intent) {
        if (!app.getCurrentUser().equals(user)) {
            app.removeMember(member);
            loadAvatar(context, vehicle, avatarSize(), avatarSize(), new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                            showNotification(context, getCircleNotificationId(circle, 1),
                                    avatar.getImage(),
                                    context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                    context.getString(R.string.notification_user_removed_vehicle, user.getFirstName(), vehicle.getName()),
                                    intent);
                }
            });
        }
    }

    /**
     * Fetches which users are inside the new place, then resolves the promise whatever the
     * outcome. The notification is skipped when the current user created the place. The tab extra
     * is set even when no notification follows.
     */
    private ApiPromise<Void> notifyPlaceCreated(final User user, final Circle circle,
            final Place place, final Intent intent) {
        intent.putExtra("VIEW_TAB", 1);
        final ApiPromise<Void> promise = new ApiPromise<>();
        apiServices.getCircleService().getPlaceMembers(place)
                .done(new DoneCallback<List<Long>>() {
                    @Override
                    public void onDone(List<Long> userIds) {
                        app.setPlaceMemberIds(place, userIds);
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error loading members within place", exception);
                    }
                })
                .always(new AlwaysCallback<List<Long>, APIException>() {
                    @Override
                    public void onAlways(Promise.State state, List<Long> value, APIException exception) {
                        // Resolved before the avatar loads, so notifyActivity in onActivity does
                        // not wait for the notification.
                        promise.resolve(null);
                        if (!app.getCurrentUser().equals(user)) {
                            loadAvatar(context, user, avatarSize(), avatarSize(), new AvatarCallback() {
                                @Override
                                public void onAvatarLoaded(Avatar avatar) {
                                    showNotification(context, getCircleNotificationId(circle, 1), avatar.getImage(),
                                            context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                            context.getString(R.string.notification_user_created_the_place, user.getFirstName(), place.getName()),
                                            intent);
                                }
                            });
                        }
                    }
                });
        return promise;
    }

    /**
     * Reloads the place and then its member list. When the place fails to load, the member fetch
     * is skipped and the promise still resolves.
     */
    private ApiPromise<Void> refreshPlace(final Place place) {
        final ApiPromise<Void> promise = new ApiPromise<>();
        loadPlace(app, place.getId(), true)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void value) {
                        apiServices.getCircleService().getPlaceMembers(place)
                                .done(new DoneCallback<List<Long>>() {
                                    @Override
                                    public void onDone(List<Long> userIds) {
                                        app.setPlaceMemberIds(place, userIds);
                                    }
                                })
                                .fail(new FailCallback<APIException>() {
                                    @Override
                                    public void onFail(APIException exception) {
                                        Log.e(LOG_TAG, "Error loading members within place", exception);
                                    }
                                })
                                .always(new AlwaysCallback<List<Long>, APIException>() {
                                    @Override
                                    public void onAlways(Promise.State state, List<Long> value, APIException exception) {
                                        promise.resolve(null);
                                    }
                                });
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(LOG_TAG, "Error loading place", exception);
                        promise.resolve(null);
                    }
                });
        return promise;
    }

    private void notifyPlaceRemoved(final User user, final Circle circle,
            Activity activity, final Intent intent) {
        intent.putExtra("VIEW_TAB", 1);
        if (!app.getCurrentUser().equals(user)) {
            // The id and name come from the activity's parameters, because the place may already
            // be gone from the cache.
            Long placeId = activity.findPlaceId();
            Place loadedPlace = app.getPlace(placeId);
            if (loadedPlace == null) {
                // A placeholder Place holding just the id and the recorded name lets removePlace
                // and the notification text work when nothing was cached.
                loadedPlace = new Place();
                loadedPlace.setId(placeId);
                loadedPlace.setName(activity.findPlaceName());
            }
            app.removePlace(loadedPlace);
            final Place place = loadedPlace;
            loadAvatar(context, user, avatarSize(), avatarSize(), new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                            showNotification(context, getCircleNotificationId(circle, 1),
                                    avatar.getImage(),
                                    context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                                    context.getString(R.string.notification_user_removed_the_place, user.getFirstName(), place.getName()),
                                    intent);
                }
            });
        }
    }

    private void notifyEventStarted(final Place place, final Circle circle, final Intent intent) {
        intent.putExtra("VIEW_TAB", 3);
        // The notification id is the circle's id narrowed to an int, so started and ended events
        // of one circle pass the same id. The events-muted preference is forwarded to
        // showNotification.
        loadAvatar(context, circle, new AvatarCallback() {
            @Override
            public void onAvatarLoaded(Avatar avatar) {
                boolean mute = AppPreferences.isEventsMuted(context);
                showNotification(context, place.getCircleId().intValue(),
                        null,
                        context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                        context.getString(R.string.notification_the_event_began, place.getName()),
                        intent, mute);
            }
        });
    }

    private void notifyEventEnded(final Place place, final Circle circle, final Intent intent) {
        intent.putExtra("VIEW_TAB", 3);
        // Mirrors notifyEventStarted and passes the same id and mute setting, only with the ended
        // text.
        loadAvatar(context, circle, new AvatarCallback() {
            @Override
            public void onAvatarLoaded(Avatar avatar) {
                boolean mute = AppPreferences.isEventsMuted(context);
                showNotification(context, place.getCircleId().intValue(),
                        null,
                        context.getString(R.string.notification_new_activity_in_circle, circle.getName()),
                        context.getString(R.string.notification_the_event_ended, place.getName()),
                        intent, mute);
            }
        });
    }

    /**
     * The sender's member is switched to anytime location mode in the app before notifying. The
     * notification body is the "address" parameter, taken as-is.
     */
    private void notifyHelpAlert(final User user, final Circle circle, Member member,
            final Activity activity, final Intent intent) {
        if (!user.equals(app.getCurrentUser())) {
            member.setLocationMode(LocationMode.anytime);
            intent.putExtra("VIEW_TAB", 3);
            intent.putExtra("ACTIVITY", activity);
            loadAvatar(context, user, avatarSize(), avatarSize(), new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                    String address = activity.getParameters().get("address");
                    showNotification(context, getCircleNotificationId(circle, 4),
                            avatar.getImage(),
                            context.getString(R.string.notification_help_alert, user.getFirstName()),
                            address,
                            intent);
                }
            });
        }
    }

    /**
     * The body text is the "place_name" parameter of the activity, not a Place looked up from the
     * cache.
     */
    private void notifyCheckedIn(final User user, final Circle circle, final Activity activity,
            final Intent intent) {
        if (!user.equals(app.getCurrentUser())) {
            intent.putExtra("VIEW_TAB", 3);
            intent.putExtra("ACTIVITY", activity);
            loadAvatar(context, user, avatarSize(), avatarSize(), new AvatarCallback() {
                @Override
                public void onAvatarLoaded(Avatar avatar) {
                    String placeName = activity.getParameters().get("place_name");
                    showNotification(context, getCircleNotificationId(circle, 1),
                            avatar.getImage(),
                            context.getString(R.string.notification_checkedin, user.getFirstName()),
                            placeName,
                            intent);
                }
            });
        }
    }

    /**
     * The platform's large-icon width in pixels, cut to an int. It is used as both the width and
     * the height when loading avatars.
     */
    private int avatarSize() {
        return (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
    }

    /**
     * Listener contracts nested in this class; no code in this class calls them.
     */
    public interface PositionsListener {
        void onPositions(Positions positions);

        void onVehiclePositions(Positions positions);
    }

    /**
     * Pairs with markOnline/markOffline and setUserOnline, which report users through
     * notifyUserAdded and notifyUserRemoved.
     */
    public interface UserListener {
        void onUserAdded(User user);

        void onUserRemoved(User user);
    }

    public interface ActivityListener {
        void onActivity(Activity activity);
    }

    public interface InvitationListener {
        void onInvitation(Invitation invitation);
    }

    public interface ChatEventListener {
        void onChatMessage(ChatMessage chatMessage);
    }

    /**
     * Its argument pair matches onCircleRemoved's call to notifyCircleUser: the circle and the
     * user who removed it.
     */
    public interface CircleUserListener {
        void onCircleUser(Circle circle, User user);
    }
}
