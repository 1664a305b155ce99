/*
 * Map fragment whose view is the map wrapped in a PlaceSelectionLayout, so a radius circle sits
 * over the map. getMapAsync routes the map through this fragment first: onMapReady hands the map
 * to the overlay and sizes the circle, then passes the map to the caller's callback and registers
 * itself for camera-idle events. Each time the camera stops, an optional outside listener is told
 * first, and the overlay then recomputes its center and pixel radius. onCreateView must have run
 * before the map arrives, because onMapReady reads the layout that onCreateView creates.
 */
package com.telleza.app.util.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

public class PlaceSelectionMapFragment extends MapFragment implements GoogleMap.OnCameraIdleListener, OnMapReadyCallback {

    private OnMapReadyCallback mapReadyCallback;
    private GoogleMap.OnCameraIdleListener cameraIdleListener;

    private PlaceSelectionLayout placeLayout;
    private View fragmentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = super.onCreateView(inflater, container, savedInstanceState);
        // override the map fragment view, the map will now be contained by PlaceSelectionLayout
        placeLayout = new PlaceSelectionLayout(getActivity(), fragmentView);
        return placeLayout;
    }

    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        // Only one caller callback is kept; a later call replaces it.
        mapReadyCallback = callback;
        super.getMapAsync(this);
    }

    // returns the map's own view, not the wrapping layout
    @Override
    public View getView() {
        return fragmentView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map must be set before updateRadiusPixels runs, because that method does nothing
        // while the overlay has no map.
        placeLayout.getPlaceSelectionView().setGoogleMap(googleMap);
        placeLayout.getPlaceSelectionView().updateRadiusPixels();
        mapReadyCallback.onMapReady(googleMap);
        // This is registered after the caller's callback has run, so it replaces any camera-idle
        // listener the caller set directly on the map; outside listeners go through
        // setCameraIdleListener.
        googleMap.setOnCameraIdleListener(this);
    }

    public PlaceSelectionView getPlaceSelectionView() {
        return placeLayout.getPlaceSelectionView();
    }

    public void setCameraIdleListener(GoogleMap.OnCameraIdleListener cameraIdleListener) {
        this.cameraIdleListener = cameraIdleListener;
    }

    @Override
    public void onCameraIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
        // Runs after the outside listener, so that listener still sees the previous getLatLng
        // value; this call then moves the center and resizes the circle.
        getPlaceSelectionView().updateRadiusPixels();
    }
}
