/*
 * Stand-in for Mapbox Maps SDK v9's MapboxMap, because the real SDK renders with its native
 * renderer and loads styles from Mapbox's servers, neither of which can run here. The map keeps
 * its camera, style (sources and layers), markers and listeners in memory; a style "loads" on the
 * next main-loop turn, and rendered features are found by projecting the GeoJSON sources'
 * geometries onto the MapView (see Projection).
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.turf.TurfMeta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MapboxMap {

    private static final double MAX_ZOOM = 25.5;

    private final MapView mapView;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private final LocationComponent locationComponent = new LocationComponent(this);
    private final List<OnMapClickListener> onMapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> onMapLongClickListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> onCameraMoveListeners = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener onMarkerClickListener;
    private CameraPosition cameraPosition = new CameraPosition.Builder()
            .target(new LatLng(0, 0)).zoom(0).tilt(0).bearing(0).build();
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        projection = new Projection(this, mapView);
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        Style newStyle = new Style(uri);
        style = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            newStyle.onLoaded();
            style = newStyle;
            callback.onStyleLoaded(newStyle);
        });
    }

    /** The loaded style, null while one is loading. */
    public Style getStyle() {
        return style;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Unset values of position (see CameraPosition) keep the current ones. */
    public void setCameraPosition(CameraPosition position) {
        CameraPosition.Builder builder = new CameraPosition.Builder(cameraPosition);
        if (position.target != null) builder.target(position.target);
        if (position.zoom != -1) builder.zoom(Math.max(0, Math.min(MAX_ZOOM, position.zoom)));
        if (position.tilt != -1) builder.tilt(position.tilt);
        if (position.bearing != -1) builder.bearing(position.bearing);
        cameraPosition = builder.build();
        for (OnCameraMoveListener l : new ArrayList<>(onCameraMoveListeners)) {
            l.onCameraMove();
        }
    }

    /** No animation in the stand-in: the camera goes straight to the end position. */
    public void easeCamera(CameraUpdate update, int durationMs) {
        setCameraPosition(update.getCameraPosition(this));
    }

    public void easeCamera(CameraUpdate update) {
        setCameraPosition(update.getCameraPosition(this));
    }

    /** padding: left, top, right, bottom in px. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        // The fit ignores the camera's bearing and tilt, as for a flat north-up view, while the
        // SDK fits the bounds for the current bearing and tilt.
        double west = Projection.worldX(bounds.longitudeWest);
        double east = Projection.worldX(bounds.longitudeEast);
        double north = Projection.worldY(bounds.latitudeNorth);
        double south = Projection.worldY(bounds.latitudeSouth);
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double zoom = Math.log(Math.min(width / (east - west), height / (south - north))) / Math.log(2);
        return new CameraPosition.Builder()
                .target(new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2)))
                .zoom(Double.isNaN(zoom) ? 0 : Math.max(0, Math.min(MAX_ZOOM, zoom)))
                .build();
    }

    /** Features of the GeoJSON sources of the given layers (all if none) that fall in the box, top layer first. */
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) {
        List<Feature> found = new ArrayList<>();
        if (style == null) {
            return found;
        }
        List<Layer> layers = style.getLayers();
        Collections.reverse(layers);
        for (Layer layer : layers) {
            Source source = style.getSource(layer.getSourceId());
            if ((layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) || !(source instanceof GeoJsonSource)) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                if (feature.geometry() != null && hits(feature.geometry(), box)) {
                    found.add(feature);
                }
            }
        }
        return found;
    }

    private boolean hits(Geometry geometry, RectF box) {
        RectF b = new RectF(Math.min(box.left, box.right), Math.min(box.top, box.bottom),
                Math.max(box.left, box.right), Math.max(box.top, box.bottom));
        if (geometry instanceof LineString) {
            List<Point> points = ((LineString) geometry).coordinates();
            for (int i = 1; i < points.size(); i++) {
                // A line counts only where its zero-width segments cross the box; the SDK tests
                // the drawn line with its width.
                if (clips(screen(points.get(i - 1)), screen(points.get(i)), b)) return true;
            }
            return false;
        }
        // Other geometries match only when one of their vertices lies in the box, so a tap inside
        // a polygon away from its corners finds nothing, unlike the SDK, which tests the filled
        // shape.
        List<Point> points = geometry instanceof Point ? Collections.singletonList((Point) geometry)
                : TurfMeta.coordAll(Feature.fromGeometry(geometry), false);
        for (Point p : points) {
            if (clips(screen(p), screen(p), b)) return true;
        }
        return false;
    }

    private PointF screen(Point p) {
        return projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
    }

    /** Liang-Barsky: does the segment a-b touch the box? */
    private static boolean clips(PointF a, PointF b, RectF box) {
        double t0 = 0, t1 = 1, dx = b.x - a.x, dy = b.y - a.y;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {a.x - box.left, box.right - a.x, a.y - box.top, box.bottom - a.y};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) return false;
            } else if (p[i] < 0) {
                t0 = Math.max(t0, q[i] / p[i]);
            } else {
                t1 = Math.min(t1, q[i] / p[i]);
            }
        }
        return t0 <= t1;
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // Never called: taps go only to the map click listeners, where the SDK calls this when a
        // marker is tapped.
        onMarkerClickListener = listener;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListeners.add(listener);
    }

    /** A tap on the MapView: listeners in order until one consumes it. */
    void onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener l : new ArrayList<>(onMapClickListeners)) {
            if (l.onMapClick(latLng)) return;
        }
    }

    void onLongPress(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener l : new ArrayList<>(onMapLongClickListeners)) {
            if (l.onMapLongClick(latLng)) return;
        }
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
