/*
 * Stand-in for Mapbox Maps SDK v9's CameraUpdateFactory, because the real SDK (native renderer)
 * cannot run here. Only the two updates the widget asks for.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Fits the bounds into the map view, leaving padding px on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return mapboxMap -> mapboxMap.getCameraForLatLngBounds(bounds, new int[] {padding, padding, padding, padding});
    }

    public static CameraUpdate tiltTo(double tilt) {
        return mapboxMap -> new CameraPosition.Builder(mapboxMap.getCameraPosition()).tilt(tilt).build();
    }
}
