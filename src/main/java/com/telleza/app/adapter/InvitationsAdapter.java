/*
 * Lists pending invitations, each row naming the inviting user and the circle and showing the
 * user's avatar. refresh reloads the list from the application. Accept and refuse taps pass the
 * row's Invitation to an optional InvitationActionListener, which decides what follows.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.model.Invitation;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.component.adapter.BaseListAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class InvitationsAdapter extends BaseListAdapter<Invitation, InvitationsAdapter.InvitationHolder> {

    /**
     * Cached once in the constructor; onBindViewHolder uses it to look up users and pending
     * circles.
     */
    private TellezaApplication application;
    private InvitationActionListener listener;

    public InvitationsAdapter(Context context) {
        super(context, new ArrayList<Invitation>());
        application = AppUtils.getApp(context);
    }

    /**
     * Returns the application's invitation list without building a new one.
     */
    private static List<Invitation> loadInvitations(Context context) {
        TellezaApplication application = AppUtils.getApp(context);
        return application.getInvitations();
    }

    @Override
    public void refresh() {
        setItems(loadInvitations(getContext()));
    }

    @Override
    public InvitationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_invitation, parent, false);
        return new InvitationHolder(view);
    }

    @Override
    public void onBindViewHolder(InvitationHolder holder, int position) {
        Invitation invitation = getItem(position);
        // The user and the pending circle are both looked up by the ids in the invitation. The
        // string takes the user's first name first and the circle name second.
        holder.titleView.setText(getContext().getString(R.string.activity_main_user_invited_you_to_join_the_circle,
                application.getUser(invitation.getUserId()).getFirstName(),
                application.getPendingCircle(invitation.getCircleId()).getName()));
        // getDimension returns pixels as a float, and the cast drops any fraction, so 40.5 becomes
        // 40.
        AvatarLoader.loadAvatar(application.getUser(invitation.getUserId()), holder.avatarView,
                (int) getContext().getResources().getDimension(R.dimen.avatar_small));
    }

    public void setListener(InvitationActionListener listener) {
        this.listener = listener;
    }

    /**
     * Inner, so the click handlers can reach the adapter's listener and getItem.
     */
    class InvitationHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.avatar)
        CircleImageView avatarView;
        @BindView(R.id.title)
        TextView titleView;

        InvitationHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.accept)
        void onAcceptClick() {
            // With no listener set, taps on either button are ignored.
            if (listener != null) {
                int position = getAdapterPosition();
                listener.onAccept(getItem(position));
            }
        }

        @OnClick(R.id.refuse)
        void onRefuseClick() {
            if (listener != null) {
                int position = getAdapterPosition();
                listener.onRefuse(getItem(position));
            }
        }
    }

    /**
     * Receives the Invitation under the tapped row. The adapter itself changes nothing in
     * response.
     */
    public interface InvitationActionListener {
        void onAccept(Invitation invitation);
        void onRefuse(Invitation invitation);
    }
}
