/*
 * Runs the MDB client's Taski, HelpDesk, LeoPlan and segnalazioni customizations against a local
 * HTTP server, which is created with port 0 and then asked for its port; the tests read the
 * server's tables back with server.rows. setUp builds an MDB on a plain activity, with licence
 * custom data that points at that server, and a listener that turns load results into strings in
 * the events queue; next() waits for those strings while it drives the main looper. Each test
 * first calls login(), which logs in on the server and also plants the user in LoginUserManager's
 * static field; tearDown stops the server and clears that field. Local SQLite state is checked
 * through local(), which flattens each row into a pipe-joined string.
 */
package it.ies.mdbdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.Gson;

import it.ies.mdbdroid.components.login.LoginUserManager;
import it.ies.mdbdroid.customizations.Classes.Helpdesk;
import it.ies.mdbdroid.customizations.HelpDeskClass;
import it.ies.mdbdroid.customizations.LeoPlanClass;
import it.ies.mdbdroid.customizations.TaskiClass;
import it.ies.mdbdroid.customizations.leoplan.PianificazioniInfo;
import it.ies.mdbdroid.customizations.leoplan.PlanIndisponibilita;
import it.ies.mdbdroid.customizations.leoplan.PlanRisorse;
import it.ies.mdbdroid.customizations.taski.AttivitaInfo;
import it.ies.mdbdroid.customizations.taski.EsitiInfo;
import it.ies.mdbdroid.customizations.taski.EsitoAttivita;
import it.ies.mdbdroid.customizations.taski.MissioneInfo;
import it.ies.mdbdroid.customizations.taski.ObiettiviInfo;
import it.ies.stubs.mdb.MdbServerStandIn;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.models.Operatori;
import it.ies.support.models.User;

