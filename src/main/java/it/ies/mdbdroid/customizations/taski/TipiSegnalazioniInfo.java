/*
 * Holds a report type linked to an outcome type and builds the SQL for the TipiSegnalazioniInfo
 * table. The schema and the insert builder have the same shape as the reason table's, with six
 * columns that are all NOT NULL. getSqlCancellation empties the table before a reload and
 * getSqlInsert produces a single multi-row INSERT that keeps the first element for each id. The
 * builders never create instances, so the accessors are independent of them.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiSegnalazioniInfo
{
    private String descrizione;

    private String visibile_dispositivo;

    private String note_obbligatorie;

    private String id;

    private String id_tipo_esito;

    private String attivo;

    /**
     * Deletes every report-type row and keeps the table definition.
     */
    public static String getSqlCancellation() {
        return "" + "DELETE FROM TipiSegnalazioniInfo\n";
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

    public String getNote_obbligatorie ()
    {
        return note_obbligatorie;
    }

    public void setNote_obbligatorie (String note_obbligatorie)
    {
        this.note_obbligatorie = note_obbligatorie;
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
        return "ClassPojo [descrizione = "+descrizione+", visibile_dispositivo = "+visibile_dispositivo+", note_obbligatorie = "+note_obbligatorie+", id = "+id+", id_tipo_esito = "+id_tipo_esito+", attivo = "+attivo+"]";
    }

    /**
     * The id is the primary key, so inserting an id already stored fails unless the table was
     * emptied first.
     */
    public static String getSqlCreation() {
        return ""
                + "  CREATE TABLE IF NOT EXISTS TipiSegnalazioniInfo(\n"
                + "  id                   INTEGER  NOT NULL PRIMARY KEY\n"
                + "  ,id_tipo_esito        INTEGER  NOT NULL\n"
                + "  ,descrizione          VARCHAR(255) NOT NULL\n"
                + "  ,attivo               VARCHAR(255) NOT NULL\n"
                + "  ,visibile_dispositivo VARCHAR(255)  NOT NULL\n"
                + "  ,note_obbligatorie    VARCHAR(255)  NOT NULL\n"
                + ");";
    }
    /**
     * Returns "" for an empty array or when every element was skipped. Otherwise it returns one
     * INSERT listing each distinct id once.
     */
    public static String getSqlInsert(JSONArray jsonArray){
        if(jsonArray.length() == 0)
            return "";

        // Ids already turned into tuples. For input ids 2, 9, 2 only the first 2 and the 9 are
        // inserted.
        ArrayList<Integer> inserted = new ArrayList<Integer>();
        StringBuilder sbInsert = new StringBuilder(
                "" +
                "INSERT INTO TipiSegnalazioniInfo(id,id_tipo_esito," +
                "descrizione,attivo,visibile_dispositivo,note_obbligatorie) " +
                "VALUES  ");

        for(int i=0; i<jsonArray.length(); i++){
            try
            {
                JSONObject jo = jsonArray.getJSONObject(i);

                Integer id = jo.getInt("id");
                if(inserted.contains(id))
                    continue;

                inserted.add(id);

                // id and id_tipo_esito must be integers. If either is missing, a JSONException
                // skips the element, but once id has been read it remains in inserted.
                sbInsert.append(
                        String.format("(%s,%s,%s,%s,%s,%s),",
                                jo.getInt("id"),
                                jo.getInt("id_tipo_esito"),
                                Utils.getValueOrNull(jo, "descrizione"),
                                Utils.getValueOrNull(jo, "attivo"),
                                Utils.getValueOrNull(jo, "visibile_dispositivo"),
                                Utils.getValueOrNull(jo, "note_obbligatorie")
                                ));
            } catch (JSONException e) {
                // A failure affects only the current element. The remaining elements are still
                // processed.
                e.printStackTrace();
            }
        }

        String sql = sbInsert.toString();
        // The header ends in spaces, so a trailing comma exists only if a tuple was added. Without
        // one, "" is returned instead of a statement with no values.
        if (!sql.endsWith(",")) return "";
        return sql.substring(0, sql.length()-1);

    }



}
