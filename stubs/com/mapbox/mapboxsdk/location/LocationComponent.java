/*
 * Stand-in for Mapbox Maps SDK v9's LocationComponent, because the real one draws the position
 * puck and animates the camera in the native renderer, which cannot run here. It keeps the last
 * location (from the default location engine when asked, or forced by the host) and the camera and
 * render modes; in a tracking camera mode the camera follows the location. Transitions end at once.
 */
package com.mapbox.mapboxsdk.location;

import android.location.Location;
import android.os.Looper;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {

    private final MapboxMap mapboxMap;
    private LocationEngine locationEngine;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode;
    private Location lastLocation;

    private final LocationEngineCallback<LocationEngineResult> engineCallback = new LocationEngineCallback<LocationEngineResult>() {
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (result.getLastLocation() != null) {
                forceLocationUpdate(result.getLastLocation());
            }
        }

        @Override
        public void onFailure(Exception exception) {
        }
    };

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions options) {
        if (options.useDefaultLocationEngine() && locationEngine == null) {
            locationEngine = LocationEngineProvider.getBestLocationEngine(options.context());
            locationEngine.requestLocationUpdates(new LocationEngineRequest.Builder(1000).build(), engineCallback,
                    Looper.getMainLooper());
        }
    }

    public void setLocationComponentEnabled(boolean enabled) {
        // Only stores the flag; the SDK's component throws if not activated, and shows or hides
        // the puck.
        this.enabled = enabled;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public void setCameraMode(int cameraMode, OnLocationCameraTransitionListener listener) {
        this.cameraMode = cameraMode;
        follow();
        // Reports the end at once, as the camera jumps without animating; the canceled callback
        // never fires here.
        listener.onLocationCameraTransitionFinished(cameraMode);
    }

    /** Like the real component, only while a tracking camera mode is on; else the callback is cancelled. */
    public void zoomWhileTracking(double zoomLevel, long animationDuration, MapboxMap.CancelableCallback callback) {
        if (cameraMode == CameraMode.NONE) {
            callback.onCancel();
            return;
        }
        // animationDuration is ignored: the zoom jumps and onFinish runs before returning.
        mapboxMap.setCameraPosition(new CameraPosition.Builder().zoom(zoomLevel).build());
        callback.onFinish();
    }

    public void tiltWhileTracking(double tilt) {
        if (cameraMode != CameraMode.NONE) {
            mapboxMap.setCameraPosition(new CameraPosition.Builder().tilt(tilt).build());
        }
    }

    public void forceLocationUpdate(Location location) {
        lastLocation = location;
        follow();
    }

    private void follow() {
        if (cameraMode == CameraMode.NONE || lastLocation == null) {
            return;
        }
        CameraPosition.Builder builder = new CameraPosition.Builder().target(new LatLng(lastLocation));
        if (cameraMode == CameraMode.TRACKING_GPS_NORTH) {
            // TRACKING_COMPASS keeps the bearing as it is; the SDK turns the map with the device
            // compass.
            builder.bearing(0);
        }
        mapboxMap.setCameraPosition(builder.build());
    }
}
