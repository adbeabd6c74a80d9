/*
 * Exercises how GpsManager picks its position source from the shared user preferences: an external
 * socket GPS, a serial port set through parseGPS key:value lines, a mock-location setting, and the
 * platform location manager. Each test builds the host activity with fine location granted, and
 * either writes the preferences itself or lets parseGPS write them. It then creates the manager
 * and waits through FusedHost.attendi for a position to reach the host. tearDown closes whichever
 * socket or serial connection the manager opened, using the static close methods.
 */
package it.ies.mdbdroid.services;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import it.ies.support.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GpsManagerTest {

    private FusedHost host;
    private SharedPreferences prefs;
    private GpsManager manager;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(FusedHost.class).setup().get();
        // Permission is granted before any manager starts, so its location requests are not
        // refused.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The preferences are stored in the file named by the user_data string resource.
        prefs = host.getSharedPreferences(host.getString(R.string.user_data), Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Whichever field is set shows which connection type the manager opened.
        if (manager.ricevitoregpsSocket != null) SocketGps.closeConnection();
        if (manager.ricevitoregpsCom != null) SerialGps.closeConnection();
    }

    @Test
    public void socketNmeaDiventaPosizioniDelReceiver() throws Exception {
        try (ServerSocket server = SorgenteNmea.avvia()) {
            prefs.edit().putBoolean("GPS_ESTERNO", true).putString("GPS_ESTERNO_TIPO", "Socket")
                    .putString("GPS_ESTERNO_SOCKET_IP", "127.0.0.1").putInt("GPS_ESTERNO_SOCKET_PORT", server.getLocalPort()).commit();
            manager = new GpsManager(host);
            manager.initGpsConfig();
            FusedHost.attendi(() -> !host.posizioni.isEmpty());
            // 4550.000 N means 45 degrees plus 50 minutes: 45 + 50/60 = 45.8333.
            assertEquals(45.8333, host.posizioni.get(0).getLatitude(), 1e-4);
        }
    }

    @Test
    public void parseGPSSalvaLeChiaviERiconnetteSullaSeriale() throws Exception {
        // A temporary file holding one GGA line stands in for the serial device.
        File porta = File.createTempFile("ttyUSB", null);
        porta.deleteOnExit();
        Files.write(porta.toPath(), SorgenteNmea.GGA.getBytes(StandardCharsets.US_ASCII));
        manager = new GpsManager(host);
        manager.parseGPS(Arrays.asList("GPS_ESTERNO:true", "GPS_ESTERNO_TIPO:Seriale", "GPS_ESTERNO_DEVICE:" + porta.getPath(),
                "GPS_ESTERNO_BAUDRATE:9600", "GPS_ESTERNO_RTK_PORT:2102", "SENZA_DUE_PUNTI"));
        assertTrue(prefs.getBoolean("GPS_ESTERNO", false));
        assertEquals("Seriale", prefs.getString("GPS_ESTERNO_TIPO", ""));
        assertEquals(porta.getPath(), prefs.getString("GPS_ESTERNO_DEVICE", ""));
        assertEquals(9600, prefs.getInt("GPS_ESTERNO_BAUDRATE", 0));
        assertEquals(2102, prefs.getInt("GPS_ESTERNO_RTK_PORT", 0));
        // No initGpsConfig call precedes this wait, so parseGPS on its own leads to the serial
        // reading.
        FusedHost.attendi(() -> !host.posizioni.isEmpty());
        // 00915.000 E means 9 degrees plus 15 minutes: 9 + 15/60 = 9.25.
        assertEquals(9.25, host.posizioni.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void conMockLocationUnaltraChiaveLasciaAttivoIlGps() {
        prefs.edit().putBoolean("GPS_ESTERNO", true).putBoolean("GPS_ESTERNO_MOCK_LOCATION", true).commit();
        manager = new GpsManager(host);
        manager.initGpsConfig();
        // With mock location on, parsing a different key leaves GPS_ESTERNO true and stores the
        // baud rate.
        manager.parseGPS(Arrays.asList("GPS_ESTERNO_BAUDRATE:9600"));
        assertTrue(prefs.getBoolean("GPS_ESTERNO", false));
        assertEquals(9600, prefs.getInt("GPS_ESTERNO_BAUDRATE", 0));
    }

    @Test
    public void tipoFusedDaLaPosizioneDellaPiattaforma() throws Exception {
        // No external GPS preference is set, so the manager falls to the platform location
        // manager.
        manager = new GpsManager(host);
        manager.initGpsConfig();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(12.5);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // Simulating a fix on the shadow location manager delivers it to listeners the way a real
        // provider would.
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        FusedHost.attendi(() -> host.posizioni.contains(fix));
        // The same delivered fix is reported as both the latest position and the latest precise
        // position.
        assertEquals(fix, manager.getLatestPosition());
        assertEquals(fix, manager.getLatestPrecisePosition());
    }
}
