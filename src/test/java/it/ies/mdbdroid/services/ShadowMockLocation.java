/*
 * Replaces LocationManager's test-provider methods under Robolectric. Enabling a provider records
 * it in mockAttivi, and a location set for a recorded provider goes to simulateLocation, so
 * listeners and last-known lookups see it.
 */
package it.ies.mdbdroid.services;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/** Robolectric's LocationManager ignores test providers: an enabled test provider's location becomes a simulated one. */
@Implements(LocationManager.class)
public class ShadowMockLocation extends ShadowLocationManager {
    final Set<String> mockAttivi = new HashSet<>();

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        // Enabling twice keeps a single entry; disabling a provider that is not recorded changes
        // nothing.
        if (enabled) mockAttivi.add(provider);
        else mockAttivi.remove(provider);
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        // Locations for providers that are not enabled are dropped.
        if (mockAttivi.contains(provider)) simulateLocation(provider, location);
    }
}
