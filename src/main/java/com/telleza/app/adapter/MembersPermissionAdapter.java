/*
 * Lists the user members of one circle, each with its avatar, name and an admin checkbox. The
 * checkbox is filled from the member's permission. Clicks on it go to an optional listener
 * together with the row's adapter position. refresh() reloads the members of the same circle the
 * adapter was created with.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.User;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.component.adapter.BaseListAdapter;

import java.util.List;

public class MembersPermissionAdapter extends BaseListAdapter<Member, MembersPermissionAdapter.MemberPermissionHolder> {

    /**
     * The constructor stores this circle so that refresh() reloads the same circle.
     */
    private Circle circle;
    private TellezaApplication application;
    private ListenerContracts.CheckedChangeListener adminCheckListener;

    /**
     * Only user members are loaded, which is why onBindViewHolder() can go straight from each
     * member to its user.
     */
    private static List<Member> loadMembers(Context context, Circle circle) {
        return AppUtils.getApp(context).getCircleUserMembers(circle);
    }

    public MembersPermissionAdapter(Context context, Circle circle) {
        super(context, loadMembers(context, circle));
        this.circle = circle;
        application = AppUtils.getApp(context);
    }

    public void setOnAdminCheckListener(ListenerContracts.CheckedChangeListener adminCheckListener) {
        this.adminCheckListener = adminCheckListener;
    }

    @Override
    public void refresh() {
        // The whole list is replaced with a freshly loaded one for the stored circle.
        setItems(loadMembers(getContext(), circle));
    }

    @Override
    public MemberPermissionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_member_permission, parent, false);
        return new MemberPermissionHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MemberPermissionHolder holder, int position) {
        Member member = getItem(position);
        User user = application.getMemberUser(member);
        // The name and the avatar both come from the member's user. The avatar is loaded at the
        // micro size, truncated to whole pixels.
        AvatarLoader.loadUserAvatar(user, holder.avatarView, (int) getContext().getResources().getDimension(R.dimen.avatar_micro));
        holder.nameView.setText(user.getName());
        setAdminCheck(holder, member);
    }


    /**
     * Owner is checked and disabled, so it can never be changed from here. Admin is checked and
     * enabled. Every other permission is unchecked and enabled. Each branch sets both properties,
     * so a recycled row keeps nothing from its previous member.
     */
    private void setAdminCheck(MemberPermissionHolder holder, Member member) {
        if (member.getPermission().equals(Permission.owner)) {
            holder.adminCheckBox.setChecked(true);
            holder.adminCheckBox.setEnabled(false);
        } else if (member.getPermission().equals(Permission.admin)) {
            holder.adminCheckBox.setChecked(true);
            holder.adminCheckBox.setEnabled(true);
        } else {
            holder.adminCheckBox.setChecked(false);
            holder.adminCheckBox.setEnabled(true);
        }
    }

    class MemberPermissionHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.avatar) ImageView avatarView;
        @BindView(R.id.name) TextView nameView;
        @BindView(R.id.admin) CheckBox adminCheckBox;

        MemberPermissionHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * A CompoundButton toggles before its click listener runs, so the listener already sees
         * the new checked state. A disabled owner box gets no clicks, so owner rows never reach
         * this method.
         */
        @OnClick(R.id.admin) void onAdminCheckClick() {
            if (adminCheckListener != null) {
                adminCheckListener.onCheckedChanged(adminCheckBox, getAdapterPosition());
            }
        }

    }

}
