/*
 * Keeps the link between id_template and id_tipo_esito as string fields with getters and setters,
 * and builds the SQL that creates, fills and empties TemplateEsitiInfo. The static SQL helpers
 * read JSON directly and never touch the instance fields. All three columns are NOT NULL, and id
 * is the primary key.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateEsitiInfo {


    private String id;
    private String id_tipo_esito;
    private String id_template;

    /**
     * It has no WHERE clause, so every row is deleted.
     */
    public static String getSqlCancellation() {
        return "DELETE FROM TemplateEsitiInfo\n";
    }

    public String getId_template ()
    {
        return id_template;
    }

    public void setId_template (String id_template)
    {
        this.id_template = id_template;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getId_tipo_esito ()
    {
        return id_tipo_esito;
    }

    public void setId_tipo_esito (String id_tipo_esito)
    {
        this.id_tipo_esito = id_tipo_esito;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [id_template = "+id_template+", id = "+id+", id_tipo_esito = "+id_tipo_esito+"]";
    }


    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS TemplateEsitiInfo(\n" +
                "  id            INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_template   INTEGER  NOT NULL\n" +
                "  ,id_tipo_esito INTEGER  NOT NULL\n" +
                ");";
    }

    public static String getSqlInsert(JSONArray ar) {
        if(ar.length() == 0) {
            return "";
        }
        StringBuilder toReturn = new StringBuilder("INSERT INTO TemplateEsitiInfo(id,id_template,id_tipo_esito) VALUES ");
        JSONObject elem;
        for(int i = 0;i<ar.length(); i++) {
            try {
                elem = ar.getJSONObject(i);

                // id is read with getString and written without quotes, so "12" becomes 12 in the
                // statement. A missing id throws, and that element is skipped.
                toReturn.append(String.format("(%s,%s,%s),",
                            elem.getString("id"),
                            Utils.getValueOrNull(elem, "id_template"),
                            Utils.getValueOrNull(elem, "id_tipo_esito")
                            )
                );

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each row carries a trailing comma that is stripped here. If nothing was appended, the
        // result is an empty string.
        String stringReturned = toReturn.toString();
        if (!stringReturned.endsWith(",")) return "";
        return stringReturned.substring(0, stringReturned.length() -1);
    }
}
