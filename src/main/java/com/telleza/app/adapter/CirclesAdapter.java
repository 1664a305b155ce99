/*
 * Shows one selectable card per circle, with its avatar, name, location-mode icon and a list of
 * recent activity rows. refresh builds a CircleTimeline for every circle the application holds,
 * and setItems sorts them before handing them to SelectableAdapter. updateItemAt reloads a single
 * entry in place. onBindViewHolder rebuilds the card's activity rows on every bind, and the
 * selection state from the base adapter decides the card colour.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.Activity;
import com.telleza.api.model.Circle;
import com.telleza.app.TellezaApplication;
import com.telleza.app.model.CircleTimeline;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.component.adapter.ItemViewHolder;
import com.telleza.app.util.component.adapter.SelectableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CirclesAdapter extends SelectableAdapter<CircleTimeline, CirclesAdapter.CircleHolder> {

    /**
     * Starts with an empty list, so nothing shows until refresh or setItems supplies timelines.
     */
    public CirclesAdapter(Context context) {
        super(context, new ArrayList<CircleTimeline>());
    }

    /**
     * Pairs each circle with its activities, so the result has the same length and order as
     * application.getCircles() before sorting.
     */
    private static List<CircleTimeline> loadCircleItems(Context context) {
        List<CircleTimeline> timelines = new ArrayList<>();
        TellezaApplication application = AppUtils.getApp(context);
        List<Circle> circles = application.getCircles();
        for (Circle circle : circles) {
            CircleTimeline timeline = new CircleTimeline();
            timeline.setCircle(circle);
            timeline.setActivities(application.getCircleActivities(circle));
            timelines.add(timeline);
        }
        return timelines;
    }

    @Override
    public void setItems(List<CircleTimeline> items) {
        // Sorts the caller's list in place using CircleTimeline's natural ordering, so the list
        // passed in is reordered too.
        Collections.sort(items);
        super.setItems(items);
    }

    @Override
    public void refresh() {
        setItems(loadCircleItems(getContext()));
    }

    @Override
    public void updateItemAt(int position) {
        // Replaces the stored circle with the application's current copy, looked up by id, and
        // reloads the activities, then lets the base class redraw that position.
        TellezaApplication application = AppUtils.getApp(getContext());
        CircleTimeline timeline = getItem(position);
        Circle circle = timeline.getCircle();
        timeline.setCircle(application.getCircle(circle.getId()));
        timeline.setActivities(application.getCircleActivities(circle));
        super.updateItemAt(position);
    }

    @Override
    public CircleHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_circle, viewGroup, false);
        return new CircleHolder(view);
    }

    @Override
    public void onBindViewHolder(CircleHolder holder, int position) {
        CircleTimeline timeline = getItem(position);
        Circle circle = timeline.getCircle();
        AvatarLoader.loadAvatar(circle, holder.avatarView);
        holder.nameView.setText(circle.getName());
        setLocationModeIcon(holder, circle);
        // A selected position gets the pressed colour and any other gets the light card
        // background, so every bind overwrites what an earlier item set.
        if (!isSelected(position)) {
            holder.circleView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.cardview_light_background));
        } else {
            holder.circleView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.pressed));
        }
        // Holders are reused, so rows added for an earlier circle must be removed, or they would
        // pile up under this one.
        holder.activitiesLayout.removeAllViews();
        if (!timeline.getActivities().isEmpty()) {
            holder.activitiesLayout.setVisibility(View.VISIBLE);
            holder.noActivitiesView.setVisibility(View.GONE);
            CircleActivityHolder activityHolder = null;
            for (Activity activity : timeline.getActivities()) {
                // The row is inflated against circleView for its layout parameters but not
                // attached there; it is added to activitiesLayout below.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.item_circle_activity, holder.circleView, false);
                activityHolder = new CircleActivityHolder(getContext(), view, activity);
                activityHolder.loadActivity();
                holder.activitiesLayout.addView(view);
            }
            // After the loop activityHolder holds the last row, so only the final activity loses
            // its divider.
            if (activityHolder != null) {
                activityHolder.hideDivider();
            }
        } else {
            holder.activitiesLayout.setVisibility(View.GONE);
            holder.noActivitiesView.setVisibility(View.VISIBLE);
        }
    }

    private void setLocationModeIcon(CircleHolder holder, Circle circle) {
        // Switching on an enum throws a NullPointerException if getLocationMode returns null. Only
        // the two listed modes set an image; any other mode leaves the icon view as it was.
        switch (circle.getLocationMode()) {
            case anytime:
                holder.locationModeView.setImageResource(R.drawable.always_visible_white);
                break;
            case places_only:
                holder.locationModeView.setImageResource(R.drawable.places_only_white);
                break;
            default:
                break;
        }
    }

    /**
     * An inner class, so it can pass the enclosing adapter to ItemViewHolder.
     */
    class CircleHolder extends ItemViewHolder {

        @BindView(R.id.circle)
        CardView circleView;
        @BindView(R.id.avatar)
        ImageView avatarView;
        @BindView(R.id.name)
        TextView nameView;
        @BindView(R.id.location_mode)
        ImageView locationModeView;
        @BindView(R.id.activities_layout)
        ViewGroup activitiesLayout;
        @BindView(R.id.no_activities)
        View noActivitiesView;

        CircleHolder(View itemView) {
            super(itemView, CirclesAdapter.this);
            // Binding runs after super so the fields are filled before the holder is used.
            ButterKnife.bind(this, itemView);
        }
    }
}
