/*
 * Connects a chat message holder to its layout. It looks up the root, card, avatar, text and time
 * views by id, stores them in the holder's fields, and sends taps and long presses on the root
 * back to the holder's own handlers. The lookup throws an exception if any of these views is
 * missing. unbind undoes all of this once, and a second call throws IllegalStateException.
 */
package com.telleza.app.adapter;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class ChatMessagesAdapter$ChatMessageHolder_ViewBinding implements Unbinder {
  private ChatMessagesAdapter.ChatMessageHolder target;

  /**
   * Kept here as well, so unbind can still remove the listeners after the holder's own field has
   * been set to null.
   */
  private View rootView;

  public ChatMessagesAdapter$ChatMessageHolder_ViewBinding(final ChatMessagesAdapter.ChatMessageHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.root, "field 'rootView', method 'onClick', and method 'onLongClick'");
    target.rootView = view;
    rootView = view;
    // The debouncing listener ignores further taps until the main thread has moved past the
    // current one, so one quick double tap calls onClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View clickedView) {
        return target.onLongClick(clickedView);
      }
    });
    target.cardView = Utils.findRequiredViewAsType(source, R.id.card, "field 'cardView'", CardView.class);
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
    target.textView = Utils.findRequiredViewAsType(source, R.id.text, "field 'textView'", TextView.class);
    target.timeView = Utils.findRequiredViewAsType(source, R.id.time, "field 'timeView'", TextView.class);
  }

  @Override
  public void unbind() {
    ChatMessagesAdapter.ChatMessageHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.cardView = null;
    target.avatarView = null;
    target.textView = null;
    target.timeView = null;

    rootView.setOnClickListener(null);
    rootView.setOnLongClickListener(null);
    rootView = null;
  }
}
