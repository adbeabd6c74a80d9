/*
 * Registers itself for GPS provider updates in the constructor, at most once every 1000 ms with no
 * minimum distance, and keeps the latest fix. stopUsingGPS unregisters it.
 */
package it.ies.support.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import timber.log.Timber;

/**
 * Follows the platform GPS provider from the moment it is built until stopUsingGPS.
 */
public class GPSTracker implements LocationListener {

    private static final String TAG = "GPS_TRACKER";
    private final LocationManager locationManager;
    private Location location;

    public GPSTracker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Without location permission this throws SecurityException; it is only logged, so no
            // fixes arrive and location stays null.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        } catch (SecurityException e) {
            Timber.tag(TAG).d(e);
        }
    }

    public void stopUsingGPS() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces the previous one; no history is kept.
        this.location = location;
    }
}
