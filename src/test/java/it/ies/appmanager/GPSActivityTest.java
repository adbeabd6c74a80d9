/*
 * Robolectric test of the GPS settings screens. It turns on the external GPS, picks its type and
 * port through dialogs, and checks the stored preferences and the broadcasts announcing the
 * change. It then opens the RTK screen, enters a caster on a loopback socket, and checks that the
 * NTRIP test sends the mount-point request and shows the success toast. scegli and scrivi act on
 * the latest dialog shown, so each must follow the click that opened that dialog.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class GPSActivityTest {

    /**
     * Clicks list item number item in the latest AlertDialog, passing it as both position and id.
     */
    private static void scegli(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    /**
     * Types into the latest dialog's own EditText, presses OK, and runs the main looper so the
     * click's effects finish before the next assertion.
     */
    private static void scrivi(String testo) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(testo);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsStoredAndAnnouncedAndRtkTestReachesTheCaster() throws Exception {
        PerifericheActivity periferiche = Robolectric.buildActivity(PerifericheActivity.class).setup().get();
        periferiche.findViewById(R.id.moreGPS).performClick();
        GPSActivity gps = Schermi.next(periferiche, GPSActivity.class);
        Schermi.idle();

        gps.findViewById(R.id.slideGpsEsterno).performClick();
        gps.findViewById(R.id.gpsTipo).performClick();
        // Item 2 of the type list is the one saved as "Socket", as the assertion below checks.
        scegli(2);
        gps.findViewById(R.id.socketPort).performClick();
        scrivi("2948");
        assertTrue(Schermi.prefs().getBoolean("GPS_ESTERNO", false));
        assertEquals("Socket", Schermi.prefs().getString("GPS_ESTERNO_TIPO", ""));
        assertEquals(2948, Schermi.prefs().getInt("GPS_ESTERNO_SOCKET_PORT", 0));
        // Broadcasts accumulate from the start of the test, so these checks accept any matching
        // intent sent so far.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> "INIT_GPS".equals(i.getAction())));
        // The GPS_ESTERNO extra is the text "true", not a boolean.
        assertTrue(sent.stream().anyMatch(i -> "it.ies.appmanager.GPS_ACTIVITY".equals(i.getAction())
                && "true".equals(i.getStringExtra("GPS_ESTERNO"))));

        // Fake caster on a free loopback port. It reads the first request line, answers ICY 200
        // OK, and completes the future with that line, or with the exception text if anything
        // fails.
        try (ServerSocket caster = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // supplyAsync runs on the common pool, so accept waits in the background while the
            // test drives the UI.
            CompletableFuture<String> richiesta = CompletableFuture.supplyAsync(() -> {
                try (Socket client = caster.accept()) {
                    String riga = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                    OutputStream out = client.getOutputStream();
                    out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    return riga;
                } catch (Exception e) {
                    return e.toString();
                }
            });
            gps.findViewById(R.id.moreGpsRtk).performClick();
            RTKGPSActivity rtk = Schermi.next(gps, RTKGPSActivity.class);
            Schermi.idle();
            // Clearing here means the INIT_GPS checked below must come from the RTK settings, not
            // the earlier GPS ones.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            rtk.findViewById(R.id.slideGpsRtk).performClick();
            rtk.findViewById(R.id.rtkIp).performClick();
            scrivi("127.0.0.1");
            rtk.findViewById(R.id.rtkPort).performClick();
            // The port typed is the caster's actual free port.
            scrivi(String.valueOf(caster.getLocalPort()));
            rtk.findViewById(R.id.rtkMountPoint).performClick();
            scrivi("MP1");
            assertTrue(Schermi.prefs().getBoolean("GPS_ESTERNO_RTK", false));
            assertEquals("127.0.0.1", Schermi.prefs().getString("GPS_ESTERNO_RTK_IP", ""));
            assertEquals("MP1", Schermi.prefs().getString("GPS_ESTERNO_RTK_MOUNT", ""));
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "INIT_GPS".equals(i.getAction())));

            rtk.findViewById(R.id.rtkTest).performClick();
            // get() blocks until the caster has read the request, whose first line must ask for
            // the mount point entered above.
            assertEquals("GET /MP1 HTTP/1.0", richiesta.get());
            // Up to 100 idle rounds wait for the toast, which appears only after the socket
            // exchange ends.
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
                Schermi.idle();
            assertEquals("Connessione NTRIP riuscita", ShadowToast.getTextOfLatestToast());
        }
    }
}
