/*
 * Robolectric test of the blackbox diagnostics screen. It opens BBActivity from
 * PerifericheActivity, serves the fixed lines in BOX from a loopback socket to a SocketGps client,
 * and checks the GPS and GSM texts shown. It then switches tab and checks the broadcasts. Real
 * threads do the socket work, so the test alternates sleeping with idling the main looper to let
 * the posted UI updates run.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import it.ies.mdbdroid.customizations.Classes.Common;
import it.ies.mdbdroid.services.SocketGps;

@RunWith(RobolectricTestRunner.class)
public class BBActivityTest {

    /** What the box on 127.0.0.1 sends: position (RMC), PDOP (GSA) and its GSM status. */
    private static final String BOX = "$GPRMC,123520,A,4550.000,N,00915.000,E,0.5,84.4,151226,,*2D\r\n"
            + "$GPGSA,A,3,04,05,09,12,,,,,,,,,1.2,0.9,0.8*3B\r\n"
            + "$GPGSM,0,1,0,\"I TIM\",20,5518,4caa*36\r\n";

    private static String text(BBActivity bb, int id) {
        return ((TextView) bb.findViewById(id)).getText().toString();
    }

    @Test
    public void diagnosticsShowTheBlackboxStatus() throws Exception {
        // commit, not apply, writes the preference synchronously, before the screens read it.
        Schermi.prefs().edit().putBoolean("GPS_ESTERNO_MOCK_LOCATION", true).commit();
        PerifericheActivity periferiche = Robolectric.buildActivity(PerifericheActivity.class).setup().get();
        periferiche.findViewById(R.id.moreBBox).performClick();
        BBActivity bb = Schermi.next(periferiche, BBActivity.class);

        // Port 0 takes a free port, and a backlog of 1 is enough for the single client. The 5 s
        // accept timeout ends the server thread if no client connects.
        try (ServerSocket box = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            box.setSoTimeout(5000);
            new Thread(() -> {
                // The server thread writes the lines, then reads until the client closes, keeping
                // the socket open while the client sends its requests.
                try (Socket s = box.accept()) {
                    s.getOutputStream().write(BOX.getBytes(StandardCharsets.US_ASCII));
                    while (s.getInputStream().read() != -1) ; // the client's $PFAL requests
                } catch (IOException ignored) {
                }
            }).start();
            // The client object is not kept, because the connection is later closed through the
            // static closeConnection.
            new SocketGps(bb, "127.0.0.1", box.getLocalPort(), null);
            // Polls up to 100 times at 50 ms (about 5 s) until the GSM line has been parsed into
            // Common.Device.status with a cell ID.
            for (int i = 0; i < 100 && (Common.Device.status == null || Common.Device.status.GSM_Cell_ID.isEmpty()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Another 2 s of looper time lets the remaining lines update the screen before the
            // connection closes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            SocketGps.closeConnection();
        }
        // The expected texts come from BOX: PDOP 1.2 from the GSA line, latitude and longitude
        // from RMC, and provider, strength, area code and cell ID from the GSM line.
        assertEquals("GPS / PDOP 1.2", text(bb, R.id.GPS_MainText));
        assertEquals("Lat: 4550.000 / Long: 00915.000 ", text(bb, R.id.GPS_SecondText));
        assertEquals("GSM / Provider I TIM", text(bb, R.id.GSM_MainText));
        assertEquals("GSM Strength: 20 / Area Code: 5518 / Cell ID: 4caa ", text(bb, R.id.GSM_SecondText));

        ((TabLayout) bb.findViewById(R.id.tabsDiagnostica)).getTabAt(1).select();
        // After the second tab is selected, 2 s of looper time let the screen send its broadcasts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        List<String> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
        // If START_DIAGNOSTICA were missing, its index would be -1 and this check would pass
        // whenever STOP is present; the next assertion covers that case.
        assertTrue(sent.indexOf("START_DIAGNOSTICA") < sent.indexOf("STOP_DIAGNOSTICA"));
        assertTrue(sent.contains("START_DIAGNOSTICA"));
    }
}
