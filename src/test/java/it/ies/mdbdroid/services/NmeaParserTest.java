/*
 * Feeds single lines to NmeaParser and checks what reaches the FusedHost receiver and the shared
 * device status. parseNmeaSentence returns the sentence without its line end when it produced a
 * position, and null otherwise. Its boolean argument turns checksum checking on or off. Device
 * responses fill Common.Device.status as a side effect and produce no position.
 */
package it.ies.mdbdroid.services;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.ies.mdbdroid.customizations.Classes.Classes;
import it.ies.mdbdroid.customizations.Classes.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NmeaParserTest {

    /**
     * The host is built with a plain constructor, not through Robolectric, because only its
     * receiver methods are used.
     */
    private final FusedHost host = new FusedHost();
    private final NmeaParser parser = new NmeaParser(host, (LocationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

    @Test
    public void ggaConFixDiventaPosizione() {
        String gga = "$GNGGA,123519,3351.000,S,15112.000,W,4,12,1.5,,M,,M,,*6E";
        // The returned sentence has the CRLF stripped.
        assertEquals(gga, parser.parseNmeaSentence(gga + "\r\n", true));
        // 3351.000 S gives -(33 + 51/60) = -33.85, and 15112.000 W gives -(151 + 12/60) = -151.2;
        // south and west make the sign negative.
        assertEquals(-33.85, host.posizioni.get(0).getLatitude(), 1e-9);
        assertEquals(-151.2, host.posizioni.get(0).getLongitude(), 1e-9);
        // RTK fisso: 1.5 HDOP * 2 cm; altitudine vuota
        assertEquals(0.03f, host.posizioni.get(0).getAccuracy(), 1e-6);
        // The GGA fix quality field, 4 here, is copied into the location's extras as fixType.
        assertEquals(4, host.posizioni.get(0).getExtras().getInt("fixType"));
        assertFalse(host.posizioni.get(0).hasAltitude());
    }

    @Test
    public void senzaFixOCampiVuotiNessunaPosizione() {
        // Fix quality 0 gives no position even when coordinates are present; empty coordinate
        // fields and an RMC sentence also return null.
        assertNull(parser.parseNmeaSentence("$GPGGA,123519,4807.038,N,01131.000,E,0,00,99.9,,,,,,*45", true));
        assertNull(parser.parseNmeaSentence("$GPGGA,123519,,,,,0,00,99.9,,,,,,*7C", true));
        assertNull(parser.parseNmeaSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", true));
        assertTrue(host.posizioni.isEmpty());
    }

    @Test
    public void checksumVerificatoSoloSeRichiesto() {
        String errato = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*48";
        // With checking on, both a mismatched checksum and a missing one are rejected.
        assertNull(parser.parseNmeaSentence(errato, true));
        assertNull(parser.parseNmeaSentence("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,", true));
        assertTrue(host.posizioni.isEmpty());
        // With checking off the same line is accepted: 4807.038 N gives 48 + 7.038/60 = 48.1173,
        // and the altitude field 545.4 is kept.
        assertEquals(errato, parser.parseNmeaSentence(errato, false));
        assertEquals(48.1173, host.posizioni.get(0).getLatitude(), 1e-9);
        assertEquals(545.4, host.posizioni.get(0).getAltitude(), 1e-9);
    }

    /** Le risposte della scatola non hanno checksum: quella a ServerLogin riempie lo stato, le altre no. */
    @Test
    public void risposteDellaScatolaNelloStato() {
        String[] righe = {"$<MSG.Info.ServerLogin>", "$DeviceName=BB-01", "$Software=avl_3.1.0", "$Hardware=FOX3-4G",
                "$IMEI=352021009412545", "$CmdVersion=2", "$SUCCESS", "$<end>",
                "$<MSG.Info.ConsoleApp>", "$ConsoleApp=1", "$SUCCESS", "$<end>", "$IMEI=000",
                "$GPIOP,00001000,00000010,0.00,0.28,0.00,0.28,11.90,4.15*78"};
        // None of these lines is a position, so each returns null while its fields go into the
        // status.
        for (String riga : righe) assertNull(parser.parseNmeaSentence(riga + "\r\n", true));
        Classes.Stato_Device stato = Common.Device.status;
        assertEquals("BB-01", stato.DeviceName);
        assertEquals("avl_3.1.0", stato.Software);
        assertEquals("FOX3-4G", stato.Hardware);
        assertEquals("352021009412545", stato.IMEI); // fuori da una risposta serve il checksum
        // The ConsoleApp response is not the ServerLogin one, so its value is not stored and the
        // field stays empty.
        assertEquals("", stato.ConsoleApp);
        // The GPIOP line is parsed with checking on and fills the input and output bits, an analog
        // input and the two voltages.
        assertEquals("00001000", stato.input);
        assertEquals("00000010", stato.output);
        assertEquals("0.28", stato.Analog_input_3);
        assertEquals("11.90", stato.Main_Power_Voltage);
        assertEquals("4.15", stato.Internal_Battery_Voltage);
    }
}
