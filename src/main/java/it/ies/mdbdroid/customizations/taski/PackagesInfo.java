/*
 * Produces the SQL text that clears, creates and fills the PackagesInfo table from a JSON array;
 * callers run the statements. getSqlInsert builds a single multi-row INSERT.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tabella PackagesInfo (id, descrizione) dai "packages" di Taski/Templates
 */
public class PackagesInfo {

    public static String getSqlCancellation() {
        return "DELETE FROM PackagesInfo\n";
    }

    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS PackagesInfo(\n" +
                "  id           INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,descrizione VARCHAR(255)\n" +
                ");";
    }

    public static String getSqlInsert(JSONArray ar) {
        if (ar.length() == 0) {
            return "";
        }
        StringBuilder toReturn = new StringBuilder("INSERT INTO PackagesInfo(id,descrizione) VALUES  ");
        JSONObject elem;
        for (int i = 0; i < ar.length(); i++) {
            try {
                elem = ar.getJSONObject(i);
                // Each element adds "(id,descrizione),". For example, ids 3 and 7 give
                // "(3,d3),(7,d7)" once the last comma is cut, where d3 and d7 are the descrizione
                // texts.
                toReturn.append(String.format("(%s,%s),", elem.getInt("id"), Utils.getValueOrNull(elem, "descrizione")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If every element failed, the text still ends with the prefix's spaces instead of a
        // comma, so an empty string is returned rather than an INSERT with no rows.
        if (!toReturn.toString().endsWith(",")) return "";
        return toReturn.substring(0, toReturn.length() - 1);
    }
}
