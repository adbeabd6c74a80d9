/*
 * Runs the app-management screen end to end against a local licence server. setUp starts a
 * LicenceServerStandIn with the app's licensing credentials and copies its certificate into a
 * temporary PKCS12 file set as the JVM's default trust store. It also empties the NetworkManager
 * singleton and builds it again for that server's endpoint. The single test installs one app,
 * waits for the catalogue, and walks the info screen's buttons. It then downloads the missing
 * catalogue app, checking the request the server recorded and the APK written to external storage.
 * tearDown stops the server after each test.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import it.ies.appmanager.adapters.ApplicationInfoRestore;
import it.ies.appmanager.api.NetworkManager;
import it.ies.stubs.licence.LicenceServerStandIn;
import it.ies.support.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.KeyStore;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class GestioneAppTest {

    /**
     * The application under test, cast to DroidApplication so a licence can be installed before
     * any activity is built.
     */
    private final DroidApplication app = (DroidApplication) RuntimeEnvironment.getApplication();
    private LicenceServerStandIn standIn;

    @Before
    public void setUp() throws Exception {
        app.setCurrentLicense(Schermi.licenza());
        String user = app.getString(R.string.json_licensing_username), pwd = app.getString(R.string.json_licensing_password);
        // Port 0 lets the system choose a free port, and getEndpoint() reports the real address,
        // which both the trust setup and NetworkManager below rely on.
        standIn = new LicenceServerStandIn(0, user, pwd).start();
        // the JVM trusts the stand-in's certificate (OkHttp reads the default trust store)
        HttpsURLConnection c = (HttpsURLConnection) new URL(standIn.getEndpoint()).openConnection();
        // This connection uses the server's own client context so the handshake succeeds before
        // the certificate is trusted; it exists only to read the server certificate.
        c.setSSLSocketFactory(LicenceServerStandIn.clientContext().getSocketFactory());
        c.connect();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty keystore, which must happen before any entry can be
        // set.
        trust.load(null, null);
        // Index 0 of the chain is the server's own certificate, and it becomes the only trusted
        // entry.
        trust.setCertificateEntry("standin", c.getServerCertificates()[0]);
        c.disconnect();
        // The store is written to a file because the javax.net.ssl properties below take a path,
        // not an in-memory KeyStore.
        File store = File.createTempFile("standin", ".p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trust.store(out, "standin".toCharArray());
        }
        // All three properties must agree with the file just written: its path, the password
        // passed to store(), and the PKCS12 type.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // the one NetworkManager of the process points at the stand-in's free port
        Field instance = NetworkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The credentials are sent as "user:pwd" in Base64, with NO_WRAP so no newline is
        // appended; for example "u:p" becomes "dTpw".
        NetworkManager.initInstance(standIn.getEndpoint(), Base64.encodeToString((user + ":" + pwd).getBytes(), Base64.NO_WRAP));
    }

    @After
    public void tearDown() {
        // Only the server is stopped; the trust-store properties and the NetworkManager instance
        // stay set until the next setUp replaces them.
        standIn.stop();
    }

    @Test
    public void listsInstalledAndCatalogueAppsOpensInfoAndDownloadsAMissingOne() throws Exception {
        AppInstallate.nuoveCartelle();
        // The account must exist before the activity is built, because its name and hashed
        // password are what the catalogue request carries, as checked below.
        AccountManager.get(app).addAccountExplicitly(new Account("mario", "it.ies.authenticator"), "segreta", null);
        AppInstallate.installa("it.ies.rilievi", "Rilievi", "2.0.3");
        GestioneApp gestione = Robolectric.buildActivity(GestioneApp.class).setup().get();
        ListView missing = gestione.findViewById(R.id.listAPPInstallabitli);
        // The catalogue comes back from the server in the background, so finche is given the
        // condition that the list of missing apps has received its adapter.
        AppInstallate.finche(() -> missing.getAdapter() != null);

        // The first recorded request is the catalogue query. Its body holds the account name and
        // the password hashed by Utils.SHA1_Salted with the app's hash_salt, not the plain
        // password.
        Map<String, String> request = standIn.getRequests().get(0).body;
        assertEquals("mario", request.get("user"));
        assertEquals(Utils.SHA1_Salted("segreta", app.getString(R.string.hash_salt)), request.get("pwd"));
        // catalogue of type 1: appmanager and rilievi installed, magazzino missing
        assertEquals("NON INSTALLATE (1)", ((TextView) gestione.findViewById(R.id.textViewGestioneInsttalabi)).getText().toString());
        ListView installed = gestione.findViewById(R.id.listAPP);
        // The order of the installed list is not assumed: the loop scans for the rilievi row, and
        // it would run past the end and throw if that row were absent.
        int rilievi = 0;
        while (!((ApplicationInfoRestore) installed.getAdapter().getItem(rilievi)).applicationInfo.packageName.equals("it.ies.rilievi")) rilievi++;
        // The row joins the locally installed 2.0.3 with the newest release the catalogue lists,
        // 2.1.0.
        assertEquals("2.1.0", ((ApplicationInfoRestore) installed.getAdapter().getItem(rilievi)).getLatestRelease().Release);

        // A null view is enough for the list's item-click listener, which opens InfoApp for that
        // row.
        installed.performItemClick(null, rilievi, rilievi);
        InfoApp info = Schermi.next(gestione, InfoApp.class);
        assertEquals("2.0.3", ((TextView) info.findViewById(R.id.textAppVersion)).getText().toString());
        info.findViewById(R.id.buttonLicneza).performClick();
        assertEquals("LICENZA_INFO", shadowOf(info).getNextStartedActivity().getStringExtra("COME_FROM"));
        info.findViewById(R.id.buttonAggiornamenti).performClick();
        assertEquals("it.ies.rilievi", Schermi.next(info, UpdateApp.class).getIntent().getStringExtra("APP"));
        info.findViewById(R.id.buttonRecuperoo).performClick();
        assertEquals("it.ies.rilievi", Schermi.next(info, RecuperoDati.class).getIntent().getStringExtra("SELECT"));
        // Uninstalling asks for confirmation first, so the intent exists only after the positive
        // button is pressed and the looper has run.
        info.findViewById(R.id.buttonDisinistalla).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Schermi.idle();
        Intent uninstall = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:it.ies.rilievi", uninstall.getDataString());

        // Position 0 is the only entry in the not-installed list, whose count of 1 was checked
        // above.
        missing.performItemClick(null, 0, 0);
        UpdateApp update = Schermi.next(gestione, UpdateApp.class);
        ListView releases = update.findViewById(R.id.listRelease);
        assertEquals(1, releases.getAdapter().getCount());
        releases.performItemClick(null, 0, 0);
        Intent[] install = new Intent[1];
        // The download runs in the background. The one-element array keeps the intent the lambda
        // popped, because getNextStartedActivity removes it from the queue and a second call would
        // not return it.
        AppInstallate.finche(() -> (install[0] = shadowOf(update).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
        assertEquals("content://it.ies.appmanager.fileprovider/download/it.ies.magazzino.apk", install[0].getDataString());
        // The downloaded file is opened as a zip whose release.properties must name version 3.0.1,
        // so the bytes came from the server's release.
        try (ZipFile apk = new ZipFile(new File(update.getExternalFilesDir(null), "it.ies.magazzino.apk"))) {
            assertTrue(new String(apk.getInputStream(apk.getEntry("release.properties")).readAllBytes()).contains("versionName=3.0.1"));
        }
    }
}
