/*
 * Checks the application's cache after the service has loaded a circle with one other member and
 * one place, and how screen keys follow that cache. Removing the circle drops its member and place
 * and the member screen's key. The main screen's key goes only when keys for the Circle class are
 * unregistered.
 */
package com.telleza.app.background;

import android.content.Intent;

import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.app.activity.MainActivity;
import com.telleza.app.activity.MemberActivity;
import com.telleza.app.key.KeyRegistry;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The application's cache as the service fills it, and the keys the screens register for what they show. */
public class CacheTest extends BackgroundTest {

    @Test
    public void cacheKeepsCirclesMembersAndPlacesJoinedAndKeysFollowThem() throws Exception {
        long bob = user("Bob", "bob@example.com");
        Circle circle = circle("Casa", "bob@example.com");
        Place school = new Place();
        school.setName("Escola");
        school.setLatitude(-23.6);
        school.setLongitude(-46.7);
        // The place is added before sign-in, so the first load already brings it into the cache.
        Place place = asUser("ana@example.com", () -> await(circles().addPlace(circle, school, null, null)));
        MainActivity main = signIn();
        runStartedService();

        Circle cached = app.getCircle(circle.getId());
        List<Member> members = app.getCircleMembers(cached);
        // Two members: the device's own user and the one who accepted the invitation.
        assertEquals(2, members.size());
        Member bobs = app.getUserMember(cached, app.getUser(bob));
        assertTrue(members.contains(bobs));
        assertEquals(List.of(app.getPlace(place.getId())), app.getCirclePlaces(cached));

        // a screen's key is found again while what it shows is cached
        MemberActivity member = launch(MemberActivity.class,
                new Intent(app, MemberActivity.class).putExtra("MEMBER_ID", bobs.getId()));
        // The member screen is opened for the cached member's id and registers its key once it has
        // loaded that member.
        waitFor(() -> KeyRegistry.getInstance().isRegistered(member));
        assertTrue(KeyRegistry.getInstance().isRegistered(main));

        // Removing the circle must also drop its member and place from the cache and unregister
        // the member screen's key.
        app.removeCircle(cached);
        assertNull(app.getCircle(circle.getId()));
        assertNull(app.getMember(bobs.getId()));
        assertNull(app.getPlace(place.getId()));
        assertTrue(app.getCirclePlaces(cached).isEmpty());
        assertFalse(KeyRegistry.getInstance().isRegistered(member));
        // The main screen still holds its key after the circle is removed; only unregistering the
        // Circle class takes that key away.
        KeyRegistry.getInstance().unregisterClass(Circle.class);
        assertFalse(KeyRegistry.getInstance().isRegistered(main));
    }
}
