/*
 * Builds the SQLite statements that create, fill and empty the SchedeInfo table from JSON records.
 * getSqlCreation defines thirteen columns, and both getSqlInsert overloads write them in the same
 * order, so a new column must be added to the CREATE text and to both INSERT headers and format
 * strings. The array overload turns many JSON objects into one multi-row INSERT and skips repeated
 * ids. The object overload writes a single row. Missing optional keys fall back to fixed defaults,
 * while id and id_missione are required, and inserts only work once the creation statement has
 * run.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedeInfo {

    /**
     * Creates the table only when it is absent, so it can run at every start without error. Only
     * id, id_missione and data are NOT NULL, and the JSON boolean condiviso is kept as INTEGER 0
     * or 1.
     */
    public static String getSqlCreation() {
        return "CREATE TABLE IF NOT EXISTS SchedeInfo(\n" +
                "   id                            INTEGER  NOT NULL PRIMARY KEY \n" +
                "  ,id_missione                   INTEGER  NOT NULL\n" +
                "  ,data                          VARCHAR(255) NOT NULL\n" +
                "  ,id_missioni_tipi_turni        INTEGER \n" +
                "  ,id_mezzo                      VARCHAR(255) \n" +
                "  ,id_operatore                  VARCHAR(255) \n" +
                "  ,materiali                     VARCHAR(255) \n" +
                "  ,note                          VARCHAR(255) \n" +
                "  ,id_stato_scheda_eseguito      INTEGER \n" +
                "  ,id_tipo_scheda                INTEGER \n" +
                "  ,id_missione_scheda_eseguito   INTEGER \n" +
                "  ,condiviso   INTEGER \n" +
                "  ,num_allegati   INTEGER \n" +
                ");";
    }

    /**
     * Returns one INSERT covering every usable element, or an empty string when the array is empty
     * or no element produced a row. Each row is appended with a trailing comma that is cut off at
     * the end.
     */
    public static String getSqlInsert(JSONArray ar) {
        if(ar.length() == 0) {
            return "";
        }
        // Holds the ids already written, so the first element with a given id wins: for ids 5, 7,
        // 5 only two rows are produced. The id is recorded before the other fields are read, so an
        // element that then fails still blocks later elements with the same id.
        List<Integer> availableIds = new ArrayList<>();
        StringBuilder toReturn = new StringBuilder("INSERT INTO SchedeInfo(id,id_missione,data,id_missioni_tipi_turni,id_mezzo,id_operatore,materiali,note, id_stato_scheda_eseguito, id_tipo_scheda, id_missione_scheda_eseguito, condiviso,num_allegati) VALUES ");
        JSONObject elem;
        for(int i = 0;i<ar.length(); i++) {
            try {
                elem = ar.getJSONObject(i);
                Integer idElem = elem.getInt("id");
                if (availableIds.contains(idElem)) {
                    continue;
                }
                else {
                    availableIds.add(idElem);
                }
                // These are the defaults used when a key is absent: condiviso 0, empty mezzi and
                // operatori, no materiali, an empty note, stato 0, tipo 1 and allegati 0.
                int condiviso = 0;
                JSONArray mezzi = new JSONArray();
                JSONArray operatori = new JSONArray();
                List<String> materiali = new ArrayList<>();
                String note;
                int id_stato_scheda_eseguito;
                int id_tipo_scheda;

                int num_allegati = elem.has("num_allegati") ? elem.getInt("num_allegati") : 0;

                if (elem.has("condiviso")) {
                    // condiviso must be a JSON boolean and is stored as 1 for true or 0 for false.
                    condiviso = elem.getBoolean("condiviso") ? 1 : 0;
                }
                if (elem.has("mezzi")) {
                    mezzi = elem.getJSONArray("mezzi");
                }
                if (elem.has("operatori")) {
                    operatori = elem.getJSONArray("operatori");
                }
                if (elem.has("materiali")) {
                    // materiali ends up joined with commas in one quoted column, so ["a","b"] is
                    // stored as 'a,b'.
                    materiali = jsonUtils.getStringArrayFromJSONArray(elem.getJSONArray("materiali"));
                }
                note = elem.has("note") ? elem.getString("note") : "";

                id_stato_scheda_eseguito = elem.has("id_stato_scheda_eseguito") ? elem.getInt("id_stato_scheda_eseguito") : 0;
                id_tipo_scheda = elem.has("id_tipo_scheda") ? elem.getInt("id_tipo_scheda") : 1;

                String mezziString    = jsonUtils.getStringValuesFromJSONArray(mezzi);
                String operatoriString    = jsonUtils.getStringValuesFromJSONArray(operatori);

                // single quotes are doubled so free text stays inside its SQL literal
                toReturn.append(String.format("(%s,%s,%s,%s,'%s','%s','%s', '%s', %s, %s, %s, %s, %s),",
                                            elem.getInt("id"),
                                            elem.getInt("id_missione"),
                                            Utils.getValueOrNull(elem, "data"),
                                            Utils.getValueOrNull(elem, "id_missioni_tipi_turni"),
                                            mezziString.replace("'", "''"),
                                            operatoriString.replace("'", "''"),
                                            String.join(",", materiali).replace("'", "''"),
                                            note.replace("'", "''"),
                                            id_stato_scheda_eseguito,
                                            id_tipo_scheda,
                                            Utils.getValueOrNull(elem, "id_missione_scheda_eseguito"),
                                            condiviso,
                                            num_allegati
                                            ));

            } catch (JSONException e) {
                // Every read happens before append, so when one fails, for example a missing
                // id_missione, the element adds nothing and the loop carries on with the next one.
                e.printStackTrace();
            }
        }
        String stringReturned = toReturn.toString();
        // If no row was appended, the text still ends with "VALUES ", so an empty string is
        // returned. Otherwise the last comma is dropped, turning "...(1,...),(2,...)," into
        // "...(1,...),(2,...)".
        if (!stringReturned.endsWith(",")) return "";
        return stringReturned.substring(0, stringReturned.length() -1);
    }


    /**
     * Writes the same columns and defaults as the array overload for one object, with no trailing
     * comma and no duplicate check.
     */
    public static String getSqlInsert(JSONObject elem) {
        StringBuilder toReturn = new StringBuilder("INSERT INTO SchedeInfo(id,id_missione,data,id_missioni_tipi_turni,id_mezzo,id_operatore,materiali,note, id_stato_scheda_eseguito, id_tipo_scheda, id_missione_scheda_eseguito, condiviso,num_allegati) VALUES ");
        try {

            int condiviso = 0;
            JSONArray mezzi = new JSONArray();
            JSONArray operatori = new JSONArray();
            List<String> materiali = new ArrayList<>();
            String note;
            int id_stato_scheda_eseguito;
            int id_tipo_scheda;
            int num_allegati = elem.has("num_allegati") ? elem.getInt("num_allegati") : 0;


            if (elem.has("condiviso")) {
                condiviso = elem.getBoolean("condiviso") ? 1 : 0;
            }
            if (elem.has("mezzi")) {
                mezzi = elem.getJSONArray("mezzi");
            }
            if (elem.has("operatori")) {
                operatori = elem.getJSONArray("operatori");
            }
            if (elem.has("materiali")) {
                materiali = jsonUtils.getStringArrayFromJSONArray(elem.getJSONArray("materiali"));
            }
            note = elem.has("note") ? elem.getString("note") : "";

            id_stato_scheda_eseguito = elem.has("id_stato_scheda_eseguito") ? elem.getInt("id_stato_scheda_eseguito") : 0;
            id_tipo_scheda = elem.has("id_tipo_scheda") ? elem.getInt("id_tipo_scheda") : 1;

            String mezziString    = jsonUtils.getStringValuesFromJSONArray(mezzi);
            String operatoriString    = jsonUtils.getStringValuesFromJSONArray(operatori);

            // single quotes are doubled so free text stays inside its SQL literal
            toReturn.append(String.format("(%s,%s,%s,%s,'%s','%s','%s', '%s', %s, %s, %s, %s, %s)",
                    elem.getInt("id"),
                    elem.getInt("id_missione"),
                    Utils.getValueOrNull(elem, "data"),
                    Utils.getValueOrNull(elem, "id_missioni_tipi_turni"),
                    mezziString.replace("'", "''"),
                    operatoriString.replace("'", "''"),
                    String.join(",", materiali).replace("'", "''"),
                    note.replace("'", "''"),
                    id_stato_scheda_eseguito,
                    id_tipo_scheda,
                    Utils.getValueOrNull(elem, "id_missione_scheda_eseguito"),
                    condiviso,
                    num_allegati
            ));

        } catch (JSONException e) {
            // When a read fails, the stack trace is printed and the statement prefix is returned
            // with no VALUES tuple after it.
            e.printStackTrace();
        }
        return toReturn.toString();
    }

    /**
     * It has no WHERE clause, so it removes every row of the table.
     */
    public static String getSqlCancellation() {
        return "DELETE FROM SchedeInfo\n";
    }


}
