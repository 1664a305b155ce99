/*
 * Exercises follow requests pushed to the device as follow_requested. The follow-answer mode in
 * AppPreferences decides whether the app accepts, refuses, or asks through a two-action
 * notification. Accepted followers are stored in preferences and shown in a notice found by the
 * follower's notification id; that notice's first action cancels the follow. A service restart
 * accepts the stored followers again, and a follow_cancelled push removes both the notice and the
 * stored follower.
 */
package com.telleza.app.background;

import android.app.Notification;
import android.content.Intent;
import android.os.BatteryManager;

import com.telleza.api.model.User;
import com.telleza.app.model.ConsentMode;
import com.telleza.app.service.TellezaService;
import com.telleza.app.util.AppPreferences;
import com.telleza.app.util.UiUtils;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Follow requests pushed to the device, answered by the follow-answer mode or by the user from the notification. */
public class FollowTest extends BackgroundTest {

    @Test
    public void userAcceptsAndCancelsAFollowerFromTheNotification() throws Exception {
        long bob = user("Bob", "bob@example.com");
        circle("Casa", "bob@example.com");
        startDevice();
        // Set so the request waits for the user's answer instead of being answered by the app.
        AppPreferences.setFollowAnswerMode(app, ConsentMode.ALWAYS_ASK);

        requestFollow(bob);
        waitFor(() -> shown("Bob wants to follow you"));
        // The request and, later, the accepted notice are both found under the same notification
        // id.
        Notification request = notification(bob);
        assertEquals(2, request.actions.length);
        // The first action accepts; sending its PendingIntent stands in for the user's tap.
        request.actions[0].actionIntent.send();
        waitFor(() -> server.followers(ana).contains(bob));
        waitFor(() -> shown("Bob is following you"));
        // Followers are stored as a set of their ids in decimal text.
        assertEquals(Set.of(String.valueOf(bob)), AppPreferences.getFollowers(app));

        // the accepted notice's cancel: the follower is refused and the tracker back to its own pace
        notification(bob).actions[0].actionIntent.send();
        // The accepted notice's first action cancels, so the follower must leave the server's list
        // and the stored set, and the notice must go.
        waitFor(() -> !server.followers(ana).contains(bob));
        waitFor(() -> AppPreferences.getFollowers(app).isEmpty());
        assertNull(shadowOf(notificationManager()).getNotification(id(bob)));
    }

    @Test
    public void followAnswerModesDecide() throws Exception {
        long bob = user("Bob", "bob@example.com");
        long carol = user("Carol", "carol@example.com");
        circle("Casa", "bob@example.com", "carol@example.com");
        ServiceController<TellezaService> service = startDevice();

        // the default mode, charging: accepted at once
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // The sticky broadcast above reports AC power, so the default mode accepts without asking.
        requestFollow(bob);
        waitFor(() -> server.followers(ana).contains(bob));
        waitFor(() -> shown("Bob is following you"));

        // the service restarts: the stored follower is accepted again and told so
        service.destroy();
        // idle() lets the destroyed service's queued work finish before notices are cleared.
        idle();
        // Clearing notices makes the wait below pass only on a notice the restarted service posts
        // for the stored follower.
        notificationManager().cancelAll();
        runStartedService();
        subscribed();
        waitFor(() -> shown("Bob is following you"));

        // Bob stops following: the notice goes
        asUser("bob@example.com", () -> await(api().getUserService().unfollowUser(new User(ana))));
        assertEquals(List.of("follow_cancelled"), deliver());
        waitFor(() -> !shown("Bob is following you"));
        assertTrue(AppPreferences.getFollowers(app).isEmpty());

        // always refuse: nothing shown, nothing accepted
        AppPreferences.setFollowAnswerMode(app, ConsentMode.ALWAYS_REFUSE);
        requestFollow(carol);
        // A refused request gives nothing to wait for, so the test sleeps briefly and idles before
        // checking that no acceptance and no notice appeared.
        Thread.sleep(500);
        idle();
        assertFalse(server.followers(ana).contains(carol));
        assertNull(shadowOf(notificationManager()).getNotification(id(carol)));

        // charging mode on battery: the user is asked
        AppPreferences.setFollowAnswerMode(app, ConsentMode.BATTERY_CHARGING);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // EXTRA_PLUGGED 0 means not plugged in, so the charging mode must ask the user instead of
        // accepting.
        requestFollow(carol);
        waitFor(() -> shown("Carol wants to follow you"));
        assertFalse(server.followers(ana).contains(carol));
    }

    private void requestFollow(long follower) throws Exception {
        // These tests use exactly two followers: an id matching the first registered account maps
        // to its email, and any other id is taken as the second account.
        String email = follower == server.findUser("bob@example.com").id ? "bob@example.com" : "carol@example.com";
        asUser(email, () -> await(api().getUserService().followUser(new User(ana))));
        // Each request must reach the device as exactly one follow_requested push.
        assertEquals(List.of("follow_requested"), deliver());
    }

    private Notification notification(long userId) {
        return shadowOf(notificationManager()).getNotification(id(userId));
    }

    private static int id(long userId) {
        // Notices are found by the id UiUtils derives from a User that carries only this id.
        return UiUtils.getUserNotificationId(new User(userId), 6);
    }
}
