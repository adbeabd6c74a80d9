/*
 * Stand-in for Mapbox Maps SDK v9's LatLngBounds, because the real SDK (native renderer, Mapbox
 * servers) cannot run here. The box spanned by the points given to its Builder; like the real
 * builder it rejects fewer than two points.
 */
package com.mapbox.mapboxsdk.geometry;

import java.util.ArrayList;
import java.util.List;

public class LatLngBounds {

    public final double latitudeNorth;
    public final double latitudeSouth;
    public final double longitudeEast;
    public final double longitudeWest;

    private LatLngBounds(double north, double east, double south, double west) {
        latitudeNorth = north;
        longitudeEast = east;
        latitudeSouth = south;
        longitudeWest = west;
    }

    public static final class Builder {

        private final List<LatLng> latLngList = new ArrayList<>();

        public Builder includes(List<LatLng> latLngs) {
            latLngList.addAll(latLngs);
            return this;
        }

        public LatLngBounds build() {
            if (latLngList.size() < 2) {
                // The SDK throws InvalidLatLngBoundsException here, so catches of that type miss
                // this IllegalStateException.
                throw new IllegalStateException("Cannot create a LatLngBounds from fewer than 2 points");
            }
            double north = -90, south = 90, east = -180, west = 180;
            for (LatLng l : latLngList) {
                north = Math.max(north, l.getLatitude());
                south = Math.min(south, l.getLatitude());
                east = Math.max(east, l.getLongitude());
                west = Math.min(west, l.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
