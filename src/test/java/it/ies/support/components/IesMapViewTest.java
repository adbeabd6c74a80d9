/*
 * Builds IesMapView inside Host, an activity implementing the interfaces the view casts its
 * context to, and lays it out at 1000x1000 px. Every featureClicked callback is recorded in
 * clicked. Tests cover the object and line sources the view adds to the map style and the WMS
 * raster tile URLs with their token refresh. They also cover camera moves to features and to the
 * GPS fix, rectangle selection by touch, and the distance helpers.
 */
package it.ies.support.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;

import it.ies.support.Interface.LayerTreeCallback;
import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.IesThemeInfoElement;
import it.ies.support.gps.GPSActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IesMapViewTest {

    /** The host the widget's casts ask for. */
    public static class Host extends Activity implements GPSActivity, IesThemeInfoElement, LayerTreeCallback {
        Location location;
        int layerTreeClicks;
        public Location getCurrentLocation() { return location; }
        public IesThemeInfo getIesThemeInfo() { return null; }
        public void setIesThemeInfo(IesThemeInfo theme) { }
        public void onLayerOptionClicked(String layerTree) { }
        public void onLayerTreeClicked() { layerTreeClicks++; }
        public void onMainLayerTreeChanged(String treeName, boolean isChecked) { }
        public void onSingleLayerTreeChanged(String treeName, boolean isChecked) { }
        public void setLayerTree() { }
        public void resetLayerTree() { }
        public void setLayerTreeProject(String projectName) { }
    }

    /**
     * Field initialisers run once per test instance, so each test gets a fresh Host and an empty
     * clicked list.
     */
    private final Host host = Robolectric.buildActivity(Host.class).setup().get();
    private final List<List<Feature>> clicked = new ArrayList<>();

    /** A 1000x1000 px map on (45, 9) at zoom 14, style loaded. */
    private IesMapView map(boolean wms, String token, String... layers) {
        // The wms-URL test shows where these arguments land: the base URL, "/prj/" with "p.qgs",
        // and "AUTH" all appear in each tile URL, and each listed layer gets its own raster
        // source. The layer list is copied into a mutable list.
        IesMapView view = new IesMapView(host, token, "AUTH", new ArrayList<>(Arrays.asList(layers)), wms, "/prj/",
                "p.qgs", "http://127.0.0.1:8080", new ArrayList<>(Arrays.asList(new LatLng(45, 9), new LatLng(45.01, 9.01))),
                new CameraPosition.Builder().target(new LatLng(45, 9)).build(), 14, "");
        // A real size is needed: line() converts screen pixels through the map's projection, and
        // the rectangle test touches at pixel positions. Idling afterwards lets the style finish
        // loading.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Only featureClicked is recorded; the other callbacks are ignored.
        view.setOnMapViewListener(new IesMapView.OnMapViewListener() {
            public void onMapLoaded() { }
            public void onMapClicked(LatLng point) { }
            public void onMapUpdated(MotionEvent e) { }
            public void onMapTouched(MotionEvent e) { }
            public void onStyleChanged(String newStyle) { }
            public void featureClicked(List<Feature> feature) { clicked.add(feature); }
        });
        return view;
    }

    /**
     * Converts the screen points (from, from) and (to, to) through the projection into a red
     * two-point LineString. With 400 and 600 it crosses the middle of the 1000 px view diagonally,
     * close to the centre at (45, 9).
     */
    private static Feature line(MapboxMap map, float from, float to) {
        LatLng a = map.getProjection().fromScreenLocation(new PointF(from, from));
        LatLng b = map.getProjection().fromScreenLocation(new PointF(to, to));
        Feature f = Feature.fromGeometry(LineString.fromLngLats(Arrays.asList(
                Point.fromLngLat(a.getLongitude(), a.getLatitude()), Point.fromLngLat(b.getLongitude(), b.getLatitude()))));
        f.addStringProperty("color", "#FF0000");
        return f;
    }

    @Test
    public void objectListAndLinesBecomeFeaturesOfTheStyle() {
        IesMapView view = map(false, "T");
        List<Feature> objects = Arrays.asList(Feature.fromGeometry(Point.fromLngLat(9, 45)));
        List<Feature> lines = Arrays.asList(line(view.getMapBox(), 400, 600));
        view.setObjectList(objects);
        view.drawLines(lines, 1);

        Style style = view.getMapBox().getStyle();
        // querySourceFeatures(null) returns every feature of a source, so equality means the lists
        // reached the style unchanged; the line source is looked up through the "line-layer"
        // layer.
        assertEquals(objects, style.<GeoJsonSource>getSourceAs(view.getObiettiviSourceId()).querySourceFeatures(null));
        assertEquals(lines, style.<GeoJsonSource>getSourceAs(style.getLayer("line-layer").getSourceId()).querySourceFeatures(null));
        // a tap on the line reports it
        assertTrue(view.onMapClick(new LatLng(45, 9)));
        // The tapped line arrives as the whole list given to drawLines, in one featureClicked
        // call.
        assertEquals(lines, clicked.get(0));
    }

    @Test
    public void wmsTilesComeFromTheRestPointWithTheToken() {
        IesMapView view = map(true, "T1", "strade");
        // The two %s are the layer name and the token; each layer's source id is "web-map-source"
        // followed by the layer name.
        String url = "http://127.0.0.1:8080/Shared/Map/OWS/?map=/prj/p.qgs&LAYERS=%s&TRANSPARENT=TRUE&DPI=72&SERVICE=WMS"
                + "&VERSION=1.1.1&REQUEST=GetMap&FORMAT=image/png&MDBToken=%s&MDBAuthorization=Basic:AUTH"
                + "&ApplicationName=3wGIS&SRS=EPSG:3857&BBOX={bbox-epsg-3857}&WIDTH=1024&HEIGHT=1024";
        Style style = view.getMapBox().getStyle();
        assertEquals(String.format(url, "strade", "T1"),
                style.<RasterSource>getSourceAs("web-map-sourcestrade").getTileSet().getTiles()[0]);

        // The longer list adds a source for "acque", and the existing "strade" source is rewritten
        // with T2 instead of keeping T1.
        view.updateToken("T2", new ArrayList<>(Arrays.asList("strade", "acque")));
        assertEquals(String.format(url, "acque", "T2"),
                style.<RasterSource>getSourceAs("web-map-sourceacque").getTileSet().getTiles()[0]);
        assertEquals(String.format(url, "strade", "T2"),
                style.<RasterSource>getSourceAs("web-map-sourcestrade").getTileSet().getTiles()[0]);

        // Tapping the layerTree button calls the host's onLayerTreeClicked exactly once.
        view.findViewById(R.id.layerTree).performClick();
        assertEquals(1, host.layerTreeClicks);
    }

    @Test
    public void centresOnFeaturesCappingTheZoomAndOnTheGpsPosition() throws InterruptedException {
        IesMapView view = map(false, "T");
        // The points span 9.0001 to 9.0003 and 45 to 45.0002, so their bounding box centres on
        // (45.0001, 9.0002).
        view.setObjectList(Arrays.asList(Feature.fromGeometry(Point.fromLngLat(9.0001, 45)),
                Feature.fromGeometry(Point.fromLngLat(9.0003, 45.0002))));
        view.findViewById(R.id.bounding_box).performClick();
        CameraPosition camera = view.getMapBox().getCameraPosition();
        assertEquals(45.0001, camera.target.getLatitude(), 1e-6);
        assertEquals(9.0002, camera.target.getLongitude(), 1e-6);
        // A box this small would need a zoom above 17. The loop gives the camera up to 40 rounds
        // of 50 ms to settle, and the view must end capped at exactly 17.
        for (int i = 0; i < 40 && view.getZoom() > 17; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(17, view.getZoom(), 0);

        host.location = new Location("gps");
        host.location.setLatitude(44);
        host.location.setLongitude(11);
        // With a fix at (44, 11) the centre button moves the camera onto it at zoom 15, whatever
        // the earlier zoom was.
        view.findViewById(R.id.centerImage).performClick();
        camera = view.getMapBox().getCameraPosition();
        assertEquals(44, camera.target.getLatitude(), 1e-9);
        assertEquals(15, camera.zoom, 0);
    }

    @Test
    public void rectangleDrawnAfterLongPressReportsTheLinesInIt() {
        IesMapView view = map(false, "T");
        List<Feature> lines = Arrays.asList(line(view.getMapBox(), 400, 600));
        view.drawLines(lines, 1);
        // In drawing mode, touches on osmMap draw instead of panning. The press at (450, 450) is
        // held for one second of looper time so it counts as long. The moves to (460, 460) and
        // (540, 540) must already show polygon-layer before the finger lifts.
        view.enableMapDrawing("area");

        View mapView = view.findViewById(R.id.osmMap);
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 450, 450, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, 460, 460, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, 540, 540, 0));
        assertTrue(view.getMapBox().getStyle().getLayer("polygon-layer") != null);
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_UP, 540, 540, 0));

        // The rectangle from 450 to 540 covers part of the diagonal line from 400 to 600, so
        // lifting reports that line list once and nothing else.
        assertEquals(Arrays.asList(lines), clicked);
    }

    @Test
    public void distanceInKilometresOrMetres() {
        Point a = Point.fromLngLat(9, 45);
        Point b = Point.fromLngLat(9, 46);
        // One degree of latitude at fixed longitude is about 111.2 km. getDistance gives
        // kilometres; getDistance_Unit gives metres (times 1000) with null, and the same
        // kilometres with "kilometers".
        assertEquals(111.2, IesMapView.getDistance(a, b), 0.1);
        assertEquals(IesMapView.getDistance(a, b) * 1000, IesMapView.getDistance_Unit(a, b, null), 1e-6);
        assertEquals(IesMapView.getDistance(a, b), IesMapView.getDistance_Unit(a, b, "kilometers"), 1e-9);
    }
}
