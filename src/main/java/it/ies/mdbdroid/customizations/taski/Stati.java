/*
 * Holds a state id with its description and produces the statements that create, fill and empty
 * the schede_eseguito_stati table from a JSON array.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stati {

    public int id;
    public String descrizione;


    public static String getSqlCancellation() {
        return "DELETE FROM schede_eseguito_stati\n";
    }


    @Override
    public String toString()
    {
        return "schede_eseguito_stati{" +
                "id='" + id + '\'' +
                ", descrizione='" + descrizione + '\'' +
                '}';
    }

    /**
     * id carries no PRIMARY KEY, so inserting the same id again adds another row instead of
     * failing.
     */
    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS schede_eseguito_stati(\n" +
                "  id INTEGER NOT NULL\n" +
                "  ,descrizione VARCHAR(255) NOT NULL\n"+
                ");";
    }

    public static String getSqlInsert(JSONArray ar) {
        if(ar.length() == 0) {
            return "";
        }
        StringBuilder toReturn = new StringBuilder("INSERT INTO schede_eseguito_stati(id,descrizione) VALUES ");
        JSONObject elem;
        for(int i = 0;i<ar.length(); i++) {
            try {
                elem = ar.getJSONObject(i);

                // Both values come from Utils.getValueOrNull and are placed without added quotes.
                // The trailing comma after each row is removed at the end, and an array with no
                // usable element yields an empty string.
                toReturn.append(String.format("(%s,%s),",
                        Utils.getValueOrNull(elem, "id"),
                        Utils.getValueOrNull(elem, "descrizione"))
                           );

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String stringReturned = toReturn.toString();
        if (!stringReturned.endsWith(",")) return "";
        return stringReturned.substring(0, stringReturned.length() -1);
    }

}
