/*
 * Holds a municipality code and name and builds SQL text for the local Comuni table. getSqlInsert
 * fills the table from a JSONArray, getSqlCancellation empties it, and the constructor reads a row
 * back through a Cursor.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comuni {
    public String CodeComune;
    public String DescComune;



    /**
     * Reads column 0 as the code and column 1 as the name.
     */
    public Comuni(Cursor cursor) {
        CodeComune = cursor.getString(0);
        DescComune = cursor.getString(1);
    }

    public static String getSqlCancellation(){
        return "DELETE FROM Comuni\n";
    }

    @Override
    public String toString()
    {
        return "Comuni{" +
                "CodeComune='" + CodeComune + '\'' +
                ", DescComune='" + DescComune + '\'' +
                '}';
    }
    public static String getSqlCreation()
    {
        // Has no primary key, so repeated inserts of the same code are all kept.
        return "  CREATE TABLE IF NOT EXISTS Comuni(\n"
                +"  CodeComune VARCHAR(255) NOT NULL\n"
                +"  ,DescComune VARCHAR(255) NOT NULL\n"
                + ");";
    }
    public static String getSqlInsert( JSONArray d)
    {

        if (d.length() == 0) return "";

        String res = "INSERT INTO Comuni(CodeComune,DescComune) VALUES ";
        String values = "";

        for(int x=0; x<d.length(); x++)
        {
            JSONObject obj = null;
            try {
                obj = d.getJSONObject(x);
                // Objects without a DescComune, or with an empty one, add no row.
                if(!obj.has("DescComune") ||  obj.getString("DescComune").isEmpty() )
                    continue;

                // The Utils.getValueOrNull results go into the tuple as they are, with no quotes
                // added here.
                values = values + String.format("(%s,%s),",
                        Utils.getValueOrNull(obj,"CodeComune"),
                        Utils.getValueOrNull(obj,"DescComune")
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Returns "" when every object was skipped. Otherwise only the last comma is removed.
        if (values.isEmpty()) return "";
        String sql = res + values;
        return sql.substring(0, sql.length() - 1);
    }
}
