/*
 * Links operators to categories. The static methods create, empty and fill a local table from a
 * JSONArray, while each instance holds one assignment whose category description is set by callers
 * through setters. descrizione is not a table column, so it exists only in memory.
 */
package it.ies.mdbdroid.customizations.taski;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatoriCategorieAssegnate {
    private String descrizione;
    private int id_operatore_categoria;
    private int id_operatore;
    private int id;
    private int predefinito;



    public static String getSqlCancellation() {
        return "DELETE FROM OperatoriCategorieAssegnate\n";
    }

    public void setId(int Id){
        id = Id;
    }

    public void setIdOperatore(int IdOp) { id_operatore = IdOp; }

    public int getIdOperatore() { return id_operatore; }

    public void setIdCategoria(int IdCat) { id_operatore_categoria = IdCat; }

    public void setDescCategoria(String Desc) { descrizione = Desc; }

    public String getDescCategoria(){
        return descrizione;
    }

    @Override
    public String toString() {
        return "ClassPojo [id = " + id + ", id_operatore = "+id_operatore+"]";
    }

    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS OperatoriCategorieAssegnate(\n" +
                "  id                       INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_operatore            INTEGER  NOT NULL\n" +
                "  ,id_operatore_categoria  INTEGER  NOT NULL\n" +
                "  ,predefinito             INTEGER  NOT NULL\n" +
                ");";
    }

    public static String getSqlInsert(JSONArray jsa){
        if (jsa.length() == 0) return "";
        StringBuilder sb = new StringBuilder("INSERT INTO OperatoriCategorieAssegnate(id,id_operatore,id_operatore_categoria,predefinito ) VALUES ");

        for (int i = 0; i < jsa.length(); i++) {
            try {
                JSONObject jso = jsa.getJSONObject(i);
                // A JSON boolean becomes 1 or 0 for the NOT NULL predefinito column, and a missing
                // key counts as 0. A non-boolean value throws, so that object is skipped.
                int Predefinito = (jso.has("predefinito")) ? (jso.getBoolean("predefinito")) ? 1 : 0  : 0;
                sb.append(String.format("(%s,%s,%s,%s),"
                        , jso.getInt("id")
                        , jso.getInt("id_operatore")
                        , jso.getInt("id_operatore_categoria")
                        , Predefinito)
                );
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String query = sb.toString();
        // If every object was skipped, only the header is left, with no trailing comma, so "" is
        // returned instead of an incomplete statement.
        if (!query.endsWith(",")) return "";
        return query.substring(0,query.length()-1);
    }
}
