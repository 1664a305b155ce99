/*
 * Exercises the chat tab of a circle against the test server: paging from newest to oldest,
 * sending with a sending-then-sent status, messages pushed by the other user, selection and
 * deletion, clearing, and events that arrive after the circle or screen is gone. Messages are
 * written through the app's own services with a user's token. openChat then opens the screen, and
 * the result is read back through the adapter's items or the laid-out rows. The two views differ:
 * shown() reads every item, including null placeholders for pages still loading, while rowText and
 * rowIndex see only rows that have views.
 */
package com.telleza.app.circle;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ImageView;

import com.telleza.R;
import com.telleza.api.model.ChatMessage;
import com.telleza.api.model.Circle;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.User;
import com.telleza.app.TellezaApplication;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.adapter.ChatMessagesAdapter;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat tab of a circle. */
public class ChatTest extends CircleFlow {

    private CircleActivity circle;
    private RecyclerView messages;

    private void openChat() throws Exception {
        // Position 2 of the circle's pager is the chat tab.
        circle = openCircle();
        tab(circle, 2);
        messages = circle.findViewById(R.id.chat_messages);
    }

    private void say(String token, String... texts) throws InterruptedException {
        // Each text is a separate call whose result is awaited before the next, so the server
        // stores them in argument order and the last one is the newest.
        for (String text : texts) {
            as(token, () -> api().getCircleService().sendChatMessage(new Circle(circleId), text));
        }
    }

