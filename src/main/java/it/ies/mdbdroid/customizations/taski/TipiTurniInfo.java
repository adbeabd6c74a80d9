/*
 * Builds the SQL text for the local shift-type table: a CREATE TABLE IF NOT EXISTS statement, a
 * DELETE that empties every row, and one multi-row INSERT built from a JSON array. Each method
 * returns a standalone statement string and runs nothing against a database itself.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiTurniInfo {

    public static String getSqlCreation() {
        return "" +
                "  CREATE TABLE IF NOT EXISTS TipiTurniInfo(" +
                "\n" +
                "  id          INTEGER  NOT NULL PRIMARY KEY" +
                "\n" +
                "  ,descrizione VARCHAR(255) NOT NULL" +
                "\n" +
                "  ,colore      VARCHAR(255) NOT NULL" +
                "" +
                "\n" +
                ");";

    }

    public static String getSqlCancellation() {
        return "DELETE FROM TipiTurniInfo\n";
    }

    /**
     * Each array element becomes one "(id,descrizione,colore)," tuple, and the final comma is cut
     * off at the end, so two objects give "(1,..,..),(2,..,..)". An element that fails JSON
     * reading is skipped after its stack trace is printed, and the remaining elements are still
     * processed.
     */
    public static String getSqlInsert(JSONArray jA) {
        if (jA.length() == 0)
            return "";
        else {
            StringBuilder sb = new StringBuilder("INSERT INTO TipiTurniInfo(");

            sb.append("id");
            sb.append(",descrizione");
            sb.append(",colore");
            sb.append(") VALUES ");

            for (int i = 0; i < jA.length(); i++) {
                try {
                    JSONObject obj = jA.getJSONObject(i);
                    // default colour when the record has none
                    String col = "'#FF9B20'";
                    // A record that has colore uses its own value; a record without it keeps the
                    // quoted default literal.
                    if(obj.has("colore"))
                        col=Utils.getValueOrNull(obj, "colore");

                    sb.append(
                            String.format("(%s,%s,%s),",
                                    obj.getInt("id"),
                                    Utils.getValueOrNull(obj, "descrizione"),
                                    col
                            ));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String s = sb.toString();
            // If every element failed, no tuple was appended and the text ends in "VALUES " rather
            // than a comma, so an empty string is returned instead of an incomplete INSERT.
            if (!s.endsWith(",")) return "";
            return s.substring(0, s.length() - 1);
        }
    }

    @Override
    public String toString() {
        return "ClassPojo";

    }
}
