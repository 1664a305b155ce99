/*
 * Shows one card per member of the current circle in a selectable list. refresh() builds a
 * TimelineEntry for each member from the data held by the application, sorts the entries and hands
 * them to the base adapter. updateItemAt() reloads the data for a single entry. onBindViewHolder()
 * decides which of three areas to show: the live location, the last place activity, or a "no
 * activity" placeholder. The holder's hasLocation and hasActivity flags carry that decision
 * between the synchronous bind and the asynchronous address lookup. User members also get a status
 * dialog on their status area.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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
import com.telleza.api.model.ActivityType;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.app.TellezaApplication;
import com.telleza.app.model.TimelineEntry;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.MapHelper;
import com.telleza.app.util.component.adapter.ItemViewHolder;
import com.telleza.app.util.component.adapter.SelectableAdapter;

import org.ocpsoft.prettytime.PrettyTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The item type is TimelineEntry, which combines a Member with its user or vehicle, its positions
 * and its latest activity, so a bind never has to fetch these itself.
 */
public class MembersAdapter extends SelectableAdapter<TimelineEntry, MembersAdapter.MemberHolder> {

    /**
     * All member, user, vehicle, position, activity and place data is read from this application
     * object. The adapter keeps no copy of its own.
     */
    private TellezaApplication application;
    /**
     * Turns dates into relative phrases in the device's default locale, both for the activity
     * times and for the "located at" lines.
     */
    private PrettyTime prettyTimeFormat;

    /**
     * Builds a fresh entry for each member of the current circle, in the order the application
     * returns them. A user member gets its user and user positions. Any other member gets its
     * vehicle and vehicle positions. Both kinds get the member's latest activity, which may be
     * null.
     */
    private static List<TimelineEntry> loadMembers(Context context) {
        List<TimelineEntry> items = new ArrayList<>();
        TellezaApplication application = AppUtils.getApp(context);
        List<Member> members = application.getCircleMembers(application.getCurrentCircle());
        for (Member member : members) {
            TimelineEntry entry = new TimelineEntry();
            entry.setMember(member);
            if (entry.getMember().isUserMember()) {
                entry.setUser(application.getMemberUser(member));
                entry.setPositions(application.getMemberUserPositions(member));
            } else {
                entry.setVehicle(application.getMemberVehicle(member));
                entry.setPositions(application.getMemberVehiclePositions(member));
            }
            entry.setActivity(application.getMemberActivity(member));
            items.add(entry);
        }
        return items;
    }

    /**
     * The adapter starts with an empty list, so nothing is shown until refresh() or setItems()
     * runs.
     */
    public MembersAdapter(Context context) {
        super(context, new ArrayList<TimelineEntry>());
        application = AppUtils.getApp(context);
        prettyTimeFormat = new PrettyTime(Locale.getDefault());
    }

    @Override
    public void setItems(List<TimelineEntry> items) {
        // The list passed in is sorted in place, using TimelineEntry's natural ordering, before
        // the base adapter takes it. Every caller therefore sees its own list reordered.
        Collections.sort(items);
        super.setItems(items);
    }

    @Override
    public void refresh() {
        // Rebuilds every entry from scratch instead of updating the ones already loaded. Entries
        // are replaced, not reused.
        setItems(loadMembers(getContext()));
    }

