/*
 * Mirrors operator categories into a local table: getSqlCreation creates it, getSqlCancellation
 * empties it, and getSqlInsert turns a JSONArray of id/nome objects into one multi-row INSERT.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatoriCategorie{
    private String nome;
    private String id;

    public static String getSqlCancellation() {
        return "DELETE FROM OperatoriCategorie\n";
    }

    @Override
    public String toString() {
        return "ClassPojo [id = " + id + ", nome = " + nome+"]";
    }

    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS OperatoriCategorie(\n" +
                "  id            INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,nome   VARCHAR(50) NOT NULL\n" +
                ");";
    }

    /**
     * Objects that fail to parse are logged and skipped, and no duplicate-id check is made. If
     * nothing is appended, the header alone has no trailing comma and "" is returned; otherwise
     * the final comma is cut off.
     */
    public static String getSqlInsert(JSONArray jsa) {
        if (jsa.length() == 0) return "";
        StringBuilder sb = new StringBuilder("INSERT INTO OperatoriCategorie(id,nome) VALUES ");

        for (int i = 0; i < jsa.length(); i++) {
            try {
                JSONObject jso = jsa.getJSONObject(i);
                sb.append(String.format("(%s,%s),"
                        , jso.getInt("id")
                        , Utils.getValueOrNull(jso,"nome")
                ));
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String query = sb.toString();
        if (!query.endsWith(",")) return "";
        return query.substring(0,query.length()-1);
    }
}
