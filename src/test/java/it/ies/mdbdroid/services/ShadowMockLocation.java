package it.ies.mdbdroid.services;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Robolectric's LocationManager ignores test providers: a test provider's location becomes a simulated one. */
@Implements(LocationManager.class)
public class ShadowMockLocation extends ShadowLocationManager {
    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, location);
    }
}
