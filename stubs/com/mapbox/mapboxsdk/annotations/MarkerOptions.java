/*
 * Stand-in for Mapbox Maps SDK v9's MarkerOptions, because the real SDK (native renderer) cannot
 * run here. The widget only hands the host's options on to MapboxMap.addMarker.
 */
package com.mapbox.mapboxsdk.annotations;

public class MarkerOptions {

    public Marker getMarker() {
        return new Marker(this);
    }
}
