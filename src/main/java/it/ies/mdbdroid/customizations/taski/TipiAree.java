/*
 * Holds an area type with its descrizione, colore, attiva and prefisso, and builds the SQL that
 * creates, fills and empties the TipiAree table. getSqlInsert reads a JSON array, drops elements
 * without descrizione and supplies a fixed colore when none is sent. The static helpers never use
 * the instance fields. Only id, colore and descrizione have accessors, while attiva is a public
 * field.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiAree {
    private String id;
    private String descrizione;
    private String colore;
    public boolean attiva;
    private String prefisso;

    public static String getSqlCancellation() {
        return "DELETE FROM TipiAree\n";
    }

    @Override
    public String toString()
    {
        return "TipiAree{" +
                "id='" + id + '\'' +
                ", descrizione='" + descrizione + '\'' +
                ", colore='" + colore + '\'' +
                ", attiva='" + attiva + '\'' +
                ", prefisso='" + prefisso + '\'' +
                '}';    }


    /**
     * attiva is stored as INTEGER, and id has no PRIMARY KEY, so the same id can be inserted more
     * than once.
     */
    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS TipiAree(\n" +
                "   id          INTEGER NOT NULL\n" +
                "  ,descrizione VARCHAR(255)\n" +
                "  ,colore      VARCHAR(255)\n" +
                "  ,attiva      INTEGER\n" +
                "  ,prefisso    VARCHAR(255)\n" +
                ");";
    }

    public static String getSqlInsert(JSONArray ar) {
        if(ar.length() == 0) {
            return "";
        }
        StringBuilder toReturn = new StringBuilder("INSERT INTO TipiAree(id,descrizione,colore,attiva,prefisso) VALUES ");
        JSONObject elem;
        for(int i = 0;i<ar.length(); i++) {
            try {
                elem = ar.getJSONObject(i);
                // The fallback colore is written already quoted, because the format adds no quotes
                // around colore_value.
                String colore_value;
                if(!elem.has("colore")) {
                    colore_value = "'#363636'";
                }
                else {
                    colore_value = Utils.getValueOrNull(elem, "colore");
                }
                // An element without descrizione is skipped entirely, even when its other keys are
                // present.
                if (!elem.has("descrizione")) {
                    continue;
                }
                else {
                    toReturn.append(String.format("(%s,%s,%s,%s,%s),",
                                                    Utils.getValueOrNull(elem, "id"),
                                                    Utils.getValueOrNull(elem, "descrizione"),
                                                    colore_value,
                                                    Utils.getValueOrNull(elem, "attiva"),
                                                    Utils.getValueOrNull(elem, "prefisso")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each row ends with a comma that is removed here. If every element was skipped, the text
        // ends in "VALUES " and an empty string is returned.
        String stringReturned = toReturn.toString();
        if (!stringReturned.endsWith(",")) {
            return "";
        }
        return stringReturned.substring(0, stringReturned.length() -1);
    }

    public String getColore ()
    {
        return colore;
    }

    public void setColore (String colore)
    {
        this.colore = colore;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    /**
     * Getter for descrizione under the name getDescizione; callers must use that exact name.
     */
    public String getDescizione ()
    {
        return descrizione;
    }

    public void setDescrizione (String descrizione)
    {
        this.descrizione = descrizione;
    }
}
