/*
 * Serves Geocoder lookups from one static list of addresses and one static distance, both shared
 * by every Geocoder instance: know appends to the list, reset empties it and sets the distance,
 * and the two lookups only read them. Both lookups walk the list in the order the addresses were
 * added and add nothing more once maxResults are found, so earlier addresses win. The distance
 * starts at zero, so before any reset a position lookup finds only an address at exactly the asked
 * point.
 */
package com.telleza.host;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder in these tests. Robolectric's ShadowGeocoder keeps its answers on the one Geocoder object a
 * test holds and leaves the blocking name lookup (the one GeocodeTask makes) to a service that never answers, so
 * this one serves every Geocoder the app makes from the addresses the test made known: a name lookup finds those
 * whose first line contains the text, a position lookup those within the reach the test set with reset.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    private static final List<Address> known = new ArrayList<>();
    /** How far from the position, in metres, a position lookup finds an address. */
    private static float reach;

    /** An address of one line. */
    public static Address know(String line, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        known.add(address);
        return address;
    }

    /** An address of a street in a locality. */
    public static Address know(String street, String locality, double latitude, double longitude) {
        Address address = know(street, latitude, longitude);
        address.setAddressLine(1, locality);
        address.setThoroughfare(street);
        address.setLocality(locality);
        return address;
    }

    /** Forgets the known addresses; position lookups then reach the given metres. */
    public static void reset(float meters) {
        known.clear();
        reach = meters;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        // distanceBetween writes the metres into element 0; the one array serves every address.
        float[] meters = new float[1];
        for (Address address : known) {
            Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), meters);
            // An address exactly reach metres off still counts: with reach 100, one 100 m away is
            // found and one 101 m away is not. Once maxResults are found, the loop keeps going but
            // adds nothing.
            if (found.size() < maxResults && meters[0] <= reach) {
                found.add(address);
            }
        }
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address address : known) {
            if (found.size() < maxResults && address.getAddressLine(0).toLowerCase().contains(name.toLowerCase())) {
                found.add(address);
            }
        }
        return found;
    }
}
