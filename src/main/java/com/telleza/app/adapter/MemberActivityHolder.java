/*
 * Renders one activity entry for a member into a row view. The constructor binds the row's child
 * views and keeps the member and activity. bind() sets the time at once, then loadActivity() asks
 * EntityLoader to load the activity's related data. Only when that load completes does the done
 * callback read the user, related user, place and vehicle from the application, pick a title by
 * activity type, and set the description, details indicator and click handling. A failed load is
 * only logged, and each bind() call starts another loadActivityData request.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.app.TellezaApplication;
import com.telleza.app.activity.ActivityDetailsActivity;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.EntityLoader;


import java.util.Map;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class MemberActivityHolder {

    private static final String logTag = MemberActivityHolder.class.getSimpleName();

    /**
     * Filled by ButterKnife.bind in the constructor from ids in the row layout, and binding throws
     * if any of these ids is missing.
     */
    @BindView(R.id.root) View rootView;
    @BindView(R.id.title) TextView titleView;
    @BindView(R.id.description) TextView descriptionView;
    @BindView(R.id.time) TextView timeView;
    @BindView(R.id.details) View detailsView;
    @BindView(R.id.divider) View dividerView;

    private Context context;
    private TellezaApplication application;
    private View view;
    /**
     * The member this row belongs to; its isUserMember result and user id choose the wording for
     * membership, vehicle and permission entries.
     */
    private Member member;
    private Activity activity;

    /**
     * Binding comes first so the annotated view fields are set before anything else uses them, and
     * the application is looked up once here for the load callback.
     */
    public MemberActivityHolder(Context context, View view, Member member, Activity activity) {
        ButterKnife.bind(this, view);
        this.context = context;
        this.application = AppUtils.getApp(context);
        this.view = view;
        this.member = member;
        this.activity = activity;
    }

    public View getView() {
        return view;
    }

    /**
     * The time is written right away, while the title, description and click handling arrive later
     * from the asynchronous load.
     */
    public void bind(boolean hideDivider) {
        loadActivity();
        // FORMAT_SHOW_TIME shows only the time of day of the occurrence, in the device's locale
        // format.
        timeView.setText(DateUtils.formatDateTime(context, activity.getOccurrenceDate().getTime(), DateUtils.FORMAT_SHOW_TIME));
        if (hideDivider) dividerView.setVisibility(View.GONE);
    }

    private void loadActivity() {
        // The jdeferred promise runs the done callback after the related entities have loaded, and
        // that callback reads them through the application getters.
        EntityLoader.loadActivityData(application, activity).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                // These lookups are by id, and place and vehicle are null-checked below before
                // their names are used.
                User user = application.getUser(activity.getUserId());
                User relatedUser = application.getUser(activity.getRelatedId());
                Place place = application.getPlace(activity.getPlaceId());
                Vehicle vehicle = application.getVehicle(activity.getVehicleId());
                Map<String,String> parameters = activity.getParameters();

                // A known place gives its current name; otherwise the place_name parameter stored
                // with the activity is used. For example, a place the app no longer knows still
                // shows the name recorded in the activity, and with neither source the name stays
                // null.
                String placeName = null;
                if (place != null) {
                    placeName = place.getName();
                } else if (parameters != null) {
                    placeName = parameters.get("place_name");
                }

                // Empty defaults mean a type with no case here ends with an empty title, a hidden
                // description and no details link.
                String title = "";
                String description = "";
                Intent detailsIntent = null;
                switch (activity.getType()) {
                    case user_arrives:
                        title = context.getString(R.string.activity_member_arrived_at_place, placeName);
                        break;
                    case user_leaves:
                        title = context.getString(R.string.activity_member_left_place, placeName);
                        break;
                    case circle_created:
                        title = context.getString(R.string.activity_member_created_the_circle);
                        break;
                    case circle_updated:
                        title = context.getString(R.string.activity_member_changed_the_circle_information);
                        break;
                    case circle_location_mode_changed:
                        // The location_mode parameter must be the exact name of a LocationMode
                        // constant, because valueOf throws IllegalArgumentException for any other
                        // string.
                        title = context.getString(R.string.activity_member_changed_the_circle_location_mode,
                                AppUtils.getLocationModeText(context, LocationMode.valueOf(parameters.get("location_mode"))));
                        break;
                    case place_created:
                        title = context.getString(R.string.activity_member_created_the_place, placeName);
                        break;
                    case place_updated:
                        title = context.getString(R.string.activity_member_changed_the_place, placeName);
                        break;
                    case place_removed:
                        title = context.getString(R.string.activity_member_removed_the_place, placeName);
                        break;
                    case new_member:
                        // For a user member, a known vehicle makes this read as the member adding
                        // that vehicle, and with no known vehicle it reads as the member joining
                        // the circle; any other member is described as added by the acting user.
                        if (member.isUserMember()) {
                            if (vehicle != null) {
                                title = context.getString(R.string.activity_member_added_vehicle, vehicle.getName());
                            } else {
                                title = context.getString(R.string.activity_member_became_circle_member);
                            }
                        } else {
                            title = context.getString(R.string.activity_member_vehicle_added_by_member, user.getFirstName());
                        }
                        break;
                    case member_arrives:
                        title = context.getString(R.string.activity_member_arrived_at_place, placeName);
                        break;
                    case member_leaves:
                        title = context.getString(R.string.activity_member_left_place, placeName);
                        break;
                    case member_left:
                        title = context.getString(R.string.activity_member_left_the_circle);
                        break;
                    case member_removed:
                        if (member.isUserMember()) {
                            // When the member is the acting user, the entry reads as that member
                            // removing a vehicle or, with no known vehicle, removing the related
                            // user; when they differ, it reads as the member being removed by the
                            // acting user.
                            if (member.getUserId().equals(user.getId())) {
                                if (vehicle != null) {
                                    title = context.getString(R.string.activity_member_removed_vehicle, vehicle.getName());
                                } else {
                                    title = context.getString(R.string.activity_member_removed_member, relatedUser.getFirstName());
                                }
                            } else {
                                title = context.getString(R.string.activity_member_removed_by_member, user.getFirstName());
                            }
                        } else {
                            title = context.getString(R.string.activity_member_vehicle_removed_by_member, user.getFirstName());
                        }
                        break;
                    // A vehicle the app no longer knows leaves its name out of the title.
                    case vehicle_added:
                        if (member.isUserMember()) {
                            title = context.getString(R.string.activity_member_added_vehicle, vehicle != null ? vehicle.getName() : "");
                        } else {
                            title = context.getString(R.string.activity_member_vehicle_added_by_member, user.getFirstName());
                        }
                        break;
                    case vehicle_removed:
                        if (member.isUserMember()) {
                            title = context.getString(R.string.activity_member_removed_vehicle, vehicle != null ? vehicle.getName() : "");
                        } else {
                            title = context.getString(R.string.activity_member_vehicle_removed_by_member,user.getFirstName());
                        }
                        break;
                    // Help alerts and check-ins are the only types that carry an address
                    // description and a details intent, which hands the whole activity to
                    // ActivityDetailsActivity under the ACTIVITY extra.
                    case help_alert:
                        title = context.getString(R.string.activity_member_sent_a_help_alert);
                        description = activity.getParameters().get("address");
                        detailsIntent = new Intent(context, ActivityDetailsActivity.class);
                        detailsIntent.putExtra("ACTIVITY", activity);
                        break;
                    case checkin:
                        // Unlike the place-based cases, the check-in title always takes place_name
                        // from the parameters, even when the place is known.
                        title = context.getString(R.string.activity_member_checked_in, activity.getParameters().get("place_name"));
                        description = activity.getParameters().get("address");
                        detailsIntent = new Intent(context, ActivityDetailsActivity.class);
                        detailsIntent.putExtra("ACTIVITY", activity);
                        break;
                    case permission_changed:
                        // Without parameters the title stays empty. Otherwise, when the member
                        // made the change the related user is named, and when not, only the
                        // permission is shown.
                        if (parameters != null) {
                            if (member.getUserId().equals(user.getId())) {
                                title = context.getString(R.string.activity_member_changed_permission, relatedUser.getFirstName(), parameters.get("permission"));
                            } else {
                                title = context.getString(R.string.activity_member_permission_changed, parameters.get("permission"));
                            }
                        }
                        break;
                    case location_mode_changed:
                        if (parameters != null) {
                            String locationModeText = AppUtils.getLocationModeText(context, LocationMode.valueOf(parameters.get("location_mode")));
                            title = context.getString(R.string.activity_member_changed_location_mode, locationModeText);
                        }
                        break;
                }

                titleView.setText(title);

                // Both branches set visibility and text, so no earlier description stays on the
                // view.
                if (!TextUtils.isEmpty(description)) {
                    descriptionView.setVisibility(View.VISIBLE);
                    descriptionView.setText(description);
                } else {
                    descriptionView.setVisibility(View.GONE);
                    descriptionView.setText("");
                }

                if (detailsIntent != null) {
                    detailsView.setVisibility(View.VISIBLE);
                    // The anonymous listener can only capture an effectively final variable, and
                    // detailsIntent is reassigned in the switch, so it is copied here.
                    final Intent clickIntent = detailsIntent;
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            context.startActivity(clickIntent);
                        }
                    });
                } else {
                    detailsView.setVisibility(View.GONE);
                    // Clearing the listener stops a row with no details from opening an intent set
                    // by an earlier bind.
                    rootView.setOnClickListener(null);
                }
            }
        }).fail(new FailCallback<APIException>() {
            @Override
            public void onFail(APIException error) {
                // On failure the row keeps the time set in bind() and whatever title and
                // description it showed before.
                Log.e(logTag, "Error loading activity information", error);
            }
        });
    }

}
