/*
 * Stand-in for the MDB data server that it.ies.mdbdroid.MDB talks to (licence URL_WS + "/"), because
 * the real server cannot be had here. It is a plain HTTP server on 127.0.0.1 keeping its own small
 * SQLite database (sample class "ALBERI" on table alberi with lookup table stati, its columns,
 * filters, documents, document types/categories, users) and serving only the endpoints the MDB data
 * layer calls: MDBSecurity/Login (its users, a new token each time), MDBClasses/{c} with /Columns,
 * /Documents, /Filters and the list POST/PUT/DELETE applied to its data, MDBDocuments/Types,
 * /Categories, /{id} and UploadAndCreate (stored with the document), MDBTables/LocalDB (a zipped
 * SQLite file of the asked tables) and MDBTables/LocalDBPatch (the SQL lines changed since that file
 * was built, 204 when nothing changed). Every request needs the service's Basic credentials; writes
 * also need a token from the login.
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
            "CREATE TABLE mdb_columns(class_code TEXT, ord INTEGER, name TEXT, label TEXT, data_type INTEGER, is_key INTEGER, visible INTEGER, group_name TEXT, default_value TEXT, default_value_query TEXT, required INTEGER)",
            "CREATE TABLE mdb_filters(id INTEGER PRIMARY KEY, class_code TEXT, name TEXT, query TEXT)",
            "CREATE TABLE mdb_doc_types(id INTEGER PRIMARY KEY, description TEXT)",
            "CREATE TABLE mdb_doc_categories(id INTEGER PRIMARY KEY, description TEXT)",
            "CREATE TABLE mdb_documents(id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, record_key TEXT, file_name TEXT, type_id INTEGER, categories TEXT, notes TEXT, content BLOB)",
            "CREATE TABLE mdb_users(username TEXT PRIMARY KEY, password TEXT, name TEXT, email TEXT)",
            "CREATE TABLE mdb_tokens(token TEXT PRIMARY KEY, username TEXT)",
            "CREATE TABLE mdb_changes(id INTEGER PRIMARY KEY AUTOINCREMENT, table_name TEXT, sql TEXT)",
            "CREATE TABLE mdb_local_dbs(name TEXT PRIMARY KEY, change_id INTEGER, tables TEXT)",
    };

    private static final String[] DATA = {
            "INSERT INTO stati VALUES(1,'Buono'),(2,'Da potare'),(3,'Da abbattere')",
            "INSERT INTO alberi VALUES('A001','Quercia',12.5,1,'POINT(500000 4650000)','vicino alla scuola'),"
                    + "('A002','Pino',8,2,'POINT(500100 4650100)',''),('A003','Tiglio',15,3,'POINT(500200 4650200)','')",
            "INSERT INTO mdb_classes VALUES('ALBERI','1','Alberi','alberi','[specie] [id]','[stato]','stati')",
            "INSERT INTO mdb_columns VALUES('ALBERI',1,'id','Codice',0,1,1,'Dati','A<INC>','',1),"
                    + "('ALBERI',2,'specie','Specie',0,0,1,'Dati','','',1),"
                    + "('ALBERI',3,'altezza','Altezza',2,0,1,'Dati','','',0),"
                    + "('ALBERI',4,'stato','Stato',1,0,1,'Dati','','SELECT code, description FROM stati',0),"
                    + "('ALBERI',5,'geometry','Posizione',8,0,1,'Posizione','','',0),"
                    + "('ALBERI',6,'note','Note',3,0,1,'Dati','','',0)",
            "INSERT INTO mdb_filters VALUES(1,'ALBERI','Alti','Vn(altezza) > 10'),(2,'ALBERI','Da potare','[stato] = 2')",
            "INSERT INTO mdb_doc_types VALUES(4,'Foto'),(5,'Documento')",
            "INSERT INTO mdb_doc_categories VALUES(1,'Generale'),(2,'Manutenzione')",
            "INSERT INTO mdb_documents(table_name,record_key,file_name,type_id,categories,notes,content) "
                    + "VALUES('alberi','A001','scheda_A001.txt',5,'1','',CAST('Scheda della quercia A001' AS BLOB))",
            "INSERT INTO mdb_users VALUES('mario','segreta','Mario Rossi','mario.rossi@example.org')",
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
        } else {
            throw new HttpError(404, "Risorsa sconosciuta");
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
            o.addProperty("Length", 0);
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
