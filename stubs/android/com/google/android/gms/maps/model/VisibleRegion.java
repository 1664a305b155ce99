// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.VisibleRegion: the part of
// the map the camera shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
