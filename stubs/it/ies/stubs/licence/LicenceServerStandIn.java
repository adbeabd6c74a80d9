/*
 * Stand-in for the licence server that Checker posts to (json_licensing_endpoint + the
 * json_licensing_server / _naming_server / _revoke paths), because the real server cannot be had
 * here. It is an HTTPS server on 127.0.0.1 that checks the service's Basic auth, reads the JSON body
 * and ALWAYS REFUSES: every check, naming and revoke is answered 200 with a refusal
 * JsonLicenseResponse ("Utente e/o password errati", or "Prodotto non abilitato a sistema" for an app
 * it does not know). There is no account, key or setting that makes it accept a licence.
 * Its certificate (CN and SAN 127.0.0.1) is made at run time by the JDK's keytool; clientContext()
 * gives an SSLContext that trusts it. Requests are kept for inspection.
 *
 * Start: java ... it.ies.stubs.licence.LicenceServerStandIn [port [user password]]
 * (defaults: port 8443 and the service credentials of res/values/licence_strings.xml).
 */
package it.ies.stubs.licence;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import it.ies.support.license.JsonLicenseResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LicenceServerStandIn {

    public static final String CHECK_PATH = "/licensing/check";
    public static final String NAMING_PATH = "/licensing/naming";
    public static final String REVOKE_PATH = "/licensing/revoke";

    /** One POST as received: path, Authorization header and the JSON body's fields. */
    public static class Request {
        public final String path;
        public final String authorization;
        public final Map<String, String> body;

        Request(String path, String authorization, Map<String, String> body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static KeyStore keyStore;

    private final HttpsServer server;
    private final String expectedAuth;
    private final List<String> knownApps;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    /** port 0 = a free port. knownApps: the package names the server knows (the others are "not enabled"). */
    public LicenceServerStandIn(int port, String serviceUser, String servicePassword, String... knownApps) throws IOException {
        expectedAuth = "Basic " + Base64.getEncoder().encodeToString((serviceUser + ":" + servicePassword).getBytes(StandardCharsets.UTF_8));
        this.knownApps = Arrays.asList(knownApps);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), STORE_PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
    }

    public LicenceServerStandIn start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to put in json_licensing_endpoint (the paths add "licensing/..."). */
    public String getEndpoint() {
        return "https://127.0.0.1:" + getPort() + "/";
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** An SSLContext that trusts this stand-in's certificate (for HttpsURLConnection.setDefaultSSLSocketFactory). */
    public static SSLContext clientContext() throws IOException {
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", keyStore().getCertificate("standin"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            return ssl;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** A key pair and self-signed certificate for 127.0.0.1, made once per JVM by keytool. */
    private static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        if (keyStore != null) return keyStore;
        File dir = Files.createTempDirectory("licence-standin").toFile();
        File file = new File(dir, "standin.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
                throw new IOException("keytool failed, see " + dir);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, STORE_PASSWORD);
        }
        keyStore = ks;
        return ks;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())
                    || !(CHECK_PATH.equals(path) || NAMING_PATH.equals(path) || REVOKE_PATH.equals(path))) {
                send(exchange, 404, "");
                return;
            }
            if (!expectedAuth.equals(auth)) {
                send(exchange, 401, "");
                return;
            }
            Map<String, String> body;
            try {
                body = new Gson().fromJson(new String(raw, StandardCharsets.UTF_8), new TypeToken<Map<String, String>>() { }.getType());
            } catch (RuntimeException e) {
                body = null;
            }
            if (body == null) {
                send(exchange, 400, "");
                return;
            }
            requests.add(new Request(path, auth, body));

            // Always a refusal: no account exists here.
            JsonLicenseResponse refusal = new JsonLicenseResponse();
            refusal.application = body.get("appname");
            refusal.app_version = body.get("release");
            refusal.messaggio = knownApps.contains(refusal.application) ? "Utente e/o password errati" : "Prodotto non abilitato a sistema";
            send(exchange, 200, new Gson().toJson(refusal));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String user = args.length > 2 ? args[1] : "licence-client";
        String password = args.length > 2 ? args[2] : "licence-client-pwd";
        LicenceServerStandIn standIn = new LicenceServerStandIn(port, user, password, "it.ies.appmanager").start();
        System.out.println("Licence server stand-in (always refuses) on " + standIn.getEndpoint());
    }
}
