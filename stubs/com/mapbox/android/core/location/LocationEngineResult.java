/*
 * Stand-in for the Mapbox Android core LocationEngineResult, because the Mapbox location library
 * is not used here (the map SDK it belongs to cannot run). One location fix.
 */
package com.mapbox.android.core.location;

import android.location.Location;

public final class LocationEngineResult {

    private final Location location;

    private LocationEngineResult(Location location) {
        this.location = location;
    }

    public static LocationEngineResult create(Location location) {
        return new LocationEngineResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
