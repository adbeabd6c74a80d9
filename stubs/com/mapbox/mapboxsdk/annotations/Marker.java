/*
 * Stand-in for Mapbox Maps SDK v9's Marker, because the real SDK draws markers with its native
 * renderer, which cannot run here. A marker is kept in memory with the options it was made from.
 */
package com.mapbox.mapboxsdk.annotations;

public class Marker {

    private final MarkerOptions options;

    Marker(MarkerOptions options) {
        this.options = options;
    }
}
