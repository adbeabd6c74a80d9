/*
 * Represents one mission for the task screens and builds SQL for a local MissioneInfo table. The
 * constructor copies a Missioni_Attivita_Obiettivi. It parses vehicle and operator ids only for
 * planned missions, picks a date, and recomputes the completion percentage from the count of
 * activities done. getSqlInsert turns a server JSON array into one multi-row INSERT. While doing
 * so it drops repeated mission ids, lets a positive tronchi count replace the objective count, and
 * discards missions with no objectives unless their type is 1, 4 or 5. The is... predicates
 * classify missions by id_missioni_tipi, and several getters and setters carry state that the
 * constructor never sets.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.mdbdroid.customizations.Classes.Missioni_Attivita_Obiettivi;
import it.ies.support.common.Common;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissioneInfo {

    private String nome;
    private Integer id;
    private final int numero_attivita;
    private final int numero_obiettivi;
    private final String desc_categoria;
    private float percentuale_completamento;
    private int stato;
    private String turno;
    private final List<Integer> operatori;
    private final List<Integer> mezzi;
    private final int pianificata;
    private Date data;
    private String note;
    private int id_missione;
    private float lunghezza;
    private String comuni;
    private String materiali;
    private int id_schedaEseguito;
    private int id_schedaEseguitoRecupero;
    private boolean condiviso;
    private List<Integer> mezzi_condivisi;
    private List<Integer> operatori_condivisi;
    private int Num_schedaEseguito;
    private int num_allegati;
    private int tipo_scheda_priorita;
    private int id_missioni_tipi;
    private int id_ente_rendicontazione;
    private String tipo_scheda_descrizione;
    private boolean mezzoObbligatorio = false;

    public MissioneInfo(Missioni_Attivita_Obiettivi missione) {
        this.id = missione.Get_id_Tabella_Missioni_Schede();
        id_missione = missione.Get_id_Tabella_Missioni();
        numero_attivita = missione.numero_attivita != null ? missione.numero_attivita : 0;
        pianificata = missione.pianificata;
        turno = missione.Get_Tipo_Turno();
        List<Integer> Mezzi = new ArrayList<>();
        List<Integer> Operatori = new ArrayList<>();

        // Vehicle and operator id strings are parsed only for planned missions; otherwise both
        // lists stay empty. Empty strings are skipped, but any other non-numeric string makes
        // Integer.parseInt throw out of the constructor.
        if (pianificata == 1) {

            for (String mezzo : missione.mezziS) {
                if (!mezzo.isEmpty()) {
                    Mezzi.add(Integer.parseInt(mezzo));
                }
            }


            for (String operatore : missione.operatoriS) {
                if (!operatore.isEmpty()) {
                    Operatori.add(Integer.parseInt(operatore));
                }
            }

            // A planned mission with no date falls back to the current time, as does every
            // unplanned mission below.
            if (missione.data != null) {
                data = missione.data;
            } else {// mezza pianificazione
                data = new Date();
            }

        } else {
            //non pianificata
            data = new Date();
        }

        mezzi = Mezzi;
        operatori = Operatori;
        this.nome = missione.nome;
        numero_obiettivi = missione.numero_obiettivi;
        // The incoming percentage is truncated to a whole number here. It is kept only when no
        // activities are done.
        percentuale_completamento = missione.percentuale_completamento.intValue();
        desc_categoria = missione.descrizione_categoria;
        Integer fatte = missione.fatte;
        id_missioni_tipi = missione.id_missioni_tipi;
        id_ente_rendicontazione = missione.id_ente_rendicontazione;

        // With activities done, the percentage is recomputed: fatte 3 of numero_attivita 4 gives 3
        // / 4 * 100 = 75.0.
        if (fatte > 0) {
            percentuale_completamento = ((float) fatte) / ((float) numero_attivita) * 100;
        }
    }

    //eventuali missioni con schede eseguito da caricare
    public List<MissioniSchedeEseguitoInfo> lista_schede_eseguito = new ArrayList<MissioniSchedeEseguitoInfo>();

    //evenutle missione scelta
    public MissioniSchedeEseguitoInfo scheda_eseguito_selezionata;

    public static String getSqlCancellation() {
        return "DELETE FROM MissioneInfo\n";

    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Integer getId() {
        return this.id;
    }

    public String getTurno() {
        // 14 is the default length passed on to Common.Taglia_Testo.
        return getTurno(14);
    }

    public String getTurno(int len) {
        String toret = "";

        // Returns an empty string when no shift is set, so callers can show the result without
        // checking for null.
        if (turno != null && !turno.isEmpty()) {
            toret = "Turno " + Common.Taglia_Testo(turno, len);
        }

        return toret;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Only nome and id are printed; the other labels are printed with no value.
        return "ClassPojo [data_creazione =, id_missioni_tipi_turni =, nome = " + nome + ", id = " + id + ", id_missioni_tipi =]";
    }

    public static String getSqlCreation() {

        // The insert below names its columns explicitly, so its different column order does not
        // matter.
        String table_Missione = "  CREATE TABLE IF NOT EXISTS MissioneInfo(\n"
                + "  id                       INTEGER  NOT NULL PRIMARY KEY\n"
                + "  ,nome                    VARCHAR(255) NOT NULL\n"
                + "  ,num_obiettivi           INTEGER  NOT NULL\n"
                + "  ,num_attivita            INTEGER  NOT NULL\n"
                + "  ,num_attivita_esitate    INTEGER  NOT NULL\n"
                + "  ,perc_completamento      FLOAT  NOT NULL\n"
                + "  ,pianificata             BOOLEAN\n"
                + " , id_missioni_categorie   INTEGER NOT NULL\n"
                + " , id_missioni_tipi        INTEGER NOT NULL\n"
                + " , id_ente_rendicontazione INTEGER\n"
                + "   ,comuni                  TEXT\n"
                + "  ,materiali               TEXT\n"
                + "  ,lunghezza               FLOAT);";

        return table_Missione;
    }


    public static String getSqlInsert(JSONArray objs) {

        if (objs.length() == 0) {
            return "";
        }

        List<Integer> missioni_caricate = new ArrayList<>();
        List<Integer> missioni_scartate = new ArrayList<>();

        StringBuilder builder = new StringBuilder("INSERT INTO MissioneInfo(id,id_missioni_tipi,nome,num_obiettivi,num_attivita,num_attivita_esitate,perc_completamento, pianificata, id_missioni_categorie, id_ente_rendicontazione, comuni, materiali, lunghezza) VALUES ");

        for (int index = 0; index < objs.length(); index++) {

            JSONObject obj;
            try {
                obj = objs.getJSONObject(index);

                JSONObject missione = obj.getJSONObject("missione");
                Integer id_missione = missione.getInt("id");

                //verificare se contiene missioni gia' parsate
                if (missioni_caricate.contains(id_missione)) {
                    continue;
                } else {
                    missioni_caricate.add(id_missione);
                }

                int num_obiettivi = obj.getInt("num_obiettivi");
                // A positive tronchi count replaces the objective count, e.g. num_obiettivi 0 with
                // num_tronchi 12 stores 12; zero or negative is ignored.
                if (obj.has("num_tronchi")) {
                    int num_tronchi = obj.getInt("num_tronchi");
                    if (num_tronchi > 0) {
                        num_obiettivi = num_tronchi;
                    }
                }
                //parsing tipo missione

                Double lunghezza = 0D;


                // Length is read only for type 4 missions; every other type stores 0.0.
                if (missione.getInt("id_missioni_tipi") == 4) {
                    if (missione.has("lunghezza")) {
                        lunghezza = missione.getDouble("lunghezza");
                    }
                }

                List<String> materiali = jsonUtils.getStringArrayFromJSONArray(obj.getJSONArray("materiali"));


                Integer num_attivita = obj.getInt("num_attivita");
                Integer num_attivita_esitate = obj.getInt("num_attivita_esitate");
                // The boolean is stored as 1 or 0 in the BOOLEAN column.
                String boolPianif = obj.getBoolean("pianificata") ? "1" : "0";
                Double perc_comple = obj.getDouble("perc_completamento");
                // comuni is stored as the JSON text of the array, not as a joined list.
                String comuni = obj.getJSONArray("comuni").toString();

                Integer[] arr_tipi_missioni_ammesse = {1, 4, 5};

                List<Integer> lista_tipi_ammessi = new ArrayList<>(Arrays.asList(arr_tipi_missioni_ammesse));

                //escludo le missioni senza obiettivi, salvo i tipi ammessi
                if (num_obiettivi == 0 && !lista_tipi_ammessi.contains(missione.getInt("id_missioni_tipi"))) {
                    missioni_scartate.add(id_missione);
                    continue;
                }

                // Only comuni and materiali are wrapped in single quotes here, with embedded
                // quotes doubled. For example, materiali ["A'B","C"] becomes 'A''B,C'.
                builder.append(String.format
                        ("(%s,%s,%s,%s,%s,%s,%s,%s, %s, %s, '%s', '%s', %s),"
                                , missione.getInt("id")
                                , missione.getInt("id_missioni_tipi")
                                , Utils.getValueOrNull(missione, "nome")
                                , num_obiettivi
                                , num_attivita
                                , num_attivita_esitate
                                , perc_comple
                                , boolPianif
                                , missione.getInt("id_missioni_categorie")
                                , missione.getInt("id_ente_rendicontazione")
                                , comuni.replace("'", "''")
                                , String.join(",", materiali).replace("'", "''")
                                , lunghezza
                        )
                );

            } catch (JSONException e) {
                // A missing or mistyped field skips only this element; the rows built so far are
                // kept.
                e.printStackTrace();
            }
        }

        String toret = builder.toString();
        // No tuple was appended (all elements duplicated, discarded or failed), so no statement is
        // returned.
        if (!toret.endsWith(",")) {
            return "";
        }
        return toret.substring(0, toret.length() - 1);
    }

    public int getId_missione() {
        return id_missione;
    }

    public void setId_missione(int id_missione) {
        this.id_missione = id_missione;
    }

    public Date getData() {
        return data;

    }

    public void setData(Date data) {
        this.data = data;
    }

    public int getNumero_Attivita() {
        return numero_attivita;
    }

    public int getNumero_obiettivi() {
        return numero_obiettivi;
    }

    public int getTipoMissione() {
        return id_missioni_tipi;
    }

    /**
     * Type 1 counts as both tronchi and percorso, and type 3 as both obiettivi and percorso, so
     * these predicates can overlap.
     */
    public boolean isMissioneTronchi() {
        return id_missioni_tipi == 1 || id_missioni_tipi == 4;
    }

    public boolean isMissioneSemplice() {
        return id_missioni_tipi == 5;
    }

    public boolean isMissioneObiettivi() {
        return id_missioni_tipi == 2 || id_missioni_tipi == 3;
    }

    public boolean isMissionePercorso() {
        return id_missioni_tipi == 1 || id_missioni_tipi == 3;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setLunghezza(float lunghezza) {
        this.lunghezza = lunghezza;
    }

    public float getLunghezza() {
        return lunghezza;
    }

    public void setStato(int stato) {
        this.stato = stato;
    }

    public int getStato() {
        return this.stato;
    }

    public float getPercentuale_completamento() {
        // Rounds down for display, e.g. 66.67 becomes 66.0.
        return (float) Math.floor(percentuale_completamento);
    }

    public void setPercentuale_completamento(int perc) {
        percentuale_completamento = perc;
    }

    public String getDescrizione_Categoria() {
        return desc_categoria;
    }

    public List<Integer> getOperatori() {
        return operatori;
    }

    /**
     * Null until setMezziCondivisi is called, as is the shared operator list; the constructor does
     * not set either.
     */
    public List<Integer> getMezziCondivisi() {
        return mezzi_condivisi;
    }

    public List<Integer> getOperatoriCondivisi() {
        return operatori_condivisi;
    }

    public void setOperatoriCondivisi(List<Integer> operatori_condivisi) {
        this.operatori_condivisi = operatori_condivisi;
    }

    public void setMezziCondivisi(List<Integer> mezzi_condivisi) {
        this.mezzi_condivisi = mezzi_condivisi;
    }

    /**
     * Returns the list built in the constructor itself, not a copy.
     */
    public List<Integer> getMezziNice() {
        return mezzi;
    }

    public int getPianificata() {

        return pianificata;
    }

    public String getComuni() {
        return comuni;
    }

    public void setComuni(String comuni) {
        this.comuni = comuni;
    }

    public void setCondiviso(int condiviso) {

        // Only the value 1 means shared; any other value clears the flag.
        this.condiviso = condiviso == 1 ? true : false;
    }

    public boolean getCondiviso() {
        return this.condiviso;
    }

    public String getMateriali() {
        return materiali;
    }

    public void setMateriali(String materiali) {
        this.materiali = materiali;
    }

    public int get_id_ente_rendicontazione() {
        return id_ente_rendicontazione;
    }

    public int getId_schedaEseguito() {
        return id_schedaEseguito;
    }

    public void setId_schedaEseguito(int id_schedaEseguito) {
        this.id_schedaEseguito = id_schedaEseguito;
    }

    public int getId_schedaEseguitoRecupero() {
        return id_schedaEseguitoRecupero;
    }

    public void setId_schedaEseguitoRecupero(int id_schedaEseguito) {
        this.id_schedaEseguitoRecupero = id_schedaEseguito;
    }

    public void set_Num_schedaEseguito(int num_schedaEseguito) {
        this.Num_schedaEseguito = num_schedaEseguito;
    }

    public void set_NumAllegati(int num_allegati) {
        this.num_allegati = num_allegati;
    }

    public int get_NumAllegati() {
        return num_allegati;
    }

    public int get_Num_schedaEseguito() {
        return Num_schedaEseguito;
    }


    public void setTipoSchedaPriorita(int priorita) {
        this.tipo_scheda_priorita = priorita;
    }

    public int getTipoSchedaPriorita() {
        return this.tipo_scheda_priorita;
    }

    public int Priorita_Privata() {
        // Returns 0 when the mission has neither vehicles nor operators, which is always the case
        // for unplanned missions built by the constructor, and 1 otherwise.
        return this.getMezziNice().isEmpty() && this.getOperatori().isEmpty()
                ? 0
                : 1;
    }

    public void setTipoSchedaDescrizione(String descrizione_tipo_scheda) {
        this.tipo_scheda_descrizione = descrizione_tipo_scheda;
    }

    public String getTipoSchedaDescrizione() {
        return tipo_scheda_descrizione;
    }


    public void setMezzoObbligatorio(int obbligatorio) {
        // As with setCondiviso, only 1 sets the flag.
        this.mezzoObbligatorio = obbligatorio == 1 ? true : false;
    }

    public boolean getMezzoObbligatorio() {
        return mezzoObbligatorio;
    }


}
