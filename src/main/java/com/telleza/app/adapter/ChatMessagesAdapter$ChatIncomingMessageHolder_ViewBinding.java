/*
 * Binds the incoming-message holder's author text view on top of the shared message views that the
 * parent binding sets up. On unbind it clears that one field first, then lets the parent clear the
 * rest and detach the click listeners.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.telleza.R;

public class ChatMessagesAdapter$ChatIncomingMessageHolder_ViewBinding extends ChatMessagesAdapter$ChatMessageHolder_ViewBinding {
  private ChatMessagesAdapter.ChatIncomingMessageHolder target;

  public ChatMessagesAdapter$ChatIncomingMessageHolder_ViewBinding(ChatMessagesAdapter.ChatIncomingMessageHolder target, View source) {
    super(target, source);

    this.target = target;

    target.authorView = Utils.findRequiredViewAsType(source, R.id.author, "field 'authorView'", TextView.class);
  }

  @Override
  public void unbind() {
    ChatMessagesAdapter.ChatIncomingMessageHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.authorView = null;

    super.unbind();
  }
}
