/*
 * Describes the resource rows of a mission sheet, each linking a sheet to an optional vehicle and
 * an optional operator. The static methods build SQL text: the table creation with nullable
 * id_mezzo and id_operatore columns, a DELETE of all rows, and a multi-row INSERT from a JSON
 * array. The instance fields and accessors hold one such row in memory, with null standing for an
 * absent vehicle or operator.
 */
package it.ies.mdbdroid.customizations.taski;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class missioni_schede_risorse {

    private int id;

    private int id_missioni_scheda;

    /**
     * Null means no vehicle; it stays null unless setIdMezzo receives a positive value.
     */
    private Integer id_mezzo;

    private Integer id_operatore;

    public static String getSqlCancellation() {
        return "DELETE FROM missioni_schede_risorse\n";
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setIdMissioneScheda(int value) {
        this.id_missioni_scheda = value;
    }

    public int getIdMissioneScheda(){
        return this.id_missioni_scheda;
    }

    /**
     * Zero and negative values are ignored and leave the current value unchanged, so a field that
     * was never set stays null.
     */
    public void setIdMezzo(int value) {
        if (value > 0)
            this.id_mezzo = Integer.valueOf(value);
    }

    public Integer getIdMezzo(){
        return this.id_mezzo;
    }

    /**
     * Same rule as setIdMezzo: only a positive value replaces the stored operator reference.
     */
    public void setIdOperatore(int value) {
        if (value > 0)
            this.id_operatore = Integer.valueOf(value);
    }

    public Integer getIdOperatore(){
        return this.id_operatore;
    }

    @Override
    public String toString() {
        return "ClassPojo [id = " + id + "]";

    }

    public static String getSqlCreation() {
        return "" +
                "  CREATE TABLE IF NOT EXISTS missioni_schede_risorse(" +
                "\n" +
                "  id                       INTEGER  NOT NULL PRIMARY KEY" +
                "\n" +
                "  ,id_missioni_scheda      INTEGER  NOT NULL" +
                "\n" +
                "  ,id_mezzo                INTEGER" +
                "\n" +
                "  ,id_operatore            INTEGER" +
                "" +
                "\n" +
                ");";
    }

    /**
     * id and id_missioni_scheda are required; a missing or non-numeric value throws JSONException,
     * and that element is skipped.
     */
    public static String getSqlInsert(JSONArray jA) {
        if (jA.length() == 0)
            return "";
        else {
            StringBuilder sb = new StringBuilder("INSERT INTO missioni_schede_risorse(");
            sb.append("id");
            sb.append(",id_missioni_scheda");
            sb.append(",id_mezzo");
            sb.append(",id_operatore");
            sb.append(" ) VALUES ");

            for (int i = 0; i < jA.length(); i++) {
                try {
                    JSONObject obj = jA.getJSONObject(i);
                    Integer id = obj.getInt("id");
                    Integer id_missioni_scheda = obj.getInt("id_missioni_scheda");
                    // optional references become SQL NULL when missing or null
                    Object id_mezzo = !obj.isNull("id_mezzo") ? obj.getInt("id_mezzo") : "NULL";
                    Object id_operatore = !obj.isNull("id_operatore") ? obj.getInt("id_operatore") : "NULL";

                    sb.append(
                            String.format("(%s,%s,%s,%s),",
                                    id,
                                    id_missioni_scheda,
                                    id_mezzo,
                                    id_operatore
                            ));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String s = sb.toString();
            // When every element was skipped, the text has no trailing comma and an empty string
            // is returned.
            if (!s.endsWith(",")) return "";
            return s.substring(0, s.length() - 1);
        }
    }

}
