/*
 * Represents a material type that can be shown and ticked in a checkbox list, and builds the SQL
 * for the TipiMateriali table. Instances come only from a database Cursor whose columns are id,
 * description and colour, in that order. getSqlInsert turns server JSON into one multi-row INSERT.
 * The table has no primary key and the builder does no duplicate filtering, so callers clear it
 * with getSqlCancellation before reloading.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

import it.ies.support.Interface.IIdDescrizioneCheckbox;
import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiMateriali implements IIdDescrizioneCheckbox {

    /**
     * Selection state used by the checkbox list. It is set to true for every row read from the
     * database.
     */
    public boolean selected=false;
    private String id_tipo_materiale;
    private String desc_materiale;
    private String colore;

    /**
     * Reads columns by position, so the query must select id_tipo_materiale, desc_materiale and
     * colore as columns 0, 1 and 2.
     */
    public TipiMateriali(Cursor c)
    {
        this.id_tipo_materiale = c.getString(0);
        this.desc_materiale = c.getString(1);
        this.colore = c.getString(2);
        this.selected=true;
    }
    public static String getSqlCancellation(){
        return "DELETE FROM TipiMateriali\n";
    }

    public String getColore() {
        return colore;
    }

    public void setColore(String colore) {
        this.colore = colore;
    }

    @Override
    public String toString() {
        return "TipiMateriali{" +
                "id_tipo_materiale='" + id_tipo_materiale + '\'' +
                ", desc_materiale='" + desc_materiale + '\'' +
                ", colore='" + colore + '\'' +
                '}';
    }

    public static String getSqlCreation() {
        return ""
                + "  CREATE TABLE IF NOT EXISTS TipiMateriali(\n"
                + "  id_tipo_materiale VARCHAR(255) NOT NULL\n"
                + "  ,desc_materiale VARCHAR(255) NOT NULL\n"
                + "  ,colore      VARCHAR(255) NOT NULL\n"
                + ");";
    }
    /**
     * Returns "" for an empty array or when the first element lacks desc_materiale.
     */
    public static String getSqlInsert(JSONArray jsonArray){
        if(jsonArray.length() == 0)
            return "";
        StringBuilder sbInsert = new StringBuilder("INSERT INTO TipiMateriali(id_tipo_materiale,desc_materiale,colore) VALUES ");

        for(int i=0; i<jsonArray.length(); i++){
            try
            {
                JSONObject jo = jsonArray.getJSONObject(i);
                // The default is already wrapped in SQL quotes because it is inserted into the
                // VALUES tuple as is.
                String colore="'#FF9B20'";
                if(jo.has("colore")) {
                    colore = Utils.getValueOrNull(jo, "colore");
                }
                // The first element without desc_materiale ends the loop, so it and every later
                // element are left out. For example, in [A, B(no desc), C] only A is inserted.
                if(jo.has("desc_materiale")) {
                    sbInsert.append(
                            String.format("(%s,%s,%s),",
                                    Utils.getValueOrNull(jo, "id_tipo_materiale"),
                                    Utils.getValueOrNull(jo, "desc_materiale"),
                                    colore
                            ));
                }
                else
                    break;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String sql = sbInsert.toString();
        // Guards the case where no tuple was added, so a bare "VALUES " header is never returned.
        if (!sql.endsWith(",")) return "";
        return sql.substring(0, sql.length()-1);

    }

    public String getId_tipo_materiale() {
        return id_tipo_materiale;
    }

    public void setId_tipo_materiale(String id_tipo_materiale) {
        this.id_tipo_materiale = id_tipo_materiale;
    }

    public String getDesc_materiale() {
        return desc_materiale;
    }

    public void setDesc_materiale(String desc_materiale) {
        this.desc_materiale = desc_materiale;
    }

    @Override
    public boolean getSelected() {
        return this.selected;
    }

    /**
     * The material id serves as the unique key for the checkbox list.
     */
    @Override
    public String getUniqueId() {
        return this.id_tipo_materiale;
    }

    @Override
    public String getDescription() {
        return this.desc_materiale;
    }

    /**
     * The short and long descriptions are both desc_materiale.
     */
    @Override
    public String getLongDescription() {
        return this.desc_materiale;
    }

    @Override
    public void setSetSelected(boolean s) {
        this.selected=s;
    }
}
