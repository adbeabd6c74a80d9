/*
 * Wraps a Mapbox MapView in a RelativeLayout with its own control buttons, and draws lines,
 * points, a selection rectangle and optional WMS raster tiles as sources with their layers.
 * loadViews inflates the layout; when the style finishes loading it stores mapboxMap and mapStyle,
 * starts the location component, registers the map listeners and places the camera, and most
 * public methods do nothing until then. Features given to drawLines or setObjectList are kept in
 * featureList for the bounding-box fit. Changing the style drops every runtime layer, so WMS
 * layers are re-added and the host is told through OnMapViewListener.
 */
package it.ies.support.components;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.view.MotionEventCompat;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.OnLocationCameraTransitionListener;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.AttributionDialogManager;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.turf.TurfMeasurement;

import it.ies.support.Interface.LayerTreeCallback;
import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.IesThemeInfoElement;
import it.ies.support.gps.GPSActivity;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineDasharray;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;

/**
 * Location calls here are made without a runtime permission check; the host must have obtained
 * location permission before the map loads. The context must be an Activity that also implements
 * GPSActivity and IesThemeInfoElement, because click handlers cast getContext() to those types and
 * a different context throws ClassCastException on first use.
 */
@SuppressLint("MissingPermission")
public class IesMapView extends RelativeLayout implements MapboxMap.OnMapClickListener, MapboxMap.OnMapLongClickListener,
        MapboxMap.OnCameraMoveListener, OnMapReadyCallback {

    /**
     * Update interval for the location engine request; DEFAULT_MAX_WAIT_TIME is five of these
     * intervals, 5000 ms, the longest batching delay allowed.
     */
    private static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L;
    private static final long DEFAULT_MAX_WAIT_TIME = DEFAULT_INTERVAL_IN_MILLISECONDS * 5;
    /**
     * Values for the tipoLayer argument of drawLines; each selects a fixed pair of layer and
     * source ids and a line style. Any other value leaves both ids empty.
     */
    private static final int TRONCHI_BASE = 1;
    private static final int TRONCHI_FILTRATI = 2;
    private static final int TRONCHI_DA_ESITARE = 3;
    private final Context ctx;
    private List<Feature> featureList;
    /**
     * Static, so the layer list, token, authorization and WMS flag are shared by every instance;
     * the full constructor overwrites them for all views in the process.
     */
    private static ArrayList<String> layersList = new ArrayList<>();
    private static String mdbToken;
    private static String mdbAuthorization;
    private static boolean setWMS = false;
    /**
     * Last fix delivered by the location engine callback; centerOnCurrentLocation and the compass
     * button prefer it to the location held by the GPSActivity host.
     */
    public Location latestGettedLocation;
    private OnMapViewListener mListener;
    /**
     * Set to true whenever the user or a zoom/fit action moves the camera by hand, and back to
     * false when the view recenters on the GPS position or starts compass or north tracking.
     */
    public boolean Navigazione = false;
    private MapboxMap mapboxMap;
    private LocationEngine locationEngine;
    private TextView currentMapZoom;
    private TextView currentMapZoomIcon;
    private TextView currentMapAccuracy;
    private TextView currentMapAccuracyIcon;
    private RelativeLayout currentInfoButton;
    private TextView currentMapPosition;
    private LocationComponent locationComponent;
    /**
     * Whether compass tracking is on; toggled by the compass button, cleared by a drag or the
     * north button, and reapplied by startMapPosition.
     */
    private boolean Bearing;
    private GradientDrawable background_interroga_singolo;
    private ImageView ic_icon_interroga_singolo;
    /**
     * State of the single-query toggle button, read by the host through isInterrogaActive.
     */
    private boolean Interroga = false;

    /**
     * Each WMS layer and source id is this prefix followed by the WMS layer name, so every
     * requested layer gets its own pair.
     */
    private static final String WEB_MAP_LAYER_ID = "web-map-layer";
    private static final String WEB_MAP_SOURCE_ID = "web-map-source";
    private static final String LINE_LAYER_ID = "line-layer";
    private static final String LINE_SOURCE_ID = "line-source";
    private static final String LINE_EDIT_LAYER_ID = "line-edit-layer";
    private static final String LINE_EDIT_SOURCE_ID = "line-edit-source";
    private static final String LINE_FILTERED_LAYER_ID = "line-filtered-layer";
    private static final String LINE_FILTERED_SOURCE_ID = "line-filtered-source";
    private static final String POLYGON_SOURCE_ID = "polygon-source";
    private static final String POLYGON_LAYER_ID = "polygon-layer";
    /**
     * Source id shared with the host: setObjectList fills it, and the host adds the point and
     * count layers on top of it using the getters below.
     */
    private static final String OBIETTIVI_SOURCE_ID = "map-info";
    private static final String OBIETTIVI_POINT_LAYER_ID = "points";
    private static final String OBIETTIVI_COUNT_LAYER_ID = "count";

    /**
     * Style URI loaded on start and by switchLayer; the full constructor and the base-map dialog
     * replace it.
     */
    private String currenMapsLayer = "mapbox://styles/mapbox/streets-v11";
    private Style mapStyle;
    /**
     * When false, camera moves stop refreshing the latitude/longitude footer text, while the scale
     * text keeps updating.
     */
    private boolean enablePosUpdate = true;
    /**
     * Created with the field initialisers, so it holds this view from construction on.
     */
    private LocationChangeListeningActivityLocationCallback callback = new LocationChangeListeningActivityLocationCallback(
            this);
    private LayoutInflater mInflater;
    private MapView mapView;
    /**
     * Geographic corner where a rectangle drag starts; set by onMapLongClick and cleared when the
     * drag ends over the line layer.
     */
    private Point startPolygonPoint = null;
    /**
     * Screen coordinates where the rectangle drag starts, captured on the first touch event after
     * a long click; NaN until then.
     */
    private float startMotionPointX = Float.NaN;
    private float startMotionPointY = Float.NaN;
    /**
     * Set by a long click and consumed by the next touch event, which records that event's
     * position as the drag start.
     */
    private boolean longClick = false;
    /**
     * True only in "area" drawing mode; the custom touch listener ignores events otherwise.
     */
    private boolean enableEditArea = false;
    /**
     * Static, so the choice of the built-in location engine made by reStartPosition applies to
     * every view created afterwards.
     */
    private static boolean defaultEngine = true;
    /**
     * One-shot start target set through setFeatureCenter; read and cleared only in the first
     * style-loaded callback.
     */
    private LatLng centerOnFeatures = null;
    /**
     * Corners used by the bounding-box fit when WMS is on. It starts as an empty list, not null,
     * so centerOnCurrentLocation takes the fit branch unless a caller passed null.
     */
    private List<LatLng> boundingBox = new ArrayList<>();
    private boolean enableLayerTree = false;
    /**
     * Start zoom from the full constructor; applied only together with centerTo and only when
     * greater than zero, then reset to -1.
     */
    private double zoomTo = -1;
    /**
     * One-shot start camera; when set it wins over centerOnFeatures and the GPS position.
     */
    private CameraPosition centerTo;

    /* layer opzionali */
    private String qgisFolder; // path progetto su MDB
    private String qgisName; // nome progetto su MDB
    private String restPoint; // MDB
    private ImageView NordImage;
    private LayerTreeCallback layerTreeCallback;

    /**
     * The three standard constructors leave WMS and the layer tree off and use the default street
     * style.
     */
    public IesMapView(Context context) {
        super(context);
        this.ctx = context;
        mInflater = LayoutInflater.from(context);
        loadViews();
    }

    public IesMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.ctx = context;
        mInflater = LayoutInflater.from(context);
        loadViews();
    }

    public IesMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.ctx = context;
        mInflater = LayoutInflater.from(context);
        loadViews();
    }

    /**
     * Costruttore
     */
    public IesMapView(Context context, String mdb_token, String mdb_auth, ArrayList<String> layers, boolean getWMS,
            String qgis_path, String qgis_name, String rest_point, List<LatLng> boundingBox, CameraPosition cameraPosition,
            double zoom, String layer) {
        // Used when the map must show WMS layers and the layer-tree button; the context must also
        // implement LayerTreeCallback.
        super(context);
        this.ctx = context;
        // Cast once here, so a context without LayerTreeCallback fails at construction rather than
        // on the first tap on the layer-tree button.
        layerTreeCallback = (LayerTreeCallback) context;
        mInflater = LayoutInflater.from(context);
        mdbToken = mdb_token;
        mdbAuthorization = mdb_auth;
        // Stores into the static fields, replacing the values of any view created earlier.
        layersList = layers; // lista di layer da interrogare su MDB
        setWMS = getWMS; // flag su utilizzo mappa MDB
        qgisFolder = qgis_path; // path progetto MDB
        qgisName = qgis_name; // nome progetto MDB
        restPoint = rest_point; // indirizzo punto di accesso MDB
        // Kept by reference, and with WMS on it is the only source of points for the bounding-box
        // fit.
        this.boundingBox = boundingBox;
        centerTo = cameraPosition;
        zoomTo = zoom;
        enableLayerTree = true;
        // layer must not be null; an empty string keeps the default street style.
        if (!layer.isEmpty()) currenMapsLayer = layer;
        loadViews();
    }

    /**
     * metodo di set per listener sui marker cliccati
     */
    public void setOnMarkerClickListener(MapboxMap.OnMarkerClickListener listener) {
        // Before the style has loaded mapboxMap is null, so a listener set too early is dropped
        // and must be set again later.
        if (mapboxMap != null)
            mapboxMap.setOnMarkerClickListener(listener);
    }

    /**
     * metodo get dello zoom attuale della mappa
     */
    public double getZoom() {
        // Returns 0 before the map is ready, which is also a valid Mapbox zoom, so callers cannot
        // tell the two apart.
        if (mapboxMap != null) {
            CameraPosition position = mapboxMap.getCameraPosition();
            return position.zoom;
        }

        return 0;
    }

    /**
     * Restituisce la distanza tra il punto A ed il punto B in m o km
     */
    public static double getDistance_Unit(Point start, Point end, String Unit) {

        // Any unit string other than "kilometers", including null, gives a result in metres.
        if ("kilometers".equals(Unit)) {
            return TurfMeasurement.distance(start, end, "kilometers");
        } else {
            return TurfMeasurement.distance(start, end, "metres");
        }
    }

    /**
     * Restituisce la distanza tra il punto A ed il punto B in km
     */
    public static double getDistance(Point start, Point end) {
        return TurfMeasurement.distance(start, end, "kilometers");
    }

    /**
     * Centra la mappa sugli oggetti o sul bounding box WMS
     */
    private void centerOnPoints() {
        // Does nothing before the style has loaded.
        if (mapboxMap == null) {
            return;
        }

        // Without WMS the fit needs features from drawLines or setObjectList; with WMS it uses the
        // bounding box instead.
        if (!setWMS) {
            if (featureList == null) {
                Toast.makeText(getContext(), "Non sono presenti punti validi da centrare", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The fit counts as a manual camera move, so Navigazione is set before moving the camera.
        Navigazione = true;
        IesToast.ShowIesToast(getContext(), "Centra su oggetti", Toast.LENGTH_SHORT).show();

        List<LatLng> latLngList = new ArrayList<LatLng>();

        // With WMS the bounding box is used as is and featureList is ignored.
        if (setWMS) {
            for (int i = 0; i < boundingBox.size(); i++) {
                latLngList.add(boundingBox.get(i));
            }
        } else {
            for (Feature ele : featureList) {
                // Each line contributes only its first vertex, so long lines can extend past the
                // fitted bounds; polygons and other geometries add nothing.
                if (ele.geometry() instanceof LineString) {
                    // GeoJSON coordinates are ordered longitude, latitude, hence index 1 for
                    // latitude and 0 for longitude in the LatLng.
                    Point point = ((LineString) ele.geometry()).coordinates().get(0);
                    List<Double> coord = point.coordinates();
                    LatLng latLng = new LatLng(coord.get(1), coord.get(0));

                    latLngList.add(latLng);
                }
                if (ele.geometry() instanceof Point) {
                    Point point = (Point) ele.geometry();
                    List<Double> coord = point.coordinates();
                    LatLng latLng = new LatLng(coord.get(1), coord.get(0));

                    latLngList.add(latLng);
                }
            }
        }

        // An empty list, for example features that are all polygons, ends in the "no valid points"
        // toast.
        if (latLngList.size() > 0) {
            // A single point is added twice so the bounds built from the list always get two
            // entries; they collapse to a single spot and the camera zooms as far as the padding
            // allows, which the delayed zoom check then limits.
            if (latLngList.size() < 2) {
                latLngList.add(latLngList.get(0));
            }

            // Bounds cover all collected points; the camera eases to them over 200 ms with 50 px
            // padding on each side.
            LatLngBounds southBounds = new LatLngBounds.Builder().includes(latLngList).build();
            mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(southBounds, 50), 200);

            // controlla zoom massimo a livello 17 post centramento su bounding box
            setTimeout(() -> {
                // Runs 50 ms after the 200 ms ease should have finished, so the zoom read is the
                // final one; a fit around one point, for example, is pulled back to zoom 17.
                // onMapUpdated here is called on the worker thread started by setTimeout.
                checkMinZomm();
                if (mListener != null) {
                    mListener.onMapUpdated(null);
                }
            }, 250);

        } else {
            Toast.makeText(getContext(), "Non sono presenti punti validi da centrare", Toast.LENGTH_SHORT).show();
        }
    }

    // ritardata l'esecuzione di un metodo
    public static void setTimeout(Runnable runnable, int delay) {
        // Starts a new thread per call, sleeps for delay ms and then runs the task on that thread,
        // not the UI thread; exceptions, including an interrupt, are only printed.
        new Thread(() -> {
            try {
                Thread.sleep(delay);
                runnable.run();
            } catch (Exception e) {
                System.err.println(e);
            }
        }).start();
    }

    /**
     * Controlla che lo zoom non sia superiore a 17
     */
    private void checkMinZomm() {
        ((Activity) getContext()).runOnUiThread(() -> {
            // Switches to the UI thread because it is called from setTimeout's worker thread and
            // map calls need the main thread.
            mapView.getMapAsync(mapboxMap -> {
                CameraPosition position = mapboxMap.getCameraPosition();
                // Caps the zoom only downward: 18.3 becomes 17, while 12 is left alone.
                if (position.zoom > 17) {
                    setMapZoom(17);
                }
            });
        });
    }

    /**
     * Centra la mappa sulla posizione fornita
     */
    public void updateMapView(Location location) {
        // A null location is ignored and the listener is not told.
        if (location != null) {
            setMapCenter(location);
            if (mListener != null) {
                mListener.onMapUpdated(null);
            }
        }
    }

    /**
     * Imposta centro mappa a partire da una Location
     */
    public void setMapCenter(Location location) {
        // Only the target is set; the map is fetched through getMapAsync, so the move also waits
        // for the map when called before it is ready.
        CameraPosition position = new CameraPosition.Builder().target(new LatLng(location)).build();
        mapView.getMapAsync(mapboxMap -> {
            mapboxMap.setCameraPosition(position);
        });
    }

    /**
     * Imposta livello di zoom
     */
    public void setMapZoom(double zoom) {
        // Only zoom is set on this position, and it is applied once the map is available.
        CameraPosition position = new CameraPosition.Builder().zoom(zoom).build();
        mapView.getMapAsync(mapboxMap -> {
            mapboxMap.setCameraPosition(position);
        });
    }

    /**
     * Imposta centro mappa a partire da GeoPoint
     */
    public void setMapCenter(GeoPoint geoPoint) {
        // Converts an osmdroid GeoPoint to a Mapbox LatLng; unlike the other overloads it also
        // notifies the listener, possibly before the asynchronous move has run.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())).build();
        mapView.getMapAsync(mapboxMap -> {
            mapboxMap.setCameraPosition(position);
        });

        if (mListener != null) {
            mListener.onMapUpdated(null);
        }
    }

    /**
     * Imposta centro mappa ad un LatLng
     */
    public void setMapCenter(LatLng position) {
        // Moves the target without notifying the listener.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(position).build();
        mapView.getMapAsync(mapboxMap -> {
            mapboxMap.setCameraPosition(cameraPosition);
        });
    }

    /**
     * Imposta centro mappa ad una CameraPosition
     */
    public void setMapCenter(CameraPosition position) {
        // Applies the whole position, including any zoom, bearing and tilt it holds.
        mapView.getMapAsync(mapboxMap -> {
            mapboxMap.setCameraPosition(position);
        });
    }

    /**
     * Has effect only if called before the first style load, which reads and clears the value.
     */
    public void setFeatureCenter(LatLng centerOnFeatures) {
        this.centerOnFeatures = centerOnFeatures;
    }

    /**
     * Register di un onTouchEVent
     */
    private OnTouchListener customOnTouchListener = new OnTouchListener() {

        // Handles drags in "area" mode: a long click fixes one corner, moves redraw a rectangle to
        // the finger, and lifting the finger queries the line layer inside it.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returns false in every early exit so the map keeps handling the event itself.
            if (mapStyle == null) {
                return false;
            }

            if (!enableEditArea) {
                return false;
            }

            // Without a long click first there is no corner, so plain touches pass through.
            if (startPolygonPoint == null) {
                return false;
            }

            // The first event after the long click fixes the screen start of the rectangle used
            // for the feature query on release.
            if (longClick) {
                startMotionPointX = event.getX();
                startMotionPointY = event.getY();

                longClick = false;
            }

            // The current finger position is converted to map coordinates for the polygon corners.
            LatLng currPoint = mapboxMap.getProjection().fromScreenLocation(new PointF(event.getX(), event.getY()));
            Point currPointPoint = Point.fromLngLat(currPoint.getLongitude(), currPoint.getLatitude());

            // On release the rectangle from the recorded start to the release point is queried;
            // all other actions redraw the rectangle.
            if (event.getAction() == MotionEvent.ACTION_UP && startPolygonPoint != null) {
                // Assumes the drag went right and down; a drag in another direction gives left >
                // right or top > bottom.
                RectF rectF = new RectF(startMotionPointX, startMotionPointY, event.getX(), event.getY());

                // Without the line layer nothing is queried and startPolygonPoint stays set, so
                // the next touch continues from the same corner.
                if (mapStyle.getLayer(LINE_LAYER_ID) != null) {
                    List<Feature> features = mapboxMap.queryRenderedFeatures(rectF, LINE_LAYER_ID);
                    // Cleared before checking results, so a new long click is needed for the next
                    // rectangle even when nothing was hit.
                    startPolygonPoint = null;

                    // Only a non-empty hit is reported and consumed; an empty one falls through to
                    // return false.
                    if (features.size() > 0) {
                        if (mListener != null) {
                            mListener.featureClicked(features);
                        }

                        return true;
                    }

                }

            } else {
                // Corners go start, same longitude at current latitude, current, current longitude
                // at start latitude; with start (10, 45) and finger (11, 44) the ring is (10,45),
                // (10,44), (11,44), (11,45).
                List<Point> allPoint = new ArrayList<>();
                allPoint.add(startPolygonPoint);
                allPoint.add(Point.fromLngLat(startPolygonPoint.longitude(), currPoint.getLatitude()));
                allPoint.add(currPointPoint);
                allPoint.add(Point.fromLngLat(currPoint.getLongitude(), startPolygonPoint.latitude()));
                FeatureCollection featureCollection = FeatureCollection.fromFeatures(new Feature[] {
                        Feature.fromGeometry(Polygon.fromLngLats(Collections.singletonList(allPoint)))
                });

                // The source and fill layer are created on the first move and only updated
                // afterwards; enableMapMovement removes both.
                if (mapStyle.getSource(POLYGON_SOURCE_ID) == null) {
                    mapStyle.addSource(new GeoJsonSource(POLYGON_SOURCE_ID, featureCollection));

                    // The fill colour is borrowed from the default text colour of the
                    // secondActionIcon view so it follows the layout's theme; that view must exist
                    // in the inflated layout.
                    TextView txt = findViewById(R.id.secondActionIcon);
                    ColorStateList colors = txt.getTextColors();

                    mapStyle.addLayer(new FillLayer(POLYGON_LAYER_ID, POLYGON_SOURCE_ID).withProperties(
                            fillOpacity(0.5f),
                            fillColor(colors.getDefaultColor())
                    ));
                } else {
                    // getSourceAs may return null if the source was removed meanwhile; the update
                    // is then skipped.
                    GeoJsonSource source = (GeoJsonSource) mapStyle.getSourceAs(POLYGON_SOURCE_ID);
                    if (source != null) {
                        source.setGeoJson(featureCollection);
                    }
                }

                // Moves are consumed so the map does not pan while the rectangle is drawn.
                return true;
            }

            return false;
        }
    };

    /**
     * Shared by all constructors; inflates the layout, wires every button, and starts an
     * asynchronous map load whose callback finishes the setup.
     */
    private void loadViews() {
        // The Mapbox instance must be initialised with the access token before the layout
        // containing the MapView is inflated.
        Mapbox.getInstance(getContext(), getResources().getString(R.string.mapbox_access_token));
        // Inflate view
        mInflater.inflate(R.layout.ies_map_view, this);

        // Footer views start hidden; enableFooter shows them.
        currentMapZoom = findViewById(R.id.currentMapZoom);
        currentMapZoom.setText("");
        currentMapZoomIcon = findViewById(R.id.currentMapZoomIcon);
        currentMapZoom.setVisibility(GONE);
        currentMapZoomIcon.setVisibility(GONE);

        currentMapAccuracy = findViewById(R.id.currentMapAccuracy);
        currentMapAccuracy.setText("");
        currentMapAccuracyIcon = findViewById(R.id.currentMapAccuracyIcon);
        currentMapAccuracy.setVisibility(GONE);
        currentMapAccuracyIcon.setVisibility(GONE);

        currentInfoButton = findViewById(R.id.infoMappa);

        currentMapPosition = findViewById(R.id.currentMapPosition);
        currentMapPosition.setText("");

        // The layout's osmMap id holds a Mapbox MapView.
        mapView = findViewById(R.id.osmMap);
        // All map setup waits for both the map and its style, since sources, layers and the
        // location component need a loaded style.
        mapView.getMapAsync(mapboxMap -> mapboxMap.setStyle(currenMapsLayer, style -> {
            // mapStyle and mapboxMap are assigned first because every method called below checks
            // them.
            mapStyle = style;
            this.mapboxMap = mapboxMap;
            // Uses the static defaultEngine, so an earlier reStartPosition call decides whether
            // the built-in engine is used.
            startMapPosition(defaultEngine);
            if (mListener != null) {
                mListener.onMapLoaded();
            }

            // This view is registered as click, camera and long-click listener only after the
            // style loads, so earlier events are not seen.
            this.mapboxMap.addOnMapClickListener(this);
            this.mapboxMap.addOnCameraMoveListener(this);
            this.mapboxMap.addOnMapLongClickListener(this);

            // Replaces the attribution dialog manager with one whose click only logs.
            AttributionDialogManager attrManager = new myAttributionDialogManager(getContext(), this.mapboxMap);
            this.mapboxMap.getUiSettings().setAttributionDialogManager(attrManager);

            // centra mappa sull'ultima posizione se selezionati gli oggetti da mappare
            updateCurrentCameraPosition();
            // Start position priority: centerTo with optional zoomTo, then centerOnFeatures, then
            // the GPS position or the bounding box fit; the values used are cleared.
            if (centerTo != null) {
                setMapCenter(centerTo);
                centerTo = null;

                if (zoomTo > 0) {
                    setMapZoom(zoomTo);
                    zoomTo = -1;
                }
            } else {
                if (centerOnFeatures != null) {
                    setMapCenter(centerOnFeatures);
                    centerOnFeatures = null;
                } else {
                    centerOnCurrentLocation();
                }
            }

            // WMS layers are added last, after the base style exists.
            if (setWMS) {
                addWMS(null);
            }

        }));

        // The layer-tree button is shown only by the full constructor, which also sets
        // layerTreeCallback.
        if (enableLayerTree) {
            ImageView layerTree = (ImageView) findViewById(R.id.layerTree);
            layerTree.setVisibility(VISIBLE);
            layerTree.setOnClickListener(view -> {
                layerTreeCallback.onLayerTreeClicked();
            });
        }

        // Each control button's background is a GradientDrawable in the layout; the casts here
        // fail if a background is changed to another drawable type.
        ImageView layerImage = (ImageView) findViewById(R.id.layerImage);
        layerImage.setOnClickListener(view -> {
            selectMapLayer();
        });
        GradientDrawable layerImageBack = (GradientDrawable) layerImage.getBackground();
        layerImageBack.setColor(Color.WHITE);

        // Fits the camera to features or, with WMS, to the bounding box.
        ImageView view_bounding_box = (ImageView) findViewById(R.id.bounding_box);
        view_bounding_box.setOnClickListener(view -> {
            centerOnPoints();
        });
        GradientDrawable background_bounding_box = (GradientDrawable) view_bounding_box.getBackground();
        background_bounding_box.setColor(Color.WHITE);

        // Recentering leaves manual navigation and resets zoom to 15.
        ImageView centerImage = (ImageView) findViewById(R.id.centerImage);
        // centerOnCurrentLocation is immediately followed by a zoom to 15, so the GPS centre
        // always ends at that zoom.
        centerImage.setOnClickListener(view -> {
            Navigazione = false;
            centerOnCurrentLocation();
            setMapZoom(15);
        });
        GradientDrawable centerImageBack = (GradientDrawable) centerImage.getBackground();
        centerImageBack.setColor(Color.WHITE);

        // Button per orientamento bussola
        ImageView ic_icon_orientamento_bussola = (ImageView) findViewById(R.id.BearingImage);
        // Background colour and icon tint together show whether compass tracking is on.
        GradientDrawable background_BearingImage = (GradientDrawable) ic_icon_orientamento_bussola.getBackground();
        background_BearingImage.setColor(Color.WHITE);
        // Toggles compass tracking; without any known location it only shows a toast and leaves
        // the state unchanged.
        ic_icon_orientamento_bussola.setOnClickListener(view -> {
            // Checks both the engine's latest fix and the GPSActivity host's location; either one
            // is enough.
            if (latestGettedLocation == null && ((GPSActivity) getContext()).getCurrentLocation() == null) {
                IesToast.ShowIesToast(getContext(),
                        ctx.getString(R.string.OperazioneNonDisponibile_NoGPS),
                        Toast.LENGTH_SHORT).show();
            } else {
                // TRACKING_COMPASS makes the camera follow position and heading; turning it off
                // sets mode NONE, which also eases tilt back to 0.
                Bearing = !Bearing;
                if (Bearing) {
                    setCameraTrackingMode(CameraMode.TRACKING_COMPASS);
                } else {
                    setCameraTrackingMode(CameraMode.NONE);
                }
                if (!Bearing) { // se disattivo
                    // LightingColorFilter computes colour × multiply + add; with a black multiply
                    // the icon becomes exactly the add colour, black here when off and white below
                    // when on.
                    ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.BLACK);
                    ic_icon_orientamento_bussola.setColorFilter(filter);
                    background_BearingImage.setColor(Color.WHITE);
                    IesToast.ShowIesToast(getContext(), "Autopan disabilitato", Toast.LENGTH_SHORT).show();

                } else { // se attivo
                    // White icon on the dark gray background marks tracking as active.
                    ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.WHITE);
                    ic_icon_orientamento_bussola.setColorFilter(filter);
                    background_BearingImage.setColor(getResources().getColor(R.color.IesDarkGray));
                    IesToast.ShowIesToast(getContext(), "Autopan abilitato", Toast.LENGTH_SHORT).show();

                }
                Navigazione = false;
            }
        });
        // Initial tint matches the "off" state, since Bearing starts false.
        ic_icon_orientamento_bussola.setColorFilter(new LightingColorFilter(Color.BLACK, Color.BLACK)); // colore
                                                                                                        // iniziale
                                                                                                        // icona

        NordImage = (ImageView) findViewById(R.id.NordImage);
        // Resets the compass button look first, even when no location is available and the handler
        // then returns.
        NordImage.setOnClickListener(view -> {
            ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.BLACK);
            ic_icon_orientamento_bussola.setColorFilter(filter);
            background_BearingImage.setColor(Color.WHITE);
            // Only the GPSActivity location is checked here, not latestGettedLocation.
            if (((GPSActivity) getContext()).getCurrentLocation() == null) {
                return;
            }
            Bearing = false;
            Navigazione = false;
            // TRACKING_GPS_NORTH follows the position with north up; the explicit position with
            // bearing 0 rotates the camera north at once.
            setCameraTrackingMode(CameraMode.TRACKING_GPS_NORTH);
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(((GPSActivity) getContext()).getCurrentLocation().getLatitude(),
                            ((GPSActivity) getContext()).getCurrentLocation().getLongitude())) // Sets the new camera
                                                                                               // position
                    .bearing(0) // Rotate the camera
                    .build(); // Creates a CameraPosition from the builder
            mapboxMap.setCameraPosition(position);
        });
        GradientDrawable NordImageBack = (GradientDrawable) NordImage.getBackground();
        NordImageBack.setColor(Color.WHITE);

        // Zoom buttons step one level relative to the current zoom, for example 14.6 to 15.6 or
        // 13.6.
        ImageView zoomPlusImage = (ImageView) findViewById(R.id.zoomPlusImage);
        zoomPlusImage.setOnClickListener(view -> {
            if (mapboxMap == null) {
                return;
            }

            Navigazione = true;
            // mapboxMap is read directly here, so the click is ignored until the style has loaded.
            setMapZoom(mapboxMap.getCameraPosition().zoom + 1);

            if (mListener != null) {
                mListener.onMapUpdated(null);
            }
        });

        GradientDrawable zoomPlusImageBack = (GradientDrawable) zoomPlusImage.getBackground();
        zoomPlusImageBack.setColor(Color.WHITE);

        ImageView zoomMinusImage = (ImageView) findViewById(R.id.zoomMinusImage);
        zoomMinusImage.setOnClickListener(view -> {
            if (mapboxMap == null) {
                return;
            }

            Navigazione = true;
            // No lower bound is applied here; the map enforces its own minimum zoom.
            setMapZoom(mapboxMap.getCameraPosition().zoom - 1);

            if (mListener != null) {
                mListener.onMapUpdated(null);
            }
        });

        GradientDrawable zoomMinusImageBack = (GradientDrawable) zoomMinusImage.getBackground();
        zoomMinusImageBack.setColor(Color.WHITE);

        // Default touch handling: any drag cancels tracking, and double taps go to the listener
        // instead of zooming.
        mapView.setVisibility(VISIBLE);
        // enableMapMovement and enableMapDrawing replace this listener, after which its drag and
        // double-tap handling no longer runs.
        mapView.setOnTouchListener(new OnTouchListener() {

            // Created with the listener, so it is never null inside onTouch.
            private GestureDetector gestureDetector = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent e) { // evita eventi normali come zoommare la mappa con
                                                                    // 2 tocchi successivi sullo schermo per doppio tap
                            if (mListener != null) {
                                mListener.onMapUpdated(e);
                            }
                            return true;
                        }
                    });

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every touch marks the camera as user-driven.
                Navigazione = true;

                // Only ACTION_MOVE drops compass tracking; simple taps leave it on.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_MOVE) {
                    ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.BLACK);
                    ic_icon_orientamento_bussola.setColorFilter(filter);
                    background_BearingImage.setColor(Color.WHITE);
                    Bearing = false;
                    Navigazione = true;
                    // Tracking is switched off only when a mode is active, avoiding a needless
                    // camera transition on every move event.
                    if (locationComponent != null && locationComponent.getCameraMode() != CameraMode.NONE) {
                        setCameraTrackingMode(CameraMode.NONE);
                    }
                }

                // passa alla mappa la gestione del touch
                if (gestureDetector != null) {

                    // onMapTouched is sent with a null event for every touch.
                    if (mListener != null) {
                        mListener.onMapTouched(null);
                    }

                    // The detector returns true for a handled double tap, which consumes it so the
                    // map does not zoom; for other events it normally returns false and the map
                    // handles them.
                    return gestureDetector.onTouchEvent(event);
                } else {

                    if (mListener != null) {
                        mListener.onMapUpdated(null);
                    }
                }

                // ritorna il comando al listener
                return false;
            }

        });

        // The query toggle is wired here; its state is kept in Interroga.
        ic_icon_interroga_singolo = (ImageView) findViewById(R.id.interroga_singolo);
        background_interroga_singolo = (GradientDrawable) ic_icon_interroga_singolo.getBackground();
        background_interroga_singolo.setColor(Color.WHITE);
        // Each tap flips the query mode and updates the button colours.
        ic_icon_interroga_singolo.setOnClickListener(v -> {
            setResetInterroga();
        });

    }

    // Metodo per impostare il bottone interroga o resettarlo
    public void setResetInterroga() {
        // Flips the state first, then paints: white background and black icon when off, dark gray
        // background and white icon when on.
        Interroga = !Interroga;
        if (!Interroga) {
            ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.BLACK);
            ic_icon_interroga_singolo.setColorFilter(filter);
            background_interroga_singolo.setColor(Color.WHITE);

        } else {
            // Same colour scheme as the compass button, via the LightingColorFilter add colour.
            ColorFilter filter = new LightingColorFilter(Color.BLACK, Color.WHITE);
            ic_icon_interroga_singolo.setColorFilter(filter);
            background_interroga_singolo.setColor(getResources().getColor(R.color.IesDarkGray));

        }
    }

    /**
     * Read by the host to decide what a map tap should do.
     */
    public boolean isInterrogaActive() {
        return Interroga;
    }

    // imposta la dimensione massima della cache ambientale della mappa
    private void loadCacheInfo() {
        // Limits the ambient tile cache to 50,000,000 bytes; success and error callbacks do
        // nothing.
        OfflineManager offlineManager = OfflineManager.getInstance(ctx);

        offlineManager.setMaximumAmbientCacheSize(50000000L, new OfflineManager.FileSourceCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Centres on the latest known position; with none it falls back to the bounding-box fit.
     */
    private void centerOnCurrentLocation() {
        // With neither the engine fix nor the GPSActivity location available, no camera move
        // happens here.
        if (latestGettedLocation == null && ((GPSActivity) getContext()).getCurrentLocation() == null) {
            // se è presente un bounding box centra sugli oggetti
            if (boundingBox != null) {
                // centerOnPoints shows its own toast when there is nothing to fit.
                centerOnPoints();
            } else {
                IesToast.ShowIesToast(getContext(), ctx.getString(R.string.OperazioneNonDisponibile_NoGPS), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            // The engine's last fix is preferred over the GPSActivity location.
            if (latestGettedLocation != null) {
                updateMapView(latestGettedLocation);
            } else {
                updateMapView(((GPSActivity) getContext()).getCurrentLocation());
            }

            // updateMapView already notifies the listener, so onMapUpdated fires twice on this
            // path.
            IesToast.ShowIesToast(getContext(), "Centra su posizione GPS", Toast.LENGTH_SHORT).show();

            if (mListener != null) {
                mListener.onMapUpdated(null);
            }
        }
    }

    /**
     * Shows a dialog of base-map names; the chosen name is mapped to a Mapbox style URI and the
     * style reloaded.
     */
    private void selectMapLayer() {

        // The context must implement IesThemeInfoElement, which supplies the dialog theme and
        // divider styling.
        IesThemeInfo iesThemeInfo = ((IesThemeInfoElement) getContext()).getIesThemeInfo();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),
                iesThemeInfo.getDialogTheme());

        builder.setTitle("Seleziona sfondo");

        // Labels are matched by text in the switch below, so a renamed label must be renamed in
        // both places.
        List<String> arrayList = new ArrayList<>();
        arrayList.add("Stradale");
        arrayList.add("Scura");
        arrayList.add("Light");
        arrayList.add("Outdoor");
        arrayList.add("Satellitare");
        arrayList.add("Satellitare Stradale");
        arrayList.add("Traffico");
        arrayList.add("Traffico Scura");

        // which is the index into arrayList, so the label is looked up from the same list the
        // dialog shows.
        builder.setItems(arrayList.toArray(new String[0]), (dialog, which) -> {

            String selected = arrayList.get(which);
            // A label with no matching case keeps the current URI, and switchLayer reloads the
            // same style.
            switch (selected) {

                case "Scura":
                    currenMapsLayer = "mapbox://styles/mapbox/dark-v10";
                    break;
                case "Light":
                    currenMapsLayer = "mapbox://styles/mapbox/light-v10";
                    break;
                case "Outdoor":
                    currenMapsLayer = "mapbox://styles/mapbox/outdoors-v11";
                    break;
                case "Satellitare":
                    currenMapsLayer = "mapbox://styles/mapbox/satellite-v9";
                    break;
                case "Stradale":
                    currenMapsLayer = "mapbox://styles/mapbox/streets-v11";
                    break;
                case "Satellitare Stradale":
                    currenMapsLayer = "mapbox://styles/mapbox/satellite-streets-v11";
                    break;
                case "Traffico":
                    currenMapsLayer = "mapbox://styles/mapbox/traffic-day-v2";
                    break;
                case "Traffico Scura":
                    currenMapsLayer = "mapbox://styles/mapbox/traffic-night-v2";
                    break;

            }

            // Reloads even when the chosen style equals the current one.
            switchLayer();
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // The divider is styled after show(), when the dialog's views exist.
        iesThemeInfo.getDialogDivider(dialog, getContext());
    }

    /**
     * Public entry to reload the current style; callers must redraw their own overlays after
     * onStyleChanged.
     */
    public void reloadLayer() { // carica sfondo mappa
        switchLayer();
    }

    /**
     * Does nothing before the first style load.
     */
    private void switchLayer() {
        if (mapboxMap == null) {
            return;
        }

        // Setting a new style removes every runtime source and layer, including lines, points, the
        // selection rectangle and WMS tiles.
        mapboxMap.setStyle(currenMapsLayer, style -> {
            mapStyle = style;

            if (mListener != null) {
                mListener.onStyleChanged(currenMapsLayer);
            }

            // WMS layers are restored here; other overlays are left to the listener's
            // onStyleChanged.
            if (setWMS)
                addWMS(null);
        });
    }

    /**
     * Activates the location component on the current style; reset decides whether Mapbox's own
     * location engine feeds it or positions are pushed through forceLocationUpdate.
     */
    private void startMapPosition(boolean reset) {
        if (mapboxMap == null) {
            return;
        }

        Log.d("IESMAPVIEW", "START LOCATION COMPONENT");

        // Activation needs the loaded style, which is why this runs inside the style-loaded
        // callback.
        locationComponent = mapboxMap.getLocationComponent();
        LocationComponentActivationOptions locationComponentActivationOptions = LocationComponentActivationOptions
                .builder(getContext(), mapStyle)
                .useDefaultLocationEngine(reset)
                .build();
        // Activating again on an already active component, as reStartPosition does, reapplies the
        // options on the same component.
        locationComponent.activateLocationComponent(locationComponentActivationOptions);
        locationComponent.setLocationComponentEnabled(true);

        // Restores the camera mode matching the compass button state.
        if (Bearing) {
            setCameraTrackingMode(CameraMode.TRACKING_COMPASS);
        } else {
            setCameraTrackingMode(CameraMode.NONE);
        }

        // COMPASS render mode draws the puck with a heading indicator.
        locationComponent.setRenderMode(RenderMode.COMPASS);

    }

    /**
     * The choice is stored statically, so it also applies to views created later.
     */
    public void reStartPosition(boolean reset) {
        defaultEngine = reset;
        startMapPosition(defaultEngine);
    }

    /**
     * Does nothing until the location component exists.
     */
    private void setCameraTrackingMode(int TrackingMode) {
        if (locationComponent == null) {
            return;
        }

        // Work after the mode switch runs in the transition callback, once the camera has reached
        // its tracking state.
        locationComponent.setCameraMode(TrackingMode, new OnLocationCameraTransitionListener() {

            @Override
            public void onLocationCameraTransitionFinished(int cameraMode) {
                // Entering any tracking mode zooms to 15 over 750 ms, then tilts 45 degrees;
                // switching to NONE eases tilt back to 0.
                if (TrackingMode != CameraMode.NONE) {
                    locationComponent.zoomWhileTracking(15.0, 750L, new MapboxMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onFinish() {
                            // Tilt is applied only after the zoom finishes; a cancelled zoom
                            // leaves the tilt unchanged.
                            locationComponent.tiltWhileTracking(45.0);
                        }
                    });
                } else {
                    mapboxMap.easeCamera(CameraUpdateFactory.tiltTo(0));
                }
            }

            @Override
            public void onLocationCameraTransitionCanceled(int cameraMode) {
            }

        });
    }

    /**
     * Builds a high-accuracy location request delivering to the shared callback on the main
     * thread.
     */
    private void initLocationEngine() {

        // getBestLocationEngine picks Google Play Services when available, otherwise the Android
        // platform engine.
        locationEngine = LocationEngineProvider.getBestLocationEngine(getContext());

        // Updates every 1000 ms, batched for at most 5000 ms, with high-accuracy priority.
        LocationEngineRequest request = new LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(DEFAULT_MAX_WAIT_TIME).build();

        // The main looper makes callbacks run on the UI thread, where the map can be updated
        // directly.
        locationEngine.requestLocationUpdates(request, callback, Looper.getMainLooper());
        // Also asks for the cached last fix so a position can arrive before the first periodic
        // update.
        locationEngine.getLastLocation(callback);
    }

    /**
     * Setta listener
     */
    public void setOnMapViewListener(OnMapViewListener listener) {
        // Only one listener is kept; a later call replaces it.
        mListener = listener;
    }

    /**
     * Setta oggetti di interesse da mappare
     */
    public void setObjectList(List<Feature> list) {
        // Stored even before the map is ready, so the bounding-box fit can still use it; the map
        // source itself is only written once the style exists.
        featureList = list;

        // mapStyle is not checked separately, so this relies on mapStyle being set whenever
        // mapboxMap is.
        if (mapboxMap != null) {
            // Starts true so that a missing source is simply added below.
            boolean deleted = true;

            // elimino i layer attualmente disegnati
            if (mapStyle.getSource(OBIETTIVI_SOURCE_ID) != null) {
                Log.d("MAPVIEW", "DELETE LINE SOUR");
                // removeSource returns false while a layer still uses the source. Its data is then
                // replaced in place.
                deleted = mapStyle.removeSource(OBIETTIVI_SOURCE_ID);
                if (!deleted) {
                    GeoJsonSource source = (GeoJsonSource) mapStyle.getSourceAs(OBIETTIVI_SOURCE_ID);
                    if (source != null) {
                        source.setGeoJson(FeatureCollection.fromFeatures(list));
                    }
                }
            }

            // Reached when there was no source or it was removed; a fresh source with the new
            // features is added.
            if (deleted) {
                mapStyle.addSource(new GeoJsonSource(OBIETTIVI_SOURCE_ID, FeatureCollection.fromFeatures(list)));
            }
        }
    }

    /**
     * Chiamata per attivare l'utilizzo delle mappe WMS di MDB
     */
    public void addWMS(ArrayList<String> skipLayers) {
        // Runs only once the map is ready and mdbToken is non-empty; a null token passes this
        // check.
        if (mapboxMap != null && !"".equals(mdbToken)) {
            // skipLayers names are left out, which lets updateLayers add only layers that were not
            // already shown.
            for (int i = 0; i < layersList.size(); i++) {
                if (skipLayers == null || !skipLayers.contains(layersList.get(i)))  {
                    // Tile URL for a WMS GetMap request for one layer with the token and
                    // authorization in the query; Mapbox replaces {bbox-epsg-3857} with each
                    // tile's bounds, and the tile size of 1024 matches WIDTH and HEIGHT.
                    mapStyle.addSource(new RasterSource(WEB_MAP_SOURCE_ID + layersList.get(i), new TileSet("tileset",
                            restPoint + "/Shared/Map/OWS/?map=" + qgisFolder + qgisName + "&" + "LAYERS=" + layersList.get(i) + "&TRANSPARENT=TRUE&DPI=72&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&FORMAT=image/png&MDBToken=" + mdbToken + "&MDBAuthorization=Basic:" + mdbAuthorization + "&ApplicationName=3wGIS&SRS=EPSG:3857&BBOX={bbox-epsg-3857}&WIDTH=1024&HEIGHT=1024"), 1024));
                    // Placed below the line layer so drawn lines stay above the raster tiles.
                    mapStyle.addLayerBelow(new RasterLayer(WEB_MAP_LAYER_ID + layersList.get(i), WEB_MAP_SOURCE_ID + layersList.get(i)), LINE_LAYER_ID);
                }
            }
        }
    }

    /**
     * Chiama per rimuovere le mappe WMS di MDB
     */
    public void removeWMS(ArrayList<String> skipLayers) {
        // Mirrors addWMS: layers named in skipLayers are kept, all others in layersList are
        // removed.
        if (mapboxMap != null) {
            for (int i = 0; i < layersList.size(); i++) {
                // The layer is removed before its source because a source still used by a layer
                // cannot be removed.
                if (skipLayers == null || !skipLayers.contains(layersList.get(i)))  {
                    // elimino i layer attualmente disegnati
                    if (mapStyle.getLayer(WEB_MAP_LAYER_ID + layersList.get(i)) != null) {
                        Log.d("MAPVIEW", "DELETE LINE LAYER");
                        mapStyle.removeLayer(WEB_MAP_LAYER_ID + layersList.get(i));
                    }

                    if (mapStyle.getSource(WEB_MAP_SOURCE_ID + layersList.get(i)) != null) {
                        Log.d("MAPVIEW", "DELETE LINE SOUR");
                        mapStyle.removeSource(WEB_MAP_SOURCE_ID + layersList.get(i));
                    }
                }
            }
        }
    }

    /**
     * Aggiunge un layer sullo stile attuale
     */
    public void addLayer(Layer layer) {
        // Adds on top of all current layers; a layer whose id already exists in the style is
        // rejected by Mapbox.
        if (mapboxMap != null) {
            mapStyle.addLayer(layer);
        }
    }

    /**
     * Rimuove tutti i layer sullo stile attuale
     */
    public void clearLayers() {
        // Removes every layer of the style, base map layers included, while sources remain.
        if (mapboxMap != null) {
            // getLayers returns a list separate from the style, so removing while iterating does
            // not disturb the loop.
            List<Layer> layers = mapStyle.getLayers();

            for (Layer ele : layers) {
                mapStyle.removeLayer(ele);
            }
        }
    }

    /**
     * Catch tocco utente su mappa
     */
    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        // The host is told about every tap before any feature lookup, even before the style loads.
        if (mListener != null) {
            mListener.onMapClicked(point);
        }

        // Returning false lets other click listeners also handle the tap.
        if (mapStyle == null) {
            return false;
        }

        // The tapped point is converted to screen space and widened to a 40 by 40 pixel box so
        // thin lines are easy to hit; a tap at (300, 500) queries from (280, 480) to (320, 520).
        PointF projCoord = mapboxMap.getProjection().toScreenLocation(point);
        RectF rectF = new RectF(projCoord.x - 20, projCoord.y - 20, projCoord.x + 20, projCoord.y + 20);

        List<Feature> features;
        // The line layer takes priority; the points layer is queried only when no line layer
        // exists.
        if (mapStyle.isFullyLoaded() && mapStyle.getLayer(LINE_LAYER_ID) != null) {
            features = mapboxMap.queryRenderedFeatures(rectF, LINE_LAYER_ID);
            List<Feature> filtered = new ArrayList<>();
            if (features.size() > 0) {
                // Only the first line hit is reported, while point hits are all passed on.
                filtered.add(features.get(0));
                features = filtered;
            }
        } else if (mapStyle.isFullyLoaded() && mapStyle.getLayer(OBIETTIVI_POINT_LAYER_ID) != null) {
            // OBIETTIVI_POINT_LAYER_ID is the layer the host adds over the objects source.
            features = mapboxMap.queryRenderedFeatures(rectF, OBIETTIVI_POINT_LAYER_ID);
        } else {
            return false;
        }

        // A hit is reported through featureClicked and consumes the tap.
        if (features.size() > 0) {
            if (mListener != null) {
                mListener.featureClicked(features);
            }

            return true;
        }

        return false;
    }

    /**
     * Catch movimento mappa
     */
    @Override
    public void onCameraMove() {
        // Runs on every camera change, so the footer follows pans and zooms live.
        updateCurrentCameraPosition();
    }

    /**
     * Updates the footer scale text and, if enabled, the coordinates of the map centre.
     */
    private void updateCurrentCameraPosition() {
        if (mapboxMap != null) {
            if (currentMapZoom != null) {
                double lat = mapboxMap.getCameraPosition().target.getLatitude();
                // Ground distance covered by one twenty-fourth of the view width; for example 2.5
                // m per pixel on a 1080 px view gives 2.5 × 1080 / 24 = 112.5 m.
                double zoom = mapboxMap.getProjection().getMetersPerPixelAtLatitude(lat) * mapView.getWidth() / 24;

                // Above 1000 m the value is shown in whole kilometres through integer division, so
                // 2500 m reads "2.0 km".
                if (zoom > 1000) {
                    // The fraction is dropped before formatting, so "%.1f" always shows ".0".
                    int km = ((int) zoom) / 1000;
                    currentMapZoom.setText(String.format("%.1f km", (double) km));
                } else {
                    int m = (int) zoom; // in metri
                    // Metres are truncated to tens between 11 and 99 and to hundreds from 100: 47
                    // becomes 40, 112 becomes 100, and 10 or less stays as is.
                    if (m > 10 && m < 100) {
                        m = (m / 10) * 10; // arrotonda alle decine
                    } else if (m >= 100) {
                        m = (m / 100) * 100; // arrotonda alle centinaia
                    }
                    currentMapZoom.setText(String.format("%d metri", m));
                }
            }

            // The coordinates line can be frozen with disableUpdatePosition while the scale keeps
            // updating.
            if (enablePosUpdate && currentMapPosition != null) {
                CameraPosition position = mapboxMap.getCameraPosition();
                currentMapPosition.setText(String.format("Lat %.6f Lng %.6f", position.target.getLatitude(), position.target.getLongitude()));
            }
        }
    }

    /**
     * Aggiunge marker sulla mappa
     */
    public void addMarker(MarkerOptions markerOptions) {
        // Markers use the annotation API; before the map is ready the marker is dropped.
        if (mapboxMap != null) {
            mapboxMap.addMarker(markerOptions);
        }
    }

    /**
     * Rimuove tutti i marker
     */
    public void deleteMarkers() {
        // Removes each marker the map currently holds.
        if (mapboxMap != null) {
            // rimuove i marker sulla mappa
            for (Marker ele : mapboxMap.getMarkers()) {
                // getMarkers returns a list separate from the map's own, so removing inside the
                // loop does not disturb iteration.
                mapboxMap.removeMarker(ele);
            }
        }
    }

    /**
     * Draw di una linea tra i punti forniti
     */
    public void drawALine(List<Point> latLngs, @ColorInt int color) {
        // Replaces whatever is on the base line layer and source with a single dotted line.
        if (mapStyle == null) {
            return;
        }

        // The layer is removed before its source, since the source cannot be removed while a layer
        // uses it.
        if (mapStyle.getLayer(LINE_LAYER_ID) != null) {
            Log.d("MAPVIEW", "DELETE LINE LAYER");
            mapStyle.removeLayer(LINE_LAYER_ID);
        }
        if (mapStyle.getSource(LINE_SOURCE_ID) != null) {
            Log.d("MAPVIEW", "DELETE LINE SOUR");
            mapStyle.removeSource(LINE_SOURCE_ID);
        }

        // All points become one LineString feature; Mapbox skips drawing a line with fewer than
        // two points.
        mapStyle.addSource(new GeoJsonSource(LINE_SOURCE_ID, FeatureCollection.fromFeatures(new Feature[] {
                Feature.fromGeometry(LineString.fromLngLats(latLngs))
        })));

        // A dash of 0.01 with round caps draws each dash as a dot, and the gap of 2 line widths
        // spaces the dots along the line.
        mapStyle.addLayer(new LineLayer(LINE_LAYER_ID, LINE_SOURCE_ID).withProperties(
                lineDasharray(new Float[] { 0.01F, 2f }),
                lineCap(Property.LINE_CAP_ROUND),
                lineJoin(Property.LINE_JOIN_ROUND),
                lineWidth(5f),
                lineColor(color)
        ));
    }

    /**
     * Draw di una serie di linee
     */
    public void drawLines(List<Feature> list, int tipoLayer) {
        // Stored before the style check, so the bounding-box fit uses these features even when
        // nothing is drawn yet.
        featureList = list;
        if (mapStyle == null) {
            return;
        }

        String layer_id = "";
        String source_id = "";

        // Each type has its own source and layer, so base, filtered and to-be-edited lines can be
        // shown together.
        switch (tipoLayer) {
            case TRONCHI_BASE:
                layer_id = LINE_LAYER_ID;
                source_id = LINE_SOURCE_ID;
                break;
            case TRONCHI_FILTRATI:
                layer_id = LINE_FILTERED_LAYER_ID;
                source_id = LINE_FILTERED_SOURCE_ID;
                break;
            case TRONCHI_DA_ESITARE:
                layer_id = LINE_EDIT_LAYER_ID;
                source_id = LINE_EDIT_SOURCE_ID;
                break;
        }

        // The first call creates the layer; later calls only replace the source data, keeping the
        // layer's style.
        if (mapStyle.getLayer(layer_id) == null) {
            // A leftover source without its layer is reused rather than added again, since adding
            // an existing source id fails.
            GeoJsonSource existingSource = (GeoJsonSource) mapStyle.getSourceAs(source_id);
            if (existingSource != null) {
                existingSource.setGeoJson(FeatureCollection.fromFeatures(list));
            } else {
                mapStyle.addSource(new GeoJsonSource(source_id, FeatureCollection.fromFeatures(list)));
            }

            LineLayer lineLayer = null;

            switch (tipoLayer) {
                case TRONCHI_BASE:
                    // Base lines take their colour from each feature's "color" property.
                    lineLayer = new LineLayer(layer_id, source_id).withProperties(
                            lineCap(Property.LINE_CAP_ROUND),
                            lineJoin(Property.LINE_JOIN_ROUND),
                            lineWidth(5f),
                            lineColor(Expression.get("color")));

                    break;
                case TRONCHI_FILTRATI:
                    // Filtered and to-be-edited lines are wide and 30% opaque, and when added
                    // after the base layer they sit on top of it as highlights.
                    lineLayer = new LineLayer(layer_id, source_id).withProperties(
                            lineCap(Property.LINE_CAP_ROUND),
                            lineJoin(Property.LINE_JOIN_ROUND),
                            lineWidth(14f),
                            lineOpacity(0.3f),
                            lineColor(Utils.getHexColor(Color.MAGENTA)));
                    break;
                case TRONCHI_DA_ESITARE:
                    // Yellow highlight for lines awaiting an outcome.
                    lineLayer = new LineLayer(layer_id, source_id).withProperties(
                            lineCap(Property.LINE_CAP_ROUND),
                            lineJoin(Property.LINE_JOIN_ROUND),
                            lineWidth(14f),
                            lineOpacity(0.3f),
                            lineColor(Utils.getHexColor(Color.YELLOW)));
                    break;
            }

            // Added on top of existing layers, so the draw order across types follows the order of
            // first calls.
            mapStyle.addLayer(lineLayer);

        } else {
            // The layer already exists, so only the data is swapped.
            GeoJsonSource geoJsonSource = (GeoJsonSource) mapStyle.getSourceAs(source_id);
            if (geoJsonSource != null) {
                geoJsonSource.setGeoJson(FeatureCollection.fromFeatures(list));
            }
        }
    }

    /**
     * Returns null until the style has loaded.
     */
    public MapboxMap getMapBox() {
        return mapboxMap;
    }

    /**
     * Empty; the map is obtained through the getMapAsync calls instead.
     */
    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
    }

    /**
     * Records the start corner for rectangle drawing; it is used only in "area" mode.
     */
    @Override
    public boolean onMapLongClick(@NonNull LatLng point) {
        // Stored in longitude, latitude order as GeoJSON expects.
        startPolygonPoint = Point.fromLngLat(point.getLongitude(), point.getLatitude());
        longClick = true;

        // Returning false lets the map and other listeners also see the long click.
        return false;
    }

    /**
     * Disabilita aggiornamento della posizione mostrata
     */
    public void disableUpdatePosition() {
        // Freezes the coordinate text of the footer; the scale keeps updating.
        enablePosUpdate = false;
    }

    /**
     * Abilita aggiornamento della posizione mostrata
     */
    public void enableUpdatePosition() {
        enablePosUpdate = true;
    }

    /**
     * Abilita footer
     */
    public void enableFooter() {
        // The views start hidden in loadViews; there is no matching method to hide them again.
        currentMapZoom.setVisibility(VISIBLE);
        currentMapZoomIcon.setVisibility(VISIBLE);
        currentMapAccuracy.setVisibility(VISIBLE);
        currentMapAccuracyIcon.setVisibility(VISIBLE);
        currentInfoButton.setVisibility(VISIBLE);
    }

    /**
     * Abilita la possibilità di movimentare la mappa per l'utente
     */
    public void enableMapMovement() {
        // Leaves drawing mode: touches pass straight to the map, gestures are re-enabled and the
        // selection rectangle is removed.
        enableEditArea = false;

        // This pass-through listener also replaces the double-tap and drag handling set in
        // loadViews.
        mapView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // Gestures can only be re-enabled once the map exists.
        if (mapboxMap != null) {
            mapboxMap.getUiSettings().setAllGesturesEnabled(true);
        }

        if (mapStyle == null) {
            return;
        }

        // The fill layer is removed before its source, since the source cannot be removed while a
        // layer uses it.
        if (mapStyle.getLayer(POLYGON_LAYER_ID) != null) {
            Log.d("MAPVIEW", "DELETE POLYGON LAYER");
            mapStyle.removeLayer(POLYGON_LAYER_ID);
        }

        if (mapStyle.getSource(POLYGON_SOURCE_ID) != null) {
            Log.d("MAPVIEW", "DELETE POLIGON SOURCE");
            mapStyle.removeSource(POLYGON_SOURCE_ID);
        }
    }

    /**
     * Abilita il disegno della mappa via click ed hold
     */
    public void enableMapDrawing(String tag) {
        // The drawing listener is installed for any tag; only "area" activates it, since other
        // tags leave enableEditArea false.
        mapView.setOnTouchListener(customOnTouchListener);

        if (mapboxMap != null) {
            // tag must not be null.
            if (tag.equals("area")) {
                enableEditArea = true;
                // With gestures off the drag draws the rectangle instead of panning the map.
                mapboxMap.getUiSettings().setAllGesturesEnabled(false);
                IesToast.ShowIesToast(getContext(), "Click prolungato in mappa e trascinamento per esitare gli oggetti", Toast.LENGTH_SHORT)
                        .show();
            } else {
                enableEditArea = false;
                mapboxMap.getUiSettings().setAllGesturesEnabled(true);
            }
        }
    }

    /**
     * The host uses these ids to add and query the objects layers over the source filled by
     * setObjectList.
     */
    public String getObiettiviPointLayerId() {
        return OBIETTIVI_POINT_LAYER_ID;
    }

    public String getObiettiviCountLayerId() {
        return OBIETTIVI_COUNT_LAYER_ID;
    }

    public String getObiettiviSourceId() {
        return OBIETTIVI_SOURCE_ID;
    }

    /**
     * Forza l'aggiornamento della posizione sul location component
     */
    public void updateLocation(Location location) {
        // Pushes a position the host obtained elsewhere onto the location puck; ignored before the
        // map loads.
        if (mapboxMap != null) {
            mapboxMap.getLocationComponent().forceLocationUpdate(location);
        }
    }

    /**
     * aggiorna token e layer WMS
     */
    public void updateToken(String newToken, ArrayList<String> new_layerList) {
        ((Activity) getContext()).runOnUiThread(() -> {

            // The token is part of every tile URL, so all WMS sources are removed and rebuilt with
            // the new token.
            removeWMS(null);
            // Replaces the static list, affecting every view.
            layersList = new_layerList;
            mdbToken = newToken;
            addWMS(null);

        });
    }

    /**
     * aggiorna i layer WMS
     */
    public void updateLayers(ArrayList<String> new_layerList) {
        ((Activity) getContext()).runOnUiThread(() -> {
            // Removes only the old layers absent from the new list, then adds only the new layers
            // absent from the old one: old [A, B] and new [B, C] removes A, keeps B and adds C.
            removeWMS(new_layerList);
            // Copied before layersList is replaced, so the old names remain for the skip list.
            ArrayList<String> oldLayerList = new ArrayList<String>();
            for (int i = 0; i < layersList.size(); i++)
                oldLayerList.add(layersList.get(i));
            // From here on removeWMS and addWMS work on the new list.
            layersList = new_layerList;
            addWMS(oldLayerList);
        });
    }

    /**
     * Empty; does nothing.
     */
    public void selectLayerTree() {

    }

    /**
     * Callbacks to the host; all run on the UI thread except onMapUpdated after the bounding-box
     * fit, which runs on a worker thread.
     */
    public interface OnMapViewListener {
        /**
         * Called once the first style has loaded and the location component is active, before the
         * camera is positioned.
         */
        void onMapLoaded();

        /**
         * Called for every map tap, before any feature lookup.
         */
        void onMapClicked(LatLng point);

        /**
         * The event is non-null only for a double tap on the map; every other caller passes null.
         */
        void onMapUpdated(MotionEvent e);

        /**
         * Called with null for every touch handled by the default touch listener.
         */
        void onMapTouched(MotionEvent e);

        /**
         * Receives the style URI after switchLayer finishes loading it; overlays other than WMS
         * must be redrawn here.
         */
        void onStyleChanged(String newStyle);

        /**
         * Receives the features hit by a tap or by the rectangle selection; for line taps the list
         * has one element.
         */
        void featureClicked(List<Feature> feature);
    }

    /**
     * Static nested class so it carries no implicit outer reference; the view is passed in
     * explicitly instead.
     */
    private static class LocationChangeListeningActivityLocationCallback
            implements LocationEngineCallback<LocationEngineResult> {

        /**
         * Holds the view strongly, so while the engine still has this callback registered the view
         * is kept in memory.
         */
        private final IesMapView currentView;

        public LocationChangeListeningActivityLocationCallback(IesMapView currentView) {
            this.currentView = currentView;
        }

        /**
         * Stores each new fix and pushes it to the location puck.
         */
        @Override
        public void onSuccess(LocationEngineResult result) {
            if (currentView != null) {
                Location location = result.getLastLocation();
                // A result without a location is ignored, keeping the previous fix.
                if (location == null) {
                    return;
                }

                // Written directly to the view's public field, which centerOnCurrentLocation and
                // the compass button read.
                currentView.latestGettedLocation = location;

                // Before the map is ready the fix is only stored.
                if (currentView.mapboxMap != null && result.getLastLocation() != null) {
                    currentView.mapboxMap.getLocationComponent().forceLocationUpdate(result.getLastLocation());
                }
            }
        }

        /**
         * Failures are ignored; the last stored fix stays in use.
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
        }
    }

    /**
     * Attribution manager whose click only writes a log line, so tapping the attribution button
     * opens no dialog.
     */
    public class myAttributionDialogManager extends AttributionDialogManager {

        public myAttributionDialogManager(Context context, MapboxMap mapboxMap) {
            super(context, mapboxMap);
        }

        /**
         * Replaces the default click handling entirely; the base constructor still receives the
         * context and map.
         */
        @Override
        public void onClick(View v) {
            Log.d("Attribution dialog", "NO");
        }

    }
}
