/*
 * Stand-in for LocationCallback of Play services location, because Play services are not served
 * here: receives the fixes the fused client stand-in gets from LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult locationResult) {
    }
}
