/*
 * Lists the current circle's places as selectable cards. refresh builds one PlaceGroup for each
 * place, pairing it with the members the application reports there, and setItems sorts the groups
 * before passing them to SelectableAdapter. updateItemAt re-reads a single group where it stands.
 * Each card uses one of two layouts: event places show a tinted color marker, their schedule text
 * and a member area that depends on the event status, while other places show members or a
 * nobody-here message. Selected positions get the pressed card color.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.Place;
import com.telleza.api.model.PlaceType;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.component.adapter.ItemViewHolder;
import com.telleza.app.util.component.adapter.SelectableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlacesAdapter extends SelectableAdapter<PlaceGroup, PlacesAdapter.PlaceHolder> {
    /**
     * Used to re-read places and members in updateItemAt.
     */
    private TellezaApplication application;

    public PlacesAdapter(Context context) {
        // Starts empty. Cards appear only after refresh or setItems.
        super(context, new ArrayList<PlaceGroup>());

        application = AppUtils.getApp(context);
    }

    /**
     * Reads the current circle at call time, so a switch of circle shows up on the next refresh.
     */
    private static List<PlaceGroup> loadPlaces(Context context) {
        List<PlaceGroup> places = new ArrayList<>();
        TellezaApplication application = AppUtils.getApp(context);

        for (Place place : application.getCirclePlaces(application.getCurrentCircle())) {
            PlaceGroup placeGroup = new PlaceGroup();
            placeGroup.setPlace(place);
            placeGroup.setMembers(application.getPlaceMembers(place));

            places.add(placeGroup);
        }

        return places;
    }

    @Override
    public void setItems(List<PlaceGroup> items) {
        // Sorts the caller's list in place before storing it, so refresh and any outside caller
        // both get the PlaceGroup order.
        Collections.sort(items);
        super.setItems(items);
    }

    @Override
    public void refresh() {
        setItems(loadPlaces(getContext()));
    }

    @Override
    public void updateItemAt(int position) {
        PlaceGroup placeGroup = getItem(position);
        // The place is replaced by a fresh lookup by id first, so members are fetched for the
        // updated place. The item keeps its position even if its sort key has changed.
        placeGroup.setPlace(application.getPlace(placeGroup.getPlace().getId()));
        placeGroup.setMembers(application.getPlaceMembers(placeGroup.getPlace()));

        super.updateItemAt(position);
    }

    @Override
    public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.item_place, parent, false);

        return new PlaceHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaceHolder holder, int position) {
        PlaceGroup placeGroup = getItem(position);
        Place place = placeGroup.getPlace();

        holder.nameView.setText(place.getName());
        AvatarLoader.loadPlaceAvatar(place, holder.avatarView);

        // Both branches set the visibility of the event views and the member views, because a
        // recycled holder may have shown a place of the other kind.
        if (place.getType().equals(PlaceType.event)) {
            showEventViews(holder, place);
            showEventMembers(holder, placeGroup);
        } else {
            hideEventViews(holder);
            showMembers(holder, placeGroup);
        }

        // The background is set on both paths so a recycled card does not keep another position's
        // highlight.
        if (!isSelected(position)) {
            holder.placeView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.cardview_light_background));
        } else {
            holder.placeView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.pressed));
        }
    }

    private void hideEventViews(PlaceHolder holder) {
        holder.eventStatusView.setVisibility(View.GONE);
        holder.eventColorView.setVisibility(View.GONE);
    }

    private void showEventViews(PlaceHolder holder, Place place) {
        holder.eventStatusView.setVisibility(View.VISIBLE);
        holder.eventColorView.setVisibility(View.VISIBLE);

        // SRC_ATOP keeps the drawable's shape and replaces its color with the place color.
        holder.eventColorView.getBackground()
                .setColorFilter(AppUtils.getPlaceColor(getContext(), place), PorterDuff.Mode.SRC_ATOP);

        holder.eventDateView.setText(AppUtils.getScheduleText(getContext(), place));
    }

    private void showMembers(PlaceHolder holder, PlaceGroup placeGroup) {
        // For example, a place with no members shows the status text instead of the avatar row.
        if (!placeGroup.getMembers().isEmpty()) {
            holder.membersWithinPlaceView.setVisibility(View.VISIBLE);
            holder.membersStatusView.setVisibility(View.GONE);

            setupMembersList(holder, placeGroup);
        } else {
            holder.membersWithinPlaceView.setVisibility(View.GONE);
            holder.membersStatusView.setVisibility(View.VISIBLE);
            holder.membersStatusTextView.setText(getContext().getString(R.string.nobody_is_currently_here));
        }
    }

    private void showEventMembers(PlaceHolder holder, PlaceGroup placeGroup) {
        int status = AppUtils.getPlaceStatus(placeGroup.getPlace());

        // 0: the event has not started yet, 2: the event is over
        if (status == 0) {
            holder.membersWithinPlaceView.setVisibility(View.GONE);
            holder.membersStatusView.setVisibility(View.VISIBLE);
            holder.membersStatusTextView.setText(getContext().getString(R.string.activity_circle_waiting_for_the_event_to_start));
        } else if (status == 2) {
            holder.membersWithinPlaceView.setVisibility(View.GONE);
            holder.membersStatusView.setVisibility(View.VISIBLE);
            holder.membersStatusTextView.setText(getContext().getString(R.string.activity_circle_the_event_ended));
        } else {
            // Any status other than 0 or 2 lands here and shows members as a regular place does,
            // but with a waiting text when nobody is present.
            if (placeGroup.getMembers().isEmpty()) {
                holder.membersWithinPlaceView.setVisibility(View.GONE);
                holder.membersStatusView.setVisibility(View.VISIBLE);
                holder.membersStatusTextView.setText(getContext().getString(R.string.activity_circle_waiting_for_members));
            } else {
                holder.membersWithinPlaceView.setVisibility(View.VISIBLE);
                holder.membersStatusView.setVisibility(View.GONE);

                setupMembersList(holder, placeGroup);
            }
        }
    }

    private void setupMembersList(PlaceHolder holder, PlaceGroup placeGroup) {
        // A new horizontal layout manager and a new avatar adapter are attached on every bind, so
        // the member row always shows this group and not the one the holder showed before.
        holder.membersWithinPlaceView.setHasFixedSize(true);

        holder.membersWithinPlaceView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        MembersAvatarsAdapter membersAvatarsAdapter = new MembersAvatarsAdapter(getContext(), placeGroup);
        holder.membersWithinPlaceView.setAdapter(membersAvatarsAdapter);
    }

    /**
     * Inner, not static, so it can pass PlacesAdapter.this to ItemViewHolder.
     */
    public class PlaceHolder extends ItemViewHolder {
        @BindView(R.id.place)
        CardView placeView;
        @BindView(R.id.avatar)
        ImageView avatarView;
        @BindView(R.id.name)
        TextView nameView;
        @BindView(R.id.event_status)
        View eventStatusView;
        @BindView(R.id.event_color)
        View eventColorView;
        @BindView(R.id.date)
        TextView eventDateView;
        @BindView(R.id.members_status)
        View membersStatusView;
        @BindView(R.id.members_status_text)
        TextView membersStatusTextView;
        @BindView(R.id.members_within_place_view)
        RecyclerView membersWithinPlaceView;

        public PlaceHolder(View itemView) {
            super(itemView, PlacesAdapter.this);

            ButterKnife.bind(this, itemView);

            // The holder is its own click and long-click listener, and the adapter is handed to
            // ItemViewHolder in the super call.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
    }
}
