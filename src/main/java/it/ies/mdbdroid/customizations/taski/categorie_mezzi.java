/*
 * Builds the SQL text for the vehicle-category table: its creation statement, a multi-row INSERT
 * from a JSON array of {id, nome} objects, and a DELETE that clears it.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class categorie_mezzi {
    public static String getSqlCreation() {
        return "" +
                "CREATE TABLE IF NOT EXISTS categorie_mezzi(\n" +
                "id\t\t\t\tINTEGER  NOT NULL PRIMARY KEY" +
                " ,nome\t\t\tVARCHAR(50)  NOT NULL" +
                "\n" +
                ");\n";
    }

    public static String getSqlInsert(JSONArray jA) {
        if (jA.length() == 0)
            return "";
        else {
            StringBuilder sb = new StringBuilder("INSERT INTO categorie_mezzi(");
            sb.append("id");
            sb.append(", nome");
            sb.append(") VALUES ");
            // The try encloses the whole loop, so the first element that throws stops the loop.
            // Tuples appended before it are kept and still end up in the returned INSERT.
            try {
                for (int i = 0; i < jA.length(); i++) {
                    JSONObject obj = jA.getJSONObject(i);
                    sb.append(
                            String.format("( %s, %s) ,",
                                    obj.getInt("id"),
                                    Utils.getValueOrNull(obj, "nome")
                            ));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            String s = sb.toString();
            // An empty string comes back when not even the first element produced a tuple, because
            // nothing ends in a comma.
            if (!s.endsWith(",")) return "";
            return s.substring(0, s.length() - 1);
        }
    }


    public static String getSqlCancellation() {
        return "DELETE FROM categorie_mezzi\n";
    }

}
