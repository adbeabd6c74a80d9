/*
 * Builds a fake USB serial device in Robolectric's UsbManager and checks UsbGps in both
 * directions. NMEA read from the device reaches the host as positions and as the last GGA, while
 * corrections from a local NTRIP caster are written to the device and reported to the host. The
 * caster waits on pronto until attachToDevice has returned. The static connection field is read by
 * reflection so the test can feed the shadow connection and read back from it.
 */
package it.ies.mdbdroid.services;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UsbGpsTest {

    @Test
    public void nmeaDalDispositivoECorrezioniNtripVersoIlDispositivo() throws Exception {
        FusedHost host = Robolectric.buildActivity(FusedHost.class).setup().get();
        // ricevitore CDC-ACM: interfaccia di controllo e interfaccia dati con bulk IN/OUT
        UsbInterface controllo = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 1);
        controllo.setEndpoints(new Parcelable[0]);
        UsbInterface dati = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        dati.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        // UsbDevice has no public constructor, so a shadow instance is created and given its name
        // and interfaces by reflection.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mInterfaces", new UsbInterface[]{controllo, dati});
        // The true argument grants permission, so attachToDevice can open the device without a
        // prompt.
        shadowOf((UsbManager) host.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Arbitrary correction bytes; the test only compares them after the round trip.
        byte[] rtcm = {(byte) 0xD3, 0x00, 0x02, 0x41, 0x42};

        try (CasterNtrip caster = new CasterNtrip(rtcm)) {
            UsbGps gps = new UsbGps(host, host, 38400, true, "127.0.0.1", caster.porta(), "MOUNT", "user", "pwd", null);
            assertEquals(device, gps.attachToDevice());
            // The caster is released only after attaching, so the corrections reach an open
            // connection.
            caster.pronto.countDown();
            UsbDeviceConnection connection = ReflectionHelpers.getStaticField(UsbGps.class, "connection");
            String gga = "$GPGGA,123520,4550.000,N,00915.000,E,1,08,0.9,120.0,M,46.9,M,,*45";
            // il thread di lettura ha accodato la sua richiesta USB, che legge 1024 byte: gli zeri vengono scartati
            FusedHost.attendi(() -> ReflectionHelpers.getField(shadowOf(connection), "dataListener") != null);
            // Padding to 1024 bytes fills the read the thread has queued.
            shadowOf(connection).writeIncomingData(Arrays.copyOf((gga + "\r\n").getBytes(StandardCharsets.US_ASCII), 1024));
            FusedHost.attendi(() -> !host.posizioni.isEmpty());
            assertEquals(45.8333, host.posizioni.get(0).getLatitude(), 1e-4);
            // getLastGGA keeps the sentence without its CRLF.
            assertEquals(gga, UsbGps.getLastGGA());

            byte[] ricevuti = new byte[rtcm.length];
            // Reads exactly as many bytes as were sent, so a longer write would not show up here.
            shadowOf(connection).readOutgoingData(ricevuti);
            assertArrayEquals(rtcm, ricevuti);
            // ISO-8859-1 maps each byte to one char, so the host's string matches the bytes that
            // were sent.
            assertEquals(new String(rtcm, StandardCharsets.ISO_8859_1), host.ntrip.toString());
            // The client requested the mount point over HTTP/1.0 and sent a GGA line after the
            // reply.
            assertTrue(caster.richiesta.startsWith("GET /MOUNT HTTP/1.0\n"));
            assertTrue(caster.gga.startsWith("$GPGGA,"));
            UsbGps.closeConnection();
        }
    }
}