    @Override
    public void updateItemAt(int position) {
        TimelineEntry entry = getItem(position);
        // The member is looked up again by id, so the entry picks up any change to the member
        // itself. The user or vehicle, positions and activity are then reloaded from that fresh
        // member. Only after that is the base class told to redraw the row.
        entry.setMember(application.getMember(entry.getMember().getId()));
        if (entry.getMember().isUserMember()) {
            entry.setUser(application.getMemberUser(entry.getMember()));
            entry.setPositions(application.getMemberUserPositions(entry.getMember()));
        } else {
            entry.setVehicle(application.getMemberVehicle(entry.getMember()));
            entry.setPositions(application.getMemberVehiclePositions(entry.getMember()));
        }
        entry.setActivity(application.getMemberActivity(entry.getMember()));
        super.updateItemAt(position);
    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_member, parent, false);
        return new MemberHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MemberHolder holder, int position) {
        final TimelineEntry entry = getItem(position);
        holder.nameView.setText(AppUtils.getMemberName(getContext(), entry.getMember()));
        // The avatar size comes from a dimension resource that is converted to whole pixels by
        // truncation.
        AvatarLoader.loadMemberAvatar(getContext(), entry.getMember(), holder.avatarView, (int) getContext().getResources().getDimension(R.dimen.avatar_nano));
        // The card colour is set again on every bind, because a recycled card may still carry the
        // pressed colour of a row that was selected earlier.
        setCardColor(holder, position);
        Positions positions = entry.getPositions();
        Activity activity = entry.getActivity();
        //if member has positions, shares location anytime and has not arrived at a place then show location
        LocationMode locationMode = AppUtils.getEffectiveLocationMode(getContext(), entry.getMember());
        if (positions != null && locationMode.equals(LocationMode.anytime) &&
                (activity == null || activity.isOneOf(ActivityType.user_leaves, ActivityType.member_leaves)))
        {
            holder.hasLocation = true;
            holder.locationView.setVisibility(View.VISIBLE);
            // The tag holds this exact Positions object. The address callback compares object
            // identity, not equality, against it to see whether the row still belongs to the same
            // data.
            holder.locationView.setTag(positions);
            // Placeholder text until the address lookup answers. The callback can run after this
            // method returns, so it re-evaluates the no-activity view itself, and it writes
            // nothing once the holder was bound to other positions.
            holder.locationNameView.setText(getContext().getString(R.string.activity_circle_locating));
            holder.locationDateView.setText(getContext().getString(R.string.activity_circle_loading_address));
            MapHelper.reverseGeocode(getContext(), positions.getCurrent(), new MapHelper.AddressCallback() {
                @Override
                public void onAddressSelected(Address address) {
                    // If the holder was rebound, the tag is now a different Positions object, or
                    // null when the new row has no location. In either case the late address is
                    // dropped.
                    if (holder.locationView.getTag() != positions) {
                        return;
                    }
                    holder.locationNameView.setText(MapHelper.getShortAddress(getContext(), address));
                    holder.locationDateView.setText(getContext().getString(R.string.activity_circle_located_at, prettyTimeFormat.format(positions.getDate())));
                    // By now the synchronous part of the bind has already set hasActivity, so the
                    // placeholder is re-evaluated against both final flags.
                    updateNoActivity(holder);
                }
            });

        } else {
            holder.hasLocation = false;
            holder.locationView.setVisibility(View.GONE);
            // The tag is cleared so that any address lookup still pending for this recycled view
            // fails its identity check.
            holder.locationView.setTag(null);
        }
        //if member has a activity then show and set details
        holder.hasActivity = false;
        holder.activityView.setVisibility(View.GONE);
        holder.activityLocationDateView.setVisibility(View.GONE);
        if (activity != null) {
            // If the activity's place cannot be found, the activity area stays hidden and
            // hasActivity stays false, exactly as if there were no activity.
            Place place = application.getPlace(activity.getPlaceId());
            if (place != null) {
                holder.activityView.setVisibility(View.VISIBLE);
                holder.activityTitleView.setText(place.getName());
                // Any activity type other than the two arrival types is shown with the departure
                // text and the departure icon.
                if (activity.isOneOf(ActivityType.user_arrives, ActivityType.member_arrives)) {
                    holder.activityDateView.setText(getContext().getString(R.string.activity_circle_arrived, prettyTimeFormat.format(activity.getOccurrenceDate())));
                    holder.activityIconView.setImageResource(R.drawable.arrives);
                } else {
                    holder.activityDateView.setText(getContext().getString(R.string.activity_circle_left, prettyTimeFormat.format(activity.getOccurrenceDate())));
                    holder.activityIconView.setImageResource(R.drawable.leaves);
                }
                //show the location date if no location is shown, the activity is older than an hour and the position is from the last hour
                Date now = new Date();
                // One hour is 1000 × 60 × 60 = 3,600,000 ms. For example, if the member left a
                // place three hours ago and was last located twenty minutes ago, the extra
                // "located at" line is shown. If the last position is two hours old, it is not.
                // The line never appears while the live location area is showing.
                if (positions != null && !holder.hasLocation && (now.getTime() - activity.getOccurrenceDate().getTime()) > (1000 * 60 * 60) &&
                        (now.getTime() - positions.getDate().getTime()) < (1000 * 60 * 60))
                {
                    holder.activityLocationDateView.setVisibility(View.VISIBLE);
                    holder.activityLocationDateView.setText(getContext().getString(R.string.activity_circle_located_at, prettyTimeFormat.format(positions.getDate())));
                }
                holder.hasActivity = true;
            }
        }
        // This runs for every bind, so the placeholder is correct even when no address lookup was
        // started.
        updateNoActivity(holder);
        setStatusDetails(holder, entry);
        //set the icons
        AppUtils.setLocationIcon(holder.locationModeView, entry.getMember());
        AppUtils.setOnlineStatusIcon(holder.onlineStatusView, entry.getMember());
        AppUtils.setBatteryIcon(holder.batteryLevelView, entry.getMember());
    }

    /**
     * Only user members get a handler on the status area; other rows have theirs cleared. The
     * dialog is built at click time, so it shows the entry's data as it is then.
     */
    private void setStatusDetails(MemberHolder holder, final TimelineEntry entry) {
        if (entry.getMember().isUserMember()) {
            View.OnClickListener statusDetailsListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_member_status_details, null, false);
                    AppUtils.setLocationIcon(ButterKnife.findById(dialogView, R.id.location_mode), entry.getMember());
                    LocationMode locationMode = AppUtils.getEffectiveLocationMode(getContext(), entry.getMember());
                    ((TextView) ButterKnife.findById(dialogView, R.id.location_mode_description)).setText(AppUtils.getLocationModeText(getContext(), locationMode));
                    AppUtils.setOnlineStatusIcon(ButterKnife.findById(dialogView, R.id.online_status), entry.getMember());
                    TextView onlineStatusDescriptionView = ButterKnife.findById(dialogView, R.id.online_status_description);
                    User user = entry.getUser();
                    // The three checks are nested in a fixed order. Logged out wins over
                    // everything else, then offline, and only an online user is split by whether
                    // location services are on.
                    if (user.isLogged()) {
                        if (user.isOnline()) {
                            if (user.isLocationEnabled()) {
                                onlineStatusDescriptionView.setText(R.string.activity_circle_status_online);
                            } else {
                                onlineStatusDescriptionView.setText(R.string.activity_circle_status_location_services_off);
                            }
                        } else {
                            onlineStatusDescriptionView.setText(R.string.activity_circle_status_offline);
                        }
                    } else {
                        onlineStatusDescriptionView.setText(R.string.activity_circle_status_logged_out);
                    }
                    AppUtils.setBatteryIcon(ButterKnife.findById(dialogView, R.id.battery_level), entry.getMember());
                    View batteryLevelDetailsView = ButterKnife.findById(dialogView, R.id.battery_level_details);
                    TextView batteryLevelDescriptionView = ButterKnife.findById(dialogView, R.id.battery_level_description);
                    // The battery row is hidden when the user has no battery level, instead of
                    // showing an empty percentage.
                    if (user.getBatteryLevel() != null) {
                        batteryLevelDescriptionView.setText(getContext().getString(R.string.activity_circle_percentage_of_battery, user.getBatteryLevel()));
                        batteryLevelDetailsView.setVisibility(View.VISIBLE);
                    } else {
                        batteryLevelDetailsView.setVisibility(View.GONE);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setView(dialogView);
                    // The Close button's listener does nothing. The dialog closes only through
                    // AlertDialog's normal behaviour of dismissing when a button is pressed.
                    builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    });
                    builder.show();
                }
            };
            holder.statusView.setOnClickListener(statusDetailsListener);
        } else {
            holder.statusView.setOnClickListener(null);
            // Passing null to setOnClickListener removes the handler but leaves the view
            // clickable. A recycled status view that had a handler earlier would still show press
            // feedback, so clickability is also turned off here.
            holder.statusView.setClickable(false);
        }
    }

    /**
     * The placeholder is visible only when neither a location nor an activity is shown. It is
     * called both at the end of a bind and from the address callback.
     */
    private void updateNoActivity(MemberHolder holder) {
        if (!holder.hasLocation && !holder.hasActivity) {
            holder.noActivityView.setVisibility(View.VISIBLE);
        } else {
            holder.noActivityView.setVisibility(View.GONE);
        }
    }

    private void setCardColor(MemberHolder holder, int position) {
        // Selection is read from the base adapter by position, so the colour follows the selection
        // state and not the holder.
        if (!isSelected(position)) {
            holder.memberView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.cardview_light_background));
        } else {
            holder.memberView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.pressed));
        }
    }

    class MemberHolder extends ItemViewHolder {

        @BindView(R.id.member) CardView memberView;
        @BindView(R.id.avatar) ImageView avatarView;
        @BindView(R.id.name) TextView nameView;
        @BindView(R.id.status) View statusView;
        @BindView(R.id.location_mode) ImageView locationModeView;
        @BindView(R.id.online_status) ImageView onlineStatusView;
        @BindView(R.id.battery_level) ImageView batteryLevelView;
        @BindView(R.id.location) View locationView;
        @BindView(R.id.location_name) TextView locationNameView;
        @BindView(R.id.location_date) TextView locationDateView;
        @BindView(R.id.activity) View activityView;
        @BindView(R.id.activity_icon) ImageView activityIconView;
        @BindView(R.id.activity_title) TextView activityTitleView;
        @BindView(R.id.activity_date) TextView activityDateView;
        @BindView(R.id.activity_location_date) TextView activityLocationDateView;
        @BindView(R.id.no_activity) View noActivityView;

        /**
         * Set during a bind and read by updateNoActivity(), which may run again later from the
         * address callback.
         */
        private boolean hasLocation;
        private boolean hasActivity;

        MemberHolder(View itemView) {
            super(itemView, MembersAdapter.this);
            ButterKnife.bind(this, itemView);
            // The whole row is the click and long-click target. The holder hands both events to
            // its base class, which is given this adapter in the call to super().
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }
    }
}
