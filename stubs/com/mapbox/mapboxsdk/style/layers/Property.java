/*
 * Stand-in for Mapbox Maps SDK v9's layer Property constants, because the real SDK (native
 * renderer) cannot run here. Only the values the widget uses.
 */
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String LINE_CAP_ROUND = "round";
    public static final String LINE_JOIN_ROUND = "round";

    private Property() {
    }
}
