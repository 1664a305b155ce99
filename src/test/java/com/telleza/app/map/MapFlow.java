/*
 * Shared setup and helpers for the map tests. The setup builds a two-member circle on the server
 * through the app's own API services, and the helpers drive the real screens under Robolectric and
 * read back what the map holds. The setup methods build on one another: familyOnTheMap runs
 * anaAndBeaInFamily first. They leave user ids, tokens, the circle, the vehicle id and the place
 * in fields that the tests read. Map state is read by reflection from the GoogleMap's private
 * fields, including its click listener. pushed keeps every push it takes for each user, so later
 * checks still see earlier events.
 */
package com.telleza.app.map;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telleza.R;
import com.telleza.api.client.TokenStore;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Contact;
import com.telleza.api.model.DeviceStatus;
import com.telleza.api.model.Invitation;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Place;
import com.telleza.api.model.PlaceType;
import com.telleza.api.model.Position;
import com.telleza.api.model.Vehicle;
import com.telleza.app.activity.CircleActivity;
import com.telleza.app.activity.MainActivity;
import com.telleza.host.AppTest;
import com.telleza.host.DeviceGeocoder;

import com.b.a.a.a.c_2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ana, whose account is stored on this device, and Bea (phone +351912345678) share the circle "Family" that Ana
 * made and Bea joined through Ana's invitation; Bea acts through the app's own services with her own token. The
 * device reports its position and addresses through the host's LocationManager and Geocoder; its screen is a phone's
 * (the map fits members with 220 px of padding a side, more than the host's default screen is wide).
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = DeviceGeocoder.class)
abstract class MapFlow extends AppTest {
    /**
     * The member's phone, used to register her and by tests that check where an alert text was
     * sent.
     */
    static final String BEA_PHONE = "+351912345678";

    /**
     * Robolectric's application, used for the host shadows (package manager, permissions,
     * location) and for TokenStore.
     */
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Server ids of the two users, and their tokens, which are handed to as(...) to make a call as
     * that user; all are filled by anaAndBeaInFamily.
     */
    long ana;
    long bea;
    String anaToken;
    String beaToken;
    /**
     * family is set by every setup, but van and school only by familyOnTheMap, so tests that call
     * anaAndBeaInFamily alone leave van at 0 and school null.
     */
    Circle family;
    long van;
    Place school;
    /**
     * Every push taken from the server, kept per user id so an event found once keeps counting in
     * later pushed calls.
     */
    private final Map<Long, List<Map<String, String>>> seenPushes = new HashMap<>();

    /**
     * Must run before anything reads ana, bea, the tokens or family; SMS service and the main
     * permissions are set up before the accounts exist.
     */
    void anaAndBeaInFamily() throws Exception {
        phoneHasSmsService();
        grantMainPermissions();
        ana = storedAccount("Ana", "ana@example.com", "secret1");
        // Bea registers through the API; only Ana's account is stored on the device.
        bea = MapFlow.<com.telleza.api.model.User>settled(api().getUserService()
                .register("Bea", "Lima", BEA_PHONE, "bea@example.com", "secret2")).getId();
        // Ana logs in after Bea, and the create and invite that follow are not wrapped in as(...).
        beaToken = logIn("bea@example.com", "secret2", new DeviceStatus());
        anaToken = logIn("ana@example.com", "secret1", new DeviceStatus());
        family = settled(api().getCircleService().create("Family", LocationMode.anytime, null, null));
        Contact contact = new Contact();
        contact.setName("Bea");
        contact.getEmails().add("bea@example.com");
        // Exactly one contact is invited, so the single invitation is taken at index 0 and
        // accepted in Bea's session.
        List<Invitation> invitations = settled(api().getCircleService().invite(family, List.of(contact)));
        as(beaToken, () -> api().getCircleService().acceptInvitation(invitations.get(0)));
        // The token is cleared so no session from the setup remains in TokenStore when the app is
        // launched.
        TokenStore.getInstance(context).setToken(null);
        // Pushes the setup caused for Ana are taken and dropped, so a later deliverPushes hands
        // the app only what the test itself caused.
        server.takePushes(ana);
    }

