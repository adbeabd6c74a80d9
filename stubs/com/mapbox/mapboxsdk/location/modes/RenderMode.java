/*
 * Stand-in for Mapbox Maps SDK v9's location RenderMode constants (same value), because the real
 * SDK (native renderer) cannot run here.
 */
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    public static final int COMPASS = 4;

    private RenderMode() {
    }
}
