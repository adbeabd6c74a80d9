/*
 * Drives one MDB instance end to end against a server object reached over HTTP, with the licence
 * data given directly. setUp builds a fresh server and MDB for each test. MDB reports
 * asynchronously through MDBListener, whose callbacks push short strings (DONE:type,
 * ERROR:message, FILE:path) into a queue; next() drains that queue while running the main looper.
 * Most tests log in and download the ALBERI class through loginAndDownload, awaiting each step
 * before the next call. They then check listener events, the local sync_status table or rows read
 * back from the server.
 */
package it.ies.mdbdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.stubs.mdb.MdbServerStandIn;
import it.ies.support.license.JsonLicenseResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * MDB as its hosts use it, against the MDB server stand-in; the licence is handed over (tests begin
 * behind the licence check).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MDBTest {
    /**
     * Robolectric's application context, used to build MDB and to reach the files directory for
     * attachments.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe queue, so callbacks delivered on any thread can be read by next() on the test
     * thread.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Created per test; tearDown stops it unless a test has already stopped it and set it to null.
     */
    private MdbServerStandIn server;
    /**
     * Holds the custom data and modules that newMdb reads, so a test that rebuilds MDB gets the
     * same settings.
     */
    private JsonLicenseResponse licence;
    private MDB mdb;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed in and the actual port is read back with getPort for URL_WS; "svc"/"pw"
        // match the USERNAME and PASSWORD put into the licence.
        server = new MdbServerStandIn(0, "svc", "pw");
        licence = new JsonLicenseResponse();
        // Map.of is immutable; wrapping it in a HashMap leaves the custom data changeable.
        licence.customData = new HashMap<>(Map.of("URL_WS", "http://127.0.0.1:" + server.getPort(),
                "USERNAME", "svc", "PASSWORD", "pw", "SRID", "32632"));
        // Only Filtri is on; loginThenFullDownload expects the class to come with two object
        // filters.
        licence.modules = new HashMap<>(Map.of("Filtri", true));
        mdb = newMdb();
    }

    @After
    public void tearDown() {
        // The null check covers documentIsDownloadedOnceThenOpenedFromDisk, which stops the server
        // itself and clears the field.
        if (server != null) server.stop();
    }

    private MDB newMdb() {
        // The URL gets a trailing slash appended; all connection values come from the licence
        // custom data.
        MDB m = new MDB(ctx, licence.GetCustomData("URL_WS") + "/", licence.GetCustomData("USERNAME"),
                licence.GetCustomData("PASSWORD"), null, "DEV1", 20);
        // Licence and georeference system are set before the listener and before any request.
        m.setLicenseInfo(licence);
        m.setGeoRefSystem(licence.GetCustomData("SRID"));
        m.setMDBListener(new MDB.MDBListener() {
            // An empty type yields exactly "DONE:", which is what InitSQL, sliceOrInitSQL and the
            // sync report.
            public void onLoadingDone(String type) { events.add("DONE:" + type); }
            // Only the message is kept and syncDone is dropped; a null message would give
            // "ERROR:null".
            public void onLoadingDoneWithError(Throwable error, Boolean syncDone) { events.add("ERROR:" + error.getMessage()); }
            // Progress and LDAP callbacks add nothing to the queue, so they never satisfy next().
            public void onProgressPercentUpdate(double percent) { }
            public void onProgressUpdate(double progress) { }
            public void onProgressUpdate(String info) { }
            public void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> l, String r) { }
            public void onLDAPCheck(Boolean ok, String password) { }
            // The file's path follows the five-character "FILE:" prefix, which the document test
            // strips with substring(5).
            public void openFile(File file) { events.add("FILE:" + file); }
        });
        return m;
    }

    /** Next listener event, running the main looper meanwhile (bounded wait). */
    private String next() throws InterruptedException {
        // At most 400 rounds, each with a real 50 ms poll: about 20 seconds before the
        // AssertionError.
        for (int i = 0; i < 400; i++) {
            // Runs main-looper tasks due within the next 50 ms of looper time, so callbacks posted
            // to the main thread are delivered.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            String e = events.poll(50, TimeUnit.MILLISECONDS);
            if (e != null) return e;
        }
        throw new AssertionError("no answer from MDB");
    }

    private static List<DBStartingClass> classes() {
        DBStartingClass alberi = new DBStartingClass("ALBERI");
        // A single key field, id, is what element() matches on through getId().
        alberi.KeyFields = Collections.singletonList("id");
        return Collections.singletonList(alberi);
    }

    private DBClass loginAndDownload() throws Exception {
        // Login must end with DONE:LOGIN before InitSQL is called; the class returned is the first
        // starting class.
        mdb.askLogin("mario", "segreta", false);
        assertEquals("DONE:LOGIN", next());
        mdb.InitSQL(classes(), false);
        assertEquals("DONE:", next());
        return mdb.getStartingDBClasses().get(0);
    }

    private DBClassElement element(DBClass alberi, String id) {
        // Linear scan of the unfiltered list, with both extra arguments null; a missing id fails
        // with the id as message.
        for (DBClassElement e : mdb.getSingleClassList(alberi, null, null)) if (e.getId().equals(id)) return e;
        throw new AssertionError(id);
    }

    @Test
    public void loginThenFullDownload() throws Exception {
        DBClass alberi = loginAndDownload();
        assertEquals("Mario Rossi", mdb.getFullName());
        assertEquals("Alberi", alberi.getDescription());
        assertEquals("3", alberi.getCount());
        assertEquals(6, alberi.getObjectCols().size());
        assertEquals(2, alberi.getObjectFilters().size());
    }

    @Test
    public void tablesDownloadThroughTheTableManager() throws Exception {
        DBStartingClass stati = new DBStartingClass("stati");
        // No login precedes this call; with the second argument true the table "stati" is then
        // counted with getTableRowCount.
        mdb.InitSQL(Collections.singletonList(stati), true);
        assertEquals("DONE:", next());
        assertEquals(3, mdb.getTableRowCount("stati"));
    }

    @Test
    public void failedLoginReportsTheServerMessage() throws Exception {
        mdb.askLogin("mario", "sbagliata", false);
        assertEquals("ERROR:Errore in fase di login: Nome utente o password non validi", next());
        // After the failed login the full name stays the empty string rather than null.
        assertEquals("", mdb.getFullName());
    }

    @Test
    public void offlineReloadAppliesThePatch() throws Exception {
        loginAndDownload();
        // The row is changed on the server after the first download.
        server.execute("alberi", "UPDATE alberi SET specie = ? WHERE id = ?", "Rovere", "A001");
        // A new instance, so no in-memory state from the first download carries over into the
        // reload.
        mdb = newMdb();
        mdb.sliceOrInitSQL(classes(), false);
        assertEquals("DONE:", next());
        // The description is built as "specie id", so the server-side change shows as "Rovere
        // A001".
        assertEquals("Rovere A001", element(mdb.getStartingDBClasses().get(0), "A001").getDescription());
    }

    @Test
    public void listAndFilteredList() throws Exception {
        DBClass alberi = loginAndDownload();
        List<DBClassElement> all = mdb.getSingleClassList(alberi, null, null);
        assertEquals(3, all.size());
        DBClassElement quercia = element(alberi, "A001");
        assertEquals("Quercia A001", quercia.getDescription());
        assertEquals("Buono", quercia.getSubDescription());
        assertEquals(42.0, quercia.getGeoLocation().getLatitude(), 0.01);
        // A filter is passed as the third argument: filter 0 keeps two elements and filter 1 only
        // A002.
        List<DBClassElement> alti = mdb.getSingleClassList(alberi, null, alberi.getObjectFilters().get(0));
        assertEquals(2, alti.size());
        assertEquals("A002", mdb.getSingleClassList(alberi, null, alberi.getObjectFilters().get(1)).get(0).getId());
    }

    /** Insert (new id from "A<INC>"), edit and delete, each queued; the sync then sends them and a photo. */
    @Test
    public void editsAreQueuedThenSyncedWithTheirAttachment() throws Exception {
        DBClass alberi = loginAndDownload();
        // altezza uses a decimal comma and reaches the server as 3.5; geometry is left empty and
        // the location is set separately below.
        HashMap<String, Object> values = new HashMap<>(Map.of("specie", "Acero", "altezza", "3,5", "stato", "1", "geometry", ""));
        DBClassElement acero = new DBClassElement(alberi.getDescriptionTemplate(), alberi.getTooltipFields(), values, true);
        Location where = new Location("test");
        where.setLatitude(42.0);
        where.setLongitude(9.0);
        acero.setGeoLocation(where);
        // The file name matches A004, the id the new element gets after A003; the server check
        // looks the photo up under record_key A004.
        File photo = new File(ctx.getFilesDir(), "foto_A004.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        List<Attachment> attachments = new ArrayList<>();
        attachments.add(new Attachment("foto_A004.jpg", null, "image/jpeg", photo.getAbsolutePath()));
        acero.setAttachments(attachments);
        // Third argument true for this insert, false for the edit below.
        assertTrue(mdb.saveDBClassElement(acero, alberi, true));
        DBClassElement pino = element(alberi, "A002");
        pino.getColumnsValue().put("specie", "Pino nero");
        assertTrue(mdb.saveDBClassElement(pino, alberi, false));
        assertTrue(mdb.deleteDBClassElement(element(alberi, "A003"), alberi));

        List<String> queued = new ArrayList<>();
        // Each row is concatenated as element_id + is_new + deleted: A002 edited gives "A00200",
        // A003 deleted "A00301", A004 inserted "A00410".
        try (Cursor c = mdb.getCurrentDB().rawQuery("SELECT element_id, is_new, deleted FROM sync_status ORDER BY element_id", null)) {
            while (c.moveToNext()) queued.add(c.getString(0) + c.getInt(1) + c.getInt(2));
        }
        assertEquals(List.of("A00200", "A00301", "A00410"), queued);

        mdb.StartSyncSql(null, 640, 0, 0);
        // Two events: one for the sync and one for the patch that follows it.
        assertEquals("DONE:", next());
        assertEquals("DONE:", next()); // the patch that follows the sync
        Map<String, Object> a004 = server.rows("SELECT * FROM alberi WHERE id = 'A004'").get(0);
        assertEquals("Acero", a004.get("specie"));
        assertEquals(3.5, ((Number) a004.get("altezza")).doubleValue(), 0.001);
        // The location set on the element is sent as a WKT POINT whose first coordinate starts
        // with 500000.
        assertTrue(((String) a004.get("geometry")).startsWith("POINT(500000"));
        assertEquals("Pino nero", server.rows("SELECT specie FROM alberi WHERE id = 'A002'").get(0).get("specie"));
        assertTrue(server.rows("SELECT 1 FROM alberi WHERE id = 'A003'").isEmpty());
        assertEquals(4, ((byte[]) server.rows("SELECT content FROM mdb_documents WHERE record_key = 'A004' AND file_name = 'foto_A004.jpg'").get(0).get("content")).length);
        // Nothing is left queued once the sync completes.
        assertEquals(0, mdb.getObjectToSync());
    }

    /** An edit that empties a number is saved; deleting the edited element afterwards queues the delete. */
    @Test
    public void anEditedElementDeletedLaterIsQueuedAsDeleted() throws Exception {
        DBClass alberi = loginAndDownload();
        DBClassElement quercia = element(alberi, "A001");
        // stato is emptied as an empty string; the save must still succeed.
        quercia.getColumnsValue().put("stato", "");
        assertTrue(mdb.saveDBClassElement(quercia, alberi, false));
        // The element is looked up again after the save and then deleted; the query expects a
        // single sync_status row for A001 with deleted = 1.
        assertTrue(mdb.deleteDBClassElement(element(alberi, "A001"), alberi));
        try (Cursor c = mdb.getCurrentDB().rawQuery("SELECT deleted FROM sync_status WHERE element_id = 'A001'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void noClassesStillEndsTheDownload() throws Exception {
        // An empty class list must still end with a DONE event rather than leave the listener
        // silent.
        mdb.InitSQL(Collections.emptyList(), false);
        assertEquals("DONE:", next());
    }

    @Test
    public void newIdKeepsThePrefixAndTheZeroPaddedCounter() throws Exception {
        // With A009 on the server the highest counter is 9, so the new id is "A" followed by 10
        // padded to three digits: A010.
        server.execute("alberi", "INSERT INTO alberi(id, specie) VALUES(?, ?)", "A009", "Olmo");
        DBClass alberi = loginAndDownload();
        // The element is built with empty template and tooltip; the description checked below
        // comes out as "Faggio A010".
        DBClassElement nuovo = new DBClassElement("", "", new HashMap<>(Map.of("specie", "Faggio")));
        assertTrue(mdb.saveDBClassElement(nuovo, alberi, true));
        assertEquals("Faggio A010", element(alberi, "A010").getDescription());
    }

    @Test
    public void documentIsDownloadedOnceThenOpenedFromDisk() throws Exception {
        DBClass alberi = loginAndDownload();
        // The public Downloads directory is created before the download.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        DBClassDocuments scheda = alberi.getObjectDocuments("A001").get(0);
        mdb.downloadDocument(scheda);
        String opened = next();
        assertTrue(opened.endsWith("scheda_A001.txt"));
        // Once the server is stopped, the second call can only succeed from the file already on
        // disk, and it reports the same path.
        server.stop(); // the second time nothing is asked to the server
        server = null;
        mdb.downloadDocument(scheda);
        assertEquals(opened, next());
        assertEquals("Scheda della quercia A001", new String(Files.readAllBytes(new File(opened.substring(5)).toPath()), StandardCharsets.UTF_8));
    }
}
