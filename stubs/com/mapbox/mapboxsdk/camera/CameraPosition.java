/*
 * Stand-in for Mapbox Maps SDK v9's CameraPosition, because the real SDK (native renderer,
 * Mapbox servers) cannot run here. As in the real SDK, a Builder value left unset (target null,
 * zoom/tilt/bearing -1) means "keep the map's current value".
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;

    CameraPosition(LatLng target, double zoom, double tilt, double bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {

        private LatLng target = null;
        private double zoom = -1;
        private double tilt = -1;
        private double bearing = -1;

        public Builder() {
        }

        /** Starts from an existing position (used by the stand-in map to merge partial updates). */
        public Builder(CameraPosition previous) {
            target = previous.target;
            zoom = previous.zoom;
            tilt = previous.tilt;
            bearing = previous.bearing;
        }

        public Builder target(LatLng location) {
            target = location;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(double tilt) {
            // Stored as given; the SDK clamps tilt to its allowed range.
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(double bearing) {
            // Stored as given; the SDK wraps bearing into 0 to 360, so 370 becomes 10.
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
