/*
 * Covers the kiosk settings screen: the info switch, the title, the background picked from a
 * gallery, the allowed-apps grid, and downloading and installing the kiosk APK. A JDK HttpServer
 * on loopback serves a fixed byte array at the URL the licence gives under "Kiosko-AppURL". The
 * finally block stops that server. Galleria answers the content query that the background picker's
 * result leads to.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import it.ies.support.license.JsonLicenseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IesKioskoSettingsTest {

    /** The gallery: one picture and its file path. */
    public static class Galleria extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every query returns the same single row whatever the URI or selection. Because
         * MatrixCursor.addRow needs one value per column, this works only when the caller asks for
         * exactly one column.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/Pictures/sfondo.jpg"});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are not supported: insert gives null, and delete and update report 0 rows.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void storesSettingsAllowedAppsAndInstallsTheDownloadedKiosk() throws Exception {
        byte[] apk = "kiosko package".getBytes();
        // Port 0 picks a free loopback port, and a backlog of 0 leaves the queue length to the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/kiosko.apk", exchange -> {
            // The length is sent before the body, so the response ends after exactly these bytes.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            AppInstallate.nuoveCartelle();
            AppInstallate.installa("it.ies.rilievi", "Rilievi", "2.0.3");
            JsonLicenseResponse licence = Schermi.licenza("Kiosko");
            // The URL is built from the port the server actually bound.
            licence.customData = Collections.singletonMap("Kiosko-AppURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/kiosko.apk");
            ((DroidApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(licence);
            IesKioskoSettings settings = Robolectric.buildActivity(IesKioskoSettings.class).setup().get();

            settings.findViewById(R.id.infoSlide).performClick();
            // The default of true makes this fail if the key is missing, so one click must store
            // false.
            assertFalse(Schermi.prefs().getBoolean("KIOSKO_INFO_ENABLED", true));
            settings.findViewById(R.id.moreKioskoTitle).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText("Magazzino 3");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Schermi.idle();
            assertEquals("Magazzino 3", Schermi.prefs().getString("KIOSKO_INFO_TITLE", ""));
            settings.findViewById(R.id.moreBackground).performClick();
            Robolectric.buildContentProvider(Galleria.class).create("gallery");
            // Sends the picker's own intent back with RESULT_OK and an image URI; the path the
            // screen stores is the one the Galleria cursor returned.
            shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://gallery/images/1")));
            assertEquals("/sdcard/Pictures/sfondo.jpg", Schermi.prefs().getString("KIOSKO_BACKGROUND", ""));

            settings.findViewById(R.id.moreKioskoApp).performClick();
            Intent appsIntent = shadowOf(settings).getNextStartedActivity();
            // The apps screen is built from the intent the settings screen started, so it receives
            // that intent's extras.
            ActivityController<IesKioskoApps> apps = Robolectric.buildActivity(IesKioskoApps.class, appsIntent).setup();
            GridView grid = apps.get().getSupportFragmentManager().getFragments().get(0).requireView().findViewById(R.id.gridApp);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Each row view is built straight from the adapter, and only the row named Rilievi
                // has its checkbox clicked.
                View row = grid.getAdapter().getView(i, null, grid);
                if (((android.widget.TextView) row.findViewById(R.id.textAppName)).getText().toString().equals("Rilievi"))
                    ((CompoundButton) row.findViewById(R.id.checkApp)).performClick();
            }
            // The allowed set is checked only after pause, so it must be in the preferences by
            // then.
            apps.pause();
            assertEquals(Collections.singleton("it.ies.rilievi"), Schermi.prefs().getStringSet("KIOSKO_IES_ALLOWED", null));

            settings.findViewById(R.id.moreInstallKiosko).performClick();
            Intent[] install = new Intent[1];
            // The download runs in the background; the array keeps the popped intent because
            // getNextStartedActivity removes it from the queue.
            AppInstallate.finche(() -> (install[0] = shadowOf(settings).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
            assertEquals("content://it.ies.appmanager.fileprovider/download/app.apk", install[0].getDataString());
            // The saved file must hold exactly the bytes the server sent.
            assertEquals("kiosko package", new String(Files.readAllBytes(new File(settings.getExternalFilesDir(null), "app.apk").toPath())));
        } finally {
            // Runs even when an assertion fails, so the server's port is released.
            server.stop(0);
        }
    }
}
