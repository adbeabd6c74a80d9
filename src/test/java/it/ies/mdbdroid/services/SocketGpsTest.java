/*
 * Checks that SocketGps connects to a local TCP NMEA source and turns the GGA line it receives
 * into a mock location for the named provider through ShadowMockLocation. It also checks that
 * closing the connection disables that provider.
 */
package it.ies.mdbdroid.services;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowMockLocation.class)
public class SocketGpsTest {

    @Test
    public void mockLocationRiceveLePosizioniDelSocket() throws Exception {
        FusedHost host = Robolectric.buildActivity(FusedHost.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        try (ServerSocket server = SorgenteNmea.avvia()) {
            // The constructor connects and starts reading on its own; the test only waits.
            new SocketGps(host, "127.0.0.1", server.getLocalPort(), "gps");
            FusedHost.attendi(() -> locationManager.getLastKnownLocation("gps") != null);
            // 4550.000 N gives 45 + 50/60 = 45.8333.
            assertEquals(45.8333, locationManager.getLastKnownLocation("gps").getLatitude(), 1e-4);
            SocketGps.closeConnection();
            // This check runs while the server is still open, before try-with-resources closes it.
            assertFalse(((ShadowMockLocation) Shadow.extract(locationManager)).mockAttivi.contains("gps"));
        }
    }
}
