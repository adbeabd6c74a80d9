/*
 * Wraps the Google Play fused location client. The constructor registers a high-accuracy request,
 * and each fix the callback delivers goes through onLocationChanged. That method stores the fix as
 * the latest position, also stores it as the latest precise one when its accuracy is under 40
 * meters, and forwards it to the FusedReceiver. Readers poll getLatestPosition or
 * getLatestPrecisePosition. stopLocationRequest ends the updates, and since only the constructor
 * starts a request, a new instance is needed to resume them.
 */
package it.ies.mdbdroid.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import it.ies.support.common.Common;

import java.util.Date;

public class FusedGps {


    private static final String TAG = "MDB_FUSED_GPS";

    private final FusedReceiver caller;
    private final Context ctx;
    private final FusedLocationProviderClient mFusedLocationClient;
    /**
     * Both are null until the first fix or cached last location arrives; latestPrecisePosition
     * changes only on fixes with accuracy below 40.
     */
    private Location latestPrecisePosition, latestPosition;
    /**
     * True when neither fine nor coarse location permission was granted at construction; it is
     * never rechecked afterwards.
     */
    private boolean fusedOff;
    private LocationCallback mLocationCallback;

    public FusedGps(Context ctx, FusedReceiver caller) {
        this.ctx = ctx;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
        this.caller = caller;

        startLocationRequest();
    }

    private boolean startLocationRequest() {
        // Assigned before the permission check, so mLocationCallback is set after construction
        // even when no updates were registered.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // One result can batch several fixes; they are handled in order, so the last one
                // ends up as latestPosition.
                for (Location location : locationResult.getLocations()) {
                    onLocationChanged(location);
                }
            }
        };
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(10000); // 10 seconds
        locationRequest.setFastestInterval(5000); // 5 seconds
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are skipped only when both permissions are denied; either one alone is enough to
        // proceed.
        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            fusedOff = true;
            return false;
        }
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, null /* Looper */


        );
        fusedOff = false;
        // Seeds latestPosition from the cached last fix so readers have a value before the first
        // update; the cached result may be null, and the receiver then gets null too.
        mFusedLocationClient.getLastLocation().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;
            latestPosition = task.getResult();
            if (caller!=null) caller.newFusedPosition(latestPosition);
        });
        return true;
    }

    public void stopLocationRequest() {
        if (mFusedLocationClient != null && mLocationCallback != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    // Custom method to handle the new GPS location points.
    private void onLocationChanged(Location location) {
        Log.d(TAG, "LOCATION_CHANGED " + location.toString());
        latestPosition = location;
        // Accuracy is in meters; a fix of exactly 40 is not stored as precise here, nor treated as
        // imprecise by getLatestPrecisePosition, which tests > 40.
        if (location.getAccuracy() < 40) {   //Scarta posizioni con accuracy >40
            latestPrecisePosition = location;  //Memorizza l'ultima posizione in latestPrecisePosition
            Log.d(TAG, "ACCURATE POSITION " + location.toString());
        }
        // Every fix reaches the receiver, precise or not; filtering happens only in
        // getLatestPrecisePosition.
        if (caller != null)
            caller.newFusedPosition(location);
    }


    public Location getLatestPosition() {
        return latestPosition;
    }

    public Location getLatestPrecisePosition() {
        // Staleness is judged on latestPosition alone, so the precise fix returned below can be
        // older than 300 seconds. Example: latest accuracy 55 with an earlier precise fix returns
        // that precise fix; latest accuracy 55 with no precise fix returns the 55 fix itself;
        // latest accuracy 20 returns the latest fix.
        if (latestPosition != null && Common.Secondi_Differenza(new Date(latestPosition.getTime()), new Date()) > 300 ) {        //Se l'ultima posizione risale a piu' di 5 minuti fa => invia azzeramento
            // Latitude and longitude 0 is what callers get for no usable position; this method
            // never returns null.
            Location loc=new Location("");
            loc.setLatitude(0);
            loc.setLongitude(0);
            return loc;
        }
        else {
            if ((latestPosition != null && latestPosition.getAccuracy() > 40) && latestPrecisePosition != null) {  // Se c'è l'ultima posizione precisa e accuracy ultima posizione >40
                return latestPrecisePosition;   //... allora restituisci la posizione precisa
            } else {

                if (latestPosition == null) {
                    Location loc=new Location("");
                    loc.setLatitude(0);
                    loc.setLongitude(0);
                    return loc;
                } else return latestPosition;
            }
        }

    }


    public boolean isFusedOff() {
        return fusedOff;
    }
}
