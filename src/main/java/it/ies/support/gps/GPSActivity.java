/*
 * One-method contract; the implementing activity decides where the returned Location comes from.
 */
package it.ies.support.gps;

import android.location.Location;

/**
 * An activity that knows the current position (IesMapView and AddDocumentFragment cast their
 * host to it).
 */
public interface GPSActivity {
    Location getCurrentLocation();
}
