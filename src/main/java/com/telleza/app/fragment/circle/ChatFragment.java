/*
 * Runs the chat screen for the app's current circle. The view and message list are built once;
 * onResume reads the current circle into the circle field, refreshes the list and subscribes to
 * incoming chat events until onPause. Older pages load when the paged adapter asks for more, with
 * the last shown message as the cursor. A sent message shows at once and is then confirmed or
 * withdrawn by the server reply. Long-pressing a permitted message starts a selection action mode
 * for copying, selecting all or deleting after confirmation. Sending, paging and deleting all read
 * the circle field, so they depend on onResume having set it.
 */
package com.telleza.app.fragment.circle;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.ChatMessage;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.service.ApiServices;
import com.telleza.api.task.TaskState;
import com.telleza.app.TellezaApplication;
import com.telleza.app.adapter.ChatMessagesAdapter;
import com.telleza.app.fragment.CachedViewFragment;
import com.telleza.app.service.notification.NotificationService;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.adapter.PagedAdapter;
import com.telleza.app.util.component.dialog.ActionDialog;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


public class ChatFragment extends CachedViewFragment implements ActionMode.Callback,
                                                                NotificationService.ChatEventListener,
                                                                PagedAdapter.OnLoadMoreListener,
                                                                ListenerContracts.ItemActionListener {

    /**
     * Serves as the log tag and also as the key that shows and dismisses the deletion progress
     * dialog.
     */
    private static final String TAG = ChatFragment.class.getSimpleName();

    @BindView(R.id.root) View rootView;
    @BindView(R.id.no_messages) View noMessagesView;
    @BindView(R.id.message) EditText messageInput;
    @BindView(R.id.send_message) View sendMessageView;
    @BindView(R.id.chat_messages) RecyclerView chatMessagesView;

    private TellezaApplication app;
    private ApiServices chatClient;
    /**
     * Overwritten on every hasCircle() call. The listener filter and every server call read it.
     */
    private Circle circle;
    private ChatMessagesAdapter messagesAdapter;
    /**
     * Non-null only from onPrepareActionMode until onDestroyActionMode, so a null value means
     * selection mode is off.
     */
    private ActionMode actionMode;
    /**
     * Captured in onPrepareActionMode so that updateSelectionTitle can show or hide the copy item.
     */
    private Menu menu;

    @Override
    public void onLoadMore(Object lastItem) {
        // The adapter passes its last item, which becomes the cursor for the next older page.
        fetchMessages((ChatMessage) lastItem);
    }

    /**
     * CachedViewFragment calls this only once per fragment instance, so binding, client lookup and
     * adapter setup also run once. app must be assigned here before onResume uses it.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_circle_chat, container, false);

        ButterKnife.bind(this, view);

        app = AppUtils.getApp(this);
        chatClient = ApiServices.getInstance(getContext());

        setupMessageList();

        return view;
    }

    private void setupMessageList() {
        // Sending stays off until onMessageChanged sees non-blank text.
        sendMessageView.setEnabled(false);

        messagesAdapter = new ChatMessagesAdapter(getActivity());
        messagesAdapter.setInsertAtTop(true);
        messagesAdapter.setLoadMoreListener(this);
        messagesAdapter.setItemClickListener(this);

        // Reverse layout: adapter position 0 is drawn at the bottom, next to the input. A sent
        // message's row is updated once the server confirms it.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        chatMessagesView.setLayoutManager(linearLayoutManager);
        chatMessagesView.setAdapter(messagesAdapter);

        messagesAdapter.attachToRecyclerView(chatMessagesView);
    }

    /**
     * Besides answering, this refreshes the circle field from the app, so a circle switch takes
     * effect on the next onResume.
     */
    private boolean hasCircle() {
        circle = app.getCurrentCircle();

        return circle != null;
    }

    /**
     * setHasMore(true) lets paging run again after the refresh, and the empty state is judged from
     * what the adapter holds right afterwards.
     */
    private void reloadMessages() {
        messagesAdapter.refresh();
        messagesAdapter.setHasMore(true);

        updateEmptyState();
    }

    /**
     * Exactly one of the placeholder and the list is visible at any time.
     */
    private void updateEmptyState() {
        if (messagesAdapter.isEmpty()) {
            noMessagesView.setVisibility(View.VISIBLE);
            chatMessagesView.setVisibility(View.GONE);
        } else {
            noMessagesView.setVisibility(View.GONE);
            chatMessagesView.setVisibility(View.VISIBLE);
        }
    }

    private void loadMessages() {
        // With no current circle the previous list stays as it was, and circle becomes null, so
        // onChatMessage drops every event.
        if (hasCircle()) {
            reloadMessages();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadMessages();

        // Subscribing after the reload and unsubscribing in onPause means events arrive only while
        // the fragment is resumed.
        app.addChatListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        app.removeChatListener(this);

        // Selection mode does not survive a pause.
        finishActionMode();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Leaving view hides the keyboard and ends any selection, just as onPause does.
        if (!isVisibleToUser) {
            UiUtils.hideKeyboard(this);
            finishActionMode();
        }
    }

    @Override
    public void onChatMessage(ChatMessage newMessage) {
        // Messages for other circles, or any while hasCircle() found no circle, are ignored.
        if (circle != null && newMessage.getCircleId().equals(circle.getId())) {
            messagesAdapter.addItem(newMessage);
            // Scrolling to position 0 brings the newest message into view.
            chatMessagesView.scrollToPosition(0);
        }
    }

    @OnTextChanged(R.id.message)
    void onMessageChanged(CharSequence s) {
        // Blank input keeps the button off; for example "   " trims to an empty string.
        if (s.toString().trim().isEmpty()) {
            sendMessageView.setEnabled(false);
        } else {
            sendMessageView.setEnabled(true);
        }
    }

    @OnClick(R.id.no_messages)
    void onNoMessageClick() {
        // Tapping the empty-state placeholder opens the keyboard, the same as tapping the input
        // container.
        onMessageContainerClick();
    }

    @OnClick(R.id.message_container)
    void onMessageContainerClick() {
        UiUtils.showKeyboard(getActivity(), messageInput);
    }

    @OnClick(R.id.send_message)
    void onSendMessageClick() {
        // The message appears at once with status SENDING. On success the same object gets the
        // server's id, send date and status SENT; on failure it is taken out again.
        final ChatMessage message = new ChatMessage();
        message.setCircleId(circle.getId());
        message.setUserId(app.getCurrentUserId());
        message.setSendDate(new Date());
        message.setText(messageInput.getText().toString());
        message.setStatus(ChatMessage.Status.SENDING);

        // Clearing the input fires the text watcher, which calls onMessageChanged with empty text
        // and disables the button again.
        messageInput.setText("");

        // The empty state is switched off directly because the list now holds the pending message.
        noMessagesView.setVisibility(View.GONE);
        chatMessagesView.setVisibility(View.VISIBLE);

        chatMessagesView.scrollToPosition(0);
        messagesAdapter.addItem(message);
        // The pending message also goes into the app cache, which is why the failure path removes
        // it from both places.
        app.addChatMessage(circle, message);

        chatClient.getCircleService().sendChatMessage(circle, message.getText())
                .done(new DoneCallback<ChatMessage>() {
                    @Override
                    public void onDone(ChatMessage result) {
                        message.setId(result.getId());
                        message.setSendDate(result.getSendDate());
                        message.setStatus(ChatMessage.Status.SENT);

                        // Looks up the row holding this message and redraws it with the server id,
                        // the send date and the SENT status.
                        messagesAdapter.updateItemAt(messagesAdapter.getItems().indexOf(message));
                    }
                }).fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error sending chat message", exception);

                        // The unsent message leaves the list and the cache, so it shows no
                        // sending state.
                        messagesAdapter.removeItem(message);
                        app.removeChatMessages(circle, Collections.singletonList(message));
                        updateEmptyState();

                        UiUtils.showError(rootView,
                                exception,
                                app.getString(R.string.activity_circle_message_error_sending_message));
                    }
                });
    }

    /**
     * Loads the page that follows lastMessage. On success the page goes to the app cache and then
     * to the adapter, and the empty state is judged again.
     */
    public void fetchMessages(ChatMessage lastMessage) {
        this.chatClient
                .getCircleService()
                .getChatMessages(circle, lastMessage)
                .done(new DoneCallback<List<ChatMessage>>() {
                    @Override
                    public void onDone(List<ChatMessage> result) {
                        // The page reaches the app cache before the adapter, the same order the
                        // send path uses.
                        app.addChatMessages(circle, result, true);

                        messagesAdapter.appendPage(result);
                        updateEmptyState();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error loading chat messages", exception);

                        UiUtils.showError(rootView,
                                exception,
                                getString(R.string.activity_circle_message_error_loading_messages));

                        // On failure the loading footer is removed and nothing is appended.
                        messagesAdapter.removeLoadingFooter();
                    }
                });
    }

    @Override
    public void onItemClick(View view, int position) {
        //Unused
    }

    /**
     * Selection is allowed only when the current user is a member of the circle. A member whose
     * permission is anything other than user may select any message; a plain user may select only
     * their own, e.g. a user long-pressing another person's message gets no response.
     */
    @Override
    public void onItemLongClick(View view, int position) {
        final ChatMessage message = messagesAdapter.getItem(position);
        final Member currentUserMember = app.getCurrentUserMember(circle);

        if (currentUserMember != null &&
                (!currentUserMember.getPermission().equals(Permission.user) ||
                        message.getUserId().equals(currentUserMember.getUserId()))) {
            // A new mode starts only when none is active and nothing is selected yet. The
            // following check goes ahead only if onPrepareActionMode has stored the mode.
            if (actionMode == null && messagesAdapter.getSelectedItems().isEmpty()) {
                getActivity().startActionMode(this);
            }

            if (actionMode != null) {
                // A long press toggles the row: it selects an unselected row and deselects a
                // selected one.
                if (!messagesAdapter.isSelected(position)) {
                    messagesAdapter.selectItem(position);
                } else {
                    messagesAdapter.deselectItem(position);
                }

                updateSelectionTitle();
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The status bar is darkened for the duration of the mode and restored in
        // onDestroyActionMode.
        actionMode.getMenuInflater().inflate(R.menu.menu_chat_message_selected, menu);
        UiUtils.setStatusBarColor(getActivity(), R.color.cab_background_dark);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // The mode and its menu are stored here, and onItemLongClick and updateSelectionTitle
        // depend on both being set.
        this.actionMode = actionMode;
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // Unknown items are ignored, but the click still counts as handled because true is
        // returned.
        switch (menuItem.getItemId()) {
            case R.id.remove:
                deleteSelectedMessages();
                break;
            case R.id.copy:
                copySelectedMessages();
                break;
            case R.id.select_all:
                selectAllMessages();
                break;
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Resetting to null lets the next allowed long press start a fresh mode.
        this.actionMode = null;

        messagesAdapter.clearSelection();
        UiUtils.setStatusBarColor(getActivity(), R.color.primary_dark);
    }

    private void updateSelectionTitle() {
        if (actionMode != null) {
            // Two or more selected show a count and hide copy, which copies only one message;
            // exactly one shows that message's text and shows copy; zero ends the mode, e.g. after
            // deselecting the last row.
            if (messagesAdapter.getSelectedCount() > 1) {
                actionMode.setTitle(getString(R.string.activity_circle_chat_messages_selected, messagesAdapter.getSelectedCount()));
                menu.findItem(R.id.copy).setVisible(false);
            } else if (messagesAdapter.getSelectedCount() == 1) {
                actionMode.setTitle(messagesAdapter.getSelectedItem(0).getText());
                menu.findItem(R.id.copy).setVisible(true);
            } else {
                finishActionMode();
            }
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void copySelectedMessages() {
        // Takes only the first selected message, which matches copy being visible only when one
        // message is selected.
        final ChatMessage firstMessage = messagesAdapter.getSelectedItem(0);
        AppUtils.copyToClipboard(getContext(), "Message", firstMessage.getText(), R.string.activity_circle_message_copied);
    }

    private void selectAllMessages() {
        messagesAdapter.selectAll();
        // Recomputing the title hides copy when select-all leaves more than one message selected.
        updateSelectionTitle();
    }

    private void deleteSelectedMessages() {
        // Deletion runs only from the dialog's positive button; dismissing the dialog leaves the
        // selection in place.
        ActionDialog actionDialog =
                new ActionDialog(getContext(), getString(R.string.activity_circle_dialog_delete_selected_messages_title), getString(R.string.activity_circle_dialog_delete_selected_messages_message));
        actionDialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteMessages();
            }
        });

        actionDialog.show();
    }

    private void deleteMessages() {
        // The selection is captured before the request, and that same list is later removed from
        // the adapter and the cache.
        final List<ChatMessage> selected = messagesAdapter.getSelectedItems();
        chatClient.getCircleService().deleteChatMessages(circle, selected)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        // Removal from the list and the cache happens only after the server
                        // succeeds; on failure the selection and the mode stay open, so the user
                        // can try again.
                        messagesAdapter.removeItems(selected, false);
                        messagesAdapter.clearSelection();

                        app.removeChatMessages(circle, selected);

                        finishActionMode();

                        updateEmptyState();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException exception) {
                        Log.e(TAG, "Error removing messages", exception);

                        UiUtils.showError(rootView, exception,
                                getString(R.string.activity_circle_message_error_deleting_message));
                    }
                })
                .progress(new ProgressCallback<TaskState>() {
                    @Override
                    public void onProgress(TaskState state) {
                        // PENDING opens a progress dialog keyed by TAG and PROCESSED closes it.
                        // Any other state leaves the dialog as it is.
                        if (TaskState.PENDING.equals(state)) {
                            UiUtils.showProgressDialog(TAG, getContext(), R.string.activity_circle_dialog_deleting_messages);
                        } else if (TaskState.PROCESSED.equals(state)) {
                            UiUtils.dismissProgressDialog(TAG);
                        }
                    }
                });
    }
}
