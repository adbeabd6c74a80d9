/*
 * Stand-in for Mapbox Maps SDK v9's location CameraMode constants (same values), because the real
 * SDK (native renderer) cannot run here.
 */
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {

    public static final int NONE = 8;
    public static final int TRACKING_COMPASS = 32;
    public static final int TRACKING_GPS_NORTH = 36;

    private CameraMode() {
    }
}
