/*
 * Stand-in for the Mapbox Android core LocationEngine, because the Mapbox location library is
 * not used here (the map SDK it belongs to cannot run). See LocationEngineProvider.
 */
package com.mapbox.android.core.location;

import android.os.Looper;

public interface LocationEngine {

    void getLastLocation(LocationEngineCallback<LocationEngineResult> callback);

    void requestLocationUpdates(LocationEngineRequest request, LocationEngineCallback<LocationEngineResult> callback,
            Looper looper);
}
