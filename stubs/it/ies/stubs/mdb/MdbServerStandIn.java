/*
 * Stand-in for the MDB data server that it.ies.mdbdroid.MDB talks to (licence URL_WS + "/"), because
 * the real server cannot be had here. It is a plain HTTP server on 127.0.0.1 keeping its own small
 * SQLite database (sample class "ALBERI" on table alberi with lookup table stati, its columns,
 * filters, documents, document types/categories, users) and serving only the endpoints the MDB data
 * layer calls: MDBSecurity/Login (its users, a new token each time), MDBClasses/{c} with /Columns,
 * /Documents, /Filters and the list POST/PUT/DELETE applied to its data, MDBDocuments/Types,
 * /Categories, /{id} and UploadAndCreate (stored with the document), MDBTables/LocalDB (a zipped
 * SQLite file of the asked tables) and MDBTables/LocalDBPatch (the SQL lines changed since that file
 * was built, 204 when nothing changed), MDBTables/{table}/Data (rows by filter). For the
 * customizations, on its own tables: Taski general data, templates, areas, missions by period and
 * operator/vehicle (and one mission complete), outcomes single (JSON or multipart with files) and
 * in batches with their state, mission events; HelpDesk lookups, ticket list (filter, paging,
 * distance) and new tickets with attachments; LeoPlan resources, a day's plan, unavailability saved
 * and listed; segnalazioni types and new segnalazioni. Every request needs the service's Basic
 * credentials; writes also need a token from the login (a HelpDesk ticket takes an email instead).
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=it.ies.stubs.mdb.MdbServerStandIn
 *        -Dexec.classpathScope=runtime -Dexec.arguments=8090,mdbservice,mdbpassword
 * (arguments: port, service user, service password; data in a new temporary folder).
 */
