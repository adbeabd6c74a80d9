/*
 * Holds one outcome-type record and builds the SQLite statements that create, empty and fill the
 * TipiEsitiInfo table. The static builders do the real work: getSqlCreation gives the schema,
 * getSqlCancellation deletes every row, and getSqlInsert turns a JSON array into one multi-row
 * INSERT. Callers run creation before inserting, and usually cancellation before a fresh insert,
 * because id is the primary key and re-inserting an existing id would collide. The instance fields
 * and accessors are not used by these builders.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiEsitiInfo {
    private String descrizione;

    private String visibile_dispositivo;

    private String id;

    private String id_tipo_attivita;

    private String attivo;

    /**
     * Deletes all rows but keeps the table, so a full reload can follow without recreating the
     * schema.
     */
    public static String getSqlCancellation(){
        return "DELETE FROM TipiEsitiInfo\n";
    }
    public String getDescrizione ()
    {
        return descrizione;
    }

    public void setDescrizione (String descrizione)
    {
        this.descrizione = descrizione;
    }

    public String getVisibile_dispositivo ()
    {
        return visibile_dispositivo;
    }

    public void setVisibile_dispositivo (String visibile_dispositivo)
    {
        this.visibile_dispositivo = visibile_dispositivo;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getId_tipo_attivita ()
    {
        return id_tipo_attivita;
    }

    public void setId_tipo_attivita (String id_tipo_attivita)
    {
        this.id_tipo_attivita = id_tipo_attivita;
    }

    public String getAttivo ()
    {
        return attivo;
    }

    public void setAttivo (String attivo)
    {
        this.attivo = attivo;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [descrizione = "+descrizione+", visibile_dispositivo = "+visibile_dispositivo+", id = "+id+", id_tipo_attivita = "+id_tipo_attivita+", attivo = "+attivo+"]";
    }

    /**
     * The table has more columns than the class has fields. colore, motivazioni_obbligatorie,
     * esito_tronchi and chiuso exist only in SQL and are filled by getSqlInsert.
     */
    public static String getSqlCreation() {
        return ""
                + "   CREATE TABLE IF NOT EXISTS TipiEsitiInfo(\n"
                + "  id                   INTEGER  NOT NULL PRIMARY KEY\n"
                + "  ,id_tipo_attivita     INTEGER  NOT NULL\n"
                + "  ,descrizione          VARCHAR(255) NOT NULL\n"
                + "  ,attivo               VARCHAR(255)\n"
                + "  ,visibile_dispositivo VARCHAR(255)\n"
                + "  ,colore VARCHAR(255)\n"
                + "  ,motivazioni_obbligatorie     INTEGER  NOT NULL\n"
                + "  ,esito_tronchi        INTEGER\n"
                + "  ,chiuso        INTEGER\n"
                + ");";
    }

    /**
     * Builds a single INSERT with one tuple per distinct id and returns "" when there is nothing
     * to insert, so callers should test for an empty result before executing it.
     */
    public static String getSqlInsert(JSONArray jsonArray){
        if(jsonArray.length() == 0)
            return "";

        // Tracks ids already emitted. An id repeated later in the array is skipped, so the first
        // occurrence wins. For example, ids 5, 7, 5 yield two tuples.
        ArrayList<Integer> inserted = new ArrayList<Integer>();
        StringBuilder sbInsert = new StringBuilder(
                "" +
                        "INSERT INTO TipiEsitiInfo(id,id_tipo_attivita," +
                        "descrizione,attivo,visibile_dispositivo, colore, motivazioni_obbligatorie, esito_tronchi, chiuso) " +
                        "VALUES ");

        for(int i=0; i<jsonArray.length(); i++){
            try
            {
                JSONObject jo = jsonArray.getJSONObject(i);

                Integer id = jo.getInt("id");
                if(inserted.contains(id))
                    continue;

                inserted.add(id);

                // A missing or false "chiuso" both become 0 and true becomes 1, since the column
                // stores booleans as integers.
                int chiuso = (jo.has("chiuso") && jo.getBoolean("chiuso")) ? 1 : 0;

                int motivazioniObbligatorie = 0;
                if(jo.has("motivazioni_obbligatorie")){
                    motivazioniObbligatorie = jo.getBoolean("motivazioni_obbligatorie") ? 1 : 0;
                }

                // Defaults to 0 when absent because the column is NOT NULL.
                int id_tipo_attivita=0;
                if(jo.has("id_tipo_attivita")){
                    id_tipo_attivita=jo.getInt("id_tipo_attivita");
                }

                // Each %s receives the text exactly as returned, with no quoting added here, so
                // Utils.getValueOrNull's output forms the SQL literal for the string columns.
                sbInsert.append(
                        String.format("(%s,%s,%s,%s,%s,%s,%s,%s, %s),",
                                jo.getInt("id"),id_tipo_attivita,
                                Utils.getValueOrNull(jo, "descrizione"),
                                Utils.getValueOrNull(jo, "attivo"),
                                Utils.getValueOrNull(jo, "visibile_dispositivo"),
                                Utils.getValueOrNull(jo, "colore"),
                                motivazioniObbligatorie,
                                Utils.getValueOrNull(jo, "esito_tronchi"),
                                chiuso
                                ));
            } catch (JSONException e) {
                // A parse failure drops only this element and the loop continues. An id already
                // added to inserted still blocks later elements with the same id.
                e.printStackTrace();
            }
        }

        String sql = sbInsert.toString();
        // If no tuple was appended, the text ends in "VALUES " rather than a comma, and "" is
        // returned instead of an incomplete statement.
        if (!sql.endsWith(",")) return "";
        return sql.substring(0, sql.length()-1);

    }

}
