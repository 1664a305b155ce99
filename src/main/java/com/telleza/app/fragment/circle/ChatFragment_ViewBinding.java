/*
 * Connects ChatFragment's bound fields and handlers to views found under a root view. The
 * constructor looks up each view by id and assigns it to the fragment. Views that get listeners
 * are also kept here so the listeners can be detached later. Clicks use ButterKnife's debouncing
 * listener and forward to the fragment's handlers, and text changes in the message field go to
 * onMessageChanged. unbind clears the fragment's fields, detaches every listener and may succeed
 * only once.
 */
package com.telleza.app.fragment.circle;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;

public class ChatFragment_ViewBinding implements Unbinder {
  private ChatFragment target;

  private View messageView;

  private TextWatcher messageTextWatcher;

  private View noMessagesView;

  private View sendMessageView;

  private View messageContainerView;

  public ChatFragment_ViewBinding(final ChatFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails when the id is absent, and the quoted text names the field or method
    // for that error.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    view = Utils.findRequiredView(source, R.id.no_messages, "field 'noMessagesView' and method 'onNoMessageClick'");
    target.noMessagesView = view;
    noMessagesView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNoMessageClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.message, "field 'messageInput' and method 'onMessageChanged'");
    target.messageInput = Utils.castView(view, R.id.message, "field 'messageInput'", EditText.class);
    messageView = view;
    // Only onTextChanged forwards anything; the before and after hooks do nothing.
    messageTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onMessageChanged(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(messageTextWatcher);
    view = Utils.findRequiredView(source, R.id.send_message, "field 'sendMessageView' and method 'onSendMessageClick'");
    target.sendMessageView = view;
    sendMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendMessageClick();
      }
    });
    target.chatMessagesView = Utils.findRequiredViewAsType(source, R.id.chat_messages, "field 'chatMessagesView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.message_container, "method 'onMessageContainerClick'");
    messageContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onMessageContainerClick();
      }
    });
  }

  @Override
  public void unbind() {
    ChatFragment target = this.target;
    // A second unbind throws, because target was cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.noMessagesView = null;
    target.messageInput = null;
    target.sendMessageView = null;
    target.chatMessagesView = null;

    noMessagesView.setOnClickListener(null);
    noMessagesView = null;
    ((TextView) messageView).removeTextChangedListener(messageTextWatcher);
    messageTextWatcher = null;
    messageView = null;
    sendMessageView.setOnClickListener(null);
    sendMessageView = null;
    messageContainerView.setOnClickListener(null);
    messageContainerView = null;
  }
}
