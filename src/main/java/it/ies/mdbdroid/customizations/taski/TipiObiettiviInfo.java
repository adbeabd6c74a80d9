/*
 * Holds an objective-type definition, including references to a source table and a lookup table,
 * and builds the SQL for the TipiObiettiviInfo table. getSqlCreation defines the schema,
 * getSqlCancellation clears it, and getSqlInsert turns a JSON array into one multi-row INSERT,
 * keeping the first element for each id. Apart from id, every value is passed through
 * Utils.getValueOrNull, so missing keys do not stop a row from being built. The instance fields
 * and accessors mirror most columns but are not touched by the builders.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiObiettiviInfo
{
    /**
     * These fields only store table and column names as strings. Nothing in this class uses them
     * to build a query.
     */
    private String tabella_riferimento;

    private String tabella_lookup;

    private String descrizione;

    private String campi_lookup;

    private String campo_chiave_lookup;

    private String campo_chiave_riferimento;

    private String id;

    private String immagine;

    private String colore;

    /**
     * Deletes every objective row without dropping the table.
     */
    public static String getSqlCancellation() {
        return "" + "DELETE FROM TipiObiettiviInfo\n";
    }

    public String getTabella_riferimento ()
    {
        return tabella_riferimento;
    }

    public void setTabella_riferimento (String tabella_riferimento)
    {
        this.tabella_riferimento = tabella_riferimento;
    }

    public String getTabella_lookup ()
    {
        return tabella_lookup;
    }

    public void setTabella_lookup (String tabella_lookup)
    {
        this.tabella_lookup = tabella_lookup;
    }

    public String getDescrizione ()
    {
        return descrizione;
    }

    public void setDescrizione (String descrizione)
    {
        this.descrizione = descrizione;
    }

    public String getCampi_lookup ()
    {
        return campi_lookup;
    }

    public void setCampi_lookup (String campi_lookup)
    {
        this.campi_lookup = campi_lookup;
    }

    public String getCampo_chiave_lookup ()
    {
        return campo_chiave_lookup;
    }

    public void setCampo_chiave_lookup (String campo_chiave_lookup)
    {
        this.campo_chiave_lookup = campo_chiave_lookup;
    }

    public String getCampo_chiave_riferimento ()
    {
        return campo_chiave_riferimento;
    }

    public void setCampo_chiave_riferimento (String campo_chiave_riferimento)
    {
        this.campo_chiave_riferimento = campo_chiave_riferimento;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getImmagine ()
    {
        return immagine;
    }

    public void setImmagine (String immagine)
    {
        this.immagine = immagine;
    }

    public String getColore ()
    {
        return colore;
    }

    public void setColore (String colore)
    {
        this.colore = colore;
    }

    @Override
    public String toString()
    {
    // Debug text for the instance fields only. sql_ricalcolo_percorso has no field and so never
    // appears here.
    return "ClassPojo [tabella_riferimento = "+tabella_riferimento+", tabella_lookup = "+tabella_lookup+", descrizione = "+descrizione+", campi_lookup = "+campi_lookup+", campo_chiave_lookup = "+campo_chiave_lookup+", campo_chiave_riferimento = "+campo_chiave_riferimento+", id = "+id+", immagine = "+immagine+", colore = "+colore+"]";
}

    /**
     * Only id and descrizione are NOT NULL. sql_ricalcolo_percorso is a column with no matching
     * field and is set solely by getSqlInsert.
     */
    public static String getSqlCreation() {
        return ""
                + "  CREATE TABLE IF NOT EXISTS TipiObiettiviInfo(\n"
                + "  id                       INTEGER  NOT NULL PRIMARY KEY\n"
                + "  ,descrizione              VARCHAR(255) NOT NULL\n"
                + "  ,tabella_riferimento      VARCHAR(255)\n"
                + "  ,campo_chiave_riferimento VARCHAR(255)\n"
                + "  ,immagine                 VARCHAR(255)\n"
                + "  ,colore                   VARCHAR(255)\n"
                + "  ,sql_ricalcolo_percorso   VARCHAR(255)\n"
                + "  ,tabella_lookup           VARCHAR(255)\n"
                + "  ,campo_chiave_lookup      VARCHAR(255)\n"
                + "  ,campi_lookup             VARCHAR(255)\n"
                + ");";
    }
    /**
     * Returns "" only for an empty input array. Otherwise it returns the INSERT header followed by
     * the tuples built from the elements.
     */
    public static String getSqlInsert(JSONArray jsonArray){
        if(jsonArray.length() == 0)
            return "";

        // Ids already emitted. A repeated id is skipped, so the first element with that id decides
        // the row.
        ArrayList<Integer> inserted = new ArrayList<Integer>();
        StringBuilder sbInsert = new StringBuilder(
                "" +
                "INSERT INTO TipiObiettiviInfo(id," +
                "descrizione,tabella_riferimento,campo_chiave_riferimento," +
                "immagine,colore,sql_ricalcolo_percorso,tabella_lookup," +
                "campo_chiave_lookup,campi_lookup) " +
                "VALUES ");

        for(int i=0; i<jsonArray.length(); i++){
            try
            {
                JSONObject jo = jsonArray.getJSONObject(i);

                Integer id = jo.getInt("id");
                if(inserted.contains(id))
                    continue;

                inserted.add(id);

                // Ten placeholders match the ten columns listed in the header and in the same
                // order. Adding a column means changing the header, the format string and the
                // argument list together.
                sbInsert.append(
                        String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s),",
                                jo.getInt("id"),
                                Utils.getValueOrNull(jo, "descrizione"),
                                Utils.getValueOrNull(jo, "tabella_riferimento"),
                                Utils.getValueOrNull(jo, "campo_chiave_riferimento"),
                                Utils.getValueOrNull(jo, "immagine"),
                                Utils.getValueOrNull(jo, "colore"),
                                Utils.getValueOrNull(jo, "sql_ricalcolo_percorso"),
                                Utils.getValueOrNull(jo, "tabella_lookup"),
                                Utils.getValueOrNull(jo, "campo_chiave_lookup"),
                                Utils.getValueOrNull(jo, "campi_lookup")
                                ));
            } catch (JSONException e) {
                // A JSON error drops only the current element and the loop moves on to the next.
                e.printStackTrace();
            }
        }

        String sql = sbInsert.toString();
        // Drops the final character, which is the comma after the last tuple when at least one
        // tuple was appended.
        return sql.substring(0, sql.length()-1);

    }
}
