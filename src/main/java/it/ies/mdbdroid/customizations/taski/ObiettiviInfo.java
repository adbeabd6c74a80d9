/*
 * Maps route targets between a JSON feed, a local ObiettiviInfo SQL table and in-memory objects.
 * getSqlCreation defines the table and getSqlCancellation empties it. Either getSqlInsert (one
 * multi-row statement) or getSqlInsert_List (one guarded statement per target) turns a JSONArray
 * into insert SQL, and the offline flag chooses which JSON keys feed comune, via, lunghezza and
 * id_tipo_attivita. The Cursor constructor rebuilds an object from a query row by column position,
 * with different layouts for offline and online queries. Callers then set distanza and sort with
 * SortByDistanza, or replace the sequence through setSequenzaOttimizzata.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;
import android.text.TextUtils;

import it.ies.support.common.Common;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObiettiviInfo {
    private String descrizione;
    private String comune;
    private int id_missione;
    private int Id_Attivita_Allegati;
    private final String geometry;
    private int id;
    private final String civico;
    private int sequenza_passaggio;
    private String via;
    /**
     * done and the other final fields are set only by the Cursor constructor, so each of its two
     * branches must assign every one of them.
     */
    private final int done;
    private String note;
    private final String note_utente;
    private final String data_eliminazione;
    private final String valori_rapidi;
    private final int numero_utenze;
    private int numero_attivita;
    private double lunghezza;
    private int id_tipo_attivita;
    private int id_tipo_esito;
    private String colore;
    private String immagine;
    /**
     * Not a table column; callers fill it through setDistanza, and SortByDistanza uses it for
     * ordering.
     */
    private float distanza;

    public static String getSqlCancellation() {
        return "DELETE FROM ObiettiviInfo\n";
    }

    public void setNote(String note){ this.note = note; }

    /**
     * Empty or whitespace-only notes count as missing: for "  " the trimmed length is 0, so "-" is
     * returned, the same as for null.
     */
    public String getNote() { return !TextUtils.isEmpty(note) && TextUtils.getTrimmedLength(note) != 0 ? note : "-"; }

    public String getValori_Rapidi() { return valori_rapidi; }

    public String getNote_utente() {
        return !TextUtils.isEmpty(note_utente) && TextUtils.getTrimmedLength(note_utente) != 0 ? note_utente : "-";
    }

    public String getDescrizione() {
        return descrizione;
    }

    public int getTipoEsito() {
        return id_tipo_esito;
    }

    /**
     * The boxed argument is unboxed on assignment, so a null Float must not be passed.
     */
    public void setDistanza (Float dd) { distanza = dd; }

    public float getDistanza() { return distanza; }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String get_data_eliminazione() {
        // Returns null when the stored value is null or empty; otherwise the text is parsed as a
        // JSON date and reformatted through the Common helpers.
        return data_eliminazione != null && ! data_eliminazione.isEmpty() ? Common.StringFromDate( Common.DateFromJsonDate(data_eliminazione)) : null;
    }

    public String getComune() {
        return comune == null ? "" : comune;
    }

    public void setComune(String comune) {
        this.comune = comune;
    }

    public int getId_missione() {
        return id_missione;
    }

    public void setId_missione(int id_missione) {
        this.id_missione = id_missione;
    }

    public String getGeometry() {
        return geometry;
    }

    public double getLunghezza() {
        return lunghezza;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCivico() {
        return civico == null ? "" : civico;
    }

    public int getId_tipo_attivita() {
        return id_tipo_attivita;
    }

    public int getId_tipo_esito()
    {
        return id_tipo_esito;
    }

    public String getVia() {
        return via == null ? "" : via;
    }

    public void setVia(String via) {
        this.via = via;
    }

    @Override
    public String toString() {
        return "ClassPojo [descrizione = " + descrizione + ", comune = " + comune + ", id_missione = " + id_missione + ", geometry = " + geometry + ", id = " + id + ", civico = " + civico + ", via = " + via + "]";
    }

    public static String getSqlCreation() {
        // Both insert builders name these columns, so adding or renaming one needs the same change
        // there. lunghezza and id_tipo_attivita get non-zero values only on the offline path.
        return  "CREATE TABLE IF NOT EXISTS ObiettiviInfo(\n" +
                "    id                 INTEGER  NOT NULL PRIMARY KEY\n" +
                "    ,id_missione        INTEGER  NOT NULL\n" +
                "    ,id_tipo_obiettivo  INTEGER  NOT NULL\n" +
                "    ,chiave_riferimento VARCHAR(255)  \n" +
                "    ,sequenza_passaggio INTEGER  \n" +
                "    ,descrizione        VARCHAR(255) NOT NULL\n" +
                "  ,geometry           VARCHAR(2047) \n" +
                "  ,data_inizio        VARCHAR(255) \n" +
                "  ,comune             VARCHAR(255)\n" +
                "  ,via                VARCHAR(255)\n" +
                "  ,civico             VARCHAR(255)\n" +
                "  ,note                VARCHAR(255)\n" +
                "  ,note_utente         VARCHAR(255)\n" +
                "  ,valori_rapidi         VARCHAR(255)\n" +
                "  ,data_eliminazione         VARCHAR(255)\n" +
                "  ,lunghezza         DOUBLE\n" +
                "  ,id_obiettivo_padre INTEGER\n" +
                "  ,id_tipo_attivita INTEGER);";
    }

    /**
     * Builds one statement per target instead of a single batch, so a failing object drops only
     * its own statement. Targets whose JSON has data_eliminazione produce no statement at all. A
     * repeated id within the array is skipped, so the first occurrence wins.
     */
    public static List<String> getSqlInsert_List(JSONArray jsa, boolean offline){
        if (jsa.length() == 0) return new ArrayList<String>();
        List<String>  lista = new ArrayList<String>();
        List<Integer> inseriti = new ArrayList<Integer>();

        if (jsa.length() == 0) return new ArrayList<String>();
        for (int i = 0; i < jsa.length(); i++) {
            String sql = "";
            try {
                JSONObject jso = jsa.getJSONObject(i);
                Integer Id = jso.getInt("id");
                if (!inseriti.contains(Id)) {
                    inseriti.add(Id);
                    // The id is recorded before this check, so a later duplicate of a deleted
                    // target is skipped as well.
                    if (jso.has("data_eliminazione")) continue;

                    if (!jso.has("note_utente")) jso.put("note_utente", "");
                    // Values from Utils.getValueOrNull are used directly as SQL literals: the
                    // literal NULL marks a missing description, and quoted text is expected, hence
                    // the leading quote in the LINESTRING test. A line geometry without a
                    // description gets a label numbered by array index, e.g. index 7 gives 'Tronco
                    // strada 007'; anything else gets '(Nessuna descrizione)'.
                    String descrizione = (!Utils.getValueOrNull(jso,"descrizione").equals("NULL")) ?
                            Utils.getValueOrNull(jso,"descrizione") : (Utils.getValueOrNull(jso,"geometry").startsWith("'LINESTRING"))
                            ? String.format("'Tronco strada %03d'", i) : "'(Nessuna descrizione)'";
                    // Defaults are written into the JSON object itself so that the getInt calls
                    // below do not throw; the caller's array is changed as a side effect.
                    if (!jso.has("id_obiettivo_padre")) jso.put("id_obiettivo_padre", 0);
                    if (!jso.has("id_tipo_obiettivo")) jso.put("id_tipo_obiettivo", 1);
                    if (!jso.has("sequenza_passaggio")) jso.put("sequenza_passaggio",0);

                    // inserts the row only if no row with the same id exists yet
                    sql = "INSERT INTO ObiettiviInfo(id,id_missione,id_tipo_obiettivo,chiave_riferimento,sequenza_passaggio,descrizione,geometry,data_inizio,comune,via,civico,id_obiettivo_padre, note, note_utente, valori_rapidi, lunghezza, id_tipo_attivita) " +
                            String.format(
                                    "select a.id,id_missione,id_tipo_obiettivo,chiave_riferimento,sequenza_passaggio,descrizione,geometry,data_inizio,comune,via,civico,id_obiettivo_padre, note, note_utente, valori_rapidi, lunghezza, id_tipo_attivita from (select %s as id,%s as id_missione,%s as id_tipo_obiettivo,%s as chiave_riferimento,%s as sequenza_passaggio,%s as descrizione,%s as geometry,%s as data_inizio,%s as comune,%s as via,%s as civico,%s as id_obiettivo_padre, %s as note, %s as note_utente, %s as valori_rapidi, %s as lunghezza,%s as id_tipo_attivita) a left join ( select id from ObiettiviInfo ) b on b.id = a.id where b.id is null "
                                    , jso.getInt("id")
                                    , jso.getInt("id_missione")
                                    , jso.getInt("id_tipo_obiettivo")
                                    , Utils.getValueOrNull(jso,"chiave_riferimento")
                                    , jso.getInt("sequenza_passaggio")
                                    , descrizione
                                    , Utils.getValueOrNull(jso,"geometry")
                                    , Utils.getValueOrNull(jso,"data_inizio")
                                    , Utils.getValueOrNull(jso,(offline) ? "nome_comune" : "comune")
                                    , Utils.getValueOrNull(jso, (offline) ? "nome_via" : "via")
                                    , Utils.getValueOrNull(jso,"civico")
                                    , jso.getInt("id_obiettivo_padre")
                                    , Utils.getValueOrNull(jso,"note")
                                    , Utils.getValueOrNull(jso,"note_utente")
                                    , Utils.getValueOrNull(jso,"valori_rapidi")
                                    , (offline) ? jso.has("lunghezza") ? jso.getDouble("lunghezza") : 0  : 0
                                    , (offline) ? jso.has("id_tipo_attivita") ? jso.getInt("id_tipo_attivita") : 0  : 0);

                    lista.add(sql);
                }
            } catch (Exception e) {
                // Any exception, such as a missing id or id_missione, skips only this object, and
                // no statement is added for it.
                continue;
            }
        }
        return lista;
    }

    /**
     * Columns are read by position, so the caller's SELECT must follow the layout each branch
     * expects. The offline branch reads done through id_tipo_attivita from columns 10 to 18. The
     * online branch reads the image and colour at 11 and 12, and done through data_eliminazione at
     * 15 to 19; lunghezza, id_tipo_esito and id_tipo_attivita stay 0 on that path.
     */
    public ObiettiviInfo(Cursor c, boolean UTENZE, boolean offline){
        id = c.getInt(0);
        id_missione = c.getInt(1);
        descrizione = c.getString(3);
        sequenza_passaggio = c.getInt(4);
        // A null via or comune is replaced by the placeholder text. A null civico stays null here
        // and becomes an empty string only in getCivico.
        via = (c.getString(6) != null) ? c.getString(6) : "(Nessuna descrizione)";
        comune = (c.getString(5) != null) ? c.getString(5) : "(Nessuna descrizione)";
        civico = c.getString(7);
        geometry = c.getString(9);
        if (offline) {
            done = c.getInt(10);
            note = c.getString(11);
            note_utente = c.getString(12);
            valori_rapidi = c.getString(13);
            data_eliminazione = c.getString(14);
            lunghezza = c.getDouble(15);
            numero_utenze = c.getInt(16);
            id_tipo_esito = c.getInt(17);
            id_tipo_attivita = c.getInt(18);
        }else{
            immagine    = c.getString(11);
            colore = c.getString(12);
            // Column 13 holds the user count when UTENZE is set and the activity count otherwise;
            // the other counter stays 0.
            if (UTENZE) {
                numero_utenze = c.getInt(13);
            }else {
                numero_utenze = 0;
                numero_attivita = c.getInt(13);
            }
            done = c.getInt(15);
            note = c.getString(16);
            note_utente = c.getString(17);
            valori_rapidi = c.getString(18);
            data_eliminazione = c.getString(19);
        }
    }

    /**
     * Builds a single multi-row INSERT ... VALUES statement. Unlike getSqlInsert_List, it has no
     * guard against ids already in the table, and it keeps targets that carry data_eliminazione,
     * storing an empty string when that key is missing. Duplicate ids inside the array keep only
     * the first occurrence.
     */
    public static String getSqlInsert(JSONArray jsa, boolean offline){
        if (jsa.length() == 0) return "";
        StringBuilder sb = new StringBuilder("INSERT INTO ObiettiviInfo(id,id_missione,id_tipo_obiettivo,chiave_riferimento,sequenza_passaggio,descrizione,geometry,data_inizio,comune,via,civico,id_obiettivo_padre, note, note_utente, valori_rapidi, data_eliminazione, lunghezza, id_tipo_attivita) VALUES ");
        List<Integer> inseriti = new ArrayList<Integer>();
        for (int i = 0; i < jsa.length(); i++) {
            try {
                JSONObject jso = jsa.getJSONObject(i);
                Integer Id = jso.getInt("id");
                if (! inseriti.contains(Id)) {
                    inseriti.add(Id);
                    if (!jso.has("data_eliminazione")) jso.put("data_eliminazione", "");
                    if (!jso.has("note_utente")) jso.put("note_utente", "");
                    String descrizione = (!Utils.getValueOrNull(jso, "descrizione").equals("NULL")) ?
                            Utils.getValueOrNull(jso, "descrizione") :
                            (Utils.getValueOrNull(jso, "geometry").startsWith("'LINESTRING"))
                                    ? String.format("'Tronco strada %03d'", i)
                                    : "'(Nessuna descrizione)'";
                    if (!jso.has("id_obiettivo_padre")) jso.put("id_obiettivo_padre", 0);
                    if (!jso.has("id_tipo_obiettivo")) jso.put("id_tipo_obiettivo", 1);
                    if (!jso.has("sequenza_passaggio")) jso.put("sequenza_passaggio", 0);

                    // Every row ends with a comma; the trailing one is removed after the loop.
                    String val = String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s, %s, %s, %s, %s,%s,%s),",
                            jso.getInt("id")
                            , jso.getInt("id_missione")
                            , jso.getInt("id_tipo_obiettivo")
                            , Utils.getValueOrNull(jso, "chiave_riferimento")
                            , jso.getInt("sequenza_passaggio")
                            , descrizione
                            , Utils.getValueOrNull(jso, "geometry")
                            , Utils.getValueOrNull(jso, "data_inizio")
                            , Utils.getValueOrNull(jso, (offline) ? "nome_comune" : "comune")
                            , Utils.getValueOrNull(jso, (offline) ? "nome_via" : "via")
                            , Utils.getValueOrNull(jso, "civico")
                            , jso.getInt("id_obiettivo_padre")
                            , Utils.getValueOrNull(jso, "note")
                            , Utils.getValueOrNull(jso, "note_utente")
                            , Utils.getValueOrNull(jso, "valori_rapidi")
                            , Utils.getValueOrNull(jso, "data_eliminazione")
                            , (offline) ? jso.has("lunghezza") ? jso.getDouble("lunghezza") : 0 : 0
                            , (offline) ? (jso.has("id_tipo_attivita")) ? jso.getInt("id_tipo_attivita") : 0 : 0);

                    sb.append(val);
                }
            }catch(JSONException e){
                // A malformed object is logged and left out, and the remaining rows still go into
                // the statement.
                e.printStackTrace();
            }
        }
        String query = sb.toString();
        // If no row was appended, for example because every object failed to parse, only the
        // header remains. It has no trailing comma, so an empty string is returned rather than an
        // incomplete statement.
        if (!query.endsWith(",")) return "";
        return query.substring(0,query.length()-1);
    }

    public int getSequenza_passaggio() { return sequenza_passaggio; }

    public String getImmagine(){ return immagine; }

    public String getColore(){ return colore; }

    public void setColore(String c){ colore = c; }

    public void set_Id_Attivita_Allegati(int Id) {Id_Attivita_Allegati = Id;}

    public int get_Id_Attivita_Allegati() { return Id_Attivita_Allegati; }

    public int getNumero_utenze() { return numero_utenze; }

    public int getDone(){ return done; }

    public int getNumero_attivita() { return numero_attivita; }

    public String getSynteticSeq()
    {
        int seq = this.getSequenza_passaggio();
        // A sequence of 0 or below shows as "-"; for example, 3 gives "3".
        return (seq > 0) ? String.valueOf(seq) : "-";
    }

    /**
     * Replaces the sequence in memory only; nothing here writes it back to the table.
     */
    public void setSequenzaOttimizzata(int i)
    {
        sequenza_passaggio = i;
    }

    /**
     * Orders targets by ascending distanza, so after sorting the nearest one comes first.
     */
    public static class SortByDistanza implements Comparator<ObiettiviInfo> {
        @Override
        public int compare(ObiettiviInfo a, ObiettiviInfo b) {
            return Double.compare(a.getDistanza(), b.getDistanza());
        }
    }
}
