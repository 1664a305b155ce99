/*
 * Fills one row of a circle's activity feed from a view and an activity record. The constructor
 * binds the row's views. loadActivity waits until the activity's related data has loaded, then
 * sets the avatar, a title naming who or which vehicle was involved and the place, and a relative
 * time from PrettyTime. If loading fails, the error is only logged and the views stay as they are.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.Place;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.EntityLoader;
import org.ocpsoft.prettytime.PrettyTime;

import java.util.Locale;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class CircleActivityHolder {

    private static final String TAG = CircleActivityHolder.class.getSimpleName();

    @BindView(R.id.avatar)
    ImageView avatarView;

    @BindView(R.id.title)
    TextView titleView;

    @BindView(R.id.occurrence_date)
    TextView occurrenceDateView;

    @BindView(R.id.divider)
    View dividerView;

    private Context context;

    private TellezaApplication application;

    private Activity activity;

    private PrettyTime prettyTime;

    public CircleActivityHolder(Context context, View itemView, Activity activity) {
        ButterKnife.bind(this, itemView);
        this.context = context;
        this.application = AppUtils.getApp(context);
        this.activity = activity;
        this.prettyTime = new PrettyTime(Locale.getDefault());
    }

    /**
     * GONE also takes the divider out of the layout, so it leaves no empty gap.
     */
    public void hideDivider() {
        dividerView.setVisibility(View.GONE);
    }

    public void loadActivity() {
        EntityLoader.loadActivityDataOptional(application, activity, false)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // These steps read the user, vehicle and place through the application, so
                        // they run only after the loader reports done.
                        AvatarLoader.loadActivityAvatar(application, activity, avatarView, (int) context.getResources().getDimension(R.dimen.avatar_nano));
                        bindTitle();
                        occurrenceDateView.setText(prettyTime.format(activity.getOccurrenceDate()));
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException error) {
                        Log.e(TAG,"Error loading activity information", error);
                    }
                });
    }

    /**
     * Returns the localized word for "you" when the user equals the current user according to
     * User.equals; otherwise returns the first name.
     */
    private String getDisplayName(User user) {
        return application.getCurrentUser().equals(user) ? application.getString(R.string.you) : user.getFirstName();
    }

    private void bindTitle() {
        // Stays empty when the activity type matches none of the four cases below, so such a type
        // gets a blank title.
        String title = "";

        User user = application.getUser(activity.getUserId());
        Vehicle vehicle = application.getVehicle(activity.getVehicleId());

        Place place = application.getPlace(activity.getPlaceId());

        switch (activity.getType()) {
            // Member events may come from a vehicle rather than a person. When no user is found
            // for the activity's user id, the vehicle's name takes the subject slot of the same
            // message.
            case member_arrives:
                if (user != null) {
                    title = application.getString(R.string.notification_member_arrived_at_place, getDisplayName(user), place.getName());
                } else {
                    title = application.getString(R.string.notification_member_arrived_at_place, vehicle.getName(), place.getName());
                }

                break;
            case member_leaves:
                if (user != null) {
                    title = application.getString(R.string.notification_member_left_place, getDisplayName(user), place.getName());
                } else {
                    title = application.getString(R.string.notification_member_left_place, vehicle.getName(), place.getName());
                }

                break;
            // User events always take the subject from the user lookup, with no fallback to a
            // vehicle.
            case user_arrives:
                title = application.getString(R.string.notification_user_arrived_at_place, getDisplayName(user), place.getName());

                break;
            case user_leaves:
                title = application.getString(R.string.notification_user_left_place, getDisplayName(user), place.getName());

                break;
        }

        titleView.setText(title);
    }
}
