/*
 * Stores links between an executed mission-sheet record and the mission-sheet ids it covers, one
 * row per pair, in the local MissioniSchedeRelazioni table. The static methods build the create,
 * delete-all and insert statements from server JSON arrays. The instance fields and accessors only
 * hold a pair in memory.
 */
package it.ies.mdbdroid.customizations.taski;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MissioniSchedeRelazioni {

    private Integer id;
    private Integer id_missione_scheda;

    public static String getSqlCancellation() {
        return "DELETE FROM MissioniSchedeRelazioni\n";
    }

    public int getID() {
        // Unboxes id, so it throws NullPointerException if setID was never called.
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setIDMissioneScheda(int id_missione_scheda) {
        this.id_missione_scheda = id_missione_scheda;
    }

    public Integer getIDMissioneScheda() {
        return id_missione_scheda;
    }

    @Override
    public String toString() {
        return "ClassPojo";
    }

    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS MissioniSchedeRelazioni(\n" +
                "  id_missione_scheda_eseguito                       INTEGER  NOT NULL\n" +
                "  ,id_missione_scheda      INTEGER  NOT NULL);";
    }

    /**
     * Each object's id is paired with every element of its id_missioni_schede_relazioni array, or,
     * when that key is absent, of its id_missioni_schede array. For example
     * {"id":7,"id_missioni_schede":[3,4]} adds "(7,3),(7,4)". Duplicate pairs are not filtered.
     */
    public static List<String> getSqlInsert(List<JSONArray> jsonResults) {
        List<String> sql = new ArrayList<>();

        if (jsonResults.isEmpty()) return sql;
        StringBuilder sqlInsert = new StringBuilder("INSERT INTO MissioniSchedeRelazioni(id_missione_scheda_eseguito, id_missione_scheda) VALUES ");
        // Records whether any row was appended, so an input with no usable ids returns an empty
        // list instead of a statement that ends in VALUES.
        boolean deve_aggiornare = false;
        for (int j = 0; j < jsonResults.size(); j++) {
            JSONArray oneResult = jsonResults.get(j);
            nexicon:
            for (int i = 0; i < oneResult.length(); i++) {
                try {

                    if (!oneResult.getJSONObject(i).has("id_missioni_schede_relazioni")) {
                        if (oneResult.getJSONObject(i).has("id_missioni_schede")) {
                            // If this key holds a non-array, the exception reaches the outer catch
                            // and the whole object is skipped.
                            JSONArray listScheda = oneResult.getJSONObject(i).getJSONArray("id_missioni_schede");

                            for (int k = 0; k < listScheda.length(); k++) {
                                // The id is read per element, so a failure here drops only that
                                // pair and the loop keeps going.
                                try {
                                    Integer id_missione = oneResult.getJSONObject(i).getInt("id");
                                    String row = String.format("(%s,%s),",
                                            id_missione,
                                            listScheda.getInt(k));
                                    sqlInsert.append(row);
                                    deve_aggiornare = true;
                                } catch (JSONException jsonException) {
                                    jsonException.printStackTrace();
                                }
                            }
                        }
                        continue nexicon;
                    } else {
                        for (int k = 0; k < oneResult.getJSONObject(i).getJSONArray("id_missioni_schede_relazioni").length(); k++) {
                            try {
                                String row = String.format("(%s,%s),",
                                        oneResult.getJSONObject(i).getInt("id"),
                                        oneResult.getJSONObject(i).getJSONArray("id_missioni_schede_relazioni").getInt(k));
                                sqlInsert.append(row);
                                deve_aggiornare = true;
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();
                            }
                        }
                    }


                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
        if (!deve_aggiornare) return sql;
        String current = sqlInsert.toString();
        // Removes the comma that follows the last row.
        current = current.substring(0, current.length() - 1);
        sql.add(current);

        return sql;
    }
}
