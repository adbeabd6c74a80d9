/*
 * Stand-in for Mapbox Maps SDK v9's CameraUpdate, because the real SDK (native renderer) cannot
 * run here. An update works out the new camera position from the map's current one.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
