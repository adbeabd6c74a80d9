/*
 * Stand-in for Mapbox Maps SDK v9's OnLocationCameraTransitionListener, because the real SDK
 * (native renderer) cannot run here.
 */
package com.mapbox.mapboxsdk.location;

public interface OnLocationCameraTransitionListener {

    void onLocationCameraTransitionFinished(int cameraMode);

    void onLocationCameraTransitionCanceled(int cameraMode);
}
