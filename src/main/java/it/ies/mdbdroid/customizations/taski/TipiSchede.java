/*
 * Represents a card type that can be ticked in a checkbox list and builds the SQL for the
 * TipiSchede table. Objects are built from a Cursor row of id, description, colour and priority.
 * getSqlInsert converts server JSON into one multi-row INSERT with no duplicate filtering. Because
 * id is not a primary key here, repeated ids are stored as separate rows.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

import it.ies.support.Interface.IIdDescrizioneCheckbox;
import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiSchede  implements IIdDescrizioneCheckbox {
public boolean selected=false;
    private String id;
    private String descrizione;
    private String colore;
    /**
     * The initial value of 1 is always overwritten by the Cursor constructor, the only
     * constructor.
     */
    private int priorita=1;

    /**
     * The columns are read by position, so the query must select id, descrizione, colore and
     * priorita in that order.
     */
    public TipiSchede(Cursor c)
    {
        this.id = c.getString(0);
        this.descrizione = c.getString(1);
        this.colore = c.getString(2);
        this.priorita = c.getInt(3);
        this.selected=true;
    }

    public static String getSqlCancellation() {
        return "" + "DELETE FROM TipiSchede\n";
    }
    public String getColore() {
        return colore;
    }

    public void setColore(String colore) {
        this.colore = colore;
    }

    @Override
    public String toString() {
        return "TipiSchede{" +
                "  id='" + id + '\'' +
                ", descrizione='" + descrizione + '\'' +
                ", colore='" + colore + '\'' +
                ", priorita='" + priorita + '\'' +
                '}';
    }

    public static String getSqlCreation() {
        return ""
                + "  CREATE TABLE IF NOT EXISTS TipiSchede(\n"
                + "   id VARCHAR(255) NOT NULL\n"
                + "  ,descrizione VARCHAR(255) NOT NULL\n"
                + "  ,colore      VARCHAR(255) NOT NULL\n"
                + "  ,priorita      INTEGER NOT NULL\n"
                + ");";
    }
    /**
     * Returns "" when the array is empty or its first element lacks descrizione.
     */
    public static String getSqlInsert(JSONArray jsonArray){
        if(jsonArray.length() == 0)
            return "";
        StringBuilder sbInsert = new StringBuilder("INSERT INTO TipiSchede(id,descrizione,colore," +
                "" +
                " priorita" +
                ") VALUES ");

        for(int i=0; i<jsonArray.length(); i++){
            try
            {
                JSONObject jo = jsonArray.getJSONObject(i);
                // The default already carries SQL quotes because it is placed in the tuple
                // unchanged.
                String colore="'#FF9B20'";
                if(jo.has("colore")) {
                    colore = Utils.getValueOrNull(jo, "colore");
                }
                // The first element without descrizione stops the loop. That element and all later
                // ones are not inserted.
                if(jo.has("descrizione")) {
                    sbInsert.append(
                            String.format("(%s,%s,%s,%s),",
                                    Utils.getValueOrNull(jo, "id"),
                                    Utils.getValueOrNull(jo, "descrizione"),
                                    colore,
                                    Utils.getValueOrNull(jo, "priorita")

                            ));
                }
                else
                    break;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Returns "" when no tuple was added. Otherwise it strips the trailing comma.
        String sql = sbInsert.toString();
        if (!sql.endsWith(",")) return "";
        return sql.substring(0, sql.length()-1);

    }

    @Override
    public boolean getSelected() {
        return this.selected;
    }

    /**
     * The card id is the key used by the checkbox list.
     */
    @Override
    public String getUniqueId() {
        return this.id;
    }

    @Override
    public String getDescription() {
        return this.descrizione;
    }

    @Override
    public String getLongDescription() {
        return this.descrizione;
    }

    @Override
    public void setSetSelected(boolean s) {
        this.selected=s;
    }

    public String getDescrizione()
    {
        return descrizione;
    }
}
