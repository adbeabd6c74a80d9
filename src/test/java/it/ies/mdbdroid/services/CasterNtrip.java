/*
 * Acts as a test NTRIP caster on a loopback socket that accepts one connection on its own thread,
 * which the constructor starts. The request headers are collected in richiesta up to the blank
 * line, and the reply depends on the Authorization line. When correction bytes were given, the
 * caster records the client's next line in gga and waits on pronto before sending them. Tests read
 * the volatile fields after the exchange and close the listening socket through
 * try-with-resources.
 */
package it.ies.mdbdroid.services;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-connection NTRIP caster on 127.0.0.1: ICY 200 OK for user:pwd, 401 otherwise; then it reads
 * one GGA line and, once pronto is counted down, sends the corrections.
 */
class CasterNtrip extends Thread implements AutoCloseable {
    private final ServerSocket server;
    private final byte[] correzioni;
    final CountDownLatch pronto = new CountDownLatch(1);
    volatile String richiesta = "";
    volatile String gga;

    CasterNtrip(byte[] correzioni) throws IOException {
        this.correzioni = correzioni;
        // Port 0 lets the system pick a free port, which porta reports; a backlog of 1 is enough
        // for the single accept.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Accept gives up after 5 s, so the thread ends even if no client ever connects.
        server.setSoTimeout(5000);
        start();
    }

    int porta() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try (Socket s = server.accept()) {
            s.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // readLine strips line ends, so headers are joined with \n instead of the \r\n sent on
            // the wire; that is why the check below and the tests' startsWith look for \n.
            for (String riga; (riga = in.readLine()) != null && !riga.isEmpty(); ) richiesta += riga + "\n";
            OutputStream out = s.getOutputStream();
            // Only this exact header line is accepted; any other credentials, or no header at all,
            // get the 401 reply.
            boolean ok = richiesta.contains("Authorization: Basic dXNlcjpwd2Q=\n");
            out.write((ok ? "ICY 200 OK\r\n" : "HTTP/1.0 401 Unauthorized\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (ok && correzioni != null) {
                gga = in.readLine();
                // Waiting on pronto lets the test finish its own setup before the corrections
                // arrive; after 5 s they are sent anyway.
                pronto.await(5, TimeUnit.SECONDS);
                out.write(correzioni);
                out.flush();
                // Blocks until the client sends a byte or closes, so the socket stays open while
                // the corrections are read.
                in.read(); // fino alla chiusura del client
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
