/*
 * Stand-in for Mapbox Maps SDK v9's UiSettings, because the real SDK (native renderer) cannot run
 * here. It keeps the settings the widget makes (the stand-in MapView has no pan/zoom gestures for
 * them to switch).
 */
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private AttributionDialogManager attributionDialogManager;
    private boolean allGesturesEnabled = true;

    public void setAttributionDialogManager(AttributionDialogManager attributionDialogManager) {
        this.attributionDialogManager = attributionDialogManager;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
