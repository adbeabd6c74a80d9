/*
 * Stand-in for the Mapbox Android core LocationEngineProvider, because the Mapbox location library
 * is not used here (the map SDK it belongs to cannot run). The "best" engine is Android's own
 * LocationManager with its GPS provider; the caller must hold the location permission.
 */
package com.mapbox.android.core.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

@SuppressLint("MissingPermission")
public final class LocationEngineProvider {

    private LocationEngineProvider() {
    }

    public static LocationEngine getBestLocationEngine(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return new LocationEngine() {
            @Override
            public void getLastLocation(LocationEngineCallback<LocationEngineResult> callback) {
                // Reports success with a null location when GPS has no last fix, where Mapbox's
                // engine calls onFailure.
                callback.onSuccess(LocationEngineResult.create(
                        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)));
            }

            @Override
            public void requestLocationUpdates(LocationEngineRequest request,
                    LocationEngineCallback<LocationEngineResult> callback, Looper looper) {
                LocationListener listener = location -> callback.onSuccess(LocationEngineResult.create(location));
                // The request's priority and wait time are ignored.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                        listener, looper);
            }
        };
    }
}
