/*
 * Represents a category as a selectable id/description item and builds SQL text for the local
 * CategorieInfo table. getSqlInsert turns a JSONArray into rows, the constructor reads a row back
 * through a Cursor, and the IIdDescrizioneCheckbox methods present it. All of those methods answer
 * with descrizione, and the selection lives only in the object.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

import it.ies.support.Interface.IIdDescrizioneCheckbox;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CategorieInfo implements IIdDescrizioneCheckbox {
    private int id;
    private String descrizione;
    public boolean selected;

    /**
     * Reads column 0 as id and column 1 as descrizione. Every category starts out selected.
     */
    public CategorieInfo(Cursor c)
    {
        id = c.getInt(0);
        descrizione = c.getString(1);
        selected = true;

    }
    public static String getSqlCreation()
    {
        // mezzo_obbligatorio defaults to 0, and the constructor does not read it.
        return "  CREATE TABLE IF NOT EXISTS CategorieInfo(\n"
            + "    id                     INTEGER  NOT NULL PRIMARY KEY\n"
            + "    ,descrizione           VARCHAR(255) NOT NULL\n"
            + "    ,mezzo_obbligatorio    INTEGER  NOT NULL DEFAULT 0"
            + ")";
    }
    /**
     * Produces one multi-row statement with duplicate ids skipped. For
     * [{id:1,descrizione:"A",mezzo_obbligatorio:true},{id:1,...}] the result is "... VALUES
     * (1,'A',1)".
     */
    public static String getSqlInsert( JSONArray d)
    {
        if (d.length() == 0) return "";

        String res = "INSERT INTO CategorieInfo(id,descrizione,mezzo_obbligatorio) VALUES ";
        String values = "";
        List<Integer> ids = new ArrayList<>();

        for(int x=0; x<d.length(); x++){
            try {
                Integer id = d.getJSONObject(x).getInt("id");

                if (!ids.contains(id)) {
                    // The id is recorded before the rest of the object is read. If descrizione
                    // then fails, later objects with the same id are skipped as well.
                    ids.add(id);

                    int mezzoObbligatorio = 0;
                    // The boolean is stored as 1 or 0. A missing key leaves 0.
                    if (d.getJSONObject(x).has("mezzo_obbligatorio"))
                        mezzoObbligatorio = d.getJSONObject(x).getBoolean("mezzo_obbligatorio") ? 1 : 0;

                    // single quotes are doubled to keep the SQL literal intact
                    values = values + String.format("(%s,'%s',%s),",
                            d.getJSONObject(x).getInt("id"),
                            d.getJSONObject(x).getString("descrizione").replace("'", "''"),
                            mezzoObbligatorio);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String sql = res + values;
        // When every object failed, only the header remains and the result is "".
        if (!sql.endsWith(",")) return "";
        return sql.substring(0, sql.length() - 1);
    }

    public static String getSqlCancellation(){
        return "DELETE FROM CategorieInfo\n";
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    @Override
    public boolean getSelected() {
        return selected;
    }

    @Override
    public String getUniqueId() {
        // Uniqueness follows descrizione, not id, so two categories with the same description
        // share one unique id.
        return descrizione;
    }

    public int getId()
    {
        return id;
    }

    @Override
    public String getDescription() {return descrizione;}

    @Override
    public String getLongDescription() {
        return descrizione;
    }

    @Override
    public void setSetSelected(boolean selected)
    {
        this.selected=selected;
    }

    public void setId(int id)
    {
        this.id = id;
    }
}
