/*
 * Adds the outgoing-message holder's status icon to the shared message views bound by the parent
 * class. unbind clears the status field and then calls the parent, so one call takes down both
 * levels.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.telleza.R;

public class ChatMessagesAdapter$ChatOutgoingMessageHolder_ViewBinding extends ChatMessagesAdapter$ChatMessageHolder_ViewBinding {
  private ChatMessagesAdapter.ChatOutgoingMessageHolder target;

  public ChatMessagesAdapter$ChatOutgoingMessageHolder_ViewBinding(ChatMessagesAdapter.ChatOutgoingMessageHolder target,
      View source) {
    super(target, source);

    this.target = target;

    target.statusView = Utils.findRequiredViewAsType(source, R.id.status, "field 'statusView'", ImageView.class);
  }

  @Override
  public void unbind() {
    ChatMessagesAdapter.ChatOutgoingMessageHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusView = null;

    super.unbind();
  }
}