    /** The texts of the chat, in the list's order (the newest first, drawn at the bottom). */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : ((ChatMessagesAdapter) messages.getAdapter()).getItems()) {
            // A null item is a placeholder for a message whose page hasn't arrived yet. Keeping it
            // lets tests wait until none is left.
            texts.add(message == null ? null : message.getText());
        }
        return texts;
    }

    /** The text of the row drawn for the list position. */
    private String rowText(int position) {
        RecyclerView.ViewHolder holder = messages.findViewHolderForAdapterPosition(position);
        // Null when the position has no view holder, that is, when it isn't laid out.
        return holder == null ? null : texts(holder.itemView);
    }

    private int rowIndex(String text) {
        // Searches the laid-out child views, so the result is a child index for longPress, not an
        // adapter position. A row that isn't drawn fails the test.
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (texts(messages.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> numbered(int from, int to) {
        List<String> texts = new ArrayList<>();
        // Counts down, inclusive at both ends: numbered(25, 6) gives m25, m24 … m6, twenty texts.
        // A from below to gives an empty list.
        for (int i = from; i >= to; i--) {
            texts.add("m" + i);
        }
        return texts;
    }

    @Test
    public void messagesShowNewestFirstAndOlderPagesOnScroll() throws Exception {
        twoUsersInOneCircle();
        List<String> sent = numbered(25, 1);
        // Reversed so that m1 is sent first and m25 is the newest.
        Collections.reverse(sent);
        say(beaToken, sent.toArray(new String[0]));
        openChat();
        // Only the newest twenty are loaded at first, m25 down to m6, with m25 at position 0.
        assertEquals(numbered(25, 6), shown());
        assertFalse(circle.findViewById(R.id.no_messages).isShown());
        assertTrue(rowText(0), rowText(0).startsWith("m25"));

        // Scrolling up to the oldest message loads the page before it, which is the last one
        messages.scrollBy(0, -100_000);
        // The older page holds the five left, m5 to m1. The wait lasts until they replace their
        // placeholders.
        waitFor(() -> shown().size() == 25 && !shown().contains(null));
        assertEquals(numbered(25, 1), shown());
        // Scrolling past the oldest message again must not add items, since there is no earlier
        // page.
        messages.scrollBy(0, -100_000);
        idle();
        assertEquals(25, shown().size());
    }

    @Test
    public void sentMessageShowsSendingThenSent() throws Exception {
        twoUsersInOneCircle();
        openChat();
        waitFor(() -> circle.findViewById(R.id.no_messages).isShown());
        ((EditText) circle.findViewById(R.id.message)).setText("On my way");
        circle.findViewById(R.id.send_message).performClick();
        // drawn at once (a layout pass, no answer of the server handled yet)
        messages.measure(MeasureSpec.makeMeasureSpec(messages.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(messages.getHeight(), MeasureSpec.EXACTLY));
        messages.layout(messages.getLeft(), messages.getTop(), messages.getRight(), messages.getBottom());
        // Position 0 holds the pending message, bound by that layout pass. Its status icon is the
        // sending drawable, and the input field is already empty.
        ImageView status = messages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status);
        assertEquals(R.drawable.message_sending, shadowOf(status.getDrawable()).getCreatedFromResId());
        assertEquals("", ((EditText) circle.findViewById(R.id.message)).getText().toString());

        // Once the server answers, the same newest row switches to the sent drawable. The stored
        // message carries the text and the signed-in user's id.
        waitFor(() -> shadowOf(((ImageView) messages.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.status)).getDrawable()).getCreatedFromResId() == R.drawable.message_sent);
        assertTrue(rowText(0), rowText(0).startsWith("On my way"));
        assertEquals("On my way", server.chatMessages(circleId).get(0).text);
        assertEquals(ana, (long) server.chatMessages(circleId).get(0).userId);
    }

    @Test
    public void messageFromTheOtherUserAppearsWithoutReload() throws Exception {
        twoUsersInOneCircle();
        say(anaToken, "Dinner at 8?");
        openChat();
        say(beaToken, "Yes!");
        // Delivers the pushes queued for the device's user. The new message must be added at
        // position 0 without reopening the chat.
        deliverPushes(ana);
        waitFor(() -> shown().size() == 2);
        assertEquals(List.of("Yes!", "Dinner at 8?"), shown());
        assertTrue(rowText(0), rowText(0).startsWith("Bea Lima|Yes!"));
    }

    @Test
    public void selectedMessagesAreDeleted() throws Exception {
        twoUsersInOneCircle();
        say(beaToken, "one");
        say(anaToken, "two", "three");
        openChat();
        List<ActionMode> modes = actionModes(circle);

        // The owner may select any message
        longPress(messages, rowIndex("one"));
        longPress(messages, rowIndex("three"));
        // The other user's message and an own message are both selected, so the title counts two.
        assertEquals("2 selected", modes.get(0).getTitle().toString());
        tapAction(modes, R.id.remove);
        confirm();
        waitFor(() -> shown().size() == 1);
        assertEquals(List.of("two"), shown());
        assertEquals(1, server.chatMessages(circleId).size());
        assertEquals("two", server.chatMessages(circleId).get(0).text);
    }

    @Test
    public void ownerClearsTheChat() throws Exception {
        twoUsersInOneCircle();
        say(beaToken, "one", "two");
        openChat();
        assertEquals(2, shown().size());
        assertTrue(shadowOf(circle).getOptionsMenu().findItem(R.id.clear_chat).isVisible());

        shadowOf(circle).clickMenuItem(R.id.clear_chat);
        confirm();
        waitFor(() -> server.chatMessages(circleId).isEmpty());
        messages = circle.findViewById(R.id.chat_messages);
        waitFor(() -> shown().isEmpty());
        waitFor(() -> circle.findViewById(R.id.no_messages).isShown());
        // An emptied chat hides the list and shows the empty-chat view in its place.
        assertFalse(messages.isShown());
    }

    @Test
    public void plainMemberSelectsOnlyOwnMessagesAndAnEmptyChatLoadsItsFirstPage() throws Exception {
        // With the other user as owner, the device's user is a plain member, so the clear action
        // is hidden.
        twoUsersInOneCircle(false, false);
        CircleActivity opened = openCircle();
        assertTrue(!shadowOf(opened).getOptionsMenu().findItem(R.id.clear_chat).isVisible());
        // Messages written after the circle was read reach the chat once it shows
        say(beaToken, "from Bea");
        say(anaToken, "from Ana");
        circle = opened;
        tab(circle, 2);
        messages = circle.findViewById(R.id.chat_messages);
        waitFor(() -> shown().size() == 2 && !shown().contains(null));
        assertEquals(List.of("from Ana", "from Bea"), shown());

        List<ActionMode> modes = actionModes(circle);
        longPress(messages, rowIndex("from Bea"));
        // Another user's message cannot start a selection, while an own message starts one titled
        // with its text.
        assertTrue(modes.isEmpty());
        longPress(messages, rowIndex("from Ana"));
        assertEquals("from Ana", modes.get(0).getTitle().toString());
    }

    @Test
    public void twoMessagesSentInARowBothShowSent() throws Exception {
        twoUsersInOneCircle();
        openChat();
        waitFor(() -> circle.findViewById(R.id.no_messages).isShown());
        for (String text : List.of("one", "two")) {
            ((EditText) circle.findViewById(R.id.message)).setText(text);
            circle.findViewById(R.id.send_message).performClick();
            // the next tap comes a frame later, before the server answered: the click lock-out is over
            Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        }
        waitFor(() -> server.chatMessages(circleId).size() == 2);
        idle();
        // Every drawn row must end as sent, not only the last one. The row text serves as the
        // failure message.
        for (int i = 0; i < messages.getChildCount(); i++) {
            ImageView status = messages.getChildAt(i).findViewById(R.id.status);
            assertEquals(texts(messages.getChildAt(i)), R.drawable.message_sent,
                    shadowOf(status.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void messageThatFailsAfterTheChatWasLeftIsDropped() throws Exception {
        twoUsersInOneCircle();
        openChat();
        // The circle is deleted on the server first, so the send that follows fails.
        as(anaToken, () -> api().getCircleService().delete(new Circle(circleId)));
        ((EditText) circle.findViewById(R.id.message)).setText("Anyone?");
        circle.findViewById(R.id.send_message).performClick();
        // The top screen is paused, stopped and destroyed before the failure returns, as the
        // system would close it.
        started.remove(started.size() - 1).pause().stop().destroy();
        // the failure comes back to the closed screen; the unsent message leaves the cache
        waitFor(() -> ((TellezaApplication) context).getCircleChatMessages(new Circle(circleId)).isEmpty());
    }

    @Test
    public void tabsIgnoreEventsOnceTheirCircleIsGone() throws Exception {
        twoUsersInOneCircle(false, false);
        Circle work = asBea(() -> api().getCircleService().create("Work", LocationMode.anytime, null, null));
        joins(beaToken, work, "ana@example.com", anaToken);
        // Drops the pushes queued so far, so the later deliverPushes returns only those caused in
        // this test.
        server.takePushes(ana);
        openChat();

        // Ana looks away; meanwhile Bea removes her from the circle; Ana looks back
        started.get(started.size() - 1).pause();
        Member inFamily = asBea(() -> api().getCircleService().addMember(new Circle(circleId), new User(ana)));
        asBea(() -> api().getCircleService().removeMember(inFamily));
        deliverPushes(ana);
        waitFor(() -> ((TellezaApplication) context).getCurrentCircle() == null);
        started.get(started.size() - 1).resume();
        idle();

        // A message and a permission change in the other circle reach the chat and places tabs
        asBea(() -> api().getCircleService().sendChatMessage(work, "Meeting at 9"));
        Member inWork = asBea(() -> api().getCircleService().addMember(work, new User(ana)));
        inWork.setPermission(Permission.admin);
        asBea(() -> api().getCircleService().updateMemberPermission(inWork));
        // deliverPushes returns the event types in the order delivered: the chat message, then the
        // permission change.
        assertEquals(List.of("chat_message", "activity"), deliverPushes(ana));
        TellezaApplication app = (TellezaApplication) context;
        // Waits until the other circle's chat is cached, so the check below can't pass merely
        // because the message hasn't arrived.
        waitFor(() -> !app.getCircleChatMessages(app.getCircle(work.getId())).isEmpty());
        assertFalse(shown().contains("Meeting at 9"));
    }

    @Test
    public void rowsKeepTheirOwnMessageWhenAnAuthorLoadsLate() throws Exception {
        twoUsersInOneCircle();
        List<String> older = numbered(15, 1);
        Collections.reverse(older);
        say(beaToken, older.toArray(new String[0]));
        // Cara joins, writes the newest messages and leaves; the device does not know her
        long cara = ChatTest.<User>settled(api().getUserService().register("Cara", "Lima", null, "cara@example.com", "secret3")).getId();
        String caraToken = logIn("cara@example.com", "secret3", new DeviceStatus());
        joins(anaToken, new Circle(circleId), "cara@example.com", caraToken);
        // The ten newest messages come from a third user who then leaves, so the device has never
        // loaded her name.
        say(caraToken, "c1", "c2", "c3", "c4", "c5", "c6", "c7", "c8", "c9", "c10");
        as(caraToken, () -> api().getCircleService().leave(new Circle(circleId)));
        server.takePushes(ana);

        // The chat is drawn (a layout pass, no answer of the server handled yet) and at once scrolled up to
        // Bea's older messages, before Cara's name came back
        circle = openCircle();
        ((ViewPager) circle.findViewById(R.id.pager)).setCurrentItem(2, false);
        messages = circle.findViewById(R.id.chat_messages);
        View screen = circle.getWindow().getDecorView();
        screen.measure(MeasureSpec.makeMeasureSpec(screen.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(screen.getHeight(), MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        // Scrolling far past the top brings the older page into view while the newest rows still
        // wait on an unknown author.
        messages.scrollBy(0, -100_000);
        // Once the author's user is loaded, the rows that were redrawn must still show the message
        // at their own position.
        waitFor(() -> ((TellezaApplication) context).getUser(cara) != null);
        idle();
        for (int i = 0; i < messages.getChildCount(); i++) {
            // Each drawn row is matched with the item at its adapter position. Null placeholders
            // are skipped, and otherwise the message text followed by a space must appear in the
            // row.
            int position = messages.getChildViewHolder(messages.getChildAt(i)).getAdapterPosition();
            ChatMessage message = ((ChatMessagesAdapter) messages.getAdapter()).getItem(position);
            assertTrue(texts(messages.getChildAt(i)), message == null || texts(messages.getChildAt(i)).contains(message.getText() + " "));
        }
    }
}
