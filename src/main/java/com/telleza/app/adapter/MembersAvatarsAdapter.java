/*
 * Shows a row of avatars for a list of members. The list can come from a place, from a place group
 * or from a list given directly. Each cell resolves its member to a user or a vehicle through the
 * application and loads that avatar. An optional listener receives avatar clicks together with the
 * adapter position.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.component.adapter.BaseListAdapter;

import java.util.List;

public class MembersAvatarsAdapter extends BaseListAdapter<Member, MembersAvatarsAdapter.MemberWithinPlaceHolder> {

    private TellezaApplication application;

    /**
     * Only the Place constructor leaves this false. The other two constructors choose the small
     * layout and the micro avatar size.
     */
    private boolean useSmallAvatars;
    private ListenerContracts.ViewClickListener avatarClickListener;

    public MembersAvatarsAdapter(Context context, Place place) {
        // The members are the place's members as the application returns them at construction
        // time.
        super(context, AppUtils.getApp(context).getPlaceMembers(place));
        application = AppUtils.getApp(context);
    }

    public MembersAvatarsAdapter(Context context, PlaceGroup placeGroup) {
        super(context, placeGroup.getMembers());
        useSmallAvatars = true;
        application = AppUtils.getApp(context);
    }

    public MembersAvatarsAdapter(Context context, List<Member> members) {
        super(context, members);
        useSmallAvatars = true;
        application = AppUtils.getApp(context);
    }

    public void setOnAvatarClickListener(ListenerContracts.ViewClickListener avatarClickListener) {
        this.avatarClickListener = avatarClickListener;
    }

    @Override
    public MemberWithinPlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout and the avatar dimension both follow useSmallAvatars, so the two always
        // agree.
        View itemView = LayoutInflater.from(getContext()).inflate(useSmallAvatars ? R.layout.item_member_within_place_small :
                R.layout.item_member_within_place, null, false);
        return new MemberWithinPlaceHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MemberWithinPlaceHolder holder, int position) {
        Member member = getItem(position);
        // If the member's user or vehicle is not found, the row is left without an avatar.
        holder.avatarView.setImageDrawable(null);
        if (member.isUserMember()) {
            User user = application.getMemberUser(member);
            if (user != null) {
                // The avatar size is a dimension resource converted to pixels by truncation: the
                // micro size with small avatars, otherwise the small size.
                AvatarLoader.loadUserAvatar(user, holder.avatarView, (int) getContext().getResources().getDimension(useSmallAvatars ? R.dimen.avatar_micro : R.dimen.avatar_small));
            }
        } else {
            Vehicle vehicle = application.getMemberVehicle(member);
            if (vehicle != null) {
                AvatarLoader.loadVehicleAvatar(vehicle, holder.avatarView, (int) getContext().getResources().getDimension(useSmallAvatars ? R.dimen.avatar_micro : R.dimen.avatar_small));
            }
        }
    }

    class MemberWithinPlaceHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.avatar) ImageView avatarView;

        MemberWithinPlaceHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Without a listener the click is ignored. getAdapterPosition() can return
         * RecyclerView.NO_POSITION, which is -1, while the adapter data is changing, and that
         * value is passed on unchanged.
         */
        @OnClick(R.id.avatar) void onAvatarClick(View view) {
            if (avatarClickListener != null) {
                avatarClickListener.onViewClick(view, getAdapterPosition());
            }
        }

    }
}
