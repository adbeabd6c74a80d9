/*
 * Stand-in for LocationRequest of Play services location, because Play services are not served
 * here: interval, fastest interval and priority for the fused client stand-in.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Unset values stay 0; the library defaults to balanced-power priority and a one-hour
     * interval.
     */
    private long interval;
    private int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        // LocationManager has no such bound: the interval alone sets the rate
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    long getInterval() {
        return interval;
    }

    int getPriority() {
        return priority;
    }
}
