/*
 * Holds one executed mission-sheet record and turns server JSON arrays into SQL for the local
 * missioni_schede_eseguito table. A record is filled either by the JSON constructor or by the
 * setters, which take the text forms stored in the table, such as comma-separated id lists and
 * JSON date strings. Getters mostly report 0 when a boxed field was never set. The static methods
 * give the table's create, delete-all and bulk insert statements, and the insert writes operators
 * and vehicles in the same comma-joined form that setOperatori and setMezzi split.
 */
package it.ies.mdbdroid.customizations.taski;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;

import androidx.core.content.res.ResourcesCompat;

import it.ies.support.R;
import it.ies.support.common.Common;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissioniSchedeEseguitoInfo {
    private Integer id;
    private Integer id_missione;
    private Integer id_missioni_schede;
    private Date data_inizio;
    private Date data_fine;
    private List<Integer> operatori;
    private List<Integer> mezzi;
    private Integer num_attivita_esitate;
    private Integer num_tronchi_esitati;
    private Integer perc_completamento;
    private Integer id_stato;
    /**
     * Filled from the JSON key km_eseguito_totale, and used as the numerator of the completion
     * percentage.
     */
    private float m_eseguito_totali;
    private float m_eseguito_servizio;
    private String m_nome_missione;
    private String m_tipo_missione;

    public MissioniSchedeEseguitoInfo() {
    }

    /**
     * Throws JSONException when id or id_missione is missing, while every other key is optional
     * and an absent key leaves the field null or 0. Operators, vehicles, id_missioni_schede and
     * km_eseguito_servizio are not read here, so the two lists start empty.
     */
    public MissioniSchedeEseguitoInfo(JSONObject object) throws JSONException {
        operatori = new ArrayList<>();
        mezzi = new ArrayList<>();

        id = object.getInt("id");
        id_missione = object.getInt("id_missione");
        if (object.has("data_fine")) data_fine = Common.DateFromJsonDateWithTimeZone(object.getString("data_fine"));
        if (object.has("data_inizio")) data_inizio = Common.DateFromJsonDateWithTimeZone(object.getString("data_inizio"));
        if (object.has("num_attivita_esitate")) num_attivita_esitate = object.getInt("num_attivita_esitate");
        if (object.has("num_tronchi_esitati")) num_tronchi_esitati = object.getInt("num_tronchi_esitati");
        if (object.has("perc_completamento")) perc_completamento = object.getInt("perc_completamento");
        if (object.has("id_stato")) id_stato = object.getInt("id_stato");
        if (object.has("km_eseguito_totale")) m_eseguito_totali = (float) object.getDouble("km_eseguito_totale");

    }

    public static String getSqlCancellation() {
        // Has no WHERE clause, so every row of the table is removed.
        return "DELETE FROM missioni_schede_eseguito\n";
    }

    public int getStato() {
        if (id_stato == null) return 0;
        return id_stato;
    }

    public void setStato(int stato) {
        this.id_stato = stato;
    }

    public int getID() {
        if (id == null) return 0;
        else return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setIDMissione(int id_missione) {
        this.id_missione = id_missione;
    }

    /**
     * A null or empty string leaves any earlier start date unchanged rather than clearing it.
     */
    public void setData_inizio(String data) {
        if (data != null && data.length() > 0)
            data_inizio = Common.DateFromJsonDateWithTimeZone(data);
    }


    public void setData_fine(String data) {
        if (data != null && data.length() > 0)
            data_fine = Common.DateFromJsonDateWithTimeZone(data);
    }


    public List<Integer> get_Operatori() {
        return operatori;
    }

    public List<Integer> get_Mezzi() {
        return mezzi;
    }

    public Typeface getLogoFont(Context context) {
        return ResourcesCompat.getFont(context, R.font.fa_solid);
    }


    public int getNum_attivita_esitate() {
        if (num_attivita_esitate == null) return 0;
        return this.num_attivita_esitate;
    }

    public String getLogo(Context context) {
        return context.getString(it.ies.mdbdroid.R.string.logo_calendar);
    }

    /**
     * An unset id is printed as the text null by %s.
     */
    public String get_SubTitle() {
        return String.format("ID Scheda Eseguito %s", this.id);
    }

    public String get_Data_inizio() {
        return Common.StringFromDate(data_inizio);
    }

    public Date getDate_Data_inizio() {
        return data_inizio;
    }

    public Date getDate_Data_fine() {
        return data_fine;
    }

    public String get_Title() {
        if (this.data_inizio != null) {
            // Joins the full weekday name, the two-digit day of month and the full month name, all
            // taken from the start date.
            String dateStr = String.format("%s - %s %s", DateFormat.format("EEEE", this.data_inizio), DateFormat.format("dd", this.data_inizio), DateFormat.format("MMMM", this.data_inizio));
            return dateStr;
        } else {
            return String.format("Id Scheda eseguito %s", this.id);
        }

    }

    /**
     * Expects plain comma-separated integers such as "3,5", which gives [3, 5]. An empty string
     * gives an empty list, and a token with spaces or letters throws NumberFormatException. The
     * list is always replaced, never merged.
     */
    public void setOperatori(String operatori) {
        this.operatori = new ArrayList<>();
        if (operatori.length() == 0) return;
        for (String op : operatori.split(",")) {
            this.operatori.add(Integer.valueOf(op));
        }

    }

    /**
     * Parses like setOperatori: "12,4" becomes [12, 4], and an empty string leaves an empty list.
     */
    public void setMezzi(String mezzi) {
        this.mezzi = new ArrayList<>();
        if (mezzi.length() == 0) return;
        for (String op : mezzi.split(",")) {
            this.mezzi.add(Integer.valueOf(op));
        }

    }

    public void setNum_attivita_esitate(int num_attivita_esitate) {
        this.num_attivita_esitate = num_attivita_esitate;
    }

    public void setIDMissioneScheda(int id_missioni_schede) {
        this.id_missioni_schede = id_missioni_schede;
    }

    public int getIDMissioneScheda() {
        if (id_missioni_schede == null) return 0;
        return id_missioni_schede;
    }

    public int getIDMissione() {
        return id_missione;
    }

    public void setPerc_completamento(int perc_completamento) {
        this.perc_completamento = perc_completamento;
    }

    /**
     * When the planned total is 0 it falls back to the stored percentage, or 0, which avoids
     * dividing by zero. Otherwise it derives the value from distance, for example 3.2 done of 8
     * planned gives round(100 * 3.2 / 8) = 40. The result is not capped at 100.
     */
    public int getPerc_completamento(float m_previsti_totali) {
        if (m_previsti_totali == 0) {
            return perc_completamento == null ? 0 : perc_completamento;
        } else {
            return Math.round(100 * m_eseguito_totali / m_previsti_totali);
        }
    }

    public void set_m_eseguito_servizio(float km_eseguito_servizio) {
        this.m_eseguito_servizio = km_eseguito_servizio;
    }

    public float get_m_eseguito_servizio() {
        return this.m_eseguito_servizio;
    }

    public void set_m_eseguito_totali(float m_eseguito_totali) {
        this.m_eseguito_totali = m_eseguito_totali;
    }

    public float get_m_eseguito_totali() {
        return this.m_eseguito_totali;
    }


    /**
     * Imposta il termine descrittivo della missione
     */
    public void setNomeMissione(String nomeMissione) {
        this.m_nome_missione = nomeMissione;
    }

    /**
     * Decodifica la missione con il termine descrittivo
     */
    public String getNomeMissione() {
        return this.m_nome_missione;
    }

    /**
     * Imposta il termine descrittivo della categoria della missione
     */
    public void setDescCategoriaMissione(String descCategoriaMissione) {
        this.m_tipo_missione = descCategoriaMissione;
    }

    /**
     * Decodifica la categoria della missione con il termine descrittivo
     */
    public String getDescCategoriaMissione() {
        return this.m_tipo_missione;
    }


    @Override
    public String toString() {
        return "ClassPojo";
    }

    public static String getSqlCreation() {
        // The NOT NULL count and percentage columns match getSqlInsert, which reads them with
        // getInt, so an object lacking them throws and is left out instead of breaking the
        // statement.
        return "  CREATE TABLE IF NOT EXISTS missioni_schede_eseguito(\n" +
                "  id                       INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,id_missione             INTEGER  NOT NULL\n" +
                "  ,data_inizio             TEXT\n" +
                "  ,operatori               TEXT\n" +
                "  ,mezzi                   TEXT\n" +
                "  ,num_attivita_esitate    INTEGER  NOT NULL\n" +
                "  ,num_tronchi_esitati     INTEGER  NOT NULL\n" +
                "  ,perc_completamento      INTEGER NOT NULL\n" +
                "  ,id_missioni_schede      INTEGER\n" +
                "  ,km_eseguito_servizio    FLOAT\n" +
                "  ,km_eseguito_totale      FLOAT\n" +
                "  ,id_stato                INTEGER\n" +
                "  ,data_fine               TEXT);";

    }

    /**
     * Builds a single multi-row INSERT from every array. The result is an empty list when no row
     * is appended, otherwise exactly one statement. An id that has already been seen is skipped,
     * so the first object with a given id wins across all arrays.
     */
    public static List<String> getSqlInsert(List<JSONArray> jsonResults) {
        List<String> sql = new ArrayList<>();

        // Bails out only on an empty outer list. Arrays that contain no objects are caught by the
        // trailing-comma check at the end.
        if (jsonResults.size() == 0) return sql;
        StringBuilder sqlInsert = new StringBuilder("INSERT INTO missioni_schede_eseguito(id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, id_missioni_schede, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine) VALUES ");
        List<Integer> lista_id = new ArrayList<>();

        for (int j = 0; j < jsonResults.size(); j++) {
            JSONArray oneResult = jsonResults.get(j);

            for (int i = 0; i < oneResult.length(); i++) {
                try {
                    int ID = oneResult.getJSONObject(i).getInt("id");
                    // The id is recorded before the other fields are read, so if this object then
                    // fails with a JSONException, a later object with the same id is still
                    // skipped.
                    if (lista_id.contains(ID)) continue;
                    lista_id.add(ID);

                    // JSONArray.join(",") turns [3,5] into "3,5", the text that setOperatori
                    // parses back.
                    String operatoriEsteso = oneResult.getJSONObject(i).has("operatori") ? oneResult.getJSONObject(i).getJSONArray("operatori").join(",") : "";
                    String mezziEsteso = oneResult.getJSONObject(i).has("mezzi") ? oneResult.getJSONObject(i).getJSONArray("mezzi").join(",") : "";

                    // text values are quoted in the statement, so single quotes are doubled
                    String row = String.format("(%s,%s,'%s','%s','%s',%s,%s,%s,%s,%s,%s, %s, '%s'),",
                            oneResult.getJSONObject(i).getInt("id"),
                            oneResult.getJSONObject(i).getInt("id_missione"),
                            oneResult.getJSONObject(i).getString("data_inizio").replace("'", "''"),
                            operatoriEsteso.replace("'", "''"),
                            mezziEsteso.replace("'", "''"),
                            oneResult.getJSONObject(i).getInt("num_attivita_esitate"),
                            oneResult.getJSONObject(i).getInt("num_tronchi_esitati"),
                            oneResult.getJSONObject(i).getInt("perc_completamento"),
                            oneResult.getJSONObject(i).has("id_missioni_schede") ? oneResult.getJSONObject(i).getInt("id_missioni_schede") : "null",
                            oneResult.getJSONObject(i).has("km_eseguito_servizio") ? oneResult.getJSONObject(i).getDouble("km_eseguito_servizio") : "0",
                            oneResult.getJSONObject(i).has("km_eseguito_totale") ? oneResult.getJSONObject(i).getDouble("km_eseguito_totale") : "0",
                            oneResult.getJSONObject(i).has("id_stato") ? oneResult.getJSONObject(i).getDouble("id_stato") : "0",
                            oneResult.getJSONObject(i).has("data_fine") ? oneResult.getJSONObject(i).getString("data_fine").replace("'", "''") : ""
                    );
                    // The row is appended only after every field has formatted, so an object that
                    // throws adds nothing partial to the statement.
                    sqlInsert.append(row);

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
        String current = sqlInsert.toString();
        // Every row ends with a comma, so a builder still ending in "VALUES " means no row was
        // added and no statement is returned.
        if (!current.endsWith(",")) return sql;
        // Drops the last row's trailing comma so the VALUES list is valid SQL.
        current = current.substring(0, current.length() - 1);
        sql.add(current);

        return sql;
    }
}
