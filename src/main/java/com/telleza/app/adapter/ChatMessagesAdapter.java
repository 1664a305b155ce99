/*
 * Shows the current circle's chat messages in a RecyclerView, with a page size of 20. Messages
 * from the current user use the outgoing layout and all others the incoming one. Each row compares
 * its message with the item just after it to decide whether to show the avatar and author name
 * again and which top margin to use. A sticky header decoration groups rows by calendar day. A
 * list of selected messages drives the highlighted card colour and the selection methods.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.telleza.R;
import com.telleza.api.model.ChatMessage;
import com.telleza.api.model.User;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.DateHelper;
import com.telleza.app.util.EntityLoader;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.component.adapter.PagedAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.jdeferred.DoneCallback;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class ChatMessagesAdapter
        extends PagedAdapter<ChatMessage, RecyclerView.ViewHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    // Formats hours in 24-hour style with minutes, for example 09:05, using the default locale
    // read when the class loads.
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private ListenerContracts.ItemActionListener itemClickListener;

    private TellezaApplication application;

    private User currentUser;

    // Compared with equals through List.contains, so each message is held at most once, in the
    // order it was selected.
    private List<ChatMessage> selectedMessages;

    private int[] usernameColors;

    public ChatMessagesAdapter(Context context) {
        super(context, new ArrayList<>());
        this.application = AppUtils.getApp(context);
        this.currentUser = application.getCurrentUser();
        this.selectedMessages = new ArrayList<>();
        this.usernameColors = context.getResources().getIntArray(R.array.chat_username_colors);
        setLoadOnStart(true);
        setInsertAtTop(true);
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        // The decoration asks this adapter for header ids and header views. The observer
        // invalidates those headers on onChanged, which selectAll and clearSelection fire through
        // notifyDataSetChanged. Item-level calls such as notifyItemChanged never reach onChanged.
        final StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(this);
        this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecoration.invalidateHeaders();
            }
        });
        recyclerView.addItemDecoration(headersDecoration);

    }

    private int colorForUser(User user) {
        // Gives each first name a fixed colour: the absolute value of its hash modulo the palette
        // size. For example, a hash of -13 with 5 colours gives 13 % 5 = 3. Users who share a
        // first name share a colour.
        int index = Math.abs(user.getFirstName().hashCode()) % usernameColors.length;
        return usernameColors[index];
    }

    // Reads the whole message list for the current circle from the application, and refresh
    // replaces the adapter's items with it.
    private static List<ChatMessage> loadMessages(Context context) {
        TellezaApplication app = AppUtils.getApp(context);
        return app.getCircleChatMessages(app.getCurrentCircle());
    }

    @Override
    public void refresh() {
        setItems(loadMessages(getContext()));
    }

    @Override
    public int getPageSize() {
        return 20;
    }

    @Override
    public int getItemType(int position) {
        ChatMessage message = getItem(position);
        return currentUser.getId().equals(message.getUserId()) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return createMessageHolder(parent, viewType);
    }

    public ChatMessageHolder createMessageHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == 0 ? R.layout.item_chat_incoming_message : R.layout.item_chat_outgoing_message;

        View itemView = LayoutInflater.from(this.getContext())
                .inflate(layoutId, parent, false);

        return viewType == 0 ? new ChatIncomingMessageHolder(itemView) :
                new ChatOutgoingMessageHolder(itemView);
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder holder, int position) {
        bindMessageHolder((ChatMessageHolder) holder, position );
    }

    public void bindMessageHolder(ChatMessageHolder messageHolder, int position) {
        // Read at bind time, outside the callback. It is null for the last item, which is then
        // compared against nothing.
        final ChatMessage nextMessage = isValidPosition(position + 1) ? getItem(position + 1) : null;
        final ChatMessage current = getItem(position);
        // Set before loading starts, so rebinding a recycled holder replaces the tag and the older
        // callback finds a mismatch.
        messageHolder.itemView.setTag(current);
        // Every view update waits until the author has been loaded, so all of the binding below
        // happens in the callback, unless the holder was bound to another message meanwhile.
        EntityLoader.loadChatMessageUser(application, current)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void result) {
                        if (messageHolder.itemView.getTag() != current) {
                            return;
                        }
                        User author = application.getUser(current.getUserId());

                        // Both stay false for the last item, so that row always shows its avatar
                        // with a top margin of 0.
                        boolean sameDay = false;
                        boolean sameAuthor = false;

                        if (nextMessage != null) {
                            sameDay = DateHelper.isSameDay(current.getSendDate(), nextMessage.getSendDate());
                            // Runs by the same author merge only within one day: the same author
                            // on a different day counts as a new author.
                            sameAuthor = current.getUserId().equals(nextMessage.getUserId()) && sameDay;
                        }

                        if (!sameAuthor) {
                            messageHolder.avatarView.setVisibility(View.VISIBLE);
                            AvatarLoader.loadUserAvatar(author, messageHolder.avatarView, (int) getContext().getResources().getDimension(R.dimen.avatar_nano));

                            // A new author on the same day gets a 10 dp top margin. A change of
                            // day, or a repeated author, gets 0.
                            if (sameDay) {
                                ((RecyclerView.LayoutParams) messageHolder.rootView.getLayoutParams()).setMargins(0, AppUtils.dpToPx(10), 0, 0);
                            } else {
                                ((RecyclerView.LayoutParams) messageHolder.rootView.getLayoutParams()).setMargins(0, 0, 0, 0);
                            }

                        } else {
                            // INVISIBLE rather than GONE keeps the avatar's space in the layout,
                            // so the bubble does not move.
                            messageHolder.avatarView.setVisibility(View.INVISIBLE);
                            ((RecyclerView.LayoutParams) messageHolder.rootView.getLayoutParams()).setMargins(0, 0, 0, 0);

                        }

                        messageHolder.timeView.setText(timeFormat.format(current.getSendDate()));

                        if (messageHolder instanceof ChatIncomingMessageHolder) {
                            ChatIncomingMessageHolder incomingMessageHolder = (ChatIncomingMessageHolder) messageHolder;

                            if (!sameAuthor) {
                                incomingMessageHolder.authorView.setVisibility(View.VISIBLE);
                                incomingMessageHolder.authorView.setText(author.getName());
                                incomingMessageHolder.authorView.setTextColor(colorForUser(author));

                            } else {
                                // GONE removes the author line entirely for later messages by the
                                // same author on the same day.
                                incomingMessageHolder.authorView.setVisibility(View.GONE);
                            }

                            // The text is parsed as HTML, so any markup in it takes effect. Eight
                            // non-breaking spaces are added after it; outgoing text gets thirteen
                            // instead.
                            messageHolder.textView.setText(AppUtils.parseHtml(current.getText() + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));
                        } else {
                            ChatOutgoingMessageHolder outgoingMessageHolder = (ChatOutgoingMessageHolder) messageHolder;

                            //noinspection ConstantConditions
                            if (current.getStatus() == null || current.getStatus().equals(ChatMessage.Status.SENT)) {
                                // Reached when the status is missing or SENT; any other status
                                // shows the sending icon.
                                outgoingMessageHolder.statusView.setImageResource(R.drawable.message_sent);
                            } else {
                                outgoingMessageHolder.statusView.setImageResource(R.drawable.message_sending);
                            }

                            messageHolder.textView.setText(AppUtils.parseHtml(current.getText() + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;"));

                        }

                        // Both branches set the colour on every bind, because a recycled holder
                        // may still carry the highlight from a selected row.
                        if (!isSelected(position)) {
                            messageHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.cardview_light_background));
                        } else {
                            messageHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.pressed));
                        }
                    }
                });

    }

    @Override
    public long getHeaderId(int position) {
        ChatMessage message = getItem(position);
        if (message == null) {
            return -1;

        } else {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            calendar.setTime(message.getSendDate());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTimeInMillis();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return createHeaderViewHolder(parent);
    }

    public DateHeaderHolder createHeaderViewHolder(ViewGroup parent) {
        View itemView = LayoutInflater.from(this.getContext())
                .inflate(R.layout.item_chat_message_header, parent, false);

        return new DateHeaderHolder(itemView);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHeaderViewHolder((DateHeaderHolder) holder, position);
    }

    // Formats the send date relative to now through DateHelper, for the message at whatever
    // position the decoration passes in.
    public void bindHeaderViewHolder(DateHeaderHolder holder, int position) {
        ChatMessage message = getItem(position);
        holder.dateView.setText(DateHelper.formatRelativeDate(getContext(), message.getSendDate()));
    }

    // The listener gets taps and long presses from every message row, together with that row's
    // adapter position.
    public void setItemClickListener(ListenerContracts.ItemActionListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Selection methods
     */

    public void selectItem(int position) {
        // Positions at or past the item count are ignored. Only the changed row is redrawn, and a
        // message that is already selected is left as it is.
        if (getItems().size() > position) {
            ChatMessage message = getItem(position);
            if (!selectedMessages.contains(message)) {
                selectedMessages.add(message);
                notifyItemChanged(position);
            }
        }
    }

    public void deselectItem(int position) {
        // Does nothing when the position is out of range or the message is not selected.
        if (getItems().size() > position) {
            ChatMessage message = getItem(position);
            if (selectedMessages.contains(message)) {
                selectedMessages.remove(message);
                notifyItemChanged(position);
            }
        }
    }

    public void selectAll() {
        // Adds every loaded item that is not yet selected, then redraws all rows.
        for (ChatMessage message : getItems()) {
            if (!selectedMessages.contains(message)) {
                selectedMessages.add(message);
            }
        }

        notifyDataSetChanged();
    }

    public ChatMessage getSelectedItem(int position) {
        return selectedMessages.get(position);
    }

    public int getSelectedCount() {
        return selectedMessages.size();
    }

    public List<ChatMessage> getSelectedItems() {
        // Returns a copy, so callers can change it without changing the selection.
        return new ArrayList<>(selectedMessages);
    }

    public void clearSelection() {
        selectedMessages.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        // Returns false, rather than failing, for positions at or past the item count.
        return getItems().size() > position && selectedMessages.contains(getItem(position));
    }

    /**
     * ViewHolders
     */

    abstract class ChatMessageHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.root)
        View rootView;

        @BindView(R.id.card)
        CardView cardView;

        @BindView(R.id.avatar)
        ImageView avatarView;

        @BindView(R.id.text)
        TextView textView;

        @BindView(R.id.time)
        TextView timeView;

        /**
         * bind receives the subclass instance, so its subclass binding runs and calls this class's
         * binding first. By the time this constructor returns, the author or status view is also
         * set.
         */
        ChatMessageHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick(R.id.root)
        void onClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @OnLongClick(R.id.root)
        boolean onLongClick(View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemLongClick(view, getAdapterPosition());
            }

            // Returning true consumes the long press even when no listener is set, so no click
            // fires after it.
            return true;
        }
    }

    class DateHeaderHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.date)
        TextView dateView;

        DateHeaderHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    // Created for view type 0, and adds the author name line that outgoing rows do not have.
    class ChatIncomingMessageHolder extends ChatMessageHolder {
        @BindView(R.id.author)
        TextView authorView;

        ChatIncomingMessageHolder(View itemView) {
            super(itemView);
        }
    }

    class ChatOutgoingMessageHolder extends ChatMessageHolder {

        @BindView(R.id.status)
        ImageView statusView;

        ChatOutgoingMessageHolder(View itemView) {
            super(itemView);
        }
    }
}
