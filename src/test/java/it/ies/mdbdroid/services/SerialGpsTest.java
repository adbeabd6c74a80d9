/*
 * Checks that SerialGps reads NMEA from a device path and publishes positions as mock locations
 * for the named provider. A temporary file serves as the port, and ShadowMockLocation makes
 * test-provider locations reach getLastKnownLocation. The test also checks that a sentence split
 * across two reads is joined before parsing, and that closing the connection disables the test
 * provider.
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowMockLocation.class)
public class SerialGpsTest {

    @Test
    public void mockLocationRiceveLePosizioniDellaSeriale() throws Exception {
        FusedHost host = Robolectric.buildActivity(FusedHost.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        // un file fa da porta seriale
        File porta = File.createTempFile("ttyUSB", null);
        porta.deleteOnExit();
        Files.write(porta.toPath(), "$GPGGA,123520,4550.000,N,00915.000,E,1,08,0.9,120.0,M,46.9,M,,*45\r\n".getBytes(StandardCharsets.US_ASCII));

        // The constructor starts reading by itself; the test only waits after it.
        new SerialGps(host, porta.getPath(), 115200, "gps");
        FusedHost.attendi(() -> locationManager.getLastKnownLocation("gps") != null);
        // 00915.000 E gives 9 + 15/60 = 9.25.
        assertEquals(9.25, locationManager.getLastKnownLocation("gps").getLongitude(), 1e-9);
        // una frase spezzata fra due letture della porta
        Thread.sleep(200);
        Files.write(porta.toPath(), "$GPGGA,123521,4550.000,N,009".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        Thread.sleep(300);
        Files.write(porta.toPath(), "16.000,E,1,08,0.9,120.0,M,46.9,M,,*47\r\n".getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        // The joined sentence carries 00916.000 E, which is 9 + 16/60 ≈ 9.2667, so a longitude
        // above 9.26 proves the two halves were put together.
        FusedHost.attendi(() -> locationManager.getLastKnownLocation("gps").getLongitude() > 9.26);
        SerialGps.closeConnection();
        // The shadow records disabling by removing the provider from mockAttivi, so this shows
        // closeConnection disabled it.
        assertFalse(((ShadowMockLocation) Shadow.extract(locationManager)).mockAttivi.contains("gps"));
    }
}
