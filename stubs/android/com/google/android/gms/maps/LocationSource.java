// Stand-in for the Google Maps SDK's com.google.android.gms.maps.LocationSource: where the map's
// my-location layer gets its locations from.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
