/*
 * Holds an activity type's id, descrizione, immagine, colore, tables and registrazione values as
 * string fields, and builds the SQL for the TipiAttivitaInfo table. The static helpers never use
 * the instance fields. getSqlInsert reads a JSON array, keeps only the first element for each id
 * and writes one multi-row INSERT. getSqlCreation and getSqlInsert both include
 * gestore_rendicontazione, which has no field or accessor here, so that value reaches the table
 * only through the JSON key of the same name. Creation must run before inserting, and cancellation
 * empties the table.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiAttivitaInfo {
    private String id;
    private String immagine;
    private String colore;
    private String registrazione_classe;
    private String registrazione_metodo;
    private String tabella_rendicontazione;
    private String tabella_riferimento;
    private String descrizione;

    /**
     * It has no WHERE clause, so every row is deleted.
     */
    public static String getSqlCancellation() {
        return "DELETE FROM TipiAttivitaInfo\n";
    }

    public String getTabella_riferimento ()
    {
        return tabella_riferimento;
    }

    public void setTabella_riferimento (String tabella_riferimento)
    {
        this.tabella_riferimento = tabella_riferimento;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public String getTabella_rendicontazione ()
    {
        return tabella_rendicontazione;
    }

    public void setTabella_rendicontazione (String tabella_rendicontazione)
    {
        this.tabella_rendicontazione = tabella_rendicontazione;
    }

    public String getRegistrazione_classe ()
    {
        return registrazione_classe;
    }

    public void setRegistrazione_classe (String registrazione_classe)
    {
        this.registrazione_classe = registrazione_classe;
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

    public String getRegistrazione_metodo ()
    {
        return registrazione_metodo;
    }

    public void setRegistrazione_metodo (String registrazione_metodo)
    {
        this.registrazione_metodo = registrazione_metodo;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [tabella_riferimento = "+tabella_riferimento+", descrizione = "+descrizione+", tabella_rendicontazione = "+tabella_rendicontazione+", registrazione_classe = "+registrazione_classe+", id = "+id+", immagine = "+immagine+", colore = "+colore+", registrazione_metodo = "+registrazione_metodo+"]";
    }

    /**
     * id is the primary key, and immagine and tabella_riferimento are NOT NULL too. The table is
     * created only when it is absent.
     */
    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS TipiAttivitaInfo(\n" +
                "  id                      INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,descrizione             VARCHAR(255)\n" +
                "  ,tabella_riferimento     VARCHAR(255) NOT NULL\n" +
                "  ,tabella_rendicontazione VARCHAR(255)\n" +
                "  ,gestore_rendicontazione VARCHAR(255)\n" +
                "  ,immagine                VARCHAR(255) NOT NULL\n" +
                "  ,colore                  VARCHAR(255)\n" +
                "  ,registrazione_classe    VARCHAR(255)\n" +
                "  ,registrazione_metodo    VARCHAR(255)\n" +
                ");";
    }


    public static String getSqlInsert(JSONArray ar) {
        if(ar.length() == 0) {
            return "";
        }
        // Holds the ids already written in this statement, so for ids 4, 4, 9 only the first 4 and
        // the 9 produce rows. This matters because a repeated id would break the primary key when
        // the statement runs.
        List<Integer> availableIds = new ArrayList<>();
        StringBuilder toReturn = new StringBuilder("INSERT INTO TipiAttivitaInfo(id,descrizione,tabella_riferimento,tabella_rendicontazione,gestore_rendicontazione,immagine,colore,registrazione_classe,registrazione_metodo) VALUES ");
        JSONObject elem;
        for(int i = 0;i<ar.length(); i++) {
            try {
                elem = ar.getJSONObject(i);
                Integer idElem = elem.getInt("id");
                if (availableIds.contains(idElem)) {
                    continue;
                }
                else {
                    availableIds.add(idElem);
                }
                // id is read with getInt, so an element without a numeric id throws before
                // anything is added. The other eight values come from Utils.getValueOrNull and are
                // placed without extra quotes.
                toReturn.append(String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s),",
                            elem.getInt("id"),
                            Utils.getValueOrNull(elem, "descrizione"),
                            Utils.getValueOrNull(elem, "tabella_riferimento"),
                            Utils.getValueOrNull(elem, "tabella_rendicontazione"),
                            Utils.getValueOrNull(elem, "gestore_rendicontazione"),
                            Utils.getValueOrNull(elem, "immagine"),
                            Utils.getValueOrNull(elem, "colore"),
                            Utils.getValueOrNull(elem, "registrazione_classe"),
                            Utils.getValueOrNull(elem, "registrazione_metodo")
                                           )
                );

            } catch (JSONException e) {
                // The failing element is reported and skipped, and the loop goes on with the next
                // one.
                e.printStackTrace();
            }
        }
        // Strips the comma after the last row, or returns an empty string when no row was written,
        // for example when every element failed.
        String stringReturned = toReturn.toString();
        if (!stringReturned.endsWith(",")) return "";
        return stringReturned.substring(0, stringReturned.length() -1);
    }

}
