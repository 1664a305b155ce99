// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.Marker: a marker kept on the
// stand-in GoogleMap until removed. Equality is identity, as markers are map keys.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> map;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker; {@code map} holds the map's markers. */
    public Marker(Collection<Marker> map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * Only records the flag: no info window is drawn, and the map's InfoWindowAdapter is never
     * asked for a view.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public void remove() {
        map.remove(this);
    }
}
