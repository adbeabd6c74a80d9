/*
 * Builds the SQL text for the table that links operators to entities: its creation statement with
 * three required integer columns, a DELETE of all rows, and a multi-row INSERT from a JSON array
 * of {id, id_operatore, id_ente} objects.
 */
package it.ies.mdbdroid.customizations.taski;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class operatori_enti {

    private int id;

    public static String getSqlCancellation() {
        return "DELETE FROM operatori_enti\n";
    }


    @Override
    public String toString() {
        return "ClassPojo [id = " + id + "]";

    }

    public static String getSqlCreation() {
        return "" +
                "  CREATE TABLE IF NOT EXISTS operatori_enti(" +
                "\n" +
                "  id\t\t\t\t\tINTEGER  NOT NULL PRIMARY KEY" +
                "\n" +
                "  ,id_operatore\t\tINTEGER  NOT NULL" +
                "\n" +
                "  ,id_ente\t\t\tINTEGER  NOT NULL" +
                "\n" +
                ");";
    }

    /**
     * All three values are read with getInt, so an element with a missing or non-numeric field
     * throws JSONException. That element is logged and left out, and the other elements are still
     * inserted.
     */
    public static String getSqlInsert(JSONArray jA) {
        if (jA.length() == 0)
            return "";
        else {
            StringBuilder sb = new StringBuilder("INSERT INTO operatori_enti(");
            sb.append("id");
            sb.append(", id_operatore");
            sb.append(", id_ente");
            sb.append(" ) VALUES ");

            for (int i = 0; i < jA.length(); i++) {
                try {
                    JSONObject obj = jA.getJSONObject(i);
                    sb.append(
                            String.format("(%s,%s,%s),",
                                    obj.getInt("id"),
                                    obj.getInt("id_operatore"),
                                    obj.getInt("id_ente")
                            ));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String s = sb.toString();
            // The trailing comma of the last tuple is removed; with no tuples at all, the result
            // is an empty string rather than a bare "INSERT ... VALUES ".
            if (!s.endsWith(",")) return "";
            return s.substring(0, s.length() - 1);
        }
    }

}
