/*
 * Stand-in for the licence server that Checker posts to (json_licensing_endpoint + the
 * json_licensing_server / _naming_server / _revoke paths), because the real server cannot be had
 * here. It is an HTTPS server on 127.0.0.1 that checks the service's Basic auth, reads the JSON body
 * and ALWAYS REFUSES: every check, naming and revoke is answered 200 with a refusal
 * JsonLicenseResponse ("Utente e/o password errati", or "Prodotto non abilitato a sistema" for an app
 * it does not know). There is no account, key or setting that makes it accept a licence.
 * It also serves the release catalogue that the app manager asks for (RELEASES_PATH, same Basic auth,
 * body {user, pwd, ProductType}): the products of its own small list whose ProductType matches the
 * request, each with its releases (newest first) and a one-colour PNG icon; each release's Url is a
 * GET on this server that gives a small zip package made for that product and release.
 * Its certificate (CN and SAN 127.0.0.1) is made at run time by the JDK's keytool; clientContext()
 * gives an SSLContext that trusts it (one certificate per JVM: a client in another JVM does not
 * trust it, so the app is pointed at a stand-in started in its own JVM). Requests are kept for
 * inspection.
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LicenceServerStandIn {

    public static final String CHECK_PATH = "/licensing/check";
    public static final String NAMING_PATH = "/licensing/naming";
    public static final String REVOKE_PATH = "/licensing/revoke";
    public static final String RELEASES_PATH = "/licensing/releases";
    public static final String PACKAGES_PATH = "/releases/";

    /** The catalogue: package name, public name, description, product type, icon colour, releases as {release, type, date}. */
    private static final Object[][] PRODUCTS = {
            {"it.ies.appmanager", "App Manager", "Gestione app, periferiche e licenza", 1, 0x1565C0,
                    new String[][]{{"1.2.0", "Production", "2024-03-01"}, {"1.1.0", "Production", "2023-10-12"}}},
            {"it.ies.rilievi", "Rilievi", "Rilievi sul campo con mappe e schede", 1, 0x2E7D32,
                    new String[][]{{"2.1.0", "Test", "2024-04-20"}, {"2.0.3", "Production", "2024-02-02"}}},
            {"it.ies.magazzino", "Magazzino", "Inventario con lettori UHF e barcode", 1, 0xEF6C00,
                    new String[][]{{"3.0.1", "Production", "2024-01-15"}}},
            {"it.ies.server.sync", "Sync Server", "Servizio di sincronizzazione (non Android)", 2, 0x6A1B9A,
                    new String[][]{{"5.4.0", "Production", "2024-02-28"}}},
    };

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
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        keyStore = ks;
        return ks;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(PACKAGES_PATH)) {
                sendPackage(exchange, path.substring(PACKAGES_PATH.length()));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] raw = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())
                    || !(CHECK_PATH.equals(path) || NAMING_PATH.equals(path) || REVOKE_PATH.equals(path) || RELEASES_PATH.equals(path))) {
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
            if (RELEASES_PATH.equals(path)) {
                send(exchange, 200, catalogue(body.get("ProductType")));
                return;
            }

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

    /** The products of the requested type, as the app manager's Releases JSON. */
    private String catalogue(String productType) throws IOException {
        List<Map<String, Object>> products = new ArrayList<>();
        for (Object[] p : PRODUCTS) {
            if (!String.valueOf(p[3]).equals(productType)) continue;
            List<Map<String, String>> releases = new ArrayList<>();
            for (String[] r : (String[][]) p[5]) {
                Map<String, String> release = new LinkedHashMap<>();
                release.put("Release", r[0]);
                release.put("Type", r[1]);
                release.put("ReleaseDate", r[2]);
                release.put("Description", "Versione " + r[0] + " di " + p[1]);
                release.put("Url", getEndpoint() + PACKAGES_PATH.substring(1) + p[0] + "/" + r[0] + ".apk");
                releases.add(release);
            }
            Map<String, Object> product = new LinkedHashMap<>();
            product.put("ProductName", p[0]);
            product.put("PublicName", p[1]);
            product.put("Description", p[2]);
            product.put("Icon", icon((Integer) p[4]));
            product.put("Releases", releases);
            products.add(product);
        }
        return new Gson().toJson(Collections.singletonMap("Products", products));
    }

    /** A 16x16 PNG of one colour, Base64. */
    private static String icon(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** "<product>/<release>.apk" of the catalogue: a zip whose one entry names the product and release; else 404. */
    private void sendPackage(HttpExchange exchange, String name) throws IOException {
        for (Object[] p : PRODUCTS) {
            for (String[] r : (String[][]) p[5]) {
                if (!name.equals(p[0] + "/" + r[0] + ".apk")) continue;
                ByteArrayOutputStream zip = new ByteArrayOutputStream();
                try (ZipOutputStream out = new ZipOutputStream(zip)) {
                    out.putNextEntry(new ZipEntry("release.properties"));
                    out.write(("package=" + p[0] + "\nversionName=" + r[0] + "\n").getBytes(StandardCharsets.UTF_8));
                }
                byte[] bytes = zip.toByteArray();
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
        }
        send(exchange, 404, "");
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
