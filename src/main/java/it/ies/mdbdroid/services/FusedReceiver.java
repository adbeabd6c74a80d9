/*
 * Callback contract for receiving positions, fix-type resets and NTRIP data strings.
 */
package it.ies.mdbdroid.services;

import android.location.Location;

public interface FusedReceiver {
    public void newFusedPosition(Location location);
    public void resetFixType();
    public void newNtripData(String data);

}