package it.ies.stubs.mdb;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MdbServerStandIn {

    private static final String[] SCHEMA = {
            "CREATE TABLE stati(code INTEGER PRIMARY KEY, description TEXT)",
            "CREATE TABLE alberi(id TEXT PRIMARY KEY, specie TEXT, altezza REAL, stato INTEGER, geometry TEXT, note TEXT)",
            "CREATE TABLE mdb_classes(code TEXT PRIMARY KEY, id TEXT, description TEXT, table_name TEXT, description_template TEXT, tooltip_fields TEXT, lookup_tables TEXT)",
            "CREATE TABLE mdb_columns(class_code TEXT, ord INTEGER, name TEXT, label TEXT, data_type INTEGER, is_key INTEGER, visible INTEGER, group_name TEXT, default_value TEXT, default_value_query TEXT, required INTEGER, length INTEGER)",
            "CREATE TABLE mdb_filters(id INTEGER PRIMARY KEY, class_code TEXT, name TEXT, query TEXT)",
            "CREATE TABLE mdb_doc_types(id INTEGER PRIMARY KEY, description TEXT)",
            "CREATE TABLE mdb_doc_categories(id INTEGER PRIMARY KEY, description TEXT)",
            "CREATE TABLE mdb_documents(id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, record_key TEXT, file_name TEXT, type_id INTEGER, categories TEXT, notes TEXT, content BLOB)",
            "CREATE TABLE mdb_users(username TEXT PRIMARY KEY, password TEXT, name TEXT, email TEXT)",
            "CREATE TABLE mdb_tokens(token TEXT PRIMARY KEY, username TEXT)",
            "CREATE TABLE mdb_changes(id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, sql TEXT)",
            "CREATE TABLE mdb_local_dbs(name TEXT PRIMARY KEY, change_id INTEGER, tables TEXT)",
            // Taski missions, their data, outcomes, batches and events
            "CREATE TABLE tk_missioni(id INTEGER PRIMARY KEY, id_missioni_tipi INTEGER, nome TEXT, id_missioni_categorie INTEGER, id_ente_rendicontazione INTEGER, pianificata TEXT, comuni TEXT, materiali TEXT)",
            "CREATE TABLE tk_schede(id INTEGER PRIMARY KEY, id_missione INTEGER, data TEXT, id_missioni_tipi_turni INTEGER, mezzi TEXT, operatori TEXT, id_tipo_scheda INTEGER)",
            "CREATE TABLE tk_obiettivi(id INTEGER PRIMARY KEY, id_missione INTEGER, id_tipo_obiettivo INTEGER, descrizione TEXT, geometry TEXT, sequenza_passaggio INTEGER, comune TEXT, via TEXT, tronco INTEGER)",
            "CREATE TABLE tk_attivita(id INTEGER PRIMARY KEY, id_obiettivo INTEGER, id_tipo_attivita INTEGER, chiave_riferimento TEXT, descrizione TEXT, data_creazione TEXT)",
            "CREATE TABLE tk_esiti(id INTEGER PRIMARY KEY AUTOINCREMENT, id_attivita INTEGER, id_tronco INTEGER, id_missione INTEGER, id_tipo_esito INTEGER, id_tipo_segnalazione INTEGER, id_missioni_scheda_eseguito INTEGER, id_batch INTEGER, corpo TEXT)",
            "CREATE TABLE tk_allegati(id_esito INTEGER, file_name TEXT, content BLOB)",
            "CREATE TABLE tk_batch(id INTEGER PRIMARY KEY AUTOINCREMENT, stato TEXT)",
            "CREATE TABLE tk_eventi(id INTEGER PRIMARY KEY AUTOINCREMENT, id_missione INTEGER, id_tipo_evento INTEGER, id_missioni_scheda_eseguito INTEGER, data_evento TEXT, corpo TEXT)",
            "CREATE TABLE tk_operatori(id INTEGER PRIMARY KEY, nome TEXT, cognome TEXT, attivo TEXT, id_user INTEGER, rispetta_vincoli TEXT)",
            "CREATE TABLE tk_tipi_categorie(id INTEGER PRIMARY KEY, descrizione TEXT, mezzo_obbligatorio TEXT)",
            "CREATE TABLE tk_categorie_tipi_attivita(id INTEGER PRIMARY KEY, id_missioni_categorie INTEGER, id_tipo_attivita_extra INTEGER)",
            "CREATE TABLE tk_mezzi(id INTEGER PRIMARY KEY, categoria INTEGER, descrizione TEXT, targa TEXT, societa TEXT, rispetta_vincoli TEXT)",
            "CREATE TABLE tk_tipi_attivita(id INTEGER PRIMARY KEY, descrizione TEXT, tabella_riferimento TEXT, tabella_rendicontazione TEXT, gestore_rendicontazione TEXT, immagine TEXT, colore TEXT, registrazione_classe TEXT, registrazione_metodo TEXT)",
            "CREATE TABLE tk_tipi_esiti(id INTEGER PRIMARY KEY, id_tipo_attivita INTEGER, descrizione TEXT, attivo TEXT, visibile_dispositivo TEXT, colore TEXT, motivazioni_obbligatorie TEXT, esito_tronchi TEXT, chiuso TEXT)",
            "CREATE TABLE tk_missioni_tipi_esiti_wf(id INTEGER PRIMARY KEY, id_step_origine INTEGER, id_step_destinazione INTEGER)",
            "CREATE TABLE tk_tipi_turni(id INTEGER PRIMARY KEY, descrizione TEXT, colore TEXT)",
            "CREATE TABLE tk_tipi_motivazioni(id INTEGER PRIMARY KEY, id_tipo_esito INTEGER, descrizione TEXT, attivo TEXT, visibile_dispositivo TEXT, note_obbligatorie TEXT)",
            "CREATE TABLE tk_tipi_obiettivi(id INTEGER PRIMARY KEY, descrizione TEXT, tabella_riferimento TEXT, campo_chiave_riferimento TEXT, immagine TEXT, colore TEXT, sql_ricalcolo_percorso TEXT, tabella_lookup TEXT, campo_chiave_lookup TEXT, campi_lookup TEXT)",
            "CREATE TABLE tk_tipi_segnalazioni(id INTEGER PRIMARY KEY, id_tipo_esito INTEGER, descrizione TEXT, attivo TEXT, visibile_dispositivo TEXT, note_obbligatorie TEXT)",
            "CREATE TABLE tk_tipi_materiali(id_tipo_materiale TEXT, desc_materiale TEXT, colore TEXT)",
            "CREATE TABLE tk_enti(id INTEGER PRIMARY KEY, descrizione TEXT, id_enti_tipologia INTEGER, id_parent INTEGER)",
            "CREATE TABLE tk_operatori_enti(id INTEGER PRIMARY KEY, id_operatore INTEGER, id_ente INTEGER)",
            "CREATE TABLE tk_comuni(CodeComune TEXT, DescComune TEXT)",
            "CREATE TABLE tk_missioni_schede_eseguito_stati(id INTEGER PRIMARY KEY, descrizione TEXT)",
            "CREATE TABLE tk_tipi_schede(id TEXT, descrizione TEXT, colore TEXT, priorita INTEGER)",
            "CREATE TABLE tk_categorie_mezzi(id INTEGER PRIMARY KEY, nome TEXT)",
            "CREATE TABLE tk_tipi_aree(id INTEGER PRIMARY KEY, descrizione TEXT, colore TEXT, attiva TEXT, prefisso TEXT)",
            "CREATE TABLE tk_operatori_categorie(id INTEGER PRIMARY KEY, nome TEXT)",
            "CREATE TABLE tk_operatori_categorie_assegnate(id INTEGER PRIMARY KEY, id_operatore INTEGER, id_operatore_categoria INTEGER, predefinito TEXT)",
            "CREATE TABLE tk_packages(id INTEGER PRIMARY KEY, descrizione TEXT)",
            "CREATE TABLE tk_templates(id INTEGER PRIMARY KEY, descrizione TEXT)",
            "CREATE TABLE tk_template_package(id INTEGER PRIMARY KEY, id_template INTEGER, id_package INTEGER, ordine INTEGER, avviso TEXT, informativa TEXT, obbligatorio TEXT)",
            "CREATE TABLE tk_template_tipi_esiti(id INTEGER PRIMARY KEY, id_template INTEGER, id_tipo_esito INTEGER)",
            "CREATE TABLE tk_aree(id INTEGER PRIMARY KEY, abilita_geofencing TEXT, attiva TEXT, codecomune TEXT, codice TEXT, descrizione TEXT, escludi_vuotamenti TEXT, geometry TEXT, id_tipo INTEGER, punto_ottimizzazione TEXT)",
            // HelpDesk lookups and tickets
            "CREATE TABLE magazzino_anagrafica_manutenzioni(id INTEGER PRIMARY KEY, descrizione TEXT, attivo INTEGER)",
            "CREATE TABLE hd_disservizio_categorie(id INTEGER PRIMARY KEY, descrizione TEXT, enabled INTEGER)",
            "CREATE TABLE hd_abbandoni_categorie(id INTEGER PRIMARY KEY, descrizione TEXT, disabled INTEGER)",
            "CREATE TABLE hd_non_conformita_categorie(id INTEGER PRIMARY KEY, descrizione TEXT, enabled INTEGER)",
            "CREATE TABLE \"$Vie\"(CodeComune TEXT, CodeVia TEXT, DescVia TEXT)",
            "CREATE TABLE \"$comuni\"(CodeComune TEXT, DescComune TEXT)",
            "CREATE TABLE hd_segnalazioni(id INTEGER PRIMARY KEY AUTOINCREMENT, id_tipologia INTEGER, tipologia TEXT, descrizione TEXT, geometry TEXT, autore TEXT, corpo TEXT)",
            "CREATE TABLE hd_allegati(id_segnalazione INTEGER, file_name TEXT, content BLOB)",
            // LeoPlan unavailability
            "CREATE TABLE p_anagraficamezzi_tipi_indisponibilita(id INTEGER PRIMARY KEY, descrizione TEXT)",
            "CREATE TABLE operatori_tipi_indisponibilita(id INTEGER PRIMARY KEY, descrizione TEXT)",
            "CREATE TABLE lp_indisponibilita(id INTEGER PRIMARY KEY AUTOINCREMENT, risorsa TEXT, id_risorsa INTEGER, id_tipo_indisponibilita INTEGER, data_inizio TEXT, data_fine TEXT, note TEXT)",
            // segnalazioni
            "CREATE TABLE sg_tipi(id INTEGER PRIMARY KEY, titolo TEXT, descrizione TEXT, tabella_riferimento TEXT, immagine TEXT, colore TEXT, closed TEXT, codice_visibile TEXT, codice_obbligatorio TEXT)",
            "CREATE TABLE sg_segnalazioni(id INTEGER PRIMARY KEY AUTOINCREMENT, id_tipo_segnalazione INTEGER, note TEXT, geometry TEXT, id_dispositivo TEXT, data_creazione TEXT, corpo TEXT)",
    };

    private static final String[] DATA = {
            "INSERT INTO stati VALUES(1,'Buono'),(2,'Da potare'),(3,'Da abbattere')",
            "INSERT INTO alberi VALUES('A001','Quercia',12.5,1,'POINT(500000 4650000)','vicino alla scuola'),"
                    + "('A002','Pino',8,2,'POINT(500100 4650100)',''),('A003','Tiglio',15,3,'POINT(500200 4650200)','')",
            "INSERT INTO mdb_classes VALUES('ALBERI','1','Alberi','alberi','[specie] [id]','[stato]','stati')",
            "INSERT INTO mdb_columns VALUES('ALBERI',1,'id','Codice',0,1,1,'Dati','A<INC>','',1,0),"
                    + "('ALBERI',2,'specie','Specie',0,0,1,'Dati','','',1,0),"
                    + "('ALBERI',3,'altezza','Altezza',2,0,1,'Dati','','',0,2),"
                    + "('ALBERI',4,'stato','Stato',1,0,1,'Dati','','SELECT code, description FROM stati',0,0),"
                    + "('ALBERI',5,'geometry','Posizione',8,0,1,'Posizione','','',0,0),"
                    + "('ALBERI',6,'note','Note',3,0,1,'Dati','','',0,0)",
            "INSERT INTO mdb_filters VALUES(1,'ALBERI','Alti','Vn(altezza) > 10'),(2,'ALBERI','Da potare','[stato] = 2')",
            "INSERT INTO mdb_doc_types VALUES(4,'Foto'),(5,'Documento')",
            "INSERT INTO mdb_doc_categories VALUES(1,'Generale'),(2,'Manutenzione')",
            "INSERT INTO mdb_documents(table_name,record_key,file_name,type_id,categories,notes,content) "
                    + "VALUES('alberi','A001','scheda_A001.txt',5,'1','',CAST('Scheda della quercia A001' AS BLOB))",
            "INSERT INTO mdb_users VALUES('mario','segreta','Mario Rossi','mario.rossi@example.org')",
            "INSERT INTO tk_missioni VALUES(10,2,'Raccolta centro',1,1,'true','[\"Centro\"]','[\"carta\"]'),(20,1,'Spazzamento viale',1,1,'false','[]','[]')",
            "INSERT INTO tk_schede VALUES(100,10,'2026-03-02T06:00:00',1,'[5]','[3]',1),(101,10,'2026-03-02T06:00:00',1,'[6]','[4]',1),"
                    + "(200,20,'2026-03-02T13:00:00',1,'[5]','[3]',1),(300,10,'2026-03-09T06:00:00',1,'[5]','[3]',1)",
            "INSERT INTO tk_obiettivi VALUES(1000,10,1,'Cassonetto via Roma 1','POINT(500000 4650000)',1,'Centro','via Roma',0),"
                    + "(1001,10,1,'Cassonetto via Roma 9','POINT(500050 4650000)',2,'Centro','via Roma',0),"
                    + "(2000,20,2,'Viale Europa tratto 1','LINESTRING(500000 4650000, 500100 4650000)',1,'Centro','viale Europa',1),"
                    + "(2001,20,2,'Viale Europa tratto 2','LINESTRING(500100 4650000, 500200 4650000)',2,'Centro','viale Europa',1)",
            "INSERT INTO tk_attivita VALUES(5000,1000,1,'C1','Svuotamento','2026-03-01T00:00:00'),(5001,1001,1,'C2','Svuotamento','2026-03-01T00:00:00'),"
                    + "(5002,2000,2,'T1','Spazzamento','2026-03-01T00:00:00'),(5003,2001,2,'T2','Spazzamento','2026-03-01T00:00:00')",
            "INSERT INTO tk_operatori VALUES(3,'Mario','Rossi','true',1,'true'),(4,'Luca','Bianchi','true',2,'true')",
            "INSERT INTO tk_tipi_categorie VALUES(1,'Raccolta','false')",
            "INSERT INTO tk_mezzi VALUES(5,1,'Compattatore','AB123CD','Servizi','true'),(6,1,'Spazzatrice','EF456GH','Servizi','true')",
            "INSERT INTO tk_tipi_attivita VALUES(1,'Svuotamento','cassonetti','','','trash','#00aa00','',''),(2,'Spazzamento','tronchi','','','road','#0000aa','','')",
            "INSERT INTO tk_tipi_esiti VALUES(1,1,'Svuotato','true','true','#00aa00','false','false','true'),(2,1,'Non svuotato','true','true','#aa0000','true','false','false'),"
                    + "(3,2,'Spazzato','true','true','#00aa00','false','true','true')",
            "INSERT INTO tk_tipi_turni VALUES(1,'Mattino','#ffcc00')",
            "INSERT INTO tk_tipi_motivazioni VALUES(1,2,'Auto in sosta','true','true','false')",
            "INSERT INTO tk_tipi_segnalazioni VALUES(1,2,'Cassonetto rotto','true','true','true')",
            "INSERT INTO tk_comuni VALUES('C001','Centro'),('C002','Borgo')",
            "INSERT INTO tk_missioni_schede_eseguito_stati VALUES(1,'Aperta'),(2,'Chiusa')",
            "INSERT INTO tk_packages VALUES(1,'Foto')",
            "INSERT INTO tk_templates VALUES(1,'Esito con foto')",
            "INSERT INTO tk_template_package VALUES(1,1,1,1,'','','true')",
            "INSERT INTO tk_template_tipi_esiti VALUES(1,1,2)",
            "INSERT INTO tk_aree VALUES(1,'false','true','C001','DEP','Deposito','false','POLYGON((499900 4649900, 500300 4649900, 500300 4650300, 499900 4649900))',1,'false'),"
                    + "(2,'false','false','C002','OLD','Vecchio deposito','false','POLYGON((0 0, 1 0, 1 1, 0 0))',1,'false')",
            "INSERT INTO magazzino_anagrafica_manutenzioni VALUES(1,'Riparazione coperchio',1),(2,'Sostituzione ruote',0)",
            "INSERT INTO hd_disservizio_categorie VALUES(1,'Mancata raccolta',1),(2,'Ritardo',1)",
            "INSERT INTO hd_abbandoni_categorie VALUES(1,'Ingombranti',0),(2,'Sacchi',0),(3,'Vecchia categoria',1)",
            "INSERT INTO hd_non_conformita_categorie VALUES(1,'Conferimento errato',1)",
            "INSERT INTO \"$Vie\" VALUES('C001','V01','via Roma'),('C001','V02','viale Europa'),('C002','V10','via dei Mulini')",
            "INSERT INTO \"$comuni\" VALUES('C001','Centro'),('C002','Borgo')",
            "INSERT INTO hd_segnalazioni(id_tipologia, tipologia, descrizione, geometry, autore, corpo) VALUES"
                    + "(1,'Abbandono','Sacchi in strada','POINT(500010 4650010)','mario','{}'),(3,'Anomalia','Cassonetto pieno','POINT(501000 4651000)','mario','{}')",
            "INSERT INTO p_anagraficamezzi_tipi_indisponibilita VALUES(1,'Guasto'),(2,'Manutenzione programmata')",
            "INSERT INTO operatori_tipi_indisponibilita VALUES(1,'Ferie'),(2,'Malattia')",
            "INSERT INTO sg_tipi VALUES(7,'Buca','Buca stradale',NULL,'road','#aa5500','false','true','false'),"
                    + "(8,'Rifiuti','Rifiuti abbandonati',NULL,'trash','rgb(10,10,10)','false','false','false'),"
                    + "(9,'Vecchio tipo','Non piu usato',NULL,'tree','#000000','true','false','false')",
    };

    private final HttpServer server;
    private final Connection db;
    private final File folder;
    private final String basic;

    public MdbServerStandIn(int port, String serviceUser, String servicePassword) throws IOException, SQLException {
        folder = Files.createTempDirectory("mdb-stand-in").toFile();
        db = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "server.db").getAbsolutePath());
        try (Statement st = db.createStatement()) {
            for (String sql : SCHEMA) st.execute(sql);
            for (String sql : DATA) st.execute(sql);
        }
        basic = "Basic " + Base64.getEncoder().encodeToString((serviceUser + ":" + servicePassword).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        try {
            db.close();
        } catch (SQLException ignored) {
        }
        File[] files = folder.listFiles();
        if (files != null) for (File f : files) f.delete();
        folder.delete();
    }

    /**
     * Rows of a query on the stand-in's own data, so a test can see what the server holds.
     */
    public synchronized List<Map<String, Object>> rows(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return toRows(rs);
        }
    }

    /**
     * A change made on the server by someone else: applied and logged for the next patch.
     */
    public synchronized void execute(String table, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        }
        logChange(table, "DELETE FROM " + ident(table) + ";");
        for (Map<String, Object> row : rows("SELECT * FROM " + ident(table))) logRow(table, row);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String user = args.length > 1 ? args[1] : "mdbservice";
        String password = args.length > 2 ? args[2] : "mdbpassword";
        MdbServerStandIn s = new MdbServerStandIn(port, user, password);
        System.out.println("MDB stand-in on http://127.0.0.1:" + s.getPort() + "/ (licence URL_WS = http://127.0.0.1:" + s.getPort() + ")");
    }

    // ---- HTTP

    private static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization")))
                throw new HttpError(401, "Credenziali del servizio errate");
            List<String> p = new ArrayList<>();
            // the raw request target: "//MDBDocuments/..." would otherwise be read as an authority
            for (String s : ex.getRequestURI().toString().split("\\?")[0].split("/"))
                if (!s.isEmpty()) p.add(URLDecoder.decode(s, "UTF-8"));
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                route(ex, method, p, body);
            }
        } catch (HttpError e) {
            JsonObject err = new JsonObject();
            err.addProperty("Message", e.getMessage());
            send(ex, e.code, "application/json", err.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            JsonObject err = new JsonObject();
            err.addProperty("Message", String.valueOf(e.getMessage()));
            send(ex, 500, "application/json", err.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void route(HttpExchange ex, String method, List<String> p, byte[] body) throws Exception {
        String area = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        if (method.equals("POST") && n == 2 && area.equals("MDBSecurity") && p.get(1).equals("Login")) {
            json(ex, login(JsonParser.parseString(text(body)).getAsJsonObject()));
        } else if (area.equals("MDBClasses") && n >= 2) {
            String code = p.get(1);
            Map<String, Object> cls = classRow(code);
            if (n == 2 && method.equals("GET")) json(ex, classJson(cls));
            else if (n == 3 && method.equals("GET") && p.get(2).equals("Columns")) json(ex, columnsJson(code));
            else if (n == 3 && method.equals("GET") && p.get(2).equals("Filters")) json(ex, filtersJson(code));
            else if (n == 3 && method.equals("GET") && p.get(2).equals("Documents")) json(ex, documentsJson((String) cls.get("table_name")));
            else if (n == 3 && p.get(2).equals("list")) {
                checkToken(ex);
                json(ex, applyList(method, code, (String) cls.get("table_name"), JsonParser.parseString(text(body))));
            } else if (n == 3 && method.equals("GET")) json(ex, singleObject(code, (String) cls.get("table_name"), p.get(2)));
            else throw new HttpError(404, "Risorsa sconosciuta");
        } else if (area.equals("MDBDocuments") && n == 2) {
            String what = p.get(1);
            if (method.equals("GET") && what.equals("Types")) json(ex, array("SELECT id ID, description Description FROM mdb_doc_types"));
            else if (method.equals("GET") && what.equals("Categories")) json(ex, array("SELECT id ID, description Description FROM mdb_doc_categories"));
            else if (method.equals("POST") && what.equals("UploadAndCreate")) {
                checkToken(ex);
                send(ex, 200, "application/json", String.valueOf(uploadAndCreate(ex, body)).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && what.matches("\\d+")) {
                List<Map<String, Object>> doc = rows("SELECT content FROM mdb_documents WHERE id = ?", Integer.parseInt(what));
                if (doc.isEmpty()) throw new HttpError(404, "Documento inesistente");
                send(ex, 200, "application/octet-stream", (byte[]) doc.get(0).get("content"));
            } else throw new HttpError(404, "Risorsa sconosciuta");
        } else if (method.equals("POST") && n == 2 && area.equals("MDBTables") && p.get(1).equals("LocalDB")) {
            send(ex, 200, "application/zip", localDb(JsonParser.parseString(text(body)).getAsJsonArray()));
        } else if (method.equals("POST") && n == 2 && area.equals("MDBTables") && p.get(1).equals("LocalDBPatch")) {
            byte[] patch = localDbPatch(JsonParser.parseString(text(body)).getAsString());
            if (patch == null) send(ex, 204, null, null);
            else send(ex, 200, "application/zip", patch);
        } else if (method.equals("POST") && n == 3 && area.equals("MDBTables") && p.get(2).equals("Data")) {
            String b = text(body);
            json(ex, data(tableData(p.get(1), b.isEmpty() ? new JsonObject() : JsonParser.parseString(b).getAsJsonObject())));
        } else if (area.equals("Taski") || area.equals("LEO") || area.equals("Shared") || area.equals("DBW")) {
            routeCustom(ex, method, String.join("/", p), body);
        } else {
            throw new HttpError(404, "Risorsa sconosciuta");
        }
    }

    /**
     * The customizations' endpoints (Taski, LeoPlan, HelpDesk, segnalazioni); writes need a token
     * (HelpDesk tickets also take an email).
     */
    private void routeCustom(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonElement req = body.length > 0 && (type == null || !type.startsWith("multipart/")) ? JsonParser.parseString(text(body)) : null;
        if (method.equals("GET") && path.equals("Taski/DatiGenerali")) json(ex, taskiTables(TASKI_GENERALI));
        else if (method.equals("GET") && path.equals("Taski/Templates")) json(ex, taskiTables(TASKI_TEMPLATES));
        else if (method.equals("POST") && path.equals("Taski/DatiMissioni")) json(ex, taskiMissioni(req.getAsJsonObject()));
        else if (method.equals("GET") && path.matches("Taski/DatiMissioniCompleti/\\d+/-?\\d+")) {
            JsonArray a = new JsonArray();
            a.add(taskiMissione(Integer.parseInt(path.split("/")[2])));
            json(ex, a);
        } else if (method.equals("POST") && path.equals("Shared/GestioneTerritorio/Aree/Data")) json(ex, data(tableData("tk_aree", req.getAsJsonObject())));
        else if (method.equals("POST") && path.equals("Shared/Batch/Status")) json(ex, batchStatus(req.getAsJsonArray()));
        else if (method.equals("GET") && path.equals("LEO/Segnalazioni/Tipi_Segnalazione")) json(ex, jsonRows("SELECT * FROM sg_tipi ORDER BY id"));
        else if (method.equals("POST") && path.startsWith("DBW/HelpDesk/") && !path.equals("DBW/HelpDesk/Elenco")) json(ex, helpDeskInsert(ex, path.split("/")[2], body));
        else if (method.equals("POST") && path.equals("DBW/HelpDesk/Elenco")) json(ex, helpDeskElenco(req.getAsJsonObject()));
        else if (method.equals("POST") && path.equals("LEO/Missioni/Pianificazione/RisorseScheda")) json(ex, leoPlanRisorse());
        else if (method.equals("POST") && path.equals("LEO/Missioni/Pianificazione/SchedeGiornoSettimana")) json(ex, leoPlanGiorno(req.getAsJsonObject()));
        else if (method.equals("POST") && path.matches("LEO/Risorse/(Mezzi|Operatori)/Indisponibilita/Data/\\d+")) {
            String[] s = path.split("/");
            int take = req != null && req.getAsJsonObject().has("take") ? req.getAsJsonObject().get("take").getAsInt() : 15;
            json(ex, jsonRows("SELECT id, id_tipo_indisponibilita, data_inizio, data_fine, note FROM lp_indisponibilita WHERE risorsa = ? AND id_risorsa = ? ORDER BY data_inizio DESC LIMIT ?", s[2], Integer.parseInt(s[5]), take));
        } else {
            checkToken(ex);
            if (method.equals("POST") && path.equals("LEO/Missioni/EsitiAttivita")) {
                json(ex, type != null && type.startsWith("multipart/") ? taskiEsitoMultipart(ex, body)
                        : reply(0, "OK", taskiEsito(JsonParser.parseString(text(body)).getAsJsonObject(), null)));
            } else if (method.equals("POST") && path.equals("LEO/Missioni/EsitiAttivitaMultipliBatch")) json(ex, taskiBatch(req.getAsJsonArray()));
            else if (method.equals("POST") && path.equals("LEO/Rendicontazione/MissioniSchedeEseguiteEventi")) json(ex, eventi(req.getAsJsonArray()));
            else if (method.equals("POST") && path.matches("LEO/Risorse/(Mezzi|Operatori)/Indisponibilita"))
                send(ex, 200, "application/json", String.valueOf(leoPlanIndisponibilita(path.split("/")[2], req.getAsJsonObject())).getBytes(StandardCharsets.UTF_8));
            else if (method.equals("POST") && path.equals("LEO/Segnalazioni")) json(ex, segnalazione(req.getAsJsonObject()));
            else throw new HttpError(404, "Risorsa sconosciuta");
        }
    }

    // ---- login

    private JsonObject login(JsonObject req) throws SQLException, HttpError {
        String username = req.has("username") ? req.get("username").getAsString() : "";
        String password = req.has("password") ? req.get("password").getAsString() : "";
        List<Map<String, Object>> user = rows("SELECT name, email FROM mdb_users WHERE username = ? AND password = ?", username, password);
        JsonObject res = new JsonObject();
        if (user.isEmpty()) {
            res.addProperty("Message", "Nome utente o password non validi");
            return res;
        }
        String token = UUID.randomUUID().toString();
        try (PreparedStatement ps = prepare("INSERT INTO mdb_tokens VALUES(?,?)", token, username)) {
            ps.executeUpdate();
        }
        JsonObject u = new JsonObject();
        u.addProperty("Name", (String) user.get(0).get("name"));
        u.addProperty("EMail", (String) user.get(0).get("email"));
        res.add("user", u);
        res.addProperty("token", token);
        return res;
    }

    private void checkToken(HttpExchange ex) throws SQLException, HttpError {
        String token = ex.getRequestHeaders().getFirst("MDBToken");
        if (token == null || rows("SELECT 1 FROM mdb_tokens WHERE token = ?", token).isEmpty())
            throw new HttpError(401, "MDBToken non valido");
    }

    // ---- classes

    private Map<String, Object> classRow(String code) throws SQLException, HttpError {
        List<Map<String, Object>> cls = rows("SELECT * FROM mdb_classes WHERE code = ?", code);
        if (cls.isEmpty()) throw new HttpError(404, "Classe inesistente " + code);
        return cls.get(0);
    }

    private JsonObject classJson(Map<String, Object> cls) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", (String) cls.get("id"));
        o.addProperty("Code", (String) cls.get("code"));
        o.addProperty("Description", (String) cls.get("description"));
        o.addProperty("TableName", (String) cls.get("table_name"));
        o.addProperty("DescriptionTemplate", (String) cls.get("description_template"));
        o.addProperty("TooltipFields", (String) cls.get("tooltip_fields"));
        JsonArray lookups = new JsonArray();
        for (String t : lookupTables(cls)) {
            JsonObject l = new JsonObject();
            l.addProperty("Name", t);
            lookups.add(l);
        }
        o.add("LookupTables", lookups);
        return o;
    }

    private static List<String> lookupTables(Map<String, Object> cls) {
        String l = (String) cls.get("lookup_tables");
        return l == null || l.isEmpty() ? new ArrayList<>() : Arrays.asList(l.split(","));
    }

    private JsonArray columnsJson(String code) throws SQLException {
        JsonArray cols = new JsonArray();
        for (Map<String, Object> c : rows("SELECT * FROM mdb_columns WHERE class_code = ? ORDER BY ord", code)) {
            JsonObject o = new JsonObject();
            o.addProperty("Name", (String) c.get("name"));
            o.addProperty("Label", (String) c.get("label"));
            o.addProperty("Description", (String) c.get("label"));
            o.addProperty("DataType", ((Number) c.get("data_type")).intValue());
            o.addProperty("Length", ((Number) c.get("length")).intValue());
            o.addProperty("IsKey", ((Number) c.get("is_key")).intValue() == 1);
            o.addProperty("Visible", ((Number) c.get("visible")).intValue() == 1);
            o.addProperty("VisualizationType", 1);
            o.addProperty("OutputFormat", "");
            o.addProperty("DefaultValue", (String) c.get("default_value"));
            o.addProperty("DefaultValueQuery", (String) c.get("default_value_query"));
            o.addProperty("DefaultValueQueryOrder", "");
            o.addProperty("InitValueQuery", "");
            o.addProperty("GroupName", (String) c.get("group_name"));
            o.addProperty("Stored", true);
            o.addProperty("Exportable", true);
            o.addProperty("Required", ((Number) c.get("required")).intValue() == 1);
            o.addProperty("ReadOnly", false);
            o.addProperty("Form", "");
            cols.add(o);
        }
        return cols;
    }

    private JsonArray filtersJson(String code) throws SQLException {
        return array("SELECT id ID, name Name, query Query FROM mdb_filters WHERE class_code = ?", code);
    }

    private JsonObject documentsJson(String table) throws SQLException {
        JsonObject o = new JsonObject();
        o.add("Documents", array("SELECT id ID, record_key ObjectId, file_name FileName, '' FullPath FROM mdb_documents WHERE table_name = ?", table));
        return o;
    }

    private String keyColumn(String code) throws SQLException, HttpError {
        List<Map<String, Object>> key = rows("SELECT name FROM mdb_columns WHERE class_code = ? AND is_key = 1", code);
        if (key.isEmpty()) throw new HttpError(500, "Classe senza chiave " + code);
        return (String) key.get(0).get("name");
    }

    private JsonObject singleObject(String code, String table, String id) throws SQLException, HttpError {
        JsonArray found = array("SELECT * FROM " + ident(table) + " WHERE " + ident(keyColumn(code)) + " = ?", id);
        if (found.size() == 0) throw new HttpError(404, "Oggetto inesistente " + id);
        return found.get(0).getAsJsonObject();
    }

    /**
     * POST inserts, PUT updates (by key), DELETE {"oggetti":[ids]} deletes; one {Id, Message} per object,
     * Id -1 for an object that could not be applied.
     */
    private JsonArray applyList(String method, String code, String table, JsonElement body) throws SQLException, HttpError {
        String key = keyColumn(code);
        List<String> columns = new ArrayList<>();
        for (Map<String, Object> c : rows("SELECT name FROM mdb_columns WHERE class_code = ?", code)) columns.add((String) c.get("name"));
        JsonArray result = new JsonArray();
        if (method.equals("DELETE")) {
            for (JsonElement id : body.getAsJsonObject().getAsJsonArray("oggetti")) {
                int n;
                try (PreparedStatement ps = prepare("DELETE FROM " + ident(table) + " WHERE " + ident(key) + " = ?", id.getAsString())) {
                    n = ps.executeUpdate();
                }
                if (n > 0) logChange(table, "DELETE FROM " + ident(table) + " WHERE " + ident(key) + " = " + literal(id.getAsString()) + ";");
                result.add(outcome(n > 0 ? id.getAsString() : null, n > 0 ? "OK" : "Oggetto inesistente"));
            }
            return result;
        }
        if (!method.equals("POST") && !method.equals("PUT")) throw new HttpError(405, "Metodo non ammesso");
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject obj = e.getAsJsonObject();
            String id = obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
            List<String> cols = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (String c : columns) {
                if (!obj.has(c) || (method.equals("PUT") && c.equals(key))) continue;
                cols.add(c);
                values.add(obj.get(c).isJsonNull() ? null : obj.get(c).getAsString());
            }
            try {
                String sql;
                if (method.equals("POST")) {
                    sql = "INSERT INTO " + ident(table) + "(" + join(cols, "", "") + ") VALUES(" + join(cols, "?", null) + ")";
                } else {
                    sql = "UPDATE " + ident(table) + " SET " + join(cols, "", " = ?") + " WHERE " + ident(key) + " = ?";
                    values.add(id);
                }
                int n;
                try (PreparedStatement ps = prepare(sql, values.toArray())) {
                    n = ps.executeUpdate();
                }
                if (n == 0) throw new SQLException("Oggetto inesistente");
                for (Map<String, Object> row : rows("SELECT * FROM " + ident(table) + " WHERE " + ident(key) + " = ?", id)) logRow(table, row);
                result.add(outcome(id, "OK"));
            } catch (SQLException ex) {
                result.add(outcome(null, ex.getMessage()));
            }
        }
        return result;
    }

    private static JsonObject outcome(String id, String message) {
        JsonObject o = new JsonObject();
        if (id == null) o.addProperty("Id", -1);
        else o.addProperty("Id", id);
        o.addProperty("Message", message);
        return o;
    }

    // ---- documents

    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"");

    /**
     * Multipart "json" (TableName, RecordKey, FileName, TypeID, Categories, Notes) and "file": a new
     * document whose id is the reply.
     */
    private long uploadAndCreate(HttpExchange ex, byte[] body) throws SQLException, HttpError {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw new HttpError(400, "Multipart senza boundary");
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        String json = null;
        byte[] file = null;
        for (byte[] part : split(body, boundary.getBytes(StandardCharsets.ISO_8859_1))) {
            int headEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (headEnd < 0) continue;
            Matcher m = PART.matcher(new String(part, 0, headEnd, StandardCharsets.UTF_8));
            if (!m.find()) continue;
            byte[] content = Arrays.copyOfRange(part, headEnd + 4, Math.max(headEnd + 4, part.length - 2));
            if (m.group(1).equals("json")) json = new String(content, StandardCharsets.UTF_8);
            else if (m.group(1).equals("file")) file = content;
        }
        if (json == null || file == null) throw new HttpError(400, "Parti json e file richieste");
        JsonObject info = JsonParser.parseString(json).getAsJsonObject();
        List<String> cats = new ArrayList<>();
        if (info.has("Categories")) for (JsonElement c : info.getAsJsonArray("Categories")) cats.add(c.getAsString());
        try (PreparedStatement ps = prepare("INSERT INTO mdb_documents(table_name,record_key,file_name,type_id,categories,notes,content) VALUES(?,?,?,?,?,?,?)",
                info.get("TableName").getAsString(), info.get("RecordKey").getAsString(), info.get("FileName").getAsString(),
                info.has("TypeID") ? info.get("TypeID").getAsInt() : null, String.join(";", cats),
                info.has("Notes") ? info.get("Notes").getAsString() : "", file)) {
            ps.executeUpdate();
        }
        return ((Number) rows("SELECT max(id) id FROM mdb_documents").get(0).get("id")).longValue();
    }

    // ---- local database and patch

    /**
     * [{"TableName":..}] names classes (their table and lookup tables go in) or plain tables; the
     * reply is a zip holding one SQLite file, whose name the later patch requests carry.
     */
    private byte[] localDb(JsonArray asked) throws SQLException, IOException, HttpError {
        List<String> tables = new ArrayList<>();
        for (JsonElement e : asked) {
            String name = e.getAsJsonObject().get("TableName").getAsString();
            List<Map<String, Object>> cls = rows("SELECT * FROM mdb_classes WHERE code = ?", name);
            List<String> add = new ArrayList<>();
            if (!cls.isEmpty()) {
                add.add((String) cls.get(0).get("table_name"));
                add.addAll(lookupTables(cls.get(0)));
            } else {
                add.add(name);
            }
            for (String t : add) {
                if (rows("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? AND name NOT LIKE 'mdb\\_%' ESCAPE '\\'", t).isEmpty())
                    throw new HttpError(404, "Tabella inesistente " + t);
                if (!tables.contains(t)) tables.add(t);
            }
        }
        long changeId = ((Number) rows("SELECT ifnull(max(id),0) id FROM mdb_changes").get(0).get("id")).longValue();
        int count = ((Number) rows("SELECT count(*) n FROM mdb_local_dbs").get(0).get("n")).intValue();
        String name = "mdb_" + (count + 1) + ".db";
        try (PreparedStatement ps = prepare("INSERT INTO mdb_local_dbs VALUES(?,?,?)", name, changeId, String.join(",", tables))) {
            ps.executeUpdate();
        }
        File file = new File(folder, name);
        try (Connection out = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath())) {
            try (PreparedStatement attach = out.prepareStatement("ATTACH DATABASE ? AS src")) {
                attach.setString(1, new File(folder, "server.db").getAbsolutePath());
                attach.execute();
            }
            for (String t : tables) {
                String create;
                try (PreparedStatement ps = out.prepareStatement("SELECT sql FROM src.sqlite_master WHERE type = 'table' AND name = ?")) {
                    ps.setString(1, t);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        create = rs.getString(1);
                    }
                }
                try (Statement st = out.createStatement()) {
                    st.execute(create);
                    st.execute("INSERT INTO main." + ident(t) + " SELECT * FROM src." + ident(t));
                }
            }
        }
        byte[] zip = zip(name, Files.readAllBytes(file.toPath()));
        file.delete();
        return zip;
    }

    /**
     * The SQL lines (one per line) changed in the tables of that local file since it was built or
     * last patched; null when nothing changed.
     */
    private byte[] localDbPatch(String name) throws SQLException, IOException, HttpError {
        List<Map<String, Object>> local = rows("SELECT * FROM mdb_local_dbs WHERE name = ?", name);
        if (local.isEmpty()) throw new HttpError(404, "Database locale sconosciuto " + name);
        long from = ((Number) local.get(0).get("change_id")).longValue();
        List<String> tables = Arrays.asList(((String) local.get(0).get("tables")).split(","));
        StringBuilder sql = new StringBuilder();
        long last = from;
        for (Map<String, Object> change : rows("SELECT * FROM mdb_changes WHERE id > ? ORDER BY id", from)) {
            last = ((Number) change.get("id")).longValue();
            if (tables.contains((String) change.get("table_name"))) sql.append(change.get("sql")).append('\n');
        }
        try (PreparedStatement ps = prepare("UPDATE mdb_local_dbs SET change_id = ? WHERE name = ?", last, name)) {
            ps.executeUpdate();
        }
        if (sql.length() == 0) return null;
        return zip("patch.sql", sql.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void logRow(String table, Map<String, Object> row) throws SQLException {
        List<String> cols = new ArrayList<>(row.keySet());
        StringBuilder values = new StringBuilder();
        for (String c : cols) {
            if (values.length() > 0) values.append(",");
            values.append(literal(row.get(c)));
        }
        logChange(table, "INSERT OR REPLACE INTO " + ident(table) + "(" + join(cols, "", "") + ") VALUES(" + values + ");");
    }

    private void logChange(String table, String sql) throws SQLException {
        try (PreparedStatement ps = prepare("INSERT INTO mdb_changes(table_name, sql) VALUES(?,?)", table, sql)) {
            ps.executeUpdate();
        }
    }

    /**
     * SQLite's own literal of a value (quote()), for the patch lines.
     */
    private String literal(Object value) throws SQLException {
        try (PreparedStatement ps = prepare("SELECT quote(?)", value); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getString(1);
        }
    }

    // ---- customizations: Taski, HelpDesk, LeoPlan, segnalazioni

    /**
     * Rows as JSON: text holding a JSON array or object goes out as JSON, 'true'/'false' as booleans,
     * NULL columns are left out.
     */
    private JsonArray jsonRows(String sql, Object... params) throws SQLException {
        JsonArray a = new JsonArray();
        for (Map<String, Object> row : rows(sql, params)) a.add(jsonRow(row));
        return a;
    }

    private static JsonObject jsonRow(Map<String, Object> row) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            Object v = e.getValue();
            if (v == null) continue;
            if (v instanceof Number) o.addProperty(e.getKey(), (Number) v);
            else if ("true".equals(v) || "false".equals(v)) o.addProperty(e.getKey(), Boolean.parseBoolean((String) v));
            else if (v instanceof String && (((String) v).startsWith("[") || ((String) v).startsWith("{"))) o.add(e.getKey(), JsonParser.parseString((String) v));
            else o.addProperty(e.getKey(), v == null ? null : v.toString());
        }
        return o;
    }

    /**
     * The table's rows kept by a filter in the client's syntax ("Vn(col) = {0}", "col=1",
     * "CodeComune='x'"): Vn(col) is the column, {n} the n-th of filterParams.
     */
    private JsonArray tableData(String table, JsonObject req) throws SQLException, HttpError {
        if (rows("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? AND name NOT LIKE 'mdb\\_%' ESCAPE '\\'", table).isEmpty())
            throw new HttpError(404, "Tabella inesistente " + table);
        String sql = "SELECT * FROM " + ident(table);
        List<Object> params = new ArrayList<>();
        if (req.has("filter")) {
            Matcher m = Pattern.compile("\\{(\\d+)\\}").matcher(req.get("filter").getAsString().replaceAll("Vn\\((\\w+)\\)", "$1"));
            StringBuffer where = new StringBuffer();
            while (m.find()) {
                JsonElement p = req.getAsJsonArray("filterParams").get(Integer.parseInt(m.group(1)));
                params.add(p.isJsonNull() ? null : p.getAsString());
                m.appendReplacement(where, "?");
            }
            m.appendTail(where);
            sql += " WHERE " + where;
        }
        if (req.has("sort")) sql += " ORDER BY " + req.get("sort").getAsString().replaceAll("[^\\w ,]", "");
        return jsonRows(sql, params.toArray());
    }

    private static JsonObject data(JsonArray rows) {
        JsonObject o = new JsonObject();
        o.add("Data", rows);
        o.addProperty("Total", rows.size());
        return o;
    }

    private static final String[] TASKI_GENERALI = {"operatori", "tipi_categorie", "categorie_tipi_attivita", "mezzi", "tipi_attivita", "tipi_esiti",
            "missioni_tipi_esiti_wf", "tipi_turni", "tipi_motivazioni", "tipi_obiettivi", "tipi_segnalazioni", "tipi_materiali", "enti",
            "operatori_enti", "comuni", "missioni_schede_eseguito_stati", "tipi_schede", "categorie_mezzi", "tipi_aree", "operatori_categorie",
            "operatori_categorie_assegnate"};
    private static final String[] TASKI_TEMPLATES = {"packages", "templates", "template_package", "template_tipi_esiti"};

    private JsonObject taskiTables(String[] keys) throws SQLException {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, jsonRows("SELECT * FROM " + ident("tk_" + k)));
        return o;
    }

    /**
     * Schede of the period ({inizio, fine} as yyyy-MM-dd, end excluded) whose operators include
     * id_operatore or (tipo_filtro_risorse " or ") whose vehicles include id_mezzo; both filters
     * must hold otherwise. No filter keeps every scheda.
     */
    private JsonObject taskiMissioni(JsonObject req) throws SQLException {
        String inizio = req.has("inizio") && !req.get("inizio").isJsonNull() ? req.get("inizio").getAsString().substring(0, 10) : "0000";
        String fine = req.has("fine") && !req.get("fine").isJsonNull() ? req.get("fine").getAsString().substring(0, 10) : "9999";
        Integer op = req.has("id_operatore") ? req.get("id_operatore").getAsInt() : null;
        Integer mezzo = req.has("id_mezzo") ? req.get("id_mezzo").getAsInt() : null;
        boolean or = req.has("tipo_filtro_risorse") && req.get("tipo_filtro_risorse").getAsString().trim().equals("or");
        JsonArray schede = new JsonArray();
        List<Integer> missioni = new ArrayList<>();
        for (JsonElement e : jsonRows("SELECT * FROM tk_schede WHERE substr(data,1,10) >= ? AND substr(data,1,10) < ? ORDER BY data", inizio, fine)) {
            JsonObject s = e.getAsJsonObject();
            Boolean byOp = op == null ? null : s.getAsJsonArray("operatori").contains(new com.google.gson.JsonPrimitive(op));
            Boolean byMezzo = mezzo == null ? null : s.getAsJsonArray("mezzi").contains(new com.google.gson.JsonPrimitive(mezzo));
            boolean keep = byOp == null && byMezzo == null
                    || (or ? Boolean.TRUE.equals(byOp) || Boolean.TRUE.equals(byMezzo) : !Boolean.FALSE.equals(byOp) && !Boolean.FALSE.equals(byMezzo));
            if (!keep) continue;
            schede.add(s);
            if (!missioni.contains(s.get("id_missione").getAsInt())) missioni.add(s.get("id_missione").getAsInt());
        }
        JsonArray ms = new JsonArray();
        for (int id : missioni) ms.add(taskiMissione(id));
        JsonObject o = new JsonObject();
        o.add("missioni", ms);
        o.add("schede", schede);
        o.add("missioni_schede_risorse_condivise", new JsonArray());
        return o;
    }

    /**
     * One mission with its objectives (or tronchi), activities, the latest outcome of each
     * activity and its counters.
     */
    private JsonObject taskiMissione(int id) throws SQLException {
        JsonObject m = jsonRow(rows("SELECT id, id_missioni_tipi, nome, id_missioni_categorie, id_ente_rendicontazione FROM tk_missioni WHERE id = ?", id).get(0));
        Map<String, Object> info = rows("SELECT pianificata, comuni, materiali FROM tk_missioni WHERE id = ?", id).get(0);
        JsonObject o = new JsonObject();
        o.add("missione", m);
        JsonArray obiettivi = jsonRows("SELECT id, id_missione, id_tipo_obiettivo, descrizione, geometry, sequenza_passaggio, comune, via FROM tk_obiettivi WHERE id_missione = ? AND tronco = 0 ORDER BY sequenza_passaggio", id);
        JsonArray tronchi = jsonRows("SELECT id, id_missione, id_tipo_obiettivo, descrizione, geometry, sequenza_passaggio, comune nome_comune, via nome_via FROM tk_obiettivi WHERE id_missione = ? AND tronco = 1 ORDER BY sequenza_passaggio", id);
        JsonArray attivita = jsonRows("SELECT a.* FROM tk_attivita a JOIN tk_obiettivi o ON o.id = a.id_obiettivo WHERE o.id_missione = ?", id);
        JsonArray esiti = jsonRows("SELECT id_attivita, id_tronco, id_missione, id_tipo_esito, id_tipo_segnalazione, id_missioni_scheda_eseguito FROM tk_esiti WHERE id IN "
                + "(SELECT max(id) FROM tk_esiti WHERE id_missione = ? GROUP BY ifnull(id_attivita, -id_tronco))", id);
        int fatte = ((Number) rows("SELECT count(DISTINCT id_attivita) n FROM tk_esiti WHERE id_missione = ? AND id_attivita IS NOT NULL", id).get(0).get("n")).intValue();
        o.addProperty("num_obiettivi", obiettivi.size());
        o.addProperty("num_tronchi", tronchi.size());
        o.addProperty("num_attivita", attivita.size());
        o.addProperty("num_attivita_esitate", fatte);
        o.addProperty("pianificata", "true".equals(info.get("pianificata")));
        o.addProperty("perc_completamento", attivita.size() == 0 ? 0 : 100.0 * fatte / attivita.size());
        o.add("comuni", JsonParser.parseString((String) info.get("comuni")));
        o.add("materiali", JsonParser.parseString((String) info.get("materiali")));
        o.add("schede_eseguito", new JsonArray());
        o.add("attivita", attivita);
        o.add("obiettivi", obiettivi);
        o.add("esiti", esiti);
        o.add("tronchi", tronchi);
        return o;
    }

    /**
     * An outcome of an activity (Id), or of an objective for an extra activity (IdObiettivo), or of
     * a tronco (IdTronco): stored with its body; batch is the batch id or null.
     */
    private long taskiEsito(JsonObject e, Long batch) throws SQLException {
        Integer attivita = e.has("Id") ? e.get("Id").getAsInt() : null;
        if (attivita == null && e.has("IdObiettivo"))
            attivita = ((Number) rows("SELECT id FROM tk_attivita WHERE id_obiettivo = ? ORDER BY id LIMIT 1", e.get("IdObiettivo").getAsInt()).get(0).get("id")).intValue();
        try (PreparedStatement ps = prepare("INSERT INTO tk_esiti(id_attivita, id_tronco, id_missione, id_tipo_esito, id_tipo_segnalazione, id_missioni_scheda_eseguito, id_batch, corpo) VALUES(?,?,?,?,?,?,?,?)",
                attivita, e.has("IdTronco") ? e.get("IdTronco").getAsInt() : null, e.has("idMissione") ? e.get("idMissione").getAsInt() : null,
                e.has("IdTipoEsito") ? e.get("IdTipoEsito").getAsInt() : null, e.has("IdTipoSegnalazione") ? e.get("IdTipoSegnalazione").getAsInt() : null,
                e.has("IdMissioniSchedaEseguito") ? e.get("IdMissioniSchedaEseguito").getAsInt() : null, batch, e.toString())) {
            ps.executeUpdate();
        }
        return ((Number) rows("SELECT max(id) id FROM tk_esiti").get(0).get("id")).longValue();
    }

    private JsonObject taskiEsitoMultipart(HttpExchange ex, byte[] body) throws SQLException, HttpError {
        Object[] json = null;
        List<Object[]> parts = multipart(ex, body);
        for (Object[] p : parts) if (p[0].equals("json")) json = p;
        if (json == null) throw new HttpError(400, "Parte json richiesta");
        long id = taskiEsito(JsonParser.parseString(new String((byte[]) json[2], StandardCharsets.UTF_8)).getAsJsonObject(), null);
        for (Object[] p : parts) if (p[0].equals("file")) insert("INSERT INTO tk_allegati(id_esito, file_name, content) VALUES(?,?,?)", id, p[1], p[2]);
        return reply(0, "OK", id);
    }

    /**
     * The tronchi outcomes of one batch are applied at once; its state is then "eseguito".
     */
    private JsonObject taskiBatch(JsonArray esiti) throws SQLException {
        insert("INSERT INTO tk_batch(stato) VALUES('in_corso')");
        long batch = ((Number) rows("SELECT max(id) id FROM tk_batch").get(0).get("id")).longValue();
        for (JsonElement e : esiti) taskiEsito(e.getAsJsonObject(), batch);
        insert("UPDATE tk_batch SET stato = 'eseguito' WHERE id = ?", batch);
        JsonObject o = new JsonObject();
        o.addProperty("id", batch);
        return o;
    }

    private JsonObject batchStatus(JsonArray ids) throws SQLException {
        JsonObject o = new JsonObject();
        for (JsonElement id : ids) {
            List<Map<String, Object>> b = rows("SELECT stato FROM tk_batch WHERE id = ?", id.getAsLong());
            o.addProperty(id.getAsString(), b.isEmpty() ? "sconosciuto" : (String) b.get(0).get("stato"));
        }
        return o;
    }

    private JsonArray eventi(JsonArray eventi) throws SQLException {
        JsonArray ids = new JsonArray();
        for (JsonElement e : eventi) {
            JsonObject ev = e.getAsJsonObject();
            insert("INSERT INTO tk_eventi(id_missione, id_tipo_evento, id_missioni_scheda_eseguito, data_evento, corpo) VALUES(?,?,?,?,?)",
                    ev.get("id_missione").getAsInt(), ev.get("id_tipo_evento").getAsInt(),
                    ev.has("id_missioni_scheda_eseguito") ? ev.get("id_missioni_scheda_eseguito").getAsInt() : null, ev.get("data_evento").getAsString(), ev.toString());
            ids.add(((Number) rows("SELECT max(id) id FROM tk_eventi").get(0).get("id")).longValue());
        }
        return ids;
    }

    /**
     * A HelpDesk ticket of that type from a logged user (MDBToken) or from an email address, with
     * its attachments. Code -1 when neither is valid.
     */
    private JsonObject helpDeskInsert(HttpExchange ex, String tipologia, byte[] body) throws SQLException, HttpError {
        String token = ex.getRequestHeaders().getFirst("MDBToken");
        String email = ex.getRequestHeaders().getFirst("Email");
        List<Map<String, Object>> user = token == null ? new ArrayList<>() : rows("SELECT username FROM mdb_tokens WHERE token = ?", token);
        String autore = !user.isEmpty() ? (String) user.get(0).get("username") : email != null && email.contains("@") ? email : null;
        if (autore == null) return reply(-1, "Utente non autorizzato e email mancante", null);
        List<Object[]> parts = multipart(ex, body);
        JsonObject json = null;
        for (Object[] p : parts) if (p[0].equals("json")) json = JsonParser.parseString(new String((byte[]) p[2], StandardCharsets.UTF_8)).getAsJsonObject();
        if (json == null) throw new HttpError(400, "Parte json richiesta");
        insert("INSERT INTO hd_segnalazioni(id_tipologia, tipologia, descrizione, geometry, autore, corpo) VALUES(?,?,?,?,?,?)",
                json.get("id_tipologia").getAsInt(), tipologia, json.has("note") ? json.get("note").getAsString() : tipologia,
                json.has("geometry") ? json.get("geometry").getAsString() : null, autore, json.toString());
        long id = ((Number) rows("SELECT max(id) id FROM hd_segnalazioni").get(0).get("id")).longValue();
        for (Object[] p : parts) if (p[0].equals("file")) insert("INSERT INTO hd_allegati(id_segnalazione, file_name, content) VALUES(?,?,?)", id, p[1], p[2]);
        return reply(0, "OK", id);
    }

    /**
     * Tickets by filter, sorted, paged (skip/take); "distance_N" keeps those within N units of the
     * WKT point geometrySearch.
     */
    private JsonObject helpDeskElenco(JsonObject req) throws SQLException, HttpError {
        JsonObject filter = req.deepCopy();
        filter.remove("geometrySearch");
        JsonArray all = tableData("hd_segnalazioni", filter);
        JsonArray out = new JsonArray();
        double[] at = req.has("geometrySearch") ? point(req.get("geometrySearch").getAsString()) : null;
        double max = req.has("geometrySearchType") ? Double.parseDouble(req.get("geometrySearchType").getAsString().replace("distance_", "")) : 0;
        int skip = req.has("skip") ? req.get("skip").getAsInt() : 0;
        int take = req.has("take") ? req.get("take").getAsInt() : Integer.MAX_VALUE;
        int found = 0;
        for (JsonElement e : all) {
            JsonObject t = e.getAsJsonObject();
            if (at != null) {
                double[] p = !t.has("geometry") ? null : point(t.get("geometry").getAsString());
                if (p == null || Math.hypot(p[0] - at[0], p[1] - at[1]) > max) continue;
            }
            if (found++ >= skip && out.size() < take) out.add(t);
        }
        JsonObject o = data(out);
        o.addProperty("Total", found);
        return o;
    }

    private static double[] point(String wkt) {
        Matcher m = Pattern.compile("POINT\\s*\\(\\s*([-\\d.]+)\\s+([-\\d.]+)").matcher(wkt);
        return m.find() ? new double[]{Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))} : null;
    }

    private JsonObject leoPlanRisorse() throws SQLException {
        JsonObject o = new JsonObject();
        o.add("mezzi", jsonRows("SELECT id, descrizione FROM tk_mezzi ORDER BY descrizione"));
        o.add("operatori", jsonRows("SELECT id, nome || ' ' || cognome descrizione FROM tk_operatori ORDER BY cognome"));
        return o;
    }

    /**
     * The day asked with its schede (mission name and resources).
     */
    private JsonObject leoPlanGiorno(JsonObject req) throws SQLException {
        String giorno = req.get("data").getAsString().substring(0, 10);
        JsonObject day = new JsonObject();
        day.addProperty("data", giorno + "T00:00:00");
        day.add("schede", jsonRows("SELECT s.id, s.id_missione, m.nome nome_missione, s.mezzi, s.operatori FROM tk_schede s JOIN tk_missioni m ON m.id = s.id_missione WHERE substr(s.data,1,10) = ? ORDER BY s.id", giorno));
        JsonArray days = new JsonArray();
        days.add(day);
        JsonObject o = new JsonObject();
        o.add("days", days);
        return o;
    }

    private long leoPlanIndisponibilita(String risorsa, JsonObject req) throws SQLException, HttpError {
        String key = risorsa.equals("Mezzi") ? "id_mezzo" : "id_operatore";
        if (!req.has(key) || !req.has("id_tipo_indisponibilita") || !req.has("data_inizio")) throw new HttpError(400, key + ", id_tipo_indisponibilita e data_inizio richiesti");
        insert("INSERT INTO lp_indisponibilita(risorsa, id_risorsa, id_tipo_indisponibilita, data_inizio, data_fine, note) VALUES(?,?,?,?,?,?)",
                risorsa, req.get(key).getAsInt(), req.get("id_tipo_indisponibilita").getAsInt(), req.get("data_inizio").getAsString(),
                req.has("data_fine") ? req.get("data_fine").getAsString() : null, req.has("note") ? req.get("note").getAsString() : null);
        return ((Number) rows("SELECT max(id) id FROM lp_indisponibilita").get(0).get("id")).longValue();
    }

    /**
     * A segnalazione ({segnalazione:{...}, valori_tabella_riferimento?}) stored; its new id is
     * returned inside "segnalazione".
     */
    private JsonObject segnalazione(JsonObject req) throws SQLException, HttpError {
        JsonObject s = req.getAsJsonObject("segnalazione");
        if (s == null || !s.has("id_tipo_segnalazione")) throw new HttpError(400, "segnalazione.id_tipo_segnalazione richiesto");
        insert("INSERT INTO sg_segnalazioni(id_tipo_segnalazione, note, geometry, id_dispositivo, data_creazione, corpo) VALUES(?,?,?,?,?,?)",
                s.get("id_tipo_segnalazione").getAsInt(), s.has("note") && !s.get("note").isJsonNull() ? s.get("note").getAsString() : null,
                s.has("geometry") && !s.get("geometry").isJsonNull() ? s.get("geometry").getAsString() : null,
                s.has("id_dispositivo") ? s.get("id_dispositivo").getAsString() : null,
                s.has("data_creazione") && !s.get("data_creazione").isJsonNull() ? s.get("data_creazione").getAsString() : null, req.toString());
        JsonObject o = reply(0, "OK", null);
        JsonObject created = new JsonObject();
        created.addProperty("id", String.valueOf(rows("SELECT max(id) id FROM sg_segnalazioni").get(0).get("id")));
        o.add("segnalazione", created);
        return o;
    }

    private static JsonObject reply(int code, String message, Long id) {
        JsonObject o = new JsonObject();
        o.addProperty("Code", code);
        o.addProperty("Message", message);
        if (id != null) o.addProperty("id", id);
        return o;
    }

    private void insert(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        }
    }

    /**
     * Multipart parts as {name, file name or null, content}.
     */
    private static List<Object[]> multipart(HttpExchange ex, byte[] body) throws HttpError {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) throw new HttpError(400, "Multipart senza boundary");
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        List<Object[]> parts = new ArrayList<>();
        for (byte[] part : split(body, boundary.getBytes(StandardCharsets.ISO_8859_1))) {
            int headEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (headEnd < 0) continue;
            String head = new String(part, 0, headEnd, StandardCharsets.UTF_8);
            Matcher m = PART.matcher(head);
            if (!m.find()) continue;
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            parts.add(new Object[]{m.group(1), f.find() ? f.group(1) : null, Arrays.copyOfRange(part, headEnd + 4, Math.max(headEnd + 4, part.length - 2))});
        }
        return parts;
    }

    // ---- helpers

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    private static List<Map<String, Object>> toRows(ResultSet rs) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i));
            list.add(row);
        }
        return list;
    }

    private JsonArray array(String sql, Object... params) throws SQLException {
        JsonArray a = new JsonArray();
        for (Map<String, Object> row : rows(sql, params)) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, Object> e : row.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Number) o.addProperty(e.getKey(), (Number) v);
                else o.addProperty(e.getKey(), v == null ? null : v.toString());
            }
            a.add(o);
        }
        return a;
    }

    private static String ident(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Quoted column names, each as item (or "?" when item is "?"), then suffix, comma-separated.
     */
    private static String join(List<String> cols, String item, String suffix) {
        StringBuilder sb = new StringBuilder();
        for (String c : cols) {
            if (sb.length() > 0) sb.append(",");
            sb.append("?".equals(item) ? "?" : ident(c) + (suffix == null ? "" : suffix));
        }
        return sb.toString();
    }

    private static byte[] zip(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            zos.putNextEntry(new ZipEntry(entry));
            zos.write(content);
            zos.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static List<byte[]> split(byte[] body, byte[] boundary) {
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int from = start + boundary.length + 2;
            int next = indexOf(body, boundary, from);
            if (next < 0) break;
            parts.add(Arrays.copyOfRange(body, from, next));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (body != null) os.write(body);
        }
    }
}
