/*
 * Stand-in for Mapbox Maps SDK v9's MapView, because the real one draws with the native renderer
 * and Mapbox's servers, which cannot run here. An empty FrameLayout (so layouts can hold it) with
 * an in-memory MapboxMap, handed at once to getMapAsync callbacks; taps and long presses on the
 * view reach the map's click and long-click listeners, as on the real view.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap = new MapboxMap(this);
    private final GestureDetector gestureDetector;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mapboxMap.onTap(new PointF(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mapboxMap.onLongPress(new PointF(e.getX(), e.getY()));
            }
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(mapboxMap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps and long presses are read; the SDK's view also pans, zooms, rotates and tilts.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
