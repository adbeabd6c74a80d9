/*
 * Starts a loopback TCP source that sends the GGA line to its single client from a background
 * thread. It returns the listening socket for the caller to close.
 */
package it.ies.mdbdroid.services;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A TCP GPS on 127.0.0.1: to its one client it sends a GGA line, then waits for it to close (at most 5 s). */
class SorgenteNmea {
    static final String GGA = "$GPGGA,123520,4550.000,N,00915.000,E,1,08,0.9,120.0,M,46.9,M,,*45\r\n";

    static ServerSocket avvia() throws IOException {
        // Port 0 lets the system pick a free port, which callers read through getLocalPort.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        new Thread(() -> {
            try (Socket s = server.accept()) {
                s.setSoTimeout(5000);
                s.getOutputStream().write(GGA.getBytes(StandardCharsets.US_ASCII));
                while (s.getInputStream().read() != -1) ; // i comandi $PFAL del client
            } catch (IOException ignored) {
            }
        }).start();
        return server;
    }
}