    /**
     * The family on the map: Ana at (38.72, -9.13), Bea at (38.70, -9.14), Bea's van at (38.74, -9.15) and the place
     * School that Ana made at (38.75, -9.16).
     */
    void familyOnTheMap() throws Exception {
        // Ana posts one GPS position with 10 m accuracy; Bea's position goes through beaAt with 20
        // m.
        anaAndBeaInFamily();
        as(anaToken, () -> api().getUserService().postPosition(new Position("gps", 38.72, -9.13, 10f), false, false));
        beaAt(38.70, -9.14);
        server.registerVehicleAccount("vin-bea", "Van");
        // The vehicle account registered under the same key is fetched for the circle and then
        // synced into it; the first vehicle returned becomes van, which the server then moves.
        List<Vehicle> vans = as(beaToken, () -> api().getVehicleService().fetchVinliVehicles(family, "vin-bea"));
        as(beaToken, () -> api().getVehicleService().syncVinliVehicles(family, vans));
        van = vans.get(0).getId();
        server.moveVehicle(van, 38.74, -9.15);
        Place place = new Place();
        place.setName("School");
        place.setType(PlaceType.place);
        place.setLatitude(38.75);
        place.setLongitude(-9.16);
        // With a 200 m radius, School is drawn as an area, so the circle map is expected to show
        // three markers and one circle.
        place.setRadius(200f);
        school = as(anaToken, () -> api().getCircleService().addPlace(family, place, null, null));
    }

    /** Ana buys premium in the store and the app's subscribe hands the purchase to the server. */
    void buyPremium() throws InterruptedException {
        // The same product id and purchase token go to the server and to c_2, and subscribePremium
        // passes them with the order id given to c_2, so every side refers to one purchase.
        server.registerPurchase("premium_monthly_001", "purchase-ana");
        c_2.registerPurchase("premium_monthly_001", "order-ana", "purchase-ana");
        as(anaToken, () -> api().getUserService().subscribePremium("premium_monthly_001", "purchase-ana", "order-ana"));
    }

    /** The device's geocoder finds an address 200 m around a position, and none that an earlier test made known. */
    @Before
    public void geocoder() {
        DeviceGeocoder.reset(200);
    }

    /**
     * Purchases registered by buyPremium are cleared after each test, so one test's purchase is
     * not seen by the next.
     */
    @After
    public void forgetOutsideFacts() {
        c_2.clearPurchases();
    }

    /** Whether the server pushed the event to the user so far. */
    boolean pushed(long userId, String event) {
        // A user seen for the first time gets an empty list.
        List<Map<String, String>> pushes = seenPushes.computeIfAbsent(userId, id -> new ArrayList<>());
        // New pushes are appended before the search, so the loop sees everything taken for this
        // user so far; an event matches only by an exact value under the "event" key.
        pushes.addAll(server.takePushes(userId));
        for (Map<String, String> push : pushes) {
            if (event.equals(push.get("event"))) {
                return true;
            }
        }
        return false;
    }

    /** Bea's phone reports where she is. */
    void beaAt(double latitude, double longitude) throws InterruptedException {
        as(beaToken, () -> api().getUserService().postPosition(new Position("gps", latitude, longitude, 20f), false, false));
    }

    /** The device is a phone that may send texts. */
    void phoneSendsSms() {
        // Both the telephony messaging feature and SEND_SMS are set; a test that skips this
        // expects no text to be sent.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS);
    }

