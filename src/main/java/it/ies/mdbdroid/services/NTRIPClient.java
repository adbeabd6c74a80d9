/*
 * Runs an NTRIP session over a plain TCP socket. connetti sends an HTTP/1.0 GET for the mount
 * point with Basic credentials and returns the caster's first reply line, which must begin with
 * "ICY 200". run does this on a background thread, then loops: it forwards the incoming correction
 * bytes and uploads the receiver's GGA at intervals. stopNTRIP clears the running flag and closes
 * the shared socket to end the loop. testNtrip calls connetti once and reports the result in a
 * toast.
 */
package it.ies.mdbdroid.services;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import it.ies.support.components.IesToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import timber.log.Timber;

/**
 * NTRIP (v1) client: asks the caster for the mount point with the user's credentials, sends the
 * receiver's latest GGA every 10 s and hands the RTCM corrections to the USB receiver and to the
 * FusedReceiver (the Context, when it is one).
 */
public class NTRIPClient {

    private static final String TAG = "MDB_NTRIP_CLIENT";
    /**
     * Connect and read timeout in ms for the handshake; the session loop later lowers the read
     * timeout to 1 s.
     */
    private static final int TIMEOUT = 5000;
    /**
     * Minimum gap in ms between GGA uploads. Because ultimoGGA starts at 0, the first upload
     * happens at once.
     */
    private static final long INTERVALLO_GGA = 10000;
    private final Context context;
    private final String ip;
    private final int port;
    private final String mount;
    private final String user;
    private final String pwd;
    private final UsbGps usbGps;
    /**
     * stopNTRIP writes this on the caller's thread and the loop thread reads it, so it is volatile
     * to make the change visible to the loop.
     */
    private volatile boolean running;
    /**
     * connetti assigns this field and chiudi closes it; the session thread and testNtrip both use
     * this single field.
     */
    private Socket socket;

    public NTRIPClient(Context context, String ip, int port, String mount, String user, String pwd, UsbGps usbGps) {
        this.context = context;
        this.ip = ip;
        this.port = port;
        this.mount = mount;
        this.user = user;
        this.pwd = pwd;
        this.usbGps = usbGps;
    }

    /**
     * Connects on its own thread, since connecting and reading block; stopNTRIP ends it.
     */
    public void run() {
        running = true;
        Thread ntrip = new Thread(() -> {
            try {
                String risposta = connetti();
                // Any other status line ends the thread without streaming; the finally block still
                // closes the socket.
                if (!risposta.startsWith("ICY 200")) {
                    Timber.tag(TAG).d("Caster NTRIP: %s", risposta);
                    return;
                }
                // The short timeout lets the loop wake every second to check running and the GGA
                // interval, even when no corrections arrive.
                socket.setSoTimeout(1000);
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[1024];
                long ultimoGGA = 0;
                while (running) {
                    // il caster sceglie la base vicina dal GGA del ricevitore
                    if (System.currentTimeMillis() - ultimoGGA >= INTERVALLO_GGA) {
                        // The last GGA is sent unchanged, followed by CRLF, on the same socket
                        // that carries the corrections.
                        out.write((UsbGps.getLastGGA() + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        ultimoGGA = System.currentTimeMillis();
                    }
                    int letti;
                    try {
                        letti = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        // A read timeout is not an error; the loop goes round again and checks
                        // running.
                        continue;
                    }
                    // -1 means the caster closed the stream, which ends the session.
                    if (letti < 0) break;
                    // copyOf trims the reused 1024-byte buffer to the letti bytes actually
                    // received, so stale bytes from an earlier read are never sent.
                    if (usbGps != null) UsbGps.writeToDevice(Arrays.copyOf(buffer, letti), letti);
                    // ISO-8859-1 maps each byte 0–255 to exactly one char, so the binary RTCM
                    // bytes reach FusedReceiver unchanged inside the String.
                    if (context instanceof FusedReceiver)
                        ((FusedReceiver) context).newNtripData(new String(buffer, 0, letti, StandardCharsets.ISO_8859_1));
                }
            } catch (IOException e) {
                // This is also reached when stopNTRIP closes the socket while a read is blocked.
                Timber.tag(TAG).d(e);
            } finally {
                chiudi();
            }
        });
        ntrip.start();
    }

    public void stopNTRIP() {
        running = false;
        // Closing the socket makes a blocked read fail at once instead of waiting out the timeout.
        chiudi();
    }

    /**
     * Tries the caster once with the settings and tells the outcome with a toast.
     */
    public void testNtrip() {
        new Thread(() -> {
            String esito;
            try {
                String risposta = connetti();
                esito = risposta.startsWith("ICY 200") ? "Connessione NTRIP riuscita" : "Connessione NTRIP fallita: " + risposta;
            } catch (IOException e) {
                esito = "Connessione NTRIP fallita: " + e.getMessage();
            } finally {
                chiudi();
            }
            // esito is copied into an effectively final local so the lambda can capture it. The
            // cast below requires context to be an Activity, and the toast is posted to the UI
            // thread because this check runs off it.
            String testo = esito;
            ((Activity) context).runOnUiThread(() -> IesToast.ShowIesToast(context, testo, Toast.LENGTH_LONG).show());
        }).start();
    }

    // Invia la richiesta del mount point e restituisce la prima riga della risposta
    private String connetti() throws IOException {
        // Each call replaces the shared field without closing the previous socket, so every caller
        // ends with chiudi.
        socket = new Socket();
        socket.connect(new InetSocketAddress(ip, port), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        // NO_WRAP keeps the encoding on one line, because a line break would end the Authorization
        // header early; user "a" and pwd "b" give "a:b", which encodes to "YTpi".
        String credenziali = Base64.encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The empty line after the last header ends the request.
        String richiesta = "GET /" + mount + " HTTP/1.0\r\n"
                + "User-Agent: NTRIP NTRIPClient/1.0\r\n"
                + "Authorization: Basic " + credenziali + "\r\n"
                + "\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(richiesta.getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // letta un byte alla volta: dopo la riga arrivano le correzioni binarie
        InputStream in = socket.getInputStream();
        StringBuilder riga = new StringBuilder();
        int c;
        // Reading stops at LF or at end of stream and drops CR, so "ICY 200 OK\r\n" yields "ICY
        // 200 OK". If the stream closes early, the partial line is returned.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') riga.append((char) c);
        }
        return riga.toString();
    }

    /**
     * Closing an already closed socket has no effect, so the finally block and stopNTRIP may both
     * call this.
     */
    private void chiudi() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Timber.tag(TAG).d(e);
        }
    }
}
