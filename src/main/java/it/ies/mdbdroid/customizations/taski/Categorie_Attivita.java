/*
 * Builds SQL text for the local missioni_categorie_tipi_attivita table, which pairs a category id
 * with an extra activity type id. getSqlInsert turns the JSON rows that carry
 * id_tipo_attivita_extra into one multi-row insert, and getSqlCancellation empties the table.
 */
package it.ies.mdbdroid.customizations.taski;

import org.json.JSONArray;
import org.json.JSONObject;

public class Categorie_Attivita {
    public static String getSqlCreation()
    {
        return "CREATE TABLE IF NOT EXISTS missioni_categorie_tipi_attivita(\n"
            +"id                             INTEGER  NOT NULL PRIMARY KEY "
            +" ,id_missioni_categorie        INTEGER  NOT NULL\n"
            +" ,id_tipo_attivita_extra       INTEGER  NOT NULL\n"
            + ");\n";
    }
    public static String getSqlInsert( JSONArray d)
    {
        if (d.length() == 0) return "";
        String res = "INSERT INTO missioni_categorie_tipi_attivita(id, id_missioni_categorie, id_tipo_attivita_extra) VALUES ";
        String values = "";
        boolean hasChild = false;

        // The try wraps the whole loop. The first failing object ends the loop, but the tuples
        // built before it are kept.
        try{

            for(int x=0; x<d.length(); x++){
                JSONObject obj = d.getJSONObject(x);

                // Objects without id_tipo_attivita_extra are skipped, and ids are not checked for
                // duplicates.
                if(obj.has("id_tipo_attivita_extra")) {
                    hasChild = true;
                    values = values +  String.format("( %s, %s, %s) ,",
                        obj.getInt("id"),
                        obj.getInt("id_missioni_categorie"),
                        obj.getInt("id_tipo_attivita_extra")
                    );
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each tuple ends in " ,", so cutting the last character leaves a trailing space, as in
        // "... VALUES ( 1, 2, 3) ". The result is "" when no object matched.
        return hasChild ? res + values.substring(0, values.length() - 1) : "";
    }

    public static String getSqlCancellation(){
        return "DELETE FROM missioni_categorie_tipi_attivita\n";
    }
}
