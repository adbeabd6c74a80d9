/*
 * Builds the SQL that creates, empties and fills TipiEsitiWf, which links a starting outcome type
 * to a destination outcome type. getSqlInsert reads each JSON element's id_step_origine and
 * id_step_destinazione into the partenza and destinazione columns. Duplicate ids are dropped.
 */
package it.ies.mdbdroid.customizations.taski;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TipiEsitiWf
{
    private Integer id_tipo_esito_destinazione;

    private Integer id;

    private Integer id_tipo_esito_partenza;

    /**
     * Removes every link row and leaves the table in place.
     */
    public static String getSqlCancellation(){
    return "DELETE FROM TipiEsitiWf\n";
}

    @Override
    public String toString()
    {
        return "ClassPojo []";
    }

    public static String getSqlCreation() {
        return ""
                + "   CREATE TABLE IF NOT EXISTS TipiEsitiWf(\n"
                + "  id                   INTEGER  NOT NULL PRIMARY KEY\n"
                + "  ,id_tipo_esito_partenza     INTEGER  NOT NULL\n"
                + "  ,id_tipo_esito_destinazione     INTEGER  NOT NULL\n"
                + ");";
    }

    /**
     * Returns "" for an empty array or when no element produced a tuple. Otherwise it returns one
     * multi-row INSERT.
     */
    public static String getSqlInsert(JSONArray jsonArray){
        if(jsonArray.length() == 0)
            return "";

        // Records whether any tuple was appended, so the final trim only runs on a statement that
        // ends with a comma.
        boolean hasInsert = false;
        ArrayList<Integer> inserted = new ArrayList<Integer>();

        StringBuilder sbInsert = new StringBuilder(
                "" +
                        "INSERT INTO TipiEsitiWf(" +
                        "id," +
                        "id_tipo_esito_partenza," +
                        "id_tipo_esito_destinazione) " +
                        "VALUES ");

        for(int i=0; i<jsonArray.length(); i++){
            try
            {
                JSONObject jo = jsonArray.getJSONObject(i);

                // Elements without an origin step are ignored entirely and their ids are not
                // recorded.
                if(!jo.has("id_step_origine"))
                    continue;

                Integer id = jo.getInt("id");
                if(inserted.contains(id))
                    continue; //Se già inserito vado ala prossima iterazione

                inserted.add(id);

                // A missing id_step_destinazione throws here. The element then adds nothing, but
                // its id stays in inserted.
                sbInsert.append(
                        String.format("(%s,%s,%s),",
                                jo.getInt("id"),
                                jo.getInt("id_step_origine"),
                                jo.getInt("id_step_destinazione")));
                hasInsert=true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(hasInsert) {
            String sql = sbInsert.toString();
            return sql.substring(0, sql.length() - 1);
        }
        else
            return "";

    }
}
