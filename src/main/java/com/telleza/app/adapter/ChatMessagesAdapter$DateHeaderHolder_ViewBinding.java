/*
 * Finds the date text view in a header layout and stores it in the date header holder. unbind sets
 * that field to null once, and any later call throws IllegalStateException because the target is
 * already cleared.
 */
package com.telleza.app.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telleza.R;

public class ChatMessagesAdapter$DateHeaderHolder_ViewBinding implements Unbinder {
  private ChatMessagesAdapter.DateHeaderHolder target;

  public ChatMessagesAdapter$DateHeaderHolder_ViewBinding(ChatMessagesAdapter.DateHeaderHolder target, View source) {
    this.target = target;

    target.dateView = Utils.findRequiredViewAsType(source, R.id.date, "field 'dateView'", TextView.class);
  }

  @Override
  public void unbind() {
    ChatMessagesAdapter.DateHeaderHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dateView = null;
  }
}
