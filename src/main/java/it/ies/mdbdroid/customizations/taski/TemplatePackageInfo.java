/*
 * Describes a package tied to a template, with its obbligatorio flag and its avviso and
 * informativa texts, and builds the SQL for the TemplatePackageInfo table. Instance fields are set
 * through setters, and the static helpers work only on JSON arrays and never use them. The INSERT
 * column list is ordered differently from the CREATE statement but matches its own format
 * arguments, so the two must be kept aligned when a column is added.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplatePackageInfo {
    private String id_template;
    private String id;
    private String id_package;
    private String obbligatorio;
    private String informativa;
    private String avviso;
    private String descrizione;

    public static String getSqlCancellation() {
        return "DELETE FROM TemplatePackageInfo\n";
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

    public String getId_package ()
    {
        return id_package;
    }

    public void setId_package (String id_package)
    {
        this.id_package = id_package;
    }

    /**
     * Only the exact text "true" gives true; null, "false" or "TRUE" all give false.
     */
    public boolean getObbligatorio ()
    {
        if(obbligatorio == null)
            return false;
        return obbligatorio.equals("true");
    }

    public String getInformativa() {
        return informativa;
    }

    public void setInformativa(String informativa) {
        this.informativa = informativa;
    }

    public String getAvviso() {
        return avviso;
    }

    public void setAvviso(String avviso) {
        this.avviso = avviso;
    }

    public void setObbligatorio(String obbligatorio) {
        this.obbligatorio = obbligatorio;
    }

    @Override
    public String toString()
    {
        // Lists only id_template, id, id_package and obbligatorio; the other fields are left out.
        return "ClassPojo [id_template = "+id_template+", id = "+id+", id_package = "+id_package+", obbligatorio = "+obbligatorio+"]";
    }

    /**
     * ordine is NOT NULL here, and getSqlInsert always writes it, reading it with getInt.
     */
    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS TemplatePackageInfo(\n" +
                "  id           INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_template  INTEGER  NOT NULL\n" +
                "  ,id_package   INTEGER  NOT NULL\n" +
                "  ,ordine   INTEGER  NOT NULL\n" +
                "  ,avviso VARCHAR(255)\n" +
                "  ,informativa VARCHAR(255)\n" +
                "  ,obbligatorio VARCHAR(255)\n" +
                ");";
    }

    public static String getSqlInsert(JSONArray ar) {
        if(ar.length() == 0) {
            return "";
        }
        StringBuilder toReturn = new StringBuilder("INSERT INTO TemplatePackageInfo(id,id_template,id_package,obbligatorio,ordine, avviso, informativa) VALUES  ");
        JSONObject elem;
        for(int i = 0;i<ar.length(); i++) {
            try {
                elem = ar.getJSONObject(i);

                // id, id_template, id_package and ordine are read with getInt, so an element that
                // lacks any of them, or holds a value that cannot be read as a number, throws and
                // is skipped. The three text columns go through Utils.getValueOrNull.
                toReturn.append(String.format("(%s,%s,%s,%s,%s, %s, %s),",
                        elem.getInt("id"),
                        elem.getInt("id_template"),
                        elem.getInt("id_package"),
                        Utils.getValueOrNull(elem, "obbligatorio"),
                        elem.getInt("ordine"),
                        Utils.getValueOrNull(elem, "avviso"),
                        Utils.getValueOrNull(elem, "informativa")
                            )
                                );

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A trailing comma follows every row and is removed here. When no row was written, the
        // method returns an empty string.
        String stringReturned = toReturn.toString();
        if (!stringReturned.endsWith(",")) return "";
        return stringReturned.substring(0, stringReturned.length() -1);
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }
}
