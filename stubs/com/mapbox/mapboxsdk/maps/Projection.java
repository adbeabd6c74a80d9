/*
 * Stand-in for Mapbox Maps SDK v9's Projection, because the real SDK computes it in its native
 * renderer, which cannot run here. Web Mercator with 512 px tiles, as Mapbox uses, centred on the
 * camera target in the middle of the MapView (bearing and tilt are not applied).
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {

    static final double TILE_SIZE = 512;
    private static final double EARTH_RADIUS_M = 6378137;

    private final MapboxMap mapboxMap;
    private final MapView mapView;

    Projection(MapboxMap mapboxMap, MapView mapView) {
        this.mapboxMap = mapboxMap;
        this.mapView = mapView;
    }

    /** x in world px at zoom 0 (0..512). */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * TILE_SIZE;
    }

    /** y in world px at zoom 0 (0..512, north at 0). */
    static double worldY(double latitude) {
        // Latitude is not clamped, so ±90 gives an infinite y; the SDK clamps to about ±85.05
        // degrees first.
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
    }

    static double longitude(double worldX) {
        return worldX / TILE_SIZE * 360 - 180;
    }

    static double latitude(double worldY) {
        double n = Math.PI - 2 * Math.PI * worldY / TILE_SIZE;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    private double scale() {
        return Math.pow(2, mapboxMap.getCameraPosition().zoom);
    }

    public PointF toScreenLocation(LatLng location) {
        LatLng center = mapboxMap.getCameraPosition().target;
        double s = scale();
        float x = (float) ((worldX(location.getLongitude()) - worldX(center.getLongitude())) * s + mapView.getWidth() / 2.0);
        float y = (float) ((worldY(location.getLatitude()) - worldY(center.getLatitude())) * s + mapView.getHeight() / 2.0);
        return new PointF(x, y);
    }

    public LatLng fromScreenLocation(PointF point) {
        LatLng center = mapboxMap.getCameraPosition().target;
        double s = scale();
        double wx = worldX(center.getLongitude()) + (point.x - mapView.getWidth() / 2.0) / s;
        double wy = worldY(center.getLatitude()) + (point.y - mapView.getHeight() / 2.0) / s;
        return new LatLng(latitude(wy), longitude(wx));
    }

    public double getMetersPerPixelAtLatitude(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS_M / (TILE_SIZE * scale());
    }
}