    /** This device's GPS fix, as the host reports it. */
    void deviceAt(double latitude, double longitude) {
        // The fix gets 10 m accuracy and the current time rather than the defaults of zero, and
        // simulateLocation hands it to the shadow LocationManager.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Ana starts the app, which signs her in and lists her circles; she taps the first one. */
    CircleActivity openCircle() throws Exception {
        // Circle rows appear only after loading, so the wait comes before the click; performClick
        // returns false when the row has no click listener, which fails the assert.
        MainActivity main = launch(MainActivity.class);
        RecyclerView circles = main.findViewById(R.id.circles);
        waitFor(() -> circles.getChildCount() > 0);
        assertTrue(circles.getChildAt(0).performClick());
        // Waiting for the pager's adapter means mapTab later switches pages on a pager that has
        // them.
        CircleActivity activity = next(CircleActivity.class);
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        return activity;
    }

    /** The user taps the Map tab; returns the tab's view. */
    static View mapTab(CircleActivity circle) {
        ((ViewPager) circle.findViewById(R.id.pager)).setCurrentItem(3, false);
        // After switching the pager to index 3 without smooth scrolling, idling lets the tab build
        // its views. The map view's parent is returned as the tab's root, so callers can find the
        // bottom sheet, follow and history controls under it.
        idle();
        return (View) circle.findViewById(R.id.map).getParent();
    }

    /** The map of a screen's Maps fragment. */
    static GoogleMap fragmentMap(Activity activity) {
        // Uses the platform FragmentManager, so the map fragment must be a platform fragment whose
        // view is a MapView; otherwise the lookup or the cast fails.
        return map((MapView) activity.getFragmentManager().findFragmentById(R.id.map).getView());
    }

    /** Hands the pushes the server sent to Ana's device to the app, as Firebase would. */
    void deliverPushes() {
        // Passes Ana's id to the AppTest overload, then runs the main looper so the app has acted
        // on the pushes before the test checks the screen.
        deliverPushes(ana);
        idle();
    }

    static GoogleMap map(MapView view) {
        // getMapAsync reports through a callback, and the reference carries the map out of it.
        // idle() lets the callback run, so get() returns the map, or null if the callback has not
        // run.
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        view.getMapAsync(new OnMapReadyCallback() {
            public void onMapReady(GoogleMap googleMap) {
                map.set(googleMap);
            }
        });
        idle();
        return map.get();
    }

    /** The markers drawn on the map. */
    @SuppressWarnings("unchecked")
    static List<Marker> markers(GoogleMap map) {
        // The private markers list is copied, so a caller iterating it is not affected when the
        // app later adds or removes markers.
        return new ArrayList<>((List<Marker>) field(map, "markers"));
    }

    /** The user's finger on a marker. */
    static void tap(GoogleMap map, Marker marker) {
        ((GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener")).onMarkerClick(marker);
        // The registered click listener is called directly, as a finger would trigger it; if no
        // listener was set the field is null and the call throws. idle() then runs what the app
        // posted in reply.
        idle();
    }

    /** Waits for the condition; on a timeout tells what was seen instead. */
    static void waitFor(BooleanSupplier condition, Supplier<Object> seen) throws InterruptedException {
        // The single-argument waitFor signals a timeout with AssertionError. seen is evaluated
        // only then and added to the message, and the original error is kept as the cause.
        try {
            waitFor(condition);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; seen: " + seen.get(), e);
        }
    }

    /** Where the map's markers stand. */
    static List<LatLng> markersAt(GoogleMap map) {
        // Positions are in the map's own marker order, which the history test compares as a list.
        List<LatLng> at = new ArrayList<>();
        for (Marker marker : markers(map)) {
            at.add(marker.getPosition());
        }
        return at;
    }

    @SuppressWarnings("unchecked")
    static List<com.google.android.gms.maps.model.Circle> circles(GoogleMap map) {
        // The same reflective copy as markers, taken from the map's circle overlays, which hold
        // the place areas.
        return new ArrayList<>((List<com.google.android.gms.maps.model.Circle>) field(map, "circles"));
    }

    static Marker marker(GoogleMap map, double latitude, double longitude) {
        // Markers match by exact LatLng equality, so the coordinates must be the ones posted (for
        // example 38.71, -9.12, not a nearby value); with no match, the error lists every marker
        // position.
        for (Marker marker : markers(map)) {
            if (marker.getPosition().equals(new LatLng(latitude, longitude))) {
                return marker;
            }
        }
        throw new AssertionError("no marker at " + latitude + "," + longitude + " in " + markersAt(map));
    }

    /** The first view of the type under the view, or null. */
    static <V extends View> V first(View view, Class<V> type) {
        // The search is depth-first with parents before children: the view itself is returned if
        // it matches, then each child subtree is searched in index order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text view under the view that shows the text, or null. */
    static TextView withText(View view, String text) {
        // Text matches on contains, not equality, so "Bea" finds a view showing "Bea Lima"; the
        // first match in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The nearest view around this one that takes a tap. */
    static View clickableAround(View view) {
        // The starting view counts if it has a listener. If no ancestor has one, the walk reaches
        // the root, whose parent is not a View, and the cast throws.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The list row that shows the text, or null. */
    static View rowWith(RecyclerView list, String text) {
        // Only rows the RecyclerView has laid out as children are searched; the row's root view is
        // returned so that a click lands on the row itself.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** What the stand-in map keeps (it shows nothing, so its state is read where it is kept). */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only in the owner's own class, not its superclasses; any
            // reflection failure becomes an IllegalStateException, so callers need not handle
            // checked exceptions.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
