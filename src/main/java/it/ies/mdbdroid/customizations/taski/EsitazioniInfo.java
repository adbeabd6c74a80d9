/*
 * Creates the EsitazioniInfo table and turns a JSON array of outcomes into one multi-row INSERT
 * for it. Rows are keyed by activity or segment id, and each such id is inserted at most once per
 * call. The primary key is left for SQLite to assign.
 */
package it.ies.mdbdroid.customizations.taski;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EsitazioniInfo {

	//CREA TABELLA ESITAZIONI
	public static String getSqlCreation(){
		return "CREATE TABLE IF NOT EXISTS EsitazioniInfo(\n" +
				"   id                              INTEGER  NOT NULL PRIMARY KEY \n" +
				"  ,id_attivita                     INTEGER  NOT NULL\n" +
				"  ,id_missione                     INTEGER\n" +
				"  ,id_tipo_esito                   INTEGER  NOT NULL\n" +
				"  ,id_tipo_segnalazione            INTEGER\n" +
				"  ,id_missioni_scheda_eseguito     INTEGER\n" +
				"  ,id_batch                        INTEGER\n" +
				");\n";
  }

	//INSERISCE I VALORI PER LA TABELLA ESITAZIONI DAL JSON
	public static String getSqlInsert(JSONArray esitazioni){
      // Returns "" for an empty array, as it does when no element yields a row.
      if (esitazioni.length() == 0) {
          return "";
      }
			// Ids already emitted in this call; contains is a linear scan, so the check costs
			// grows with the array.
			ArrayList<Integer> ids = new ArrayList<>();
      // The id column is omitted, so SQLite assigns it as an INTEGER PRIMARY KEY. id_batch is
      // never written and stays NULL.
      StringBuilder sqlBuilder = new StringBuilder("INSERT INTO EsitazioniInfo(id_attivita, id_missione, id_tipo_esito, id_tipo_segnalazione, id_missioni_scheda_eseguito) VALUES ");
      for (int i = 0; i < esitazioni.length(); i++) {
          try {
              JSONObject esitazione = esitazioni.getJSONObject(i);
							// Prefers id_attivita and falls back to id_tronco. An element with
							// neither key is skipped. Both keys share one id space:
							// {id_attivita:5} followed by {id_tronco:5} gives one row.
							int id;
							if (esitazione.has("id_attivita"))
								id = esitazione.getInt("id_attivita");
							else if (esitazione.has("id_tronco"))
								id = esitazione.getInt("id_tronco");
							else
								continue;
							if (ids.contains(id))
								continue;
							// Recorded before id_missione and id_tipo_esito are read. If either
							// read throws, the id still counts as used and later duplicates stay
							// skipped.
							ids.add(id);
							// A missing value becomes 0, unlike id_tipo_segnalazione, which
							// becomes NULL.
							int id_missioni_scheda_eseguito = esitazione.has("id_missioni_scheda_eseguito") ? esitazione.getInt("id_missioni_scheda_eseguito") : 0;
              sqlBuilder.append(String.format("(%s,%s,%s, %s, %s),",
									id,
									esitazione.getInt("id_missione"),
									esitazione.getInt("id_tipo_esito"),
									esitazione.has("id_tipo_segnalazione") ? esitazione.getInt("id_tipo_segnalazione") : "NULL",
									id_missioni_scheda_eseguito
              ));
          } catch (JSONException e) {
              e.printStackTrace();
          }
      }
      String s = sqlBuilder.toString();
      if (!s.endsWith(",")) return "";
      return s.substring(0, s.length() - 1);
	}

}
