/*
 * Reads and writes the local SQLite tables behind missions and their schede, objectives,
 * activities and outcomes, and posts mission events to the server through the owning MDB. Every
 * method works through the MDB passed to the constructor: caller.getCurrentDB() for queries and
 * writes, caller.instance for network requests, and caller.ctx and showLongToast for connectivity
 * checks and user messages. Many readers first check their tables with Common.isTableExists and
 * return an empty list, an empty object or -1 when any table is absent; they then map cursor
 * columns by position into the model classes. Several queries share the SQL text from
 * Get_Esitazioni_Query, which stands in for the EsitazioniInfo table so that only the highest-id
 * outcome per activity for one scheda eseguito is seen. Stop_Missione writes a local
 * EVENTI_MISSIONE row whenever the server post cannot be confirmed.
 */
package it.ies.mdbdroid.customizations;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Single;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.MDBGeoHelper;
import it.ies.mdbdroid.components.login.LoginUserManager;
import it.ies.mdbdroid.customizations.Classes.Eventi_Missioni_Detail;
import it.ies.mdbdroid.customizations.Classes.Missioni_Attivita_Obiettivi;
import it.ies.mdbdroid.customizations.taski.AttivitaInfo;
import it.ies.mdbdroid.customizations.taski.CategorieInfo;
import it.ies.mdbdroid.customizations.taski.Comuni;
import it.ies.mdbdroid.customizations.taski.ElencoPartenzaArrivo;
import it.ies.mdbdroid.customizations.taski.Enti;
import it.ies.mdbdroid.customizations.taski.EsitiInfo;
import it.ies.mdbdroid.customizations.taski.EsitoAttivita;
import it.ies.mdbdroid.customizations.taski.MezziInfo;
import it.ies.mdbdroid.customizations.taski.MissioneInfo;
import it.ies.mdbdroid.customizations.taski.MissioniSchedeEseguitoInfo;
import it.ies.mdbdroid.customizations.taski.MotivazioniInfo;
import it.ies.mdbdroid.customizations.taski.ObiettiviInfo;
import it.ies.mdbdroid.customizations.taski.OperatoriCategorieAssegnate;
import it.ies.mdbdroid.customizations.taski.OperatoriInfo;
import it.ies.mdbdroid.customizations.taski.TemplatePackageInfo;
import it.ies.mdbdroid.customizations.taski.TipiMateriali;
import it.ies.mdbdroid.customizations.taski.TipiSchede;
import it.ies.mdbdroid.customizations.taski.missioni_schede_risorse;
import it.ies.support.common.Common;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TaskiClass {

    /**
     * Owner used for everything outside this class. getCurrentDB() is called again at each use
     * rather than cached, so a database that the caller switches is picked up. instance sends the
     * network requests, ctx feeds the connectivity check and showLongToast reports save failures.
     */
    private final MDB caller;

    public TaskiClass(MDB _caller) {
        caller = _caller;
    }


    /**
     * Loads missioni_schede_eseguito rows, using the most specific positive filter. The execution
     * id comes first, then id_missioni_scheda through MissioniSchedeRelazioni, then id_missione
     * alone, otherwise every row. The first two filters also require id_missione to match. Pass 0
     * or a negative value to skip a filter. MissioniList is optional and is only used to copy the
     * mission name and category. Rows are ordered by id_stato, then newest data_inizio first.
     */
    public java.util.List<MissioniSchedeEseguitoInfo> getSchedeEseguito(int id_missione, int id_missioni_scheda, int id_missioni_scheda_eseguito, List<MissioneInfo> MissioniList) {


        java.util.List<MissioniSchedeEseguitoInfo> lista = new java.util.ArrayList<MissioniSchedeEseguitoInfo>();

        List<String> TabelleNecessarie = Collections.singletonList("missioni_schede_eseguito");
        if (!Common.isTableExists(TabelleNecessarie, caller.getCurrentDB())) {
            return lista;
        }

        // MissioniSchedeRelazioni is required even when the chosen query does not join it, so a
        // database without it yields an empty list in every case.
        if (!Common.isTableExists(Collections.singletonList("MissioniSchedeRelazioni"), caller.getCurrentDB())) {
            return lista;
        }


        String SearchQuery = null;
        if (id_missioni_scheda_eseguito > 0) {
            SearchQuery = "select id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine from missioni_schede_eseguito where id_missione=" + id_missione + " and id=" + id_missioni_scheda_eseguito + " order by id_stato, data_inizio desc";
        } else {
            if (id_missioni_scheda > 0) {

                // The join condition constrains only r, but the where clause
                // id=r.id_missione_scheda_eseguito drops rows without a matching relation, so only
                // executions linked to this scheda come back. Example: with relations (10, 5) and
                // (11, 6), id_missioni_scheda 5 returns execution 10 only.
                SearchQuery = "select id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine " +
                        "from missioni_schede_eseguito " +
                        String.format("      LEFT JOIN MissioniSchedeRelazioni r on r.id_missione_scheda = %s\n", id_missioni_scheda) +

                        " where id_missione=" + id_missione +
                        " and id=r.id_missione_scheda_eseguito" +
                        " order by id_stato, data_inizio desc";

            } else {
                if (id_missione > 0) {
                    SearchQuery = "select id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine from missioni_schede_eseguito where id_missione=" + id_missione + " order by id_stato, data_inizio desc";
                } else {
                    SearchQuery = "select id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine from missioni_schede_eseguito order by id_stato, data_inizio desc";
                }
            }
        }
        Cursor cursor = caller.getCurrentDB().rawQuery(SearchQuery, null);
        if (cursor.moveToFirst()) {
            do {
                MissioniSchedeEseguitoInfo new_obj = new MissioniSchedeEseguitoInfo();

                // Columns are read by position, so these indexes must follow the select list of
                // whichever query above was chosen; all four variants share the same column order.
                new_obj.setID(cursor.getInt(0));
                new_obj.setIDMissione(cursor.getInt(1));
                new_obj.setData_inizio(cursor.getString(2));
                new_obj.setOperatori(cursor.getString(3));
                new_obj.setMezzi(cursor.getString(4));
                new_obj.setNum_attivita_esitate(cursor.getInt(5));
                new_obj.setPerc_completamento(cursor.getInt(7));
                // The stored km_ values are multiplied by 1000 before reaching the _m_ setters,
                // e.g. 2.5 becomes 2500.
                new_obj.set_m_eseguito_servizio(cursor.getFloat(8) * 1000);
                new_obj.set_m_eseguito_totali(cursor.getFloat(9) * 1000);
                new_obj.setStato(cursor.getInt(10));
                new_obj.setData_fine(cursor.getString(11));

                // Nome missione e descrizione categoria presi dalla lista missioni
                if (MissioniList != null) {
                    MissioneInfo MyMissione = null;
                    // Linear search for the first mission whose id_missione equals this row's;
                    // when none matches, the name and category stay unset on the result.
                    for (MissioneInfo temp : MissioniList
                    ) {
                        if (temp.getId_missione() == cursor.getInt(1)) {
                            MyMissione = temp;
                            break;
                        }
                    }
                    if (MyMissione != null) {
                        new_obj.setNomeMissione(MyMissione.getNome());
                        new_obj.setDescCategoriaMissione(MyMissione.getDescrizione_Categoria());
                    }
                }

                lista.add(new_obj);

            } while (cursor.moveToNext());
        }
        cursor.close();


        return lista;
    }


    /**
     * Sets id_stato_scheda_eseguito on one SchedeInfo row. Both ints are formatted straight into
     * the statement. The method returns quietly if the table is absent and only logs if the update
     * throws.
     */
    public void updateStatoSchede(int reference_id, int Nuovostato) {

        try {

            List<String> TabelleNecessarie = Collections.singletonList("SchedeInfo");
            if (!Common.isTableExists(TabelleNecessarie, caller.getCurrentDB())) {
                return;
            }

            String sql = String.format("update SchedeInfo SET id_stato_scheda_eseguito=%s where id=%s", Nuovostato, reference_id);
            caller.getCurrentDB().execSQL(sql);

        } catch (Exception Err) {

            Timber.tag("TASKICLASS").d("ERRORE UPDATE STATO SCHEDA ESEGUITO");

        }


    }


    /**
     * Inserts one execution row with the id, mission, scheda and state taken from new_obj.
     * data_inizio is the current time. Only the first operator and the first mezzo are stored, as
     * an empty string when the list is empty. Every counter and km value starts at 0, and
     * data_fine is written as an empty string, not NULL. Failures are logged, not thrown.
     */
    public void addNewSchedeEseguito(MissioniSchedeEseguitoInfo new_obj) {

        try {
            String sql = "INSERT INTO missioni_schede_eseguito(id, id_missione, data_inizio, operatori, mezzi, num_attivita_esitate, num_tronchi_esitati, perc_completamento, id_missioni_schede, km_eseguito_servizio, km_eseguito_totale, id_stato, data_fine) VALUES ";
            sql += String.format("(%s,%s,'%s','%s','%s',%s,%s,%s,%s,%s,%s,%s,'%s')",
                    new_obj.getID(),
                    new_obj.getIDMissione(),
                    Common.Date_ToJsonFormat(new Date(), true),
                    (new_obj.get_Operatori().isEmpty() ? "" : new_obj.get_Operatori().get(0)),
                    (new_obj.get_Mezzi().isEmpty() ? "" : new_obj.get_Mezzi().get(0)),
                    0,
                    0,
                    0,
                    new_obj.getIDMissioneScheda(),
                    0,
                    0,
                    new_obj.getStato(),
                    ""
            );

            caller.getCurrentDB().execSQL(sql);

        } catch (Exception Err) {

            Timber.tag("TASKICLASS").d("ERRORE INSERT SCHEDA ESEGUITO");

        }

    }


    /**
     * Stores the execution–scheda link only if that exact pair is absent. The one-row derived
     * table new is left-joined to MissioniSchedeRelazioni and kept only where no match exists, so
     * calling twice with (10, 5) leaves a single row.
     */
    public void addNewMissioniSchedeRelazioni(int ID_schedaEseguito, int id_MissioniScheda) {
        try {

            String sql = "INSERT INTO MissioniSchedeRelazioni(id_missione_scheda_eseguito, id_missione_scheda) ";

            sql += "Select new.id_missione_scheda_eseguito, new.id_missione_scheda ";
            sql += String.format("from ( select %s as id_missione_scheda_eseguito, %s as id_missione_scheda ) new ", ID_schedaEseguito, id_MissioniScheda);
            sql += "LEFT JOIN MissioniSchedeRelazioni on new.id_missione_scheda_eseguito=MissioniSchedeRelazioni.id_missione_scheda_eseguito and new.id_missione_scheda=MissioniSchedeRelazioni.id_missione_scheda ";
            sql += "where MissioniSchedeRelazioni.id_missione_scheda_eseguito is null";
            caller.getCurrentDB().execSQL(sql);

        } catch (Exception Err) {

            Timber.tag("TASKICLASS").d("ERRORE INSERT SCHEDA ESEGUITO RELAZIONI");

        }
    }


    /**
     * Updates the state and completion percentage of one execution. Then, only where
     * missioni_schede_eseguito has a data_fine column, it writes the end date through
     * Common.GetNULL_str_SQL. The double goes through %s, so 87.5 is written as 87.5. Returns
     * quietly when the table is missing and logs on failure.
     */
    public void updateStatoSchedeEseguito(int IDSchedaESeguito, int Stato, double perc_completamento, String DataFineEsecuzione) {

        try {

            List<String> TabelleNecessarie = Collections.singletonList("missioni_schede_eseguito");
            if (!Common.isTableExists(TabelleNecessarie, caller.getCurrentDB())) {
                return;
            }

            String sql = "";
            sql = " UPDATE missioni_schede_eseguito SET id_stato=%s, perc_completamento=%s WHERE  id=%s ";
            sql = String.format(sql, Stato, perc_completamento, IDSchedaESeguito);
            caller.getCurrentDB().execSQL(sql);


            // The column check lets the method run on schemas without data_fine. The first UPDATE
            // has already been applied by this point, so a failure here would leave state and
            // percentage changed but the end date unset.
            if (Common.isColumnExists("missioni_schede_eseguito", "data_fine", caller.getCurrentDB())) {

                sql = " UPDATE missioni_schede_eseguito SET data_fine=%s WHERE id=%s ";
                sql = String.format(sql, Common.GetNULL_str_SQL(DataFineEsecuzione), IDSchedaESeguito);
                caller.getCurrentDB().execSQL(sql);

            }


        } catch (Exception Err) {

            Timber.tag("TASKICLASS").d("ERRORE UPDATE SCHEDA ESEGUITO");

        }


    }


    /**
     * Reads every row of missioni_schede_risorse without a table check. getMissioniList calls it
     * only after confirming that the table exists, and it loads the list once for all rows.
     */
    public List<missioni_schede_risorse> getListaRisorseCondivise(){

        List<missioni_schede_risorse> ListaRisorseCondivise = new ArrayList<>();

        String SearchQuery = "select id, id_missioni_scheda, id_mezzo, id_operatore from missioni_schede_risorse";

        Cursor cursor = caller.getCurrentDB().rawQuery(SearchQuery, null);
        if (cursor.moveToFirst()) {
            do {

                missioni_schede_risorse obj = new missioni_schede_risorse();
                obj.setId( cursor.getInt(0) );
                obj.setIdMissioneScheda( cursor.getInt(1) );
                obj.setIdMezzo( cursor.getInt(2) );
                obj.setIdOperatore( cursor.getInt(3) );
                ListaRisorseCondivise.add(obj);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return  ListaRisorseCondivise;

    }



    /**
     * Builds the schede list for one operator and mezzo. An inner query picks the SchedeInfo ids
     * visible to them, and the outer query left-joins those schede onto every MissioneInfo row. It
     * aggregates objectives, activities and outcomes of id_schedaEseguito, and each result row
     * becomes a MissioneInfo with shared resources attached. A mission with no visible scheda
     * still appears once, with a NULL scheda id. Returns an empty list if any of the ten listed
     * tables is missing.
     */
    public List<MissioneInfo> getMissioniList(int id_operatore, int id_mezzo, int id_schedaEseguito) {
        // Whether the optional shared-resources table exists decides two things: whether an extra
        // branch is added to the visibility filter, and whether getListaRisorseCondivise is read
        // later.
        boolean Risorse_Condivise = Common.isTableExists(Collections.singletonList("missioni_schede_risorse"), caller.getCurrentDB());

        // First visibility rule: schede with neither an operator nor a mezzo assigned, whether
        // NULL or empty text, are visible to everyone.
        String SearchQuery = "select id, condiviso, data, id_mezzo, id_operatore, materiali, note, id_stato_scheda_eseguito, id_missione_scheda_eseguito, id_missione, id_missioni_tipi_turni, id_tipo_scheda, num_allegati from SchedeInfo where id in (" +
                "  select SchedeInfo.id from SchedeInfo " +
                " where ( ( SchedeInfo.id_operatore is null or SchedeInfo.id_operatore='') and ( SchedeInfo.id_mezzo is null or SchedeInfo.id_mezzo='') ) ";

        // The operator match uses LIKE on the stored id_operatore text, which the loop below
        // splits on ':' as a list of ids; the pattern itself comes from
        // Common.GetNULL_str_SQL_Like. This branch is added whatever the value of id_operatore.
        SearchQuery += String.format(" or ( SchedeInfo.id_operatore like %s ) ", Common.GetNULL_str_SQL_Like(String.valueOf(id_operatore)));

        // The mezzo rule is added only for a positive id_mezzo, so a caller without a vehicle sees
        // only unassigned schede and those matched by operator.
        if (id_mezzo > 0) {
            SearchQuery += String.format(" or ( SchedeInfo.id_mezzo like %s ) ", Common.GetNULL_str_SQL_Like(String.valueOf(id_mezzo)));
        }
        // A scheda is also visible when missioni_schede_risorse lists it for this operator, or for
        // this mezzo when positive. These branches compare exact ids, not LIKE patterns.
        if (Risorse_Condivise) {
            SearchQuery += "or SchedeInfo.id in ( select id_missioni_scheda from missioni_schede_risorse ";
            SearchQuery += String.format(" where ( missioni_schede_risorse.id_operatore=%s ) ", id_operatore);
            if (id_mezzo > 0) {
                SearchQuery += String.format(" or ( missioni_schede_risorse.id_mezzo=%s ) ", id_mezzo);
            }
            SearchQuery += " ) ";
        }
        SearchQuery += " ) ";


        // The inner filter becomes the derived table t, and its closing parenthesis and alias are
        // appended on the next statement, so this order of concatenation is required. Columns are
        // read by index in the loop below, from 0 (t.id) up to 33 (t.num_allegati), so inserting a
        // column shifts every later index. almeno_una_scheda turns the existence of any execution
        // row for the mission into a 0/1 flag.
        SearchQuery = "SELECT t.id, " +
                "m.id as id_missione, " +
                "t.data, " +
                "tt.descrizione as DescTurno, " +
                "t.id_mezzo, " +
                "t.id_operatore, " +
                "m.num_attivita, " +
                "m.nome, " +
                "NULL as \"descrizione_turno\", " +
                "NULL as \"colore_turno\", " +
                "count(t.id) as \"numero_obiettivi\", " +
                "m.num_obiettivi, " +
                "m.perc_completamento, " +
                "COUNT(es.id_tipo_esito) as \"fatte\", " +
                "m.pianificata, " +
                "m.id, " +
                "COUNT(r.id) as \"numero_attivita\", " +
                "ct.Descrizione as Desc_Categoria, " +
                "o.valori_rapidi, " +
                "m.comuni, " +
                "m.materiali, " +
                "m.id_missioni_tipi, " +
                "m.id_ente_rendicontazione, " +
                "t.materiali, " +
                "t.note, " +
                "m.lunghezza, " +
                "t.id_stato_scheda_eseguito, " +
                "ts.priorita, " +
                "ts.descrizione, " +
                "t.id_missione_scheda_eseguito, " +

                "case " +
                "when almeno_una_scheda.id_missione is null then 0 " +
                "else 1 " +
                "end as almeno_una_scheda_eseguito, " +

                "t.condiviso, " +
                "ct.mezzo_obbligatorio, " +
                "t.num_allegati " +
                "FROM MissioneInfo m " +
                "      LEFT JOIN ( " + SearchQuery;

        // The LEFT JOINs keep missions without a scheda, objectives or outcomes. Grouping by t.id,
        // or by m.id when t.id is NULL, gives one row per visible scheda plus one row per mission
        // without one. The COUNT columns then aggregate over that group's
        // objective–activity–outcome rows.
        SearchQuery += " ) t on m.id = t.id_missione " +
                "      LEFT JOIN ObiettiviInfo o on o.id_missione = m.id " +
                "      LEFT JOIN AttivitaInfo r on o.id = r.id_obiettivo " +
                "      LEFT JOIN EsitazioniInfo es on es.id_attivita = r.id " +

                "      LEFT JOIN CategorieInfo ct on ct.id = m.id_missioni_categorie " +
                "      LEFT JOIN TipiTurniInfo tt on tt.id = t.id_missioni_tipi_turni " +
                "       LEFT JOIN TipiSchede ts on ts.id = t.id_tipo_scheda " +
                "       LEFT join ( select id_missione from missioni_schede_eseguito group by id_missione ) almeno_una_scheda on almeno_una_scheda.id_missione = m.id " +
                " \n" +
                "       GROUP BY case WHEN t.id is null then m.id else t.id end \n" +
                "      ORDER BY t.data";

        // Every occurrence of the text EsitazioniInfo in the query is replaced by the
        // latest-outcome subquery, so only outcomes of this execution are joined. With
        // id_schedaEseguito of 0 or less, the subquery returns no rows and fatte counts 0. Any new
        // query text containing that name would be replaced too.
        SearchQuery = SearchQuery.replace("EsitazioniInfo", String.format("( %s )", Get_Esitazioni_Query(id_schedaEseguito)));

        List<MissioneInfo> schedaList = new ArrayList<>();

        List<String> Tabelle = new ArrayList<String>();
        Tabelle.add("ObiettiviInfo");
        Tabelle.add("TipiSchede");
        Tabelle.add("EsitazioniInfo");
        Tabelle.add("TipiTurniInfo");
        Tabelle.add("MissioneInfo");
        Tabelle.add("SchedeInfo");
        Tabelle.add("AttivitaInfo");
        Tabelle.add("CategorieInfo");
        Tabelle.add("missioni_schede_eseguito");
        Tabelle.add("MissioniSchedeRelazioni");

        // The tables are checked only after the SQL text is built. Building the text does not
        // touch the database, so nothing runs against an incomplete schema.
        if (!Common.isTableExists(Tabelle, caller.getCurrentDB())){
            return new ArrayList<MissioneInfo>();
        }


        // The shared resources are loaded once before the loop and filtered per row, instead of
        // querying once per scheda.
        List<missioni_schede_risorse> ListaRisorse = new ArrayList<>();
        if (Risorse_Condivise){
            ListaRisorse = getListaRisorseCondivise();
        }

        Cursor cursor = caller.getCurrentDB().rawQuery(SearchQuery, null);
        if (cursor.moveToFirst()) {
            do {


                Missioni_Attivita_Obiettivi mia = new Missioni_Attivita_Obiettivi();
                // Column 0 is t.id from SchedeInfo, which is NULL for the row of a mission without
                // a visible scheda.
                mia.Set_id_Tabella_Missioni_Schede(cursor.getInt(0));

                if ((cursor.getString(3) != null) && (!cursor.getString(3).isEmpty())) {
                    mia.setTipo_Turno(cursor.getString(3));
                }

                // Column 4 holds the mezzo ids separated by ':', so "3:7" becomes ["3", "7"]. A
                // NULL or empty value leaves mezziS as it was. Column 5 is handled the same way
                // for operators.
                if (!(cursor.getString(4) == null) && !(cursor.getString(4).isEmpty())) {
                    List mezziList = Arrays.asList(cursor.getString(4).split(":"));
                    mia.mezziS =  mezziList;
                }

                if (!(cursor.getString(5) == null) && !(cursor.getString(5).isEmpty())) {
                    List operatoriList = Arrays.asList(cursor.getString(5).split(":"));
                    mia.operatoriS = operatoriList;
                }

                mia.nome = cursor.getString(7);
                mia.fatte = cursor.getInt(13);
                mia.pianificata = cursor.getInt(14);
                mia.Set_id_Tabella_Missioni(cursor.getInt(15));
                // numero_attivita comes from m.num_attivita (column 6), not from the COUNT in
                // column 16.
                mia.numero_attivita = cursor.getInt(6);
                mia.descrizione_categoria = cursor.getString(17);
                mia.valori_rapidi = cursor.getString(18);

                // The mission-level comuni and materiali (columns 19 and 20) are taken first;
                // materiali is replaced below when the row carries a scheda.
                String newComuni = cursor.getString(19);
                String newMateriali = cursor.getString(20);

                mia.id_missioni_tipi = cursor.getInt(21);

                mia.id_ente_rendicontazione = cursor.getInt(22);


                // Se c'è una scheda si usano i materiali della scheda
                if (cursor.getInt(0) > 0){
                    // The scheda's materiali (column 23) override the mission's whenever the
                    // scheda id is positive, even when the scheda value is NULL or empty.
                    newMateriali = cursor.getString(23);
                }

                String newNote = cursor.getString(24);
                float newLunghezza = cursor.getFloat(25);
                // Negative state values clamp to 0: Math.max(-1, 0) is 0, while 3 stays 3. The
                // same clamp is applied to the recovery execution id (column 29) and to the
                // execution flag (column 30).
                int newStato = Math.max(cursor.getInt(26), 0);
                // Priority defaults to 1 and is replaced only by a positive ts.priorita, so 0,
                // negative values and schede without a type all rank as 1.
                int newTipoSchedaPriorita = 1;
                if (cursor.getInt(27) > 0){
                    newTipoSchedaPriorita = cursor.getInt(27);
                }
                String newTipoSchedaDescrizione = cursor.getString(28);
                int newIDSchedaEseguitoRecupero = Math.max(cursor.getInt(29), 0);
                // Column 31 is t.condiviso, 32 is the category's mezzo_obbligatorio and 33 is
                // t.num_allegati. Column 30, the almeno_una_scheda_eseguito flag, is read further
                // down.
                int newCondivisoTrovato = cursor.getInt(31);
                int newMezzoObbligatorio = cursor.getInt(32);
                int newNumAllegati = cursor.getInt(33);

                // This runs one extra COUNT query per row. When ObiettiviInfo holds objectives for
                // this mission, their count replaces m.num_obiettivi and completion is reset to 0;
                // otherwise columns 11 and 12 are used. Example: 4 local objectives give
                // numero_obiettivi 4 and percentuale 0.
                int OffLineObiettivi = getOffLineCount(mia);


                if (OffLineObiettivi > 0 ){

                    mia.numero_obiettivi = OffLineObiettivi;
                    mia.percentuale_completamento = 0;

                }else{
                    mia.numero_obiettivi = cursor.getInt(11);
                    mia.percentuale_completamento = cursor.getInt(12);
                }


                // A NULL or empty t.data falls back to the current time. This happens only in
                // Java; the ORDER BY t.data above still sees the NULL.
                if ((cursor.getString(2) == null) || (cursor.getString(2).isEmpty())) {
                    mia.data = new Date();
                } else {
                    mia.data = Common.DateFromJsonDate(cursor.getString(2));
                }


                MissioneInfo newMissioni = new MissioneInfo(mia);
                // Stream filtering is used from API 24 (N) onwards. On older devices both shared
                // lists are set empty, so shared mezzi and operators are not attached there.
                // Resources are matched by comparing the MissioneInfo id, unboxed with intValue,
                // with their scheda id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    newMissioni.setMezziCondivisi(ListaRisorse.stream().filter(
                            x -> x.getIdMissioneScheda() == newMissioni.getId().intValue()
                                    && x.getIdMezzo() != null).map(x -> x.getIdMezzo())
                            .collect(Collectors.toList()));
                    newMissioni.setOperatoriCondivisi(ListaRisorse.stream().filter(
                            x -> x.getIdMissioneScheda() == newMissioni.getId().intValue()
                                    && x.getIdOperatore() != null).map(x -> x.getIdOperatore())
                            .collect(Collectors.toList()));
                }
                else{
                    newMissioni.setMezziCondivisi(new ArrayList<Integer>());
                    newMissioni.setOperatoriCondivisi(new ArrayList<Integer>());

                }

                newMissioni.setCondiviso( newCondivisoTrovato);
                newMissioni.setComuni( newComuni);
                newMissioni.setMateriali( newMateriali);
                newMissioni.setNote( newNote);
                newMissioni.setLunghezza( newLunghezza);
                newMissioni.setStato( newStato);
                newMissioni.setTipoSchedaPriorita(newTipoSchedaPriorita);
                newMissioni.setTipoSchedaDescrizione(newTipoSchedaDescrizione);


                newMissioni.setId_schedaEseguitoRecupero( newIDSchedaEseguitoRecupero);


                // Column 30 is 1 when missioni_schede_eseguito has at least one row for the
                // mission, otherwise 0.
                newMissioni.set_Num_schedaEseguito(Math.max(cursor.getInt(30), 0));

                newMissioni.setMezzoObbligatorio( newMezzoObbligatorio);
                newMissioni.set_NumAllegati( newNumAllegati);



                schedaList.add(newMissioni);


            } while (cursor.moveToNext());
        }
        cursor.close();

        return schedaList;
    }



    /**
     * Counts the ObiettiviInfo rows for the mission id held in mia. Returns 0 when the database is
     * null or closed, or when the table is missing. getMissioniList calls it once per result row.
     */
    private int getOffLineCount(Missioni_Attivita_Obiettivi mia) {
        int ReturnCount = 0;

        if ((caller.getCurrentDB() == null)
                || (!caller.getCurrentDB().isOpen())) {
            return ReturnCount;
        }

        List<String> Tabelle = new ArrayList<>();
        Tabelle.add("ObiettiviInfo");

        if (!Common.isTableExists(Tabelle, caller.getCurrentDB())) {

            return ReturnCount;
        }


        String ReturnCount_SQL = "SELECT count(*) FROM ObiettiviInfo where id_missione= " + mia.Get_id_Tabella_Missioni();
        Cursor o_cursoreObiettivi = caller.getCurrentDB().rawQuery(ReturnCount_SQL, null);
        // COUNT(*) always returns exactly one row, so moveToFirst needs no check before getInt.
        o_cursoreObiettivi.moveToFirst();
        ReturnCount = o_cursoreObiettivi.getInt(0);

        o_cursoreObiettivi.close();

        return ReturnCount;
    }


    /**
     * Lists one row per distinct t.via of the mission. Each row carries the objective type,
     * counts, and how many activities have a latest outcome for the mission's execution, ordered
     * by sequenza_passaggio. When showAll is false, groups whose rows are all closed are dropped.
     * Returns an empty list if the database is closed or any of the four tables is missing.
     */
    public List<ObiettiviInfo> getObiettiviByVia(MissioneInfo Missioni, boolean showAll) {

        List<ObiettiviInfo> myObiettivi = new ArrayList<>();

        List<String> Tabelle = new ArrayList<>();
        Tabelle.add("ObiettiviInfo");
        Tabelle.add("TipiObiettiviInfo");
        Tabelle.add("AttivitaInfo");
        Tabelle.add("EsitazioniInfo");
        if (!(caller.getCurrentDB().isOpen()) || !(Common.isTableExists(Tabelle, caller.getCurrentDB()))) {

            return myObiettivi;
        }

        String query = "SELECT t.id, t.id_missione," +
                "t.id_tipo_obiettivo," +
                "t.descrizione," +
                "t.sequenza_passaggio," +
                "t.comune," +
                "t.via," +
                "t.civico," +
                "t.data_inizio, " +
                "t.geometry, " +
                "o.descrizione as \"descrizione_tipo_obiettivo\", " +
                "o.immagine, " +
                "o.colore, " +
                "count(t.id) as \"numero_utenze\", " +
                "count(t.data_inizio) as \"stats\" , " +
                "COUNT(es.id_tipo_esito) as \"fatte\", " +
                "t.note, " +
                "t.note_utente, " +
                "t.valori_rapidi, " +
                "t.data_eliminazione " +
                "FROM  main.ObiettiviInfo t\n" +
                "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                "      LEFT JOIN AttivitaInfo r on t.id = r.id_obiettivo\n" +
                "      LEFT JOIN EsitazioniInfo es on es.id_attivita = r.id \n" +
                "      LEFT JOIN TipiEsitiInfo te on te.id = es.id_tipo_esito\n" +
                "      WHERE t.id_missione = %s\n" +
                "      GROUP BY t.via ";

        if (!showAll){
            // A row without an outcome has te.chiuso NULL and counts as open, so a group is kept
            // when it holds at least one open or outcome-less row. Example: three rows, two with
            // chiuso = 1 and one without an outcome, sum to 1 and the group stays.
            query += " having SUM(CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) > 0";
        }

        query += " order by t.sequenza_passaggio ";

        // The subquery arrives already formatted and contains no % sign, so the String.format that
        // follows still sees a single %s, the mission id.
        query = query.replace("EsitazioniInfo", String.format("( %s )", Get_Esitazioni_Query(Missioni.getId_schedaEseguito()) ) );
        query = String.format(query, Missioni.getId_missione());

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                // The flags given to the ObiettiviInfo constructor differ by reader: (true, false)
                // here, (true, true) for the tronchi readers and (false, false) for the
                // per-objective readers. Each pairing goes with its own select list.
                ObiettiviInfo obiettivo = new ObiettiviInfo(cursor, true, false);
                myObiettivi.add(obiettivo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return myObiettivi;
    }

    /**
     * Groups the mission's objectives by comune and via, summing lunghezza and counting distinct
     * objectives. Outcomes are joined directly on the objective id (es.id_attivita = t.id), not
     * through AttivitaInfo. They are limited to the mission's execution in the join condition
     * rather than through Get_Esitazioni_Query, so every matching outcome row of that execution is
     * counted. The constant 0 column stands in for id_tipo_esito.
     */
    public List<ObiettiviInfo> getTronchibyVia(MissioneInfo Missioni, boolean showAll) {

        List<ObiettiviInfo> myObiettivi = new ArrayList<>();

        List<String> Tabelle = new ArrayList<>();
        Tabelle.add("ObiettiviInfo");
        Tabelle.add("EsitazioniInfo");
        if (!(caller.getCurrentDB().isOpen()) || !(Common.isTableExists(Tabelle, caller.getCurrentDB()))) {

            return myObiettivi;
        }


        String query = "SELECT t.id, t.id_missione," +
                "t.id_tipo_obiettivo," +
                "t.descrizione," +
                "t.sequenza_passaggio," +
                "t.comune," +
                "t.via," +
                "t.civico," +
                "t.data_inizio, " +
                "t.geometry, " +
                "count(es.id_attivita) as \"fatte\", " +
                "t.note, " +
                "t.note_utente, " +
                "t.valori_rapidi, " +
                "t.data_eliminazione, " +
                "sum(t.lunghezza), " +
                "count(DISTINCT t.id), " +
                "0 as id_tipo_esito, t.id_tipo_attivita " +
                "FROM main.ObiettiviInfo t\n" +
                "      LEFT JOIN EsitazioniInfo es on es.id_attivita = t.id and es.id_missioni_scheda_eseguito = %s\n" +
                "      LEFT JOIN TipiEsitiInfo te on te.id = es.id_tipo_esito\n" +
                "      WHERE t.id_missione = %s\n" +
                "      group by t.comune,t.via ";

        if (!showAll){
            query += " having SUM(CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) > 0 ";
        }

        // A NULL comune or via sorts as 'zzzzzz', placing it after most names; comuni A, NULL and
        // B come out as A, B, NULL.
        query += "order by case when t.comune is null then 'zzzzzz' else t.comune end,case when t.via is null then 'zzzzzz' else t.via end";

        // The placeholders are filled by position: first the execution id used in the join, then
        // the mission id used in WHERE.
        query = String.format(query, Missioni.getId_schedaEseguito(), Missioni.getId_missione());

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                ObiettiviInfo Obiettivo = new ObiettiviInfo(cursor, true, true);
                myObiettivi.add(Obiettivo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return myObiettivi;
    }

    /**
     * Returns one row per objective of the mission and matching outcome, or a single row for an
     * objective with none. fatte is 1 when an outcome of the mission's execution exists and 0
     * otherwise, and id_tipo_esito is NULL when there is none. Unlike the grouped readers, this
     * query has no ORDER BY and no GROUP BY.
     */
    public List<ObiettiviInfo> getTronchi(MissioneInfo Missioni, boolean showAll) {

        List<ObiettiviInfo> myObiettivi = new ArrayList<>();

        List<String> Tabelle = new ArrayList<>();
        Tabelle.add("ObiettiviInfo");
        Tabelle.add("EsitazioniInfo");
        if (!(caller.getCurrentDB().isOpen()) || !(Common.isTableExists(Tabelle, caller.getCurrentDB()))) {

            return myObiettivi;
        }


        String query = "SELECT t.id, t.id_missione," +
                "t.id_tipo_obiettivo," +
                "t.descrizione," +
                "t.sequenza_passaggio," +
                "t.comune," +
                "t.via," +
                "t.civico," +
                "t.data_inizio, " +
                "t.geometry, " +
                "case when es.id is not null then 1 else 0 end as \"fatte\", " +
                "t.note, " +
                "t.note_utente, " +
                "t.valori_rapidi, " +
                "t.data_eliminazione, " +
                "t.lunghezza, " +
                "0, " +
                "es.id_tipo_esito, t.id_tipo_attivita " +
                "FROM main.ObiettiviInfo t\n" +
                "      LEFT JOIN EsitazioniInfo es on es.id_attivita = t.id and es.id_missioni_scheda_eseguito = %s\n" +
                "      LEFT JOIN TipiEsitiInfo te on te.id = es.id_tipo_esito\n" +
                "      WHERE t.id_missione = %s ";

        if (!showAll){
            // The condition is appended to WHERE as a bare expression. The CASE yields 0 for a
            // closed outcome and 1 otherwise, so objectives without any outcome are still shown.
            query += " and (CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) ";
        }

        query = String.format(query, Missioni.getId_schedaEseguito(), Missioni.getId_missione());

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                ObiettiviInfo Obiettivo = new ObiettiviInfo(cursor, true, true);
                myObiettivi.add(Obiettivo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return myObiettivi;
    }

    /**
     * Uses the same column layout as getObiettiviByVia but groups per objective (t.id), so the
     * counts are per objective. With showAll false, it hides objectives whose joined activities
     * all have closed latest outcomes.
     */
    public List<ObiettiviInfo> getObiettiviByUser(MissioneInfo Missioni, boolean showAll) {

        List<ObiettiviInfo> myObiettivi = new ArrayList<>();

        List<String> Tabelle = new ArrayList<>();
        Tabelle.add("ObiettiviInfo");
        Tabelle.add("TipiObiettiviInfo");
        Tabelle.add("AttivitaInfo");
        Tabelle.add("EsitazioniInfo");
        if (!(caller.getCurrentDB().isOpen()) || !(Common.isTableExists(Tabelle, caller.getCurrentDB()))) {

            return myObiettivi;
        }

        String query = "SELECT t.id, t.id_missione," +
                "t.id_tipo_obiettivo," +
                "t.descrizione," +
                "t.sequenza_passaggio," +
                "t.comune," +
                "t.via," +
                "t.civico," +
                "t.data_inizio, " +
                "t.geometry, " +
                "o.descrizione as \"descrizione_tipo_obiettivo\", " +
                "o.immagine, " +
                "o.colore, " +
                "count(t.id) as \"numero_attivita\", " +
                "count(t.data_inizio) as \"stats\" , " +
                "COUNT(es.id_tipo_esito) as \"fatte\", " +
                "t.note, " +
                "t.note_utente, " +
                "t.valori_rapidi, " +
                "t.data_eliminazione " +
                "FROM ObiettiviInfo t\n" +
                "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                "      LEFT JOIN AttivitaInfo a on a.id_obiettivo = t.id\n" +
                "      LEFT JOIN EsitazioniInfo es on es.id_attivita = a.id \n" +
                "      LEFT JOIN TipiEsitiInfo te on te.id = es.id_tipo_esito\n" +
                "      WHERE t.id_missione = %s\n" +
                "      GROUP BY t.id ";

        if (!showAll){
            query += " having SUM(CASE WHEN te.chiuso = 1 THEN 0 ELSE 1 END) > 0 ";
        }

        query += " order by t.sequenza_passaggio ";

        query = query.replace("EsitazioniInfo", String.format("( %s )", Get_Esitazioni_Query(Missioni.getId_schedaEseguito()) ) );
        query = String.format(query, Missioni.getId_missione());

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                ObiettiviInfo obiettivo = new ObiettiviInfo(cursor, false, false);
                myObiettivi.add(obiettivo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return myObiettivi;
    }

    /**
     * Counts the mission's activities that belong to objectives with a lower sequenza_passaggio
     * than Obiettivo's, that are not deleted and that have no outcome type. It reads the raw
     * EsitazioniInfo table, so an outcome from any execution counts as done, and the result is the
     * number of cursor rows. Example: for an objective at sequence 5, two outcome-less activities
     * at sequences 2 and 3 give 2.
     */
    public int getAttivitaPrecedentiNonEsistenti(MissioneInfo Missioni, ObiettiviInfo Obiettivo) {

        int count = 0;

        String query = "SELECT * FROM AttivitaInfo t" +
                " inner join ObiettiviInfo o on o.id = t.id_obiettivo and o.id_missione=%s" +
                " LEFT JOIN EsitazioniInfo es on es.id_attivita = t.id" +
                " LEFT JOIN TipiEsitiInfo TEI on es.id_tipo_esito = TEI.id" +
                " where es.id_tipo_esito is null and t.data_eliminazione is null and sequenza_passaggio<>0 and o.sequenza_passaggio<%s \n";

        query = String.format(query, Missioni.getId_missione(), Obiettivo.getSequenza_passaggio());


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        count = cursor.getCount();
        cursor.close();

        return count;

    }

    /**
     * Lists the extra activity types allowed for the selected mission's category. The category is
     * matched by its description text, not its id, through missioni_categorie_tipi_attivita. Each
     * row becomes an AttivitaInfo tied to ObiettivoSelected, and no table check is made.
     */
    public List<AttivitaInfo> getPossibleAttivitaList(ObiettiviInfo ObiettivoSelected, MissioneInfo missioniSelected) {

        String query = "SELECT TipiAttivitaInfo.id, TipiAttivitaInfo.descrizione, TipiAttivitaInfo.immagine, TipiAttivitaInfo.colore FROM TipiAttivitaInfo" +
                " inner join missioni_categorie_tipi_attivita on missioni_categorie_tipi_attivita.id_tipo_attivita_extra = TipiAttivitaInfo.id " +
                String.format("inner join CategorieInfo on CategorieInfo.id = missioni_categorie_tipi_attivita.id_missioni_categorie and CategorieInfo.descrizione=%s",
                        Common.GetNULL_str_SQL(missioniSelected.getDescrizione_Categoria()));


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        List<AttivitaInfo> attivitaList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                AttivitaInfo attivita = new AttivitaInfo(cursor, true, ObiettivoSelected);
                attivitaList.add(attivita);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return attivitaList;
    }

    /**
     * Looks up one activity type by id. Returns null when nothing matches and the last row when
     * several do. A null argument is concatenated as the text null, which matches no row.
     */
    public AttivitaInfo getAttivita(Integer id_tipo_ultima_attivita) {

        String query = "SELECT TipiAttivitaInfo.id, TipiAttivitaInfo.descrizione, TipiAttivitaInfo.immagine, TipiAttivitaInfo.colore FROM TipiAttivitaInfo" +
                " where TipiAttivitaInfo.id = " + id_tipo_ultima_attivita;


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        AttivitaInfo Attivita = null;
        if (cursor.moveToFirst()) {
            do {
                Attivita = new AttivitaInfo(cursor, true, null);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return Attivita;
    }


    /**
     * Returns SQL text, not a result, that other queries use in place of the EsitazioniInfo table.
     * For a positive execution id, it keeps per id_attivita only the row with the highest id for
     * that execution: outcomes 41 and 57 of activity 9 leave only 57. With 0 or less, the where
     * 1=2 form keeps the same three columns but no rows, so every activity looks outcome-less.
     */
    public String Get_Esitazioni_Query (int id_MissioneSchedaEseguito){
        String ResultQuery ;
        if (id_MissioneSchedaEseguito> 0){
            ResultQuery = "select id_attivita, id_tipo_esito, id_tipo_segnalazione from EsitazioniInfo where id in ( select max(id) from EsitazioniInfo where id_missioni_scheda_eseguito=%s group by id_attivita )";
            ResultQuery = String.format(ResultQuery, id_MissioneSchedaEseguito);
        }
        else{
            ResultQuery = "select id_attivita, id_tipo_esito, id_tipo_segnalazione from EsitazioniInfo where 1=2";
        }
        return ResultQuery;
    }


    /**
     * Loads every activity of the given objectives with its type, its latest outcome for the
     * execution, the outcome and segnalazione descriptions, and a modificabile flag. Returns an
     * empty list if the database is closed or any of the six tables is missing.
     */
    public List<AttivitaInfo> getAttivitaList(List<ObiettiviInfo> MyObiettivi, int id_missione_scheda_eseguito) {

        List<AttivitaInfo> attivitaList = new ArrayList<>();


        List<String> Tabelle = new ArrayList<>();
        Tabelle.add("AttivitaInfo");
        Tabelle.add("EsitazioniInfo");
        Tabelle.add("TipiAttivitaInfo");
        Tabelle.add("TipiEsitiInfo");
        Tabelle.add("TipiEsitiWf");
        Tabelle.add("TipiSegnalazioniInfo");
        if (!(caller.getCurrentDB().isOpen()) || !(Common.isTableExists(Tabelle, caller.getCurrentDB()))) {

            return attivitaList;
        }





        // Builds the comma-separated objective id list for the IN clause: ids 4, 9 and 12 give "4,
        // 9, 12". The separator is skipped after the last element.
        StringBuilder AttivitaString = new StringBuilder();
        for (int count = 0; count < MyObiettivi.size(); count++){
            AttivitaString.append(MyObiettivi.get(count).getId());
            if (!(count + 1 == MyObiettivi.size())){
                AttivitaString.append(", ");
            }
        }



        // modificabile is the text 'true' when TipiEsitiWf has at least one transition starting
        // from the current outcome type. The grouped subquery returns each starting type once, so
        // activities are not repeated once per transition.
        String query = "SELECT t.id, t.id_obiettivo, t.descrizione, t.id_tipo_attivita, " +
                "a.descrizione, " +
                "a.immagine, " +
                "a.colore, " +
                "es.id_tipo_esito as id_tipo_ultimo_esito, " +
                "TEI.descrizione, " +
                "t.codice_1, " +
                "t.codice_2, " +
                "TEI.colore, " +
                "es.id_tipo_segnalazione as id_tipo_ultima_segnalazione, " +
                "TS.descrizione, " +
                "t.chiave_riferimento, " +
                "case when TipiEsitiWf.id_tipo_esito_partenza  IS NULL then 'false' else 'true' end as modificabile, " +
                "t.note, " +
                "t.da_riprogrammazione, " +
                "t.dati_aggiuntivi, " +
                "t.data_eliminazione, " +
                "t.valori_rapidi, " +
                "t.num_allegati  " +
                "FROM AttivitaInfo t\n" +
                "      LEFT JOIN ( %s ) es on es.id_attivita = t.id \n" +
                "      LEFT JOIN TipiAttivitaInfo a on a.id = t.id_tipo_attivita\n" +
                "      LEFT JOIN TipiEsitiInfo TEI on es.id_tipo_esito = TEI.id\n" +
                "      LEFT JOIN ( select id_tipo_esito_partenza from TipiEsitiWf group by id_tipo_esito_partenza ) TipiEsitiWf on TipiEsitiWf.id_tipo_esito_partenza = TEI.id\n" +
                "      LEFT JOIN TipiSegnalazioniInfo TS on es.id_tipo_segnalazione = TS.id\n" +
                "      WHERE id_obiettivo in ( %s ) ";

        // The two placeholders are filled in order: the latest-outcome subquery, then the id list.
        // Here the subquery is formatted in rather than substituted with replace.
        query = String.format(query, Get_Esitazioni_Query(id_missione_scheda_eseguito), AttivitaString);


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                AttivitaInfo ai = new AttivitaInfo(cursor);
                attivitaList.add(ai);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return attivitaList;
    }

    /**
     * For each activity, executes the statement from AttivitaInfo.getNewSqlInsert getNewCounter
     * times, so a counter of 3 runs it three times and 0 or less runs nothing. Unlike the other
     * writers it catches nothing, so a failing statement propagates and the earlier inserts
     * remain.
     */
    public void addNewAttivata(ArrayList<AttivitaInfo> attivitaList) {

        for (AttivitaInfo attivita : attivitaList) {
            int counter = attivita.getNewCounter();
            for (int i = 0; i < counter; i++) {
                String sql = AttivitaInfo.getNewSqlInsert( attivita );
                caller.getCurrentDB().execSQL(sql);
            }
        }
    }


    /**
     * Sets the step count of an outcome to the number of TemplatePackageInfo rows in the template
     * linked to it through TemplateEsitiInfo. Rows are grouped per template, and when several
     * templates are linked only the first group returned is used.
     */
    private void ProcessaStepsAndTemplate(EsitiInfo o_esito) {

        String RecoverStepAndTemplate = "SELECT COUNT(*) as \"steps\" FROM TemplatePackageInfo t\n" +
                "LEFT JOIN TemplateEsitiInfo TEI on t.id_template = TEI.id_template\n" +
                "WHERE id_tipo_esito = %s GROUP BY t.id_template";


        RecoverStepAndTemplate = String.format(RecoverStepAndTemplate, o_esito.id);
        Cursor o_cursore = caller.getCurrentDB().rawQuery(RecoverStepAndTemplate, null);


        // getCount is checked before reading, so an outcome with no linked template gets 0 steps
        // instead of a read from an empty cursor.
        if (o_cursore.getCount() == 0){
            o_esito.setStep_numbers(0);
        }else {
            o_cursore.moveToFirst();
            o_esito.setStep_numbers( o_cursore.getInt(0) );
        }

        o_cursore.close();




    }

    /**
     * Chooses the activity type whose outcomes are offered: the first selected objective's in
     * tronchi mode, otherwise the given activity's. When that source is empty or null the type
     * stays -1, no query runs and the list is empty. Only types with visibile_dispositivo = 'true'
     * are returned, each completed by ProcessaEsitiInfo and ProcessaStepsAndTemplate.
     */
    public List<EsitiInfo> getEsitiList(AttivitaInfo attivita_anzichenoChiusa, boolean MostraSceltaTronchi, List<ObiettiviInfo> ObiettiviSelezionati) {

        List<String> Tabelle = new ArrayList<>();
        Tabelle.add("TipiEsitiInfo");
        if (!(Common.isTableExists(Tabelle, caller.getCurrentDB()))) {

            return new ArrayList<>();
        }


        int id_tipo_attivita = -1;
        //Recupero il tipo attività per prendere i possibili esiti
        if (MostraSceltaTronchi == true) {
            //from tronchi
            if (!ObiettiviSelezionati.isEmpty()) {
                id_tipo_attivita = ObiettiviSelezionati.get(0).getId_tipo_attivita();
            }
        } else {
            //da elenco attività
            if (attivita_anzichenoChiusa != null) {
                id_tipo_attivita = attivita_anzichenoChiusa.getId_tipo_attivita();
            }
        }


        String query = null;

        if (id_tipo_attivita >= 0) {

            // A NULL colore is replaced in SQL by '#00000F', so EsitiInfo always receives a value.
            // The visibility flag is compared as the text 'true'.
            query = "SELECT id, id_tipo_attivita, descrizione, coalesce(colore,'#00000F'), Motivazioni_Obbligatorie, chiuso FROM TipiEsitiInfo t\n" +
                    "      WHERE id_tipo_attivita = %s and visibile_dispositivo='true' ";

            query = String.format(query, id_tipo_attivita);

        }

        List<EsitiInfo> esitiList = new ArrayList<>();
        if (query != null) {
            Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    EsitiInfo esitoAttivita = new EsitiInfo(cursor);
                    ProcessaEsitiInfo(esitoAttivita);
                    ProcessaStepsAndTemplate(esitoAttivita);
                    esitiList.add(esitoAttivita);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return esitiList;
    }


    /**
     * Returns true only when TipiEsitiWf holds at least one transition from the current outcome
     * type to the proposed one. With the single row (4, 7), (4, 7) gives true and (7, 4) gives
     * false.
     */
    public boolean Verifica_Nuovo_Esito(int id_esito_attuale, int id_esito_proposto) {

        String ReturnValue = "select count(*) from TipiEsitiWf where id_tipo_esito_partenza=%s and id_tipo_esito_destinazione=%s";
        ReturnValue = String.format(ReturnValue, id_esito_attuale, id_esito_proposto);
        Cursor cursor = caller.getCurrentDB().rawQuery(ReturnValue, null);
        // COUNT(*) returns one row even when nothing matches, so the unchecked moveToFirst is
        // enough.
        cursor.moveToFirst();
        int Conteggio = cursor.getInt(0);
        cursor.close();

        if (Conteggio > 0) {
            return true;
        }

        return false;

    }


    /**
     * Builds the ordered package list shown for an outcome. It starts with the packages linked
     * through TemplateEsitiInfo, in t.ordine order. A MOTIVAZIONI entry follows when
     * TipiMotivazioniInfo has rows for the outcome, and a SEGNALAZIONI entry always comes last.
     * avviso and informativa are set only when non-empty.
     */
    private void ProcessaEsitiInfo(EsitiInfo MyEsito) {

        String RecoverMotivazioneQuery = "SELECT  Count(*) total FROM TipiMotivazioniInfo t\n" +
                "      WHERE id_tipo_esito = %s";
        RecoverMotivazioneQuery = String.format(RecoverMotivazioneQuery, MyEsito.id);

        Cursor o_cursoreMotivazione = caller.getCurrentDB().rawQuery(RecoverMotivazioneQuery, null);
        o_cursoreMotivazione.moveToFirst();

        // 1 Hasmotivazione
        MyEsito.setHasMotivazione(o_cursoreMotivazione.getInt(0) > 0);

        // HasTemplate is reset here and recomputed at the end; because SEGNALAZIONI is always
        // appended, the final value is true.
        MyEsito.setHasTemplate(false);
        o_cursoreMotivazione.close();

        String query = "SELECT P.descrizione, t.obbligatorio, t.avviso, t.informativa FROM TemplatePackageInfo t\n" +
                "LEFT JOIN TemplateEsitiInfo TEI on t.id_template = TEI.id_template\n" +
                "LEFT JOIN PackagesInfo P on t.id_package = P.id\n" +
                "WHERE id_tipo_esito = %s\n" +
                "ORDER BY t.ordine;\n" +
                "";
        query = String.format(query, MyEsito.id);
        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        List<TemplatePackageInfo> results = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {

                String p_descrizione = cursor.getString(0);
                String p_obbligatorio = cursor.getString(1);
                String p_avviso = cursor.getString(2);
                String p_informativa = cursor.getString(3);

                TemplatePackageInfo o_pack = new TemplatePackageInfo();
                o_pack.setDescrizione(p_descrizione);
                o_pack.setObbligatorio(p_obbligatorio);
                if (!TextUtils.isEmpty(p_avviso)) {
                    o_pack.setAvviso(p_avviso);
                }
                if (!TextUtils.isEmpty(p_informativa)) {
                    o_pack.setInformativa(p_informativa);
                }
                results.add(o_pack);
            } while (cursor.moveToNext());
        }

        // MOTIVAZIONI goes after the template packages and before SEGNALAZIONI. It is always
        // non-mandatory, written as the text 'false' like the obbligatorio values read from the
        // table.
        if (MyEsito.getHasMotivazione()) {
            TemplatePackageInfo o_pack = new TemplatePackageInfo();
            o_pack.setDescrizione("MOTIVAZIONI");
            o_pack.setObbligatorio("false");
            results.add(o_pack);
        }
        cursor.close();


        // AGGIUNTA SEGNALAZIONI
        TemplatePackageInfo o_pack = new TemplatePackageInfo();
        o_pack.setDescrizione("SEGNALAZIONI");
        o_pack.setObbligatorio("false");
        results.add(o_pack);

        MyEsito.setTemplates(results);
        MyEsito.setHasTemplate(!results.isEmpty());



    }


    /**
     * Returns the reasons configured for an outcome. The UNION adds an extra row with id 0,
     * description '[nessuna]' and notes not mandatory, and it also removes exactly duplicated
     * rows. Both %1$s placeholders take MyEsito.id. If the list is still empty, a single 'Altro'
     * entry with id -1 and mandatory notes is added.
     */
    public List<MotivazioniInfo> getMotivazioniLst(EsitiInfo MyEsito) {

        List<MotivazioniInfo> motivazioni = new ArrayList<>();

        if (!(caller.getCurrentDB().isOpen()) || !(Common.isTableExists(Collections.singletonList("TipiMotivazioniInfo"), caller.getCurrentDB()))) {

            return motivazioni;
        }


        String query = "select 0 as id, %1$s as id_tipo_esito, '[nessuna]' as descrizione, 0 as note_obbligatorie " +
                "union " +
                "SELECT id, id_tipo_esito, descrizione, note_obbligatorie  FROM TipiMotivazioniInfo WHERE id_tipo_esito = %1$s";

        query = String.format(query, MyEsito.id);

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                MotivazioniInfo motivo = new MotivazioniInfo(cursor);
                motivazioni.add(motivo);
            } while (cursor.moveToNext());

        }
        if (motivazioni.isEmpty()) {

            MotivazioniInfo motivo = new MotivazioniInfo(-1, -1, "Altro", true);
            motivazioni.add(motivo);

        }

        cursor.close();

        return motivazioni;
    }


    /**
     * Returns the segnalazioni configured for an outcome. When at least one exists, a 'Nessuna
     * segnalazione' entry with id -1 is appended at the end; an outcome with none yields an empty
     * list.
     */
    public List<MotivazioniInfo> getSegnalazioniLst(EsitiInfo MyEsito) {

        List<MotivazioniInfo> motivazioni = new ArrayList<>();

        if (!(caller.getCurrentDB().isOpen()) || !(Common.isTableExists(Collections.singletonList("TipiSegnalazioniInfo"), caller.getCurrentDB()))) {

            return motivazioni;
        }


        String query = "SELECT id, id_tipo_esito, descrizione, note_obbligatorie  FROM TipiSegnalazioniInfo WHERE id_tipo_esito = " + MyEsito.id.toString();


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {

            do {
                MotivazioniInfo motivo = new MotivazioniInfo(cursor);
                motivazioni.add(motivo);
            } while (cursor.moveToNext());

        }

        if (!motivazioni.isEmpty()) {

            MotivazioniInfo motivo = new MotivazioniInfo(-1, -1, "Nessuna segnalazione", true);
            motivazioni.add(motivo);

        }

        cursor.close();

        return motivazioni;
    }


    /**
     * Saves one activity outcome and queues it for sync. It deletes the earlier NULL-batch outcome
     * for the same activity, mission and execution, inserts the new one, and adds a sync_status
     * row carrying customBody. Errors show a toast and are logged, so the caller never receives an
     * exception.
     */
    public void putNewEsito(EsitoAttivita esitoAttivita, JSONObject customBody) {

        try {

            boolean hasCampiRegistrazione = customBody.has("CampiRegistrazione");

            //verifico se ha già un valore, in tal caso sovrascrivo
            caller.getCurrentDB().execSQL(String.format("Delete from EsitazioniInfo where id_attivita=%s and id_missione=%s and id_missioni_scheda_eseguito=%s and id_batch IS NULL", esitoAttivita.getId(), esitoAttivita.getIdMissione(), esitoAttivita.getIdMissioniSchedaEseguito()));

            String sql = "INSERT INTO EsitazioniInfo ( id_attivita, id_missione, id_tipo_esito, id_tipo_segnalazione, id_missioni_scheda_eseguito, id_batch )";
            // id_batch is 0 when customBody has no CampiRegistrazione, and SQL NULL otherwise,
            // because Java formats null as the text null. The delete above removes only NULL-batch
            // rows, so a row saved with batch 0 is not removed by it.
            sql += String.format(" VALUES (%s,%s, %s, %s, %s, %s) ", esitoAttivita.getId(), esitoAttivita.getIdMissione(), esitoAttivita.getIdTipoEsito(), esitoAttivita.getIdTipoSegnalazione(), esitoAttivita.getIdMissioniSchedaEseguito(), !hasCampiRegistrazione ? 0 : null).toString();

            caller.getCurrentDB().execSQL(sql);

            //create offline query
            ContentValues values = new ContentValues();
            // The sync_status row goes through ContentValues and insert, which bind the values;
            // the other statements here are formatted into SQL text.
            values.put("element_id", esitoAttivita.getId());
            values.put("description", esitoAttivita.getDescrizione());
            values.put("custom_body", customBody.toString());
            caller.getCurrentDB().insert("sync_status", null, values);

        } catch (Exception Err) {

            caller.showLongToast("Errore durante il salvataggio dell'attività");

            Timber.tag("TASKICLASS").d("ERRORE SQWL");
        }


    }


    /**
     * Saves a batch of outcomes after deleting each activity's earlier NULL-batch outcome. It uses
     * one multi-row INSERT into EsitazioniInfo and one into sync_status. An empty list returns
     * before anything runs. Every row gets id_batch 0, and each custom body is the item's tronchi
     * JSON with its CampiRegistrazione added.
     */
    public void putNewEsitiTronchi(List<EsitoAttivita> esitoTronchi) {

        try {

            if (esitoTronchi.isEmpty()) {
                return;
            }

            //add new query
            StringBuilder sql_esiti = new StringBuilder();
            sql_esiti.append("INSERT INTO EsitazioniInfo ( id_attivita, id_missione, id_tipo_esito, id_tipo_segnalazione, id_missioni_scheda_eseguito, id_batch ) VALUES ");

            //add new custom_body
            StringBuilder sql_custom = new StringBuilder();
            sql_custom.append("INSERT INTO sync_status ( element_id, description, custom_body) VALUES ");

            // The deletes run one per item inside the loop, while both inserts run together after
            // it.
            for (int count = 0; count < esitoTronchi.size(); count++) {

                //verifico se ha già un valore, in tal caso sovrascrivo
                caller.getCurrentDB().execSQL(String.format("Delete from EsitazioniInfo where id_attivita=%s and id_missione=%s and id_missioni_scheda_eseguito=%s and id_batch IS NULL", esitoTronchi.get(count).getId(), esitoTronchi.get(count).getIdMissione(), esitoTronchi.get(count).getIdMissioniSchedaEseguito()));

                // A separator is written before every item except the first, giving (a), (b), (c).
                if (count > 0) {
                    sql_esiti.append(", ");
                    sql_custom.append(", ");
                }

                JSONObject customBody = esitoTronchi.get(count).getJsonObjectTronchi();
                // A JSONException here is only printed; the item is still saved, without
                // CampiRegistrazione in its body.
                try {
                    customBody.put("CampiRegistrazione", esitoTronchi.get(count).getCampiRegistrazione());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sql_esiti.append(String.format("(%s, %s, %s, %s, %s, %s)", esitoTronchi.get(count).getId(), esitoTronchi.get(count).getIdMissione(), esitoTronchi.get(count).getIdTipoEsito(), esitoTronchi.get(count).getIdTipoSegnalazione(), esitoTronchi.get(count).getIdMissioniSchedaEseguito(), 0));
                // Apici raddoppiati per i letterali SQL
                sql_custom.append(String.format("(%s, '%s', '%s')", esitoTronchi.get(count).getId(),
                        String.valueOf(esitoTronchi.get(count).getDescrizione()).replace("'", "''"),
                        customBody.toString().replace("'", "''")));

            }


            // The EsitazioniInfo insert runs first, so if it throws, the sync_status rows are not
            // written either.
            caller.getCurrentDB().execSQL(sql_esiti.toString());

            //create offline query
            caller.getCurrentDB().execSQL(sql_custom.toString());

        } catch (Exception Err) {

            caller.showLongToast("Errore durante il salvataggio dell'attività");

            Timber.tag("TASKICLASS").d("ERRORE SQWL");
        }


    }


    /**
     * Counts every stored outcome row for one execution, whatever its batch. Returns 0 when the
     * table is missing.
     */
    public int getNumEsitazioni(int newMissioneSchedaEseguito) {

        if (!(Common.isTableExists(Collections.singletonList("EsitazioniInfo"), caller.getCurrentDB()))) {

            return 0;
        }

        if (caller.getCurrentDB() == null) {
            return 0;
        }

        int count = 0;
        String query = "SELECT Count(*)  FROM EsitazioniInfo WHERE id_missioni_scheda_eseguito = %s";
        query = String.format(query, newMissioneSchedaEseguito);
        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        cursor.moveToFirst();
        count = cursor.getInt(0);
        cursor.close();

        return count;
    }


    /**
     * Lists every vehicle, with categoria set to the category nome from categorie_mezzi (NULL when
     * the id has no match) and the id converted to text. No table check is made.
     */
    public List<MezziInfo> getListaMezzi() {

        String query = "SELECT MezziInfo.id,categorie_mezzi.nome,MezziInfo.descrizione,MezziInfo.targa,MezziInfo.societa,MezziInfo.rispetta_vincoli FROM MezziInfo left join categorie_mezzi on categorie_mezzi.id = MezziInfo.categoria";

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        List<MezziInfo> MezziLst = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                MezziInfo Mezzi = new MezziInfo();
                Mezzi.setId(String.valueOf(cursor.getInt(0)));
                Mezzi.setCategoria(cursor.getString(1));
                Mezzi.setDescrizione(cursor.getString(2));
                Mezzi.setTarga(cursor.getString(3));
                Mezzi.setSocieta(cursor.getString(4));
                Mezzi.setRispetta_vincoli(cursor.getString(5));
                MezziLst.add(Mezzi);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return MezziLst;
    }


    /**
     * Loads one vehicle by id. Here categoria receives the raw category id and
     * CategoriaDescrizione the category nome, unlike getListaMezzi, which puts the nome into
     * categoria. Returns an empty MezziInfo when the table or the row is missing.
     */
    public MezziInfo getMezzo(int id_mezzo) {

        if (!(Common.isTableExists(Collections.singletonList("MezziInfo"), caller.getCurrentDB()))) {

            return new MezziInfo();
        }

        String query = "SELECT m.id,m.categoria,m.descrizione,m.targa,m.societa,m.rispetta_vincoli,c.nome FROM MezziInfo m LEFT JOIN categorie_mezzi c on c.id = m.categoria WHERE m.id = %s";

        query = String.format(query, id_mezzo);
        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        MezziInfo mezzo = new MezziInfo();
        if (cursor.moveToFirst()) {
            do {
                mezzo.setId(String.valueOf(cursor.getInt(0)));
                mezzo.setCategoria(cursor.getString(1));
                mezzo.setDescrizione(cursor.getString(2));
                mezzo.setTarga(cursor.getString(3));
                mezzo.setSocieta(cursor.getString(4));
                mezzo.setRispetta_vincoli(cursor.getString(5));
                mezzo.setCategoriaDescrizione(cursor.getString(6));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return mezzo;

    }

    /**
     * Returns the logged-in vehicle's id only if that id also exists in local MezziInfo. Returns
     * -1 when no vehicle is logged in, the database is unavailable or the id is not found.
     */
    public int getMezzoId() {

        int Id_mezzo = -1;

        Mezzo myMezzo = LoginUserManager.getCurrentMezzo();
        if (myMezzo == null) {
            return -1;
        }

        if ((caller.getCurrentDB() == null) || !(caller.getCurrentDB().isOpen()) || !(Common.isTableExists(Collections.singletonList("MezziInfo"), caller.getCurrentDB()))) {

            return Id_mezzo;
        }


        String query = "SELECT id FROM MezziInfo WHERE id = %s";

        query = String.format(query, myMezzo.ID);
        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        cursor.moveToFirst();
        // moveToFirst runs unconditionally, so this count check is what prevents getInt on an
        // empty cursor.
        if (cursor.getCount() > 0) {
            Id_mezzo = cursor.getInt(0);
        }
        cursor.close();


        return Id_mezzo;
    }


    /**
     * Returns one entry per category assigned to an operator, so an operator with two categories
     * appears twice. getListaOperatori filters this list per operator.
     */
    public List<OperatoriCategorieAssegnate> getCategorieAssegnate() {

        List<OperatoriCategorieAssegnate> ListaCategoriaAssegnate = new ArrayList<>();

        String query = "Select OperatoriCategorie.nome, OperatoriCategorieAssegnate.id_operatore from OperatoriCategorieAssegnate " +
                "inner join OperatoriCategorie on OperatoriCategorie.id = OperatoriCategorieAssegnate.id_operatore_categoria ";


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {

                OperatoriCategorieAssegnate o_item = new OperatoriCategorieAssegnate();
                o_item.setDescCategoria(cursor.getString(0));
                o_item.setIdOperatore(cursor.getInt(1));
                ListaCategoriaAssegnate.add(o_item);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return ListaCategoriaAssegnate;
    }


    /**
     * Returns the direct children of the given entity ids by matching id_parent; grandchildren are
     * not followed. The ids are joined with ',' into the IN list, so [2, 5] gives in ( 2,5 ).
     */
    private List<Integer> get_Enti_Figli(List<Integer> IDEnti_Source) {

        List<Integer> ReturnValue = new ArrayList<>();

        String ListaEnti = Joiner.on(',').join(IDEnti_Source);

        String query = "select enti.id from enti where id_parent is not null and id_parent in ( %s )";
        query = String.format(query, ListaEnti);


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {

                ReturnValue.add( cursor.getInt(0));

            } while (cursor.moveToNext());
        }
        cursor.close();


        return ReturnValue;
    }


    /**
     * Collects the entity ids linked to the user's operator rows through operatori_enti. Only when
     * livello is 3 are their direct children added too, and an id reached both ways appears twice.
     * get_Enti_Figli reads Enti.id_parent; getListaOperatori adds that column before calling here.
     */
    public List<Integer> get_Enti_Operatore(User myUser, int livello) {

        List<Integer> IDEnti = new ArrayList<>();

        String query = "SELECT operatori_enti.id_ente FROM OperatoriInfo" +
                " inner join operatori_enti on operatori_enti.id_operatore = OperatoriInfo.id" +
                " where OperatoriInfo.id_user=%s ";

        query = String.format(query, myUser.ID);


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {

                IDEnti.add( cursor.getInt(0));

            } while (cursor.moveToNext());
        }
        cursor.close();


        if (livello == 3){
            List<Integer> Enti_Figli = get_Enti_Figli(IDEnti);
            IDEnti.addAll(Enti_Figli);
        }


        return IDEnti;
    }



    /**
     * Returns active operators with their assigned categories. A null user or livello 1 lists
     * every active operator. Any other livello restricts the list to operators sharing an entity
     * with the user, widened to child entities when livello is 3. Returns an empty list if any of
     * the four tables is missing.
     */
    public List<OperatoriInfo> getListaOperatori(User myUser, int livello) {

        ArrayList<String> Tabelle = new ArrayList<>();
        Tabelle.add("OperatoriInfo");
        Tabelle.add("MezziInfo");
        Tabelle.add("OperatoriCategorieAssegnate");
        Tabelle.add("OperatoriCategorie");

        if (!(Common.isTableExists(Tabelle, caller.getCurrentDB()))) {

            return new ArrayList<>();
        }

        String query = "";

        if (myUser != null){
            if (livello != 1){

                // Campo id_parent necessario per gli enti figli
                if (!Common.isColumnExists("Enti", "id_parent", caller.getCurrentDB()) ){
                    // Adds id_parent to schemas that lack it before get_Enti_Operatore runs,
                    // because get_Enti_Figli filters on it. SQLite table names ignore case, so
                    // Enti here and enti in that query are the same table.
                    String ColumnSQL = "ALTER TABLE Enti add id_parent int";
                    caller.getCurrentDB().execSQL(ColumnSQL);
                }

                List<Integer> Enti = get_Enti_Operatore(myUser, livello);
                // An operator with no entities gives an empty string and thus in ( ); SQLite
                // accepts the empty list and the query returns no operators.
                String ListaEnti = Joiner.on(',').join(Enti);

                query = "SELECT OperatoriInfo.id, OperatoriInfo.nome, OperatoriInfo.cognome, OperatoriInfo.attivo, OperatoriInfo.id_user from OperatoriInfo " +
                        " WHERE attivo='true' and id in (" +
                        "  select OperatoriInfo.id FROM OperatoriInfo " +
                        " inner join operatori_enti on operatori_enti.id_operatore = OperatoriInfo.id " +
                        " where operatori_enti.id_ente in ( %s) )";

                query = String.format(query, ListaEnti);

            }
        }

        if (query.isEmpty() ){
            query = "SELECT id, nome, cognome, attivo, id_user from OperatoriInfo WHERE attivo='true'";
        }

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        List<OperatoriInfo> OperatoriLst = new ArrayList<>();

        // The category assignments are loaded once and filtered per operator row, rather than
        // queried once per operator.
        List<OperatoriCategorieAssegnate> ListaCategorieAssegnate = getCategorieAssegnate();

        if (cursor.moveToFirst()) {
            do {

                OperatoriInfo o_operatori = new OperatoriInfo();
                o_operatori.setId(String.valueOf(cursor.getInt(0)));
                o_operatori.setNome(cursor.getString(1));
                o_operatori.setCognome(cursor.getString(2));

                List<OperatoriCategorieAssegnate> listaFiltrata = new ArrayList<>();

                // Both branches produce the same per-operator filter; the stream form is used only
                // from API 24 (N) onwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    listaFiltrata = ListaCategorieAssegnate.stream().filter(x -> cursor.getInt(0) == x.getIdOperatore()
                    ).collect(Collectors.toList());
                } else {
                    for (OperatoriCategorieAssegnate item : ListaCategorieAssegnate) {
                        if (item.getIdOperatore() == cursor.getInt(0)) {
                            listaFiltrata.add(item);
                        }
                    }

                }

                o_operatori.setLista_Categorie(listaFiltrata);

                OperatoriLst.add(o_operatori);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return OperatoriLst;
    }

    /**
     * Returns the operator with that id, or an empty OperatoriInfo when the table is missing, the
     * id is unknown or attivo is not the text 'true'.
     */
    public OperatoriInfo getOperatore(int id_operatore) {

        if (!(Common.isTableExists(Collections.singletonList("OperatoriInfo"), caller.getCurrentDB()))) {

            return new OperatoriInfo();
        }

        String query = "SELECT id, nome, cognome, attivo, id_user from OperatoriInfo WHERE id = %s and attivo='true'";

        query = String.format(query, id_operatore);
        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        OperatoriInfo o_operatore = new OperatoriInfo();
        if (cursor.moveToFirst()) {
            do {
                o_operatore.setId(String.valueOf(cursor.getInt(0)));
                o_operatore.setNome(cursor.getString(1));
                o_operatore.setCognome(cursor.getString(2));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return o_operatore;
    }



    /**
     * Maps the logged-in user to the id of their active OperatoriInfo row. Returns -1 when there
     * is no user, no database, no table or no active match. The table check goes through
     * caller.verificaTabelle instead of Common.isTableExists. With several active rows, the first
     * one returned wins.
     */
    public int getOperatoreId() {

        int id_operatore = -1;

        User myUser = LoginUserManager.getCurrentUser();
        if (myUser == null) {
            return id_operatore;
        }


        if (caller.getCurrentDB() == null) {
            return id_operatore;
        }

        if (!(caller.verificaTabelle(Collections.singletonList("OperatoriInfo") ))) {
            return id_operatore;
        }


        String query = "SELECT id FROM OperatoriInfo WHERE id_user = %s  and attivo='true'";

        query = String.format(query, myUser.ID);
        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            id_operatore = cursor.getInt(0);
        }
        cursor.close();


        return id_operatore;
    }



    /**
     * Returns objectives closer than range metres to mypos, each with its distance set, sorted by
     * ObiettiviInfo.SortByDistanza. The SQL has no mission filter and no ORDER BY, and it takes
     * only the first 100 objective groups. The distance filter then runs in Java, so objectives
     * beyond those 100 are never considered. No table check is made.
     */
    public List<ObiettiviInfo> searchAttivitaProssimita(Location mypos, float range, String ProviderPosizione, int id_missione_scheda_eseguito) {

        String query = "SELECT t.id, t.id_missione," +
                "t.id_tipo_obiettivo," +
                "t.descrizione," +
                "t.sequenza_passaggio," +
                "t.comune," +
                "t.via," +
                "t.civico," +
                "t.data_inizio, " +
                "t.geometry, " +
                "o.descrizione as \"descrizione_tipo_obiettivo\", " +
                "o.immagine, " +
                "o.colore, " +
                "count(t.id) as \"numero_attivita\", " +
                "count(t.data_inizio) as \"stats\" , " +
                "COUNT(es.id_tipo_esito) as \"fatte\", " +
                "t.note, " +
                "t.note_utente, " +
                "t.valori_rapidi, " +
                "t.data_eliminazione " +
                "FROM ObiettiviInfo t\n" +
                "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                "      LEFT JOIN AttivitaInfo a on a.id_obiettivo = t.id\n" +
                "      LEFT JOIN EsitazioniInfo es on es.id_attivita = a.id \n" +
                "      LEFT JOIN TipiEsitiInfo TEI on es.id_tipo_esito = TEI.id\n" +
                "      GROUP BY t.id limit 100";


        query = query.replace("EsitazioniInfo", String.format("( %s )", Get_Esitazioni_Query(id_missione_scheda_eseguito) ) );
        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);

        List<ObiettiviInfo> obiettivoList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ObiettiviInfo obiettivo = new ObiettiviInfo(cursor, false, false);
                //Verifica distanza
                Location myPosObiettivo = MDBGeoHelper.getGooglCoordinates(obiettivo.getGeometry(), ProviderPosizione);

                // Location.distanceBetween writes the distance in metres into results[0]. The
                // objective's geometry is first turned into a Location by
                // MDBGeoHelper.getGooglCoordinates using ProviderPosizione.
                float[] results = new float[1];
                Location.distanceBetween(myPosObiettivo.getLatitude(), myPosObiettivo.getLongitude(),
                        mypos.getLatitude(), mypos.getLongitude(),  results);

                obiettivo.setDistanza(results[0]);

                // The comparison is strict: with a range of 50, a distance of 49.9 is kept and
                // 50.0 is dropped.
                if (results[0]  <  range){
                    obiettivoList.add(obiettivo);
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        Collections.sort(obiettivoList , new ObiettiviInfo.SortByDistanza());


        return obiettivoList;
    }




    /**
     * Builds a single event for the mission and returns the Observable from
     * postMissioniSchedeEseguiteEventi; nothing is stored locally here. Any exception while
     * building the payload is swallowed and null is returned, so callers must handle null.
     */
    public Observable<ResponseBody> Start_Missione(MissioneInfo missione, User myUser, Mezzo myMezzo, Location mypos, String DEVICE_ID) {

        try {

            double myLat = 0;
            double myLong = 0;
            if (mypos != null){
                myLat = mypos.getLatitude();
                myLong = mypos.getLongitude();
            }


            Eventi_Missioni_Detail MissioniEventi_Detail = new Eventi_Missioni_Detail();
            // SET PARAMETRI MISSIONI
            MissioniEventi_Detail.id_missione = missione.getId_missione();
            // Operator and mezzo ids are added only when a user or vehicle is given. The event
            // type is 1 here and 2 in Stop_Missione, with origin 7 in both.
            if (myUser != null){
                MissioniEventi_Detail.id_operatori.add(myUser.operatore.ID);
            }
            if (myMezzo != null){
                MissioniEventi_Detail.id_mezzi.add( myMezzo.ID );
            }

            MissioniEventi_Detail.data_evento = Common.getCurrentTime_SQL();
            MissioniEventi_Detail.id_tipo_evento = 1;
            //--- Inizio Dati Aggiuntivi Per Start
            MissioniEventi_Detail.id_tipo_origine = 7;
            // The execution id is sent only when an execution is selected and its id is nonzero.
            if ((missione.scheda_eseguito_selezionata != null)
                    && (missione.scheda_eseguito_selezionata.getID() != 0)) {
                MissioniEventi_Detail.id_missioni_scheda_eseguito = missione.scheda_eseguito_selezionata.getID();
            }



            // Coordinates are attached only when both are nonzero, so a missing position, left at
            // 0 and 0, is omitted. A fix with exactly zero latitude or longitude is omitted as
            // well.
            if ((myLat != 0) && (myLong != 0)) {
                MissioniEventi_Detail.lat = myLat;
                MissioniEventi_Detail.lng = myLong;
            }
            //--- Fine Dati Aggiuntivi Per Start.

            if (missione.getId() != 0) {
                // The scheda id is sent only when it is nonzero.
                MissioniEventi_Detail.id_missioni_schede = missione.getId();
            }

            MissioniEventi_Detail.codice_dispositivo = DEVICE_ID;

            List<Eventi_Missioni_Detail> MissioniEventi_Lista = new ArrayList<Eventi_Missioni_Detail>();
            MissioniEventi_Lista.add(MissioniEventi_Detail);

            Gson gson = new Gson();
            // Gson serialises the one-element list, so the server receives a JSON array holding a
            // single event.
            String eventiJson = gson.toJson(MissioniEventi_Lista);
            return  caller.instance.postMissioniSchedeEseguiteEventi(eventiJson);


    } catch (Exception e){

    }

    return  null;


    }


    /**
     * Sends the stop event for an execution and stores a local EVENTI_MISSIONE row when delivery
     * is not confirmed. That happens when there is no network, when the post fails or returns no
     * body, or when the reply is not a JSON array. Does nothing when the mission has no positive
     * execution id. Blocks the calling thread until the reply arrives.
     */
    public void Stop_Missione(MissioneInfo missione, User myUser, Mezzo myMezzo, Location mypos, String DEVICE_ID, Date ora) {

        if (missione.getId_schedaEseguito() <= 0) {
            // Se non c'è la scheda eseguito,  non devo inviare l'evento
            return;
        }

        double myLat = 0;
        double myLong = 0;
        if (mypos != null) {
            myLat = mypos.getLatitude();
            myLong = mypos.getLongitude();
        }

        // Evento salvato in locale se l'invio non riesce
        String sql = "INSERT INTO EVENTI_MISSIONE ( id_missione, id_operatore,id_mezzo, data_evento, tipo_evento, lat, long, id_missioni_schede, id_dispositivo, id_missioni_scheda_eseguito)" +
                " values (%s, %s, %s, %s, 2, %s, %s, %s, %s, %s)";

        // The fallback row is formatted before any network attempt. A missing user or mezzo
        // becomes the SQL literal null, and data_evento is the time of this call from
        // Common.getCurrentTime_SQL, while the posted event below uses ora.
        sql = String.format(sql, missione.getId_missione(),
                (myUser != null ? myUser.operatore.ID : "null"),
                (myMezzo != null ? myMezzo.ID : "null"),
                Common.GetNULL_str_SQL(Common.getCurrentTime_SQL()),
                myLat,
                myLong,
                missione.getId(),
                Common.GetNULL_str_SQL(DEVICE_ID),
                missione.getId_schedaEseguito()
        );

        if (Common.isNetworkAvailableSimple(caller.ctx, true)) {

            Eventi_Missioni_Detail MissioniEventi_Detail = new Eventi_Missioni_Detail();

            if (myUser != null) {
                MissioniEventi_Detail.id_operatori.add(myUser.operatore.ID);
            }
            if (myMezzo != null){
                // Unlike the local row, the posted event leaves out a mezzo id that is not
                // positive.
                if (myMezzo.ID > 0){
                    MissioniEventi_Detail.id_mezzi.add(myMezzo.ID);
                }
            }


            // The posted event takes its time from the ora argument, not from the current clock.
            MissioniEventi_Detail.data_evento = Common.Date_ToJsonFormat(ora, true);
            MissioniEventi_Detail.id_tipo_evento = 2;
            MissioniEventi_Detail.id_tipo_origine = 7;

            if ((myLat != 0) && (myLong != 0)){
                MissioniEventi_Detail.lat = myLat;
                MissioniEventi_Detail.lng = myLong;
            }

            if (missione.getId() > 0){
                MissioniEventi_Detail.id_missioni_schede = missione.getId();
            }
            MissioniEventi_Detail.id_missione = missione.getId_missione();
            MissioniEventi_Detail.id_missioni_scheda_eseguito = missione.getId_schedaEseguito();
            MissioniEventi_Detail.codice_dispositivo = DEVICE_ID;

            List<Eventi_Missioni_Detail> MissioniEventi_Lista = new ArrayList<Eventi_Missioni_Detail>();
            MissioniEventi_Lista.add(MissioniEventi_Detail);

            Gson gson = new Gson();
            String eventiJson = gson.toJson(MissioniEventi_Lista);

            // firstOrError turns the stream into a Single and blockingGet waits for its first
            // item. An error or an empty stream is thrown and caught below, which stores the local
            // row.
            Single<ResponseBody> continueObservable = caller.instance.postMissioniSchedeEseguiteEventi(eventiJson).firstOrError();

            try (ResponseBody response = continueObservable.blockingGet()) {

                if (response != null) {

                    // La risposta deve essere un array JSON valido
                    String result =  response.string();
                    // The body is parsed only to validate it: a reply that is not a JSON array
                    // throws JSONException, and the catch below saves the event locally.
                    JSONArray EsitLst = new JSONArray(result);

                }else{
                    Timber.tag("ContentValues").d("ERROR IN STOP MISSIONE, no body ");
                    caller.getCurrentDB().execSQL(sql);

                }


            } catch (Exception e) {
                Timber.tag("ContentValues").d("ERROR IN STOP MISSIONE ", e);
                caller.getCurrentDB().execSQL(sql);
            }




        } else {
            caller.getCurrentDB().execSQL(sql);
        }
    }

    /**
     * Searches objectives and their activities, using the latest outcomes of one execution. data
     * must parse as an integer; otherwise the method returns an empty list before any query, so
     * purely textual input finds nothing. The number is matched against activity type and id, and
     * the same text, as a LIKE pattern, against several text columns. Returns at most 50
     * objectives.
     */
    public List<ObiettiviInfo> searchAttivitaList(String data, int id_missione_scheda_eseguito) {

        int id_tipo_User = 0;
        try {
            id_tipo_User = Integer.parseInt(data);
        } catch (Exception errInt) {


            return new ArrayList<ObiettiviInfo>();
        }

        List<ObiettiviInfo> obiettivoList = new ArrayList<>();
        String query = "SELECT t.id, t.id_missione," +
                "t.id_tipo_obiettivo," +
                "t.descrizione," +
                "t.sequenza_passaggio," +
                "t.comune," +
                "t.via," +
                "t.civico," +
                "t.data_inizio, " +
                "t.geometry, " +
                "o.descrizione as \"descrizione_tipo_obiettivo\", " +
                "o.immagine, " +
                "o.colore, " +
                "count(t.id) as \"numero_attivita\", " +
                "count(t.data_inizio) as \"stats\" , " +
                "COUNT(es.id_tipo_esito) as \"fatte\", " +
                "t.note, " +
                "t.note_utente, " +
                "t.valori_rapidi, " +
                "t.data_eliminazione " +
                "FROM ObiettiviInfo t\n" +
                "      LEFT JOIN TipiObiettiviInfo o on t.id_tipo_obiettivo = o.id\n" +
                "      LEFT JOIN AttivitaInfo a on a.id_obiettivo = t.id\n" +
                "      LEFT JOIN EsitazioniInfo es on es.id_attivita = a.id \n" +
                "      LEFT JOIN TipiEsitiInfo TEI on es.id_tipo_esito = TEI.id\n" +
                "      WHERE ( a.id_tipo_attivita = %1$s or a.id=%1$s or a.valori_rapidi LIKE %2$s or a.note LIKE %2$s )" +
                "      or ( t.comune LIKE %2$s or t.via LIKE %2$s or t.descrizione LIKE %2$s or t.valori_rapidi LIKE %2$s or t.note LIKE %2$s  )" +
                "      GROUP BY t.id limit 50";

       query = query.replace("EsitazioniInfo", String.format("( %s )", Get_Esitazioni_Query(id_missione_scheda_eseguito) ) );
       // %1$s is the parsed number and %2$s the pattern from Common.GetNULL_str_SQL_Like, each
       // used several times. Data "12" matches id_tipo_attivita 12, activity id 12, or any listed
       // text column matching that pattern.
       query = String.format(query, id_tipo_User, Common.GetNULL_str_SQL_Like(data) );


        List<String> Tabelle = new ArrayList<>();
        Tabelle.add("ObiettiviInfo");
        Tabelle.add("TipiObiettiviInfo");
        Tabelle.add("AttivitaInfo");
        Tabelle.add("EsitazioniInfo");
        Tabelle.add("TipiEsitiInfo");


        // The table check comes after the query text is built; only the check decides whether the
        // query runs.
        if (!(Common.isTableExists(Tabelle, caller.getCurrentDB()))) {
            return obiettivoList;
        }



        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {

                ObiettiviInfo Obiettivo = new ObiettiviInfo(cursor, false, false);
                obiettivoList.add(Obiettivo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return obiettivoList;
    }


    /**
     * Returns every category as id and description, in the order the table gives them, or an empty
     * list when the table is missing.
     */
    public List<CategorieInfo> getCategorieList() {

        List<CategorieInfo> categoriaList = new ArrayList<>();

        if (!(Common.isTableExists(Collections.singletonList("CategorieInfo"), caller.getCurrentDB()))) {

            return categoriaList;
        }



        String query = "SELECT t.id, t.descrizione " +
                "FROM CategorieInfo t ";

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                CategorieInfo tipoCat = new CategorieInfo(cursor);

                categoriaList.add(tipoCat);


            } while (cursor.moveToNext());
        }

        cursor.close();
        return categoriaList;
    }



    /**
     * Returns distinct CodeComune and DescComune pairs ordered by description; DISTINCT collapses
     * repeated rows of Comuni.
     */
    public List<Comuni> getComuniList() {

        List<Comuni> ComuniList = new ArrayList<>();

        if (!(Common.isTableExists(Collections.singletonList("Comuni"), caller.getCurrentDB()))) {
            return ComuniList;
        }


        String query = "SELECT DISTINCT t.CodeComune, t.DescComune " +
                "FROM Comuni t " +
                "order by t.DescComune ";

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Comuni tipoCat = new Comuni(cursor);
                ComuniList.add(tipoCat);


            } while (cursor.moveToNext());
        }

        cursor.close();
        return ComuniList;
    }


    /**
     * Returns only entities with id_enti_tipologia 3, ordered by description. It first adds the
     * id_parent column to schemas that lack it, so the select list stays valid.
     */
    public List<Enti> getEntiList() {

        List<Enti> MyEnti = new ArrayList<>();

        if (!(Common.isTableExists(Collections.singletonList("Enti"), caller.getCurrentDB()))) {
            return MyEnti;
        }


        // Campo id_parent in tabella Enti
        if (!Common.isColumnExists("Enti", "id_parent", caller.getCurrentDB()) ){
            String ColumnSQL = "ALTER TABLE Enti add id_parent int";
            caller.getCurrentDB().execSQL(ColumnSQL);
        }

        String query = "select id,descrizione,id_enti_tipologia, id_parent from Enti where id_enti_tipologia=3 order by descrizione ";

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Enti MyInfoEnti = new Enti(cursor);
                MyEnti.add(MyInfoEnti);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return MyEnti;
    }


    /**
     * Records a downloaded file with data_download set to now. Any earlier row for the same table,
     * object and file name is deleted first, so repeated downloads keep a single row. Returns
     * false when the table is missing or a statement throws (logged), true otherwise.
     */
    public boolean Insert_Download(String NomeFile, String NomeTabella, String ID_Oggetto, String Descrizione){

        try{

            if (!(Common.isTableExists(Collections.singletonList("DownloadFile"), caller.getCurrentDB()))) {
                return false;
            }


            String SQLDelete = "DELETE from DownloadFile where nome_tabella=%s and id_oggetto=%s and nome_file=%s";
            SQLDelete = String.format(SQLDelete, Common.GetNULL_str_SQL(NomeTabella), Common.GetNULL_str_SQL(ID_Oggetto), Common.GetNULL_str_SQL(NomeFile));
            caller.getCurrentDB().execSQL(SQLDelete);

            String sql = "INSERT INTO DownloadFile(nome_file, descrizione, nome_tabella, id_oggetto, data_download) ";
            sql += "VALUES (%s,%s,%s,%s,%s) ";

            sql = String.format(sql, Common.GetNULL_str_SQL(NomeFile), Common.GetNULL_str_SQL(Descrizione), Common.GetNULL_str_SQL(NomeTabella), Common.GetNULL_str_SQL(ID_Oggetto), Common.GetNULL_str_SQL(Common.getCurrentTime_SQL()) );
            caller.getCurrentDB().execSQL(sql);
            return true;

        }catch (Exception Err){
            Timber.tag("TASKICLASS").d("ERRORE INSERT DownloadFile");
        }

        return false;

    }

    /**
     * Returns the names of files whose data_download is more than 30 days from now according to
     * Common.Giorni_Differenza; a difference of exactly 30 is not included.
     */
    public List<String> Get_Lista_File_Vecchi (){

        List<String> Files = new ArrayList<>();

        if (!(Common.isTableExists(Collections.singletonList("DownloadFile"), caller.getCurrentDB()))) {
            return Files;
        }

        String query = "select nome_file, data_download from DownloadFile";

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {

                Date myDate =Common.Get_Date_FromSql(cursor.getString(1) );
                if ( Common.Giorni_Differenza( new Date(), myDate)  > 30  ){
                    Files.add( cursor.getString(0) );
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        return Files;
    }



    /**
     * Returns the file names stored for one table and a set of object ids. The ids are joined with
     * the separator ',' and the whole string goes through Common.GetNULL_str_SQL once; ["4", "9"]
     * becomes 4','9 before that call.
     */
    public List<String> Get_Lista_File(String NomeTabella, List<String> IDOggetti){

        List<String> files = new ArrayList<>();

        if (!(Common.isTableExists(Collections.singletonList("DownloadFile"), caller.getCurrentDB()))) {
            return files;
        }

        String query = "select nome_file from DownloadFile where nome_tabella=%s and id_oggetto in ( %s ) ";

        query = String.format(query, Common.GetNULL_str_SQL(NomeTabella), Common.GetNULL_str_SQL(  String.join("','", IDOggetti))  );
        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String NomeFileSingolo = cursor.getString(0);
                files.add( NomeFileSingolo );
            } while (cursor.moveToNext());
        }

        cursor.close();
        return files;
    }



    /**
     * Returns distinct material types ordered by description, or an empty list when the table is
     * missing.
     */
    public List<TipiMateriali> getMaterialiList() {

        List<TipiMateriali> listaMateriali = new ArrayList<>();

        if (!(Common.isTableExists(Collections.singletonList("TipiMateriali"), caller.getCurrentDB()))) {
            return listaMateriali;
        }

        String query = "SELECT DISTINCT t.id_tipo_materiale, t.desc_materiale, t.colore " +
                "FROM TipiMateriali t " +
                "order by t.desc_materiale ";

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                TipiMateriali TipiMaterialiSingle = new TipiMateriali(cursor);
                listaMateriali.add(TipiMaterialiSingle);


            } while (cursor.moveToNext());
        }

        cursor.close();
        return listaMateriali;
    }


    /**
     * Returns distinct scheda types ordered by priorita, the same column that getMissioniList
     * reads into TipoSchedaPriorita.
     */
    public List<TipiSchede> getTipiSchedeList() {

        List<TipiSchede> ListaTipiSchede = new ArrayList<>();

        if (!(Common.isTableExists(Collections.singletonList("TipiSchede"), caller.getCurrentDB()))) {
            return ListaTipiSchede;
        }

        String query = "SELECT DISTINCT t.id, t.descrizione, t.colore, t.priorita " +
                "FROM TipiSchede t " +
                "order by t.priorita";

        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                TipiSchede TipiSchedeSingle = new TipiSchede(cursor);
                ListaTipiSchede.add(TipiSchedeSingle);


            } while (cursor.moveToNext());
        }

        cursor.close();
        return ListaTipiSchede;
    }



    /**
     * Asks the server to verify a code for a type and blocks until the reply arrives. data_inizio
     * is one day after today's date with the time removed, both steps done by Common. esito comes
     * from esito_verifica, and cod_contenitore is null when absent. A null body or any error
     * leaves esito at 0.
     */
    public Common.Esito_Ricerca_Magazzino verificaMagazzino(String id_tipo,  String codice) {

        JSONObject Richiesta = new JSONObject();

        Common.Esito_Ricerca_Magazzino Mioesito = new Common.Esito_Ricerca_Magazzino();

        try {
            Richiesta.put("codice", codice);
            Richiesta.put("id_tipo", id_tipo);
            Date domaniDate = Common.addDay( Common.getDateWithOutTime(new Date()), 1);
            Richiesta.put("data_inizio", Common.Date_ToJsonFormat(domaniDate, true));
            String myInfo = Richiesta.toString();

            Single<ResponseBody> continueObservable = caller.instance.getVerificaCodice(myInfo).firstOrError();

            try (ResponseBody response = continueObservable.blockingGet()) {

                if (response != null) {

                   String result =  response.string();
                   JSONObject EsitLst = new JSONObject(result);



                   if (EsitLst.has("cod_contenitore") ){
                       Mioesito.cod_contenitore = EsitLst.getString("cod_contenitore");
                   }else{
                       Mioesito.cod_contenitore = null;
                   }

                   // getInt throws JSONException when esito_verifica is missing. That is not an
                   // IOException, so it reaches the outer catch, which also sets esito to 0.
                   Mioesito.esito = EsitLst.getInt("esito_verifica");


                }else{
                    Mioesito.esito = 0;
                }

            } catch (IOException e) {

                Timber.tag("ContentValues").d("ERROR IN JSON STUFF");
                Mioesito.esito = 0;
            }


        } catch (Exception e){
            Timber.tag("ContentValues").d("ERROR IN JSON STUFF");
            Mioesito.esito = 0;
        }


        return Mioesito;

    }


    /**
     * Returns the second column of the schede_eseguito_stati row with that id, or an empty string
     * when the table or row is missing. Because the query is SELECT *, the result depends on the
     * table's column order.
     */
    public String getStatoMissione(int id_stato_scheda_recuperata) {


        String Stato = "";

        if (!(Common.isTableExists(Collections.singletonList("schede_eseguito_stati"), caller.getCurrentDB()))) {

            return Stato;
        }

        String query = "SELECT * FROM schede_eseguito_stati where id= " + id_stato_scheda_recuperata;


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);

        cursor.moveToFirst();
        if (cursor.getCount()>0){
            Stato = cursor.getString(1);
        }


        cursor.close();

        return Stato;
    }



    /**
     * Returns every area with its comune description and its type's prefix, colour and
     * description. The LEFT JOINs keep areas with an unknown comune or type, with NULLs in those
     * columns. Returns an empty list when the database is closed or any table is missing.
     */
    public List<ElencoPartenzaArrivo> getAreeList() {

        List<ElencoPartenzaArrivo> aree = new ArrayList<>();


        List<String> Tabelle = new ArrayList<>();
        Tabelle.add("ElencoPartenzaArrivo");
        Tabelle.add("Comuni");
        Tabelle.add("TipiAree");
        if (!(caller.getCurrentDB().isOpen()) || !(Common.isTableExists(Tabelle, caller.getCurrentDB()))) {

            return aree;
        }




        String query = "SELECT a.id,a.attiva,a.codice,a.descrizione,a.geometry,a.punto_ottimizzazione,c.DescComune,t.prefisso,t.colore,t.descrizione FROM main.ElencoPartenzaArrivo a\n" +
                "      LEFT JOIN Comuni c on c.CodeComune = a.codecomune\n" +
                "      LEFT JOIN TipiAree t on t.id = a.id_tipo";


        Cursor cursor = caller.getCurrentDB().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                ElencoPartenzaArrivo area = new ElencoPartenzaArrivo(cursor);
                aree.add(area);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return aree;
    }


}