/**
 * MDB's customizations (Taski, HelpDesk, LeoPlan, segnalazioni) as MDB and their screens call them,
 * against the MDB server stand-in; the licence is handed over (tests begin behind the licence check).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomizationsTest {
    /**
     * Holds the listener results as "DONE:type", "ERROR:message" or "USER_ERRORS:count"; progress
     * callbacks add nothing, so next() only ever sees outcomes.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private Activity activity;
    private MdbServerStandIn server;
    private MDB mdb;

    @Before
    public void setUp() throws Exception {
        // The server is created with the same user and password that the licence custom data below
        // hands to MDB.
        server = new MdbServerStandIn(0, "svc", "pw");
        JsonLicenseResponse licence = new JsonLicenseResponse();
        // The SRID is later passed to setGeoRefSystem and matches the reference system of the WKT
        // points used in the tests.
        licence.customData = new HashMap<>(Map.of("URL_WS", "http://127.0.0.1:" + server.getPort(),
                "USERNAME", "svc", "PASSWORD", "pw", "SRID", "32632"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A trailing slash is appended to the base URL; "DEV1" is the device id that later shows
        // up as id_dispositivo on the server and in the outcomes.
        mdb = new MDB(activity, licence.GetCustomData("URL_WS") + "/", licence.GetCustomData("USERNAME"),
                licence.GetCustomData("PASSWORD"), null, "DEV1", 20, "");
        mdb.setLicenseInfo(licence);
        mdb.setGeoRefSystem(licence.GetCustomData("SRID"));
        mdb.setMDBListener(new MDB.MDBListener() {
            public void onLoadingDone(String type) { events.add("DONE:" + type); }
            public void onLoadingDoneWithError(Throwable error, Boolean syncDone) { events.add("ERROR:" + error.getMessage()); }
            public void onProgressPercentUpdate(double percent) { }
            public void onProgressUpdate(double progress) { }
            public void onProgressUpdate(String info) { }
            public void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> l, String r) { events.add("USER_ERRORS:" + l.size()); }
            public void onLDAPCheck(Boolean ok, String password) { }
            public void openFile(File file) { }
        });
    }

    /**
     * currentUser is static and is set by reflection in login(), so it is cleared here to keep a
     * logged user from carrying over into the next test.
     */
    @After
    public void tearDown() throws Exception {
        server.stop();
        Field user = LoginUserManager.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(null, null);
    }

    /** Next listener event, running the main looper meanwhile (bounded wait). */
    private String next() throws InterruptedException {
        // Each round advances the looper by 50 ms and then waits up to 50 ms on the queue; after
        // 400 rounds, about 20 s of real waiting, it throws instead of returning null, so a
        // missing event fails the test at once.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            String e = events.poll(50, TimeUnit.MILLISECONDS);
            if (e != null) return e;
        }
        throw new AssertionError("no answer from MDB");
    }

    /** Logged in on the server and on the device (as the login screen leaves it). */
    private User login() throws Exception {
        // The server login is confirmed by DONE:LOGIN; the User is then written into
        // LoginUserManager's private static field, because that is where the code under test reads
        // the logged user from. Operator ID 3 matches the operator in the CustomInfo the tests
        // use.
        mdb.askLogin("mario", "segreta", false);
        assertEquals("DONE:LOGIN", next());
        User u = new User();
        u.Name = "mario";
        u.Password = "segreta";
        u.operatore = new Operatori();
        u.operatore.ID = 3;
        Field user = LoginUserManager.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(null, u);
        return u;
    }

    /**
     * clear() drops the current time's seconds and milliseconds, so two calls with the same d
     * return equal Dates at 8:00 local time.
     */
    private static Date day(int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, d, 8, 0);
        return c.getTime();
    }

    /**
     * Each row becomes its columns joined by "|"; getString returns null for SQL NULL and
     * StringBuilder appends it as "null", so a row (41, NULL) becomes "41|null".
     * try-with-resources closes the cursor.
     */
    private List<String> local(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = mdb.getCurrentDB().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private MissioneInfo missione(TaskiClass taski, String nome) {
        // Searches the missions of operator 3 and vehicle 5; if no mission has the name, it fails
        // with an AssertionError that carries the name.
        for (MissioneInfo m : taski.getMissioniList(3, 5, 0)) if (m.getNome().equals(nome)) return m;
        throw new AssertionError(nome);
    }

    /**
     * taskievo.db created and filled for operator 3 / vehicle 5 on one day; an outcome queued and
     * sent (then the reload brings it back from the server); tronchi sent as a batch whose id
     * stamps the local rows until the "eseguito" check releases them; start and stop events.
     */
    @Test
    public void taskiMissionsOutcomesBatchAndEvents() throws Exception {
        User user = login();
        CustomInfo info = new CustomInfo(day(2), day(2), 3, 5);
        // The first load creates taskievo.db under storagePath and reports "DONE:" with an empty
        // type.
        mdb.LoadOrInitCustomClassList(Customizations.TASKI, info, true, false);
        assertEquals("DONE:", next());
        assertTrue(new File(mdb.storagePath, "taskievo.db").exists());
        TaskiClass taski = mdb.customizations.taski;
        // Only the schede 100 and 200 are stored for that operator, vehicle and day.
        assertEquals(List.of("100", "200"), local("SELECT id FROM SchedeInfo ORDER BY id"));

        MissioneInfo raccolta = missione(taski, "Raccolta centro");
        assertEquals(10, raccolta.getId_missione());
        // Executed scheda 600 is set on the mission before its objectives and outcomes are built.
        raccolta.setId_schedaEseguito(600);
        List<ObiettiviInfo> obiettivi = taski.getObiettiviByUser(raccolta, true);
        assertEquals(2, obiettivi.size());
        List<AttivitaInfo> attivita = taski.getAttivitaList(obiettivi, 0);
        assertEquals(2, attivita.size());
        AttivitaInfo prima = attivita.get(0);
        EsitiInfo svuotato = null;
        // Picks the outcome described as "Svuotato" from the choices for the first activity; if it
        // is missing, svuotato stays null and goes into EsitoAttivita as null.
        for (EsitiInfo e : taski.getEsitiList(prima, false, obiettivi)) if (e.descrizione.equals("Svuotato")) svuotato = e;
        EsitoAttivita esito = new EsitoAttivita(svuotato, raccolta, prima, "DEV1", 3, 5, day(2));
        JSONObject body = esito.getJsonObject();
        // An empty CampiRegistrazione marks the outcome as having a form, so it is queued with
        // id_batch NULL, as the next assertion shows.
        body.put("CampiRegistrazione", new JSONObject());
        taski.putNewEsito(esito, body);
        assertEquals(List.of(prima.getId() + "|null"), local("SELECT id_attivita, id_batch FROM EsitazioniInfo"));

        // The sync sends the queued outcome, and the event's type is the server's JSON reply
        // beginning with Code 0; the reload that follows brings the outcome back with type 1 and a
        // NULL batch, and leaves sync_status empty.
        mdb.StartSyncSql(info, 0, 0, 0);
        String sent = next();
        assertTrue(sent, sent.startsWith("DONE:{\"Code\":0"));
        assertEquals(prima.getId(), ((Number) server.rows("SELECT id_attivita FROM tk_esiti").get(0).get("id_attivita")).intValue());
        assertEquals(List.of(prima.getId() + "|1|null"), local("SELECT id_attivita, id_tipo_esito, id_batch FROM EsitazioniInfo"));
        assertEquals(List.of("0"), local("SELECT count(*) FROM sync_status"));

        MissioneInfo viale = missione(taski, "Spazzamento viale");
        viale.setId_schedaEseguito(700);
        // The tronchi of the mission with scheda 700 yield two activities, and each becomes a
        // "Spazzato" outcome tied to its own objective.
        List<ObiettiviInfo> tronchi = taski.getTronchi(viale, true);
        List<EsitoAttivita> esitiTronchi = new ArrayList<>();
        for (AttivitaInfo a : taski.getAttivitaList(tronchi, 700)) {
            EsitoAttivita t = new EsitoAttivita(new EsitiInfo(3, 2, "Spazzato"), viale, a, "DEV1", 3, 5, day(2));
            t.setIdObiettivo(a.getId_obiettivo());
            t.setDescrizione("tronchi");
            t.setCampiRegistrazione(new JSONObject());
            esitiTronchi.add(t);
        }
        assertEquals(2, esitiTronchi.size());
        taski.putNewEsitiTronchi(esitiTronchi);
        // Queued tronchi start with id_batch 0, so they are told apart from the NULL of an outcome
        // with a form.
        assertEquals(List.of("0", "0"), local("SELECT id_batch FROM EsitazioniInfo WHERE id_missioni_scheda_eseguito = 700"));
        // This send does not report through the listener, so the loop polls the local table up to
        // 100 times, with 50 ms of looper time and 50 ms of sleep each, until both rows carry
        // batch id 1.
        mdb.customizations.syncTaski(info, 0, 1, 20, 700); // as the mission screen sends them
        List<String> stamped = List.of();
        for (int i = 0; i < 100 && !stamped.equals(List.of("1", "1")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            stamped = local("SELECT id_batch FROM EsitazioniInfo WHERE id_missioni_scheda_eseguito = 700 AND id_batch IS NOT NULL");
        }
        assertEquals(List.of("1", "1"), stamped);
        assertEquals(2, server.rows("SELECT 1 FROM tk_esiti WHERE id_batch = 1 AND id_missioni_scheda_eseguito = 700").size());

        mdb.StartSyncSql(info, 0, 0, 0); // nothing queued: batch check, then full reload
        assertEquals("DONE:", next());
        // Once the batch is confirmed, no local row keeps a batch id, and the reload leaves three
        // outcomes: the first one plus the two tronchi.
        assertEquals(List.of("0"), local("SELECT count(*) FROM EsitazioniInfo WHERE id_batch IS NOT NULL"));
        assertEquals(3, local("SELECT id FROM EsitazioniInfo").size());

        // Start_Missione returns a stream, and blockingFirst waits for it, so the start event is
        // stored before the stop; in id order the server's events then have types 1 and 2.
        taski.Start_Missione(viale, user, null, null, "DEV1").blockingFirst();
        taski.Stop_Missione(viale, user, null, null, "DEV1", day(2));
        assertEquals(List.of(1, 2), List.of(((Number) server.rows("SELECT id_tipo_evento FROM tk_eventi ORDER BY id").get(0).get("id_tipo_evento")).intValue(),
                ((Number) server.rows("SELECT id_tipo_evento FROM tk_eventi ORDER BY id").get(1).get("id_tipo_evento")).intValue()));
    }

    /** Lookups, tickets near a place, a new ticket sent with its photo by the logged user. */
    @Test
    public void helpDeskLookupsTicketsAndNewTicket() throws Exception {
        User user = login();
        // Nothing waits on an event after this load; the lookups that follow are used as soon as
        // it returns.
        mdb.LoadCustomClassList(Customizations.HELPDESK);
        HelpDeskClass hd = mdb.customizations.HelpDeskClasse;
        assertEquals(2, hd.getAbbandono_Categorie().size());
        assertEquals("viale Europa", hd.getVie("C001").get(1).DescVia);
        assertEquals(2, hd.getComuni().size());
        // The place is built from a WKT point in SRID 32632, and tickets within a radius argument
        // of 1 around it are requested; only one of the server's tickets is that close.
        android.location.Location qui = MDBGeoHelper.getGooglCoordinates("POINT(500030 4650010)", "32632");
        List<Helpdesk.Ticket_Esistenti> vicini = hd.getElenco_Posizione(qui, "32632", 1);
        assertEquals(1, vicini.size());
        assertEquals("Sacchi in strada", vicini.get(0).descrizione);

        File dir = activity.getExternalFilesDir(null);
        // A three-byte file is written under the name listed in fileAllegati, and the length of
        // the attachment stored on the server is later checked against 3.
        Files.write(new File(dir, "foto1.jpg").toPath(), new byte[]{9, 8, 7});
        Helpdesk.Segnalazioni nuova = new Gson().fromJson("{ID:1,idTipologia:3,dataInserimento:'2026-03-02T08:00:00',"
                + "geometry:'POINT(500030 4650010)',note:'Cassonetto rotto',idCategoria:1,fileAllegati:['foto1.jpg']}", Helpdesk.Segnalazioni.class);
        // syncHelpDesk returns null and the outcome arrives as DONE:HELPDESK_OK; the server
        // records idTipologia 3 as "Anomalia", the logged user as author, and the category inside
        // the JSON body.
        assertEquals(null, mdb.customizations.syncHelpDesk(List.of(nuova), 0, dir, "32632", activity, user, ""));
        assertEquals("DONE:HELPDESK_OK", next());
        Map<String, Object> ticket = server.rows("SELECT * FROM hd_segnalazioni WHERE descrizione = 'Cassonetto rotto'").get(0);
        assertEquals("Anomalia|mario", ticket.get("tipologia") + "|" + ticket.get("autore"));
        assertTrue(((String) ticket.get("corpo")).contains("\"id_disservizio_categoria\":1"));
        assertEquals(3, ((byte[]) server.rows("SELECT content FROM hd_allegati WHERE id_segnalazione = ?", ticket.get("id")).get(0).get("content")).length);
    }

    /** Resources, the plan of a day, a vehicle's unavailability saved then listed (Rome time). */
    @Test
    public void leoPlanResourcesPlanAndUnavailability() throws Exception {
        login();
        mdb.LoadCustomClassList(Customizations.LEOPLAN);
        LeoPlanClass lp = mdb.customizations.leoplan;
        CustomInfo info = new CustomInfo(day(2), day(2), 3, 5);
        // The resources for the info's day hold two vehicles, and the second operator's
        // description is checked; the first planned day holds three schede, starting with
        // "Raccolta centro".
        PlanRisorse risorse = lp.getAllRisorse(info);
        assertEquals(2, risorse.mezzi.size());
        assertEquals("Mario Rossi", risorse.operatori.get(1).descrizione);
        List<PianificazioniInfo> giorni = lp.getPianificazioni(info);
        assertEquals(3, giorni.get(0).schede.size());
        assertEquals("Raccolta centro", giorni.get(0).schede.get(0).nome_missione);
        assertEquals(2, lp.getTipiAnomalieMezzi(info).size());

        JSONObject guasto = new JSONObject("{id_mezzo:5,id_tipo_indisponibilita:1,data_inizio:'2026-07-01T10:00:00',data_fine:'2026-07-02T10:00:00',note:'Freni'}");
        // The server gives the saved unavailability id 1; the 10:00 start, written without a zone,
        // is expected back as 08:00 UTC, a two-hour offset.
        Integer id = lp.saveLeoPlanAnomaliaMezzo(info, guasto);
        assertEquals(Integer.valueOf(1), id);
        List<PlanIndisponibilita> elenco = lp.getIndisponibilitaMezziList(info, 5);
        assertEquals(1, elenco.size());
        assertEquals(java.time.Instant.parse("2026-07-01T08:00:00Z"), elenco.get(0).data_inizio.toInstant());
        // Vehicle 6 has no unavailability, which shows the list is filtered by vehicle.
        assertTrue(lp.getIndisponibilitaMezziList(info, 6).isEmpty());
    }

    /** Open types loaded as tables of segnalazioni.db; a new segnalazione synced to the server. */
    @Test
    public void segnalazioniTypesThenNewOneSynced() throws Exception {
        login();
        // Loading with a null CustomInfo switches the current database to segnalazioni.db and
        // makes one DBClass per open type; the server lists type 8 before type 7, so Buca (7) is
        // at index 1.
        mdb.LoadOrInitCustomClassList(Customizations.SEGNALAZIONI, null, true, false);
        assertEquals("DONE:", next());
        assertTrue(mdb.getCurrentDB().getPath().endsWith("segnalazioni.db"));
        List<String> tabelle = new ArrayList<>();
        for (it.ies.mdbdroid.managers.dataobjects.DBClass c : mdb.classesTables) tabelle.add(c.getNomeTabella());
        assertEquals(List.of("sg_segnalazioni_8", "sg_segnalazioni_7"), tabelle);
        it.ies.mdbdroid.managers.dataobjects.DBClass buca = mdb.classesTables.get(1);
        assertEquals("Buca", buca.getDescription());

        HashMap<String, Object> valori = new HashMap<>(Map.of("note", "Buca profonda", "geometry", "POINT(500000 4650000)", "lettura_codice", "B12"));
        // A new element with empty ids is saved and then sent by the sync; the server stores type
        // 7, the constructor's device id, and lettura_codice inside the JSON corpo as codice.
        assertTrue(mdb.saveDBClassElement(new it.ies.mdbdroid.managers.dataobjects.DBClassElement("", "", valori), buca, true));
        mdb.StartSyncSql(null, 640, 0, 0);
        assertEquals("DONE:", next());
        Map<String, Object> inviata = server.rows("SELECT * FROM sg_segnalazioni").get(0);
        assertEquals("7|Buca profonda|DEV1", inviata.get("id_tipo_segnalazione") + "|" + inviata.get("note") + "|" + inviata.get("id_dispositivo"));
        assertTrue(((String) inviata.get("corpo")).contains("\"codice\":\"B12\""));
    }

    /**
     * id_batch: an outcome with a form is NULL and replaced by the next one, one without is 0 and
     * kept; a batch the server does not report "eseguito" keeps its rows through a reload.
     */
    @Test
    public void idBatchStates() throws Exception {
        login();
        CustomInfo info = new CustomInfo(day(2), day(2), 3, 5);
        mdb.LoadOrInitCustomClassList(Customizations.TASKI, info, true, false);
        assertEquals("DONE:", next());
        TaskiClass taski = mdb.customizations.taski;
        MissioneInfo raccolta = missione(taski, "Raccolta centro");
        raccolta.setId_schedaEseguito(600);
        AttivitaInfo prima = taski.getAttivitaList(taski.getObiettiviByUser(raccolta, true), 600).get(0);
        EsitoAttivita esito = new EsitoAttivita(new EsitiInfo(1, 1, "Svuotato"), raccolta, prima, "DEV1", 3, 5, day(2));
        JSONObject conForm = esito.getJsonObject().put("CampiRegistrazione", new JSONObject());
        // The same outcome is put three times: with a form, without one, then with a form again.
        // The form-less row gets 0 and is kept, while the second form row replaces the first NULL
        // one, so in id order the rows read "0" then "null" (ifnull renders NULL as 'null').
        taski.putNewEsito(esito, conForm);
        taski.putNewEsito(esito, esito.getJsonObject());
        taski.putNewEsito(esito, conForm);
        assertEquals(List.of("0", "null"), local("SELECT ifnull(id_batch, 'null') FROM EsitazioniInfo ORDER BY id"));

        // Emptying sync_status and turning the 0 row into batch 99 makes it look like a batch
        // already sent; the server does not report 99 as done, so that row survives the reload,
        // and the NULL row is not kept.
        mdb.getCurrentDB().execSQL("DELETE FROM sync_status");
        mdb.getCurrentDB().execSQL("UPDATE EsitazioniInfo SET id_batch = 99 WHERE id_batch = 0");
        mdb.StartSyncSql(info, 0, 0, 0);
        assertEquals("DONE:", next());
        assertEquals(List.of("99"), local("SELECT id_batch FROM EsitazioniInfo"));
    }
}
