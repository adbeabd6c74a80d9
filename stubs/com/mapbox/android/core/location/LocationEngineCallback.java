/*
 * Stand-in for the Mapbox Android core LocationEngineCallback, because the Mapbox location
 * library is not used here (the map SDK it belongs to cannot run). See LocationEngineProvider.
 */
package com.mapbox.android.core.location;

public interface LocationEngineCallback<T> {

    void onSuccess(T result);

    void onFailure(Exception exception);
}
