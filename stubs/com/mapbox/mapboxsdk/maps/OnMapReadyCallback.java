/*
 * Stand-in for Mapbox Maps SDK v9's OnMapReadyCallback, because the real SDK (native renderer)
 * cannot run here.
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
