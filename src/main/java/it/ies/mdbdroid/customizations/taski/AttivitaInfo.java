/*
 * Maps one activity between a JSON feed, SQL text for a local AttivitaInfo table and an object
 * built from a Cursor. The static methods only build SQL strings and never touch a database.
 * getSqlCreation defines the table and getSqlCancellation empties it. getSqlInsert and
 * getSqlInsert_List turn a JSONArray into insert statements, and getNewSqlInsert adds a locally
 * created activity. Instances come from a Cursor whose columns must follow the fixed positions
 * read by the constructors. The getters expose those values, some reformatted or parsed out of
 * dati_aggiuntivi.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;
import android.text.TextUtils;

import it.ies.support.common.Common;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttivitaInfo {

    private String chiave_riferimento;
    private String descrizione;
    private int  id;
    private Boolean modificabile;
    private int id_tipo_attivita;
    /**
     * Final, so only the constructors set it.
     */
    private final String descrizione_tipo_attivita;
    private final String immagine;
    private String colore;
    private int id_obiettivo;
    private String descrizione_esito;
    private int id_tipo_ultimo_esito;
    private String codice_1;
    private String codice_2;
    private String esitoColore;
    private String note;
    /**
     * Both constructors assign this, so getda_riprogrammazione can unbox it without meeting null.
     */
    private Boolean da_riprogrammazione;
    private String dati_aggiuntivi;
    private String data_eliminazione;
    private int id_tipo_ultima_segnalazione;
    private String descrizione_segnalazione;
    /**
     * Neither constructor reads this and no table column stores it, so it stays null until
     * setNewCounter is called.
     */
    private Integer newCounter;
    private String valori_rapidi;
    private int num_allegati;

    /**
     * Has no WHERE clause, so running it removes every row of the table.
     */
    public static String getSqlCancellation(){
        return "DELETE FROM AttivitaInfo\n";
    }

    public String getChiave_riferimento() {
        return chiave_riferimento;
    }

    public String getCodice_1() {
        return codice_1;
    }

    public String getCodice_2() {
        return codice_2;
    }

    public int getNum_allegati() {
        return num_allegati;
    }

    // dati_aggiuntivi is read as "{key:value,key:value,...}"
    public int get_Controllo_Magazzino() {
        if (dati_aggiuntivi!= null && !(dati_aggiuntivi.isEmpty())){
            // Drops the first and last characters, which are the braces, and then splits the
            // entries on commas. For {id_tiposervizio:7,controllo_magazzino:1} this gives the
            // entries id_tiposervizio:7 and controllo_magazzino:1, and the method returns 1.
            String[] temp = dati_aggiuntivi.substring(1, dati_aggiuntivi.length() - 1).split(",");

            for (String str : temp) {
                String[] keys = str.split(":");
                // The key match ignores case, and the first matching entry wins.
                if (keys[0].equalsIgnoreCase("controllo_magazzino")) {
                    return Integer.parseInt(keys[1]);
                }
            }

        }
        // Returned when dati_aggiuntivi is null or empty, or when it has no controllo_magazzino
        // key.
        return 0;
    }

    /**
     * Uses the same brace-stripping and comma/colon split as get_Controllo_Magazzino, but returns
     * the value text without converting it. For {id_tiposervizio:7} it returns "7", and "" when
     * the key or the data is missing.
     */
    public String get_TipoServizio() {
        if (dati_aggiuntivi!= null && !(dati_aggiuntivi.isEmpty())){
            String[] temp = dati_aggiuntivi.substring(1, dati_aggiuntivi.length() - 1).split(",");

            for (String str : temp) {
                String[] keys = str.split(":");
                if (keys[0].equalsIgnoreCase("id_tiposervizio")) {
                    return keys[1];
                }
            }

        }
        return "";
    }

    public String getNote() {
        String res =null;

        // A note that is only whitespace counts as missing, so the result is null, the same as for
        // a null note.
        if (note!=null && !note.replaceAll("\\s+","").isEmpty()){
            // Each platform line separator becomes ", ". With "\n" as the separator, "a\nb"
            // becomes "a, b".
            if (note.contains(Objects.requireNonNull(System.getProperty("line.separator")))){
                res = note.replace(Objects.requireNonNull(System.getProperty("line.separator")), ", ");

            }else {
                res = note;
            }
        }
        return res;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public int getId() {
        return id;
    }

    public void setId(int id){
        this.id = id;
    }

    public int getId_tipo_attivita() {
            return id_tipo_attivita;
        }

    /**
     * Reads the same field as getId_tipo_ultimo_esito.
     */
    public int getId_tipo_esito() {
        return id_tipo_ultimo_esito;
    }
    public String get_data_eliminazione() {
        String result =null;

        // Returns null for a missing or empty value. Otherwise the stored JSON-style date text is
        // parsed by Common.DateFromJsonDate and formatted again by Common.StringFromDate.
        if (data_eliminazione!=null && !data_eliminazione.isEmpty()){
            result = Common.StringFromDate(Common.DateFromJsonDate(data_eliminazione));
        }

        return result;
    }

    public int getId_obiettivo() {
            return id_obiettivo;
        }

    public int getId_tipo_ultimo_esito() {
        return id_tipo_ultimo_esito;
    }

    /**
     * Unboxes the Boolean, which both constructors always set.
     */
    public boolean getModificabile() {
        return modificabile;
    }

    @Override
    public String toString()
    {
        // Prints only the identifying fields, not the display or esito values.
        return "ClassPojo [chiave_riferimento = "+ chiave_riferimento +", descrizione = "+descrizione+", id = "+id+", id_tipo_attivita = "+id_tipo_attivita+", id_obiettivo = "+id_obiettivo+", id_tipo_ultimo_esito = "+id_tipo_ultimo_esito+"]";
    }
    /**
     * Reads columns 0 to 21 by position, so the query behind the Cursor must select them in
     * exactly this order. Reordering the select list silently shifts the values into the wrong
     * fields.
     */
    public AttivitaInfo(Cursor c)
    {
        id = c.getInt(0);
        id_obiettivo = c.getInt(1);
        descrizione = c.getString(2);
        id_tipo_attivita = c.getInt(3);
        descrizione_tipo_attivita = c.getString(4);
        immagine = c.getString(5);
        colore = c.getString(6);
        id_tipo_ultimo_esito = c.getInt(7);
        descrizione_esito = c.getString(8);
        codice_1 = c.getString(9);
        codice_2 = c.getString(10);
        esitoColore = c.getString(11);
        id_tipo_ultima_segnalazione = c.getInt(12);
        descrizione_segnalazione = c.getString(13);
        chiave_riferimento = c.getString(14);
        // Gives true only when column 15 holds exactly "true", with the case respected. Null,
        // empty or "TRUE" all give false.
        modificabile = !TextUtils.isEmpty(c.getString(15)) && c.getString(15).equals("true");
        note = c.getString(16);
        // Only the integer 1 means true, which matches the 1/0 written by the insert builders.
        da_riprogrammazione = (c.getInt(17) == 1);
        dati_aggiuntivi = c.getString(18);
        data_eliminazione = c.getString(19);
        valori_rapidi = c.getString(20);
        num_allegati = c.getInt(21);
    }
    /**
     * Builds an unsaved activity from a Cursor over activity types, reading column 0 as the type
     * id and columns 1 to 3 as description, image and colour. All other numbers stay 0 and all
     * other strings stay null.
     */
    public AttivitaInfo(Cursor c, boolean isValueExist, ObiettiviInfo obiettivo)
    {
        // -1 marks an activity that has no stored row yet.
        id = -1;
        // Without an obiettivo, the goal id is also -1.
        id_obiettivo = (obiettivo != null) ? obiettivo.getId() : -1;
        descrizione = c.getString(1);
        id_tipo_attivita = c.getInt(0);
        // Column 1 fills both descrizione and descrizione_tipo_attivita, so the two start out
        // equal.
        descrizione_tipo_attivita = c.getString(1);
        immagine = c.getString(2);
        colore = c.getString(3);
        modificabile = false;
        da_riprogrammazione = false;
    }
    public static String getSqlCreation()
    {
        // Stores only the columns the insert builders write. The type description, image, colour,
        // esito and segnalazione values read by the first constructor are not columns here, so
        // they must come from other tables in the query behind its Cursor.
        return "CREATE TABLE IF NOT EXISTS AttivitaInfo(\n"
            + "   id                   INTEGER  NOT NULL PRIMARY KEY \n"
            + "  ,id_obiettivo         INTEGER  NOT NULL\n"
            + "  ,id_tipo_attivita     INTEGER  NOT NULL\n"
            + "  ,chiave_riferimento   VARCHAR(255)  NOT NULL\n"
            + "  ,descrizione          VARCHAR(255) NOT NULL\n"
            + "  ,data_creazione       VARCHAR(255) NOT NULL\n"
            + "  ,data_eliminazione       VARCHAR(255)\n"
            + "  ,codice_1          VARCHAR(255)\n"
            + "  ,codice_2       VARCHAR(255)\n"
            + "  ,note       VARCHAR(255)\n"
            + "  ,da_riprogrammazione       INTEGER \n"
            + "  ,dati_aggiuntivi       VARCHAR(255)\n"
            + "  ,valori_rapidi       VARCHAR(255)\n"
            + "  ,num_allegati     INTEGER \n"
            + ");\n";
    }

    /**
     * Returns one independent statement per distinct id, so the caller can run them one at a time.
     */
    public static List<String> getSqlInsert_List(JSONArray json) {
        List<String> list_values = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();

        // An empty array gives an empty list.
        if (json.length() == 0)
            return new ArrayList<>();

        for (int x = 0; x < json.length(); x++) {
            try {
                JSONObject obj = json.getJSONObject(x);
                // getInt throws when id is missing or not a number, and the catch below then skips
                // the object.
                Integer id = obj.getInt("id");

                // Ids are remembered only within this call, so the first object with a given id
                // wins and later ones with the same id are skipped.
                if (!ids.contains(id)) {
                    // Keeps its own single quotes, because the values from Utils.getValueOrNull
                    // are placed into the SQL without quotes added here.
                    String descrizione = "'(Nessuna descrizione)'";

                    if (!obj.has("codice_1")) obj.put("codice_1", null);
                    if(!obj.has("valori_rapidi")) obj.put("valori_rapidi",null);
                    if (!obj.has("codice_2")) obj.put("codice_2", null);
                    if (!obj.has("note")) obj.put("note", null);
                    if(!obj.has("dati_aggiuntivi")) obj.put("dati_aggiuntivi",null);
                    // Objects that carry data_eliminazione produce no statement, and their id is
                    // not recorded. A later object with the same id can therefore still be
                    // inserted.
                    if (!obj.has("data_eliminazione")) {
                        boolean isRiprogrammazione = false;

                        if (obj.has("da_riprogrammazione"))
                            isRiprogrammazione = obj.getBoolean("da_riprogrammazione");

                        // A "NULL" result is treated as no description, so the default literal
                        // stays.
                        if (!Utils.getValueOrNull(obj, "descrizione").equals("NULL"))
                            descrizione = Utils.getValueOrNull(obj, "descrizione");

                        int num_allegati = 0;
                        if (obj.has("num_allegati"))
                            num_allegati = obj.getInt("num_allegati");

                        // Inserts through a left join against the existing ids. For example, when
                        // id 5 is already in the table, the inner select yields no row and nothing
                        // is inserted. Running the same list twice therefore adds nothing new.
                        list_values.add("INSERT INTO AttivitaInfo(id,id_obiettivo,id_tipo_attivita,chiave_riferimento,descrizione,data_creazione, codice_1, codice_2, note, da_riprogrammazione, dati_aggiuntivi, valori_rapidi, num_allegati)" +
                                "Select a.id,id_obiettivo,id_tipo_attivita,chiave_riferimento,descrizione,data_creazione, codice_1, codice_2, note, da_riprogrammazione, dati_aggiuntivi, valori_rapidi, num_allegati from (" +
                                String.format("select %s as id,%s as id_obiettivo,%s as id_tipo_attivita,%s as chiave_riferimento,%s as descrizione, %s as data_creazione, %s as codice_1, %s as codice_2, %s as note, %s as da_riprogrammazione, %s as dati_aggiuntivi, %s as valori_rapidi, %s as num_allegati ) a " +
                                        "left join ( select id from AttivitaInfo " +
                                        ") b on b.id = a.id where b.id is null",
                                obj.getInt("id"),
                                obj.getInt("id_obiettivo"),
                                obj.getInt("id_tipo_attivita"),
                                Utils.getValueOrNull(obj, "chiave_riferimento"),
                                descrizione,
                                Utils.getValueOrNull(obj, "data_creazione"),
                                Utils.getValueOrNull(obj, "codice_1"),
                                Utils.getValueOrNull(obj, "codice_2"),
                                Utils.getValueOrNull(obj, "note"),
                                isRiprogrammazione ? 1 : 0,
                                Utils.getValueOrNull(obj, "dati_aggiuntivi").replaceAll("\"", ""),
                                Utils.getValueOrNull(obj, "valori_rapidi"),
                                num_allegati
                        ));

                        // The id is recorded only after its statement is built, so an object that
                        // failed partway does not block a later duplicate.
                        ids.add(id);
                    }
                }
            } catch (Exception e) {
                // don't need to do nothing
            }
        }

        return list_values;
    }

    /**
     * Builds a single multi-row VALUES statement. Unlike getSqlInsert_List, it writes
     * data_eliminazione and includes deleted activities. It does not check ids already in the
     * table, so the table must not already hold these ids.
     */
    public static String getSqlInsert( JSONArray d) {
        if (d.length() == 0) return "";

        String res = "INSERT INTO AttivitaInfo(id,id_obiettivo,id_tipo_attivita,chiave_riferimento,descrizione,data_creazione, codice_1, codice_2, note, da_riprogrammazione, dati_aggiuntivi, data_eliminazione, valori_rapidi, num_allegati) VALUES ";

        String values = "";
        List<Integer> ids = new ArrayList<>();

        for(int x=0; x<d.length(); x++) {

            try {
                JSONObject obj = d.getJSONObject(x);

                Integer id = obj.getInt("id");

                if (!ids.contains(id)) {

                    String descrizione ="'(Nessuna descrizione)'";
                    boolean isRiprogrammazione = false;

                    if (!obj.has("codice_1")) obj.put("codice_1", null);
                    if(!obj.has("valori_rapidi")) obj.put("valori_rapidi",null);
                    if (!obj.has("codice_2")) obj.put("codice_2", null);
                    if (!obj.has("note")) obj.put("note", null);
                    if(!obj.has("dati_aggiuntivi")) obj.put("dati_aggiuntivi",null);
                    if (!obj.has("data_eliminazione")) obj.put("data_eliminazione", null);

                    int num_allegati = 0;
                    if (obj.has("num_allegati"))
                        num_allegati = obj.getInt("num_allegati");

                    if (obj.has("da_riprogrammazione"))
                        isRiprogrammazione = obj.getBoolean("da_riprogrammazione");

                    if(!Utils.getValueOrNull(obj,"descrizione").equals("NULL"))descrizione=Utils.getValueOrNull(obj,"descrizione");

                    // Every tuple ends with a comma, and the last one is cut off after the loop.
                    values += String.format("(%s,%s,%s,%s,%s, %s, %s, %s, %s, %s, %s, %s, %s, %s),",
                        obj.getInt("id"),
                        obj.getInt("id_obiettivo"),
                        obj.getInt("id_tipo_attivita"),
                        Utils.getValueOrNull(obj,"chiave_riferimento"),
                        descrizione,
                        Utils.getValueOrNull(obj,"data_creazione"),
                        Utils.getValueOrNull(obj,"codice_1"),
                        Utils.getValueOrNull(obj,"codice_2"),
                        Utils.getValueOrNull(obj,"note"),
                        isRiprogrammazione ? 1 : 0,
                        Utils.getValueOrNull(obj,"dati_aggiuntivi").replaceAll("\"","") ,
                        Utils.getValueOrNull(obj, "data_eliminazione"),
                        Utils.getValueOrNull(obj, "valori_rapidi"),
                        num_allegati
                    );

                    ids.add(id);

                }
            } catch (JSONException e) {
                // The failing object is skipped, and the remaining ones are still added.
                e.printStackTrace();
            }
        }

        String sql = res + values;
        // When no tuple was built, the text ends in "VALUES " and the method returns "". For ids 1
        // and 2 the result is "... VALUES (1,...),(2,...)" with the final comma removed.
        if (!sql.endsWith(",")) return "";
        return sql.substring(0, sql.length() - 1);
    }


    /**
     * Suits an unsaved instance, such as one from the three-argument constructor, since it reads
     * only the goal, the type and the description.
     */
    public static String getNewSqlInsert(AttivitaInfo a){

        String res ="";
        // Stamps the creation time with the current moment, in the JSON date format produced by
        // Common.Date_ToJsonFormat.
        String appoDate= Common.Date_ToJsonFormat(new Date(),false);
        res = "INSERT INTO AttivitaInfo(id,id_obiettivo,id_tipo_attivita,chiave_riferimento,descrizione,data_creazione, codice_1, codice_2) ";
        // The new id is max(id)+1, computed inside the same statement. chiave_riferimento is fixed
        // at -1 and both codice columns are NULL.
        res += String.format("select max(id)+1,%s,%s,-1,%s,%s, NULL, NULL from AttivitaInfo ",
            a.getId_obiettivo(),
            a.getId_tipo_attivita(),
            Utils.getValueOrNullString(a.getDescrizione()),
            Utils.getValueOrNullString(appoDate)
        );

        // Removes the trailing space left after "from AttivitaInfo ".
        return res.substring(0,res.length()-1);
    }

    public String getDescrizione_tipo_attivita() {return descrizione_tipo_attivita; }

    public String getImmagine() {
        return immagine;
    }

    public String getColore() { return colore; }
    public void setColore(String colore) { this.colore = colore; }

    public String getDescrizione_esito() {return  descrizione_esito;}

    public String getEsitoColore() {return esitoColore;}

    public int getId_tipo_ultima_segnalazione() { return id_tipo_ultima_segnalazione; }

    public String getDescrizione_segnalazione() { return descrizione_segnalazione; }

    public void setNewCounter(Integer newCounter){
        this.newCounter = newCounter;
    }
    public Integer getNewCounter(){
        return newCounter;
    }


    /**
     * Unboxes da_riprogrammazione, which both constructors set.
     */
    public boolean getda_riprogrammazione() {return da_riprogrammazione;}

    public String getValori_Rapidi() {
        return valori_rapidi;
    }
}
