/*
 * Connects the avatar view of a member-avatar cell to its holder and sends clicks on it to the
 * holder's onAvatarClick(). The click listener and the field both use the same avatar view.
 * unbind() clears the field, removes the listener and can run only once.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class MembersAvatarsAdapter$MemberWithinPlaceHolder_ViewBinding implements Unbinder {
  private MembersAvatarsAdapter.MemberWithinPlaceHolder target;

  private View avatarClickView;

  public MembersAvatarsAdapter$MemberWithinPlaceHolder_ViewBinding(final MembersAvatarsAdapter.MemberWithinPlaceHolder target,
      View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click handler, so the error message names both in
    // case the id is missing.
    view = Utils.findRequiredView(source, R.id.avatar, "field 'avatarView' and method 'onAvatarClick'");
    target.avatarView = Utils.castView(view, R.id.avatar, "field 'avatarView'", ImageView.class);
    // The view is kept separately so that unbind() can remove the listener even after the holder's
    // field has been cleared.
    avatarClickView = view;
    // Clicks go through a debouncing listener, so a rapid second tap does not call onAvatarClick
    // again straight away.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAvatarClick(v);
      }
    });
  }

  @Override
  public void unbind() {
    MembersAvatarsAdapter.MemberWithinPlaceHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarView = null;

    // Removing the listener drops the listener's reference to the holder from the view.
    avatarClickView.setOnClickListener(null);
    avatarClickView = null;
  }
}
