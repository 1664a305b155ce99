/*
 * Fills one inflated row for a single activity at a place: an avatar, a sentence saying who did
 * what, the time of day and a divider. display first asks EntityLoader to load the data the
 * activity refers to. It fills the views only inside the done callback; on failure it only logs,
 * and the row stays as inflated. updateTitle reads users and vehicles from the application and
 * runs after that load.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ActivityType;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.EntityLoader;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class PlaceActivityHolder {
    private static final String TAG = PlaceActivityHolder.class.getSimpleName();

    private Context context;
    private TellezaApplication application;
    private View rootView;
    private Activity activity;

    @BindView(R.id.avatar)
    ImageView avatarView;
    @BindView(R.id.title)
    TextView titleView;
    @BindView(R.id.time)
    TextView timeView;
    @BindView(R.id.divider)
    View dividerView;

    public PlaceActivityHolder(Context context, View rootView, Activity activity) {
        // Binding comes first so the annotated view fields can be used as soon as the constructor
        // returns.
        ButterKnife.bind(this, rootView);

        this.context = context;
        application = AppUtils.getApp(context);
        this.rootView = rootView;
        this.activity = activity;
    }

    public void display(boolean isLastActivity) {
        // Results arrive in callbacks, so the views may be filled after display has already
        // returned.
        EntityLoader.loadActivityDataOptional(application, activity, false)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void aVoid) {
                        // Event start and finish rows get the fixed place avatar; every row gets
                        // its title, time and divider.
                        if (activity.getType().equals(ActivityType.event_started) ||
                                activity.getType().equals(ActivityType.event_finished)) {
                            avatarView.setImageResource(R.drawable.place_avatar);
                        } else {
                            AvatarLoader.loadActivityAvatar(application, activity, avatarView,
                                    (int) context.getResources().getDimension(R.dimen.avatar_nano));
                        }

                        updateTitle();

                        // Shows only the clock time of the occurrence, in the device's locale and
                        // time format.
                        timeView.setText(DateUtils.formatDateTime(context, activity.getOccurrenceDate().getTime(), DateUtils.FORMAT_SHOW_TIME));

                        // The divider is only hidden here and never made visible again, so the
                        // last row has no line under it.
                        if (isLastActivity) {
                            dividerView.setVisibility(View.GONE);
                        }
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException error) {
                        Log.e(TAG, "Error loading activity information", error);
                    }
                });
    }

    /**
     * Expects a non-null user. The current user is shown with the localized "you" string, and
     * anyone else by first name.
     */
    private String getActorName(User user) {
        return application.getCurrentUser().equals(user) ? application.getString(R.string.you) : user.getFirstName();
    }

    private void updateTitle() {
        // Either lookup may be null. Which one the title needs depends on the activity type below.
        User actor = application.getUser(activity.getUserId());
        Vehicle vehicle = application.getVehicle(activity.getVehicleId());
        String message = "";

        switch (activity.getType()) {
            case member_arrives:
                // Member events use the vehicle's name when no user matches the activity's user
                // id.
                message = actor != null ? application.getString(R.string.activity_place_member_arrived, getActorName(actor)) :
                        application.getString(R.string.activity_place_member_arrived, vehicle.getName());
                break;
            case member_leaves:
                message = actor != null ? application.getString(R.string.activity_place_member_left, getActorName(actor)) :
                        application.getString(R.string.activity_place_member_left, vehicle.getName());
                break;
            case user_arrives:
                // User and place types pass the actor straight to getActorName, so they need the
                // user to be known.
                message = application.getString(R.string.activity_place_user_arrived, getActorName(actor));
                break;
            case user_leaves:
                message = application.getString(R.string.activity_place_user_left, getActorName(actor));
                break;
            case place_created:
                message = application.getString(R.string.activity_place_user_created_this_place, getActorName(actor));
                break;
            case place_updated:
                message = application.getString(R.string.activity_place_user_updated_this_place, getActorName(actor));
                break;
            case event_started:
                // Event rows name no actor, which matches the fixed place avatar that display
                // chooses for them.
                message = application.getString(R.string.activity_place_event_started);
                break;
            case event_finished:
                message = application.getString(R.string.activity_place_event_finished);
                break;
        }

        // Any type not listed leaves message empty, which clears the title.
        titleView.setText(message);
    }

    public View getView() {
        // Returns the row passed in, for the caller to add to its container.
        return rootView;
    }
}
