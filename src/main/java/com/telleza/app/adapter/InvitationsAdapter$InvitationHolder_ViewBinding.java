/*
 * Binds the avatar and title of an invitation row and wires its accept and refuse buttons to the
 * holder's handlers. Clicks go through ButterKnife's debouncing listener. unbind clears the fields
 * and also removes both listeners.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class InvitationsAdapter$InvitationHolder_ViewBinding implements Unbinder {
  private InvitationsAdapter.InvitationHolder target;

  /**
   * The button views are kept so unbind can remove their listeners later.
   */
  private View acceptView;

  private View refuseView;

  public InvitationsAdapter$InvitationHolder_ViewBinding(final InvitationsAdapter.InvitationHolder target,
      View source) {
    this.target = target;

    View view;
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", CircleImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.accept, "method 'onAcceptClick'");
    acceptView = view;
    // DebouncingOnClickListener drops clicks that follow too soon after one it has just accepted,
    // so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAcceptClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.refuse, "method 'onRefuseClick'");
    refuseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRefuseClick();
      }
    });
  }

  @Override
  public void unbind() {
    InvitationsAdapter.InvitationHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.avatarView = null;
    target.titleView = null;

    // Removing the listeners stops the buttons from calling into a holder that has been released.
    acceptView.setOnClickListener(null);
    acceptView = null;
    refuseView.setOnClickListener(null);
    refuseView = null;
  }
}
