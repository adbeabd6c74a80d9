/*
 * Public fields that callers set directly.
 */
package it.ies.mdbdroid.customizations.Classes;

import java.util.ArrayList;
import java.util.List;

/**
 * Evento di una missione (inizio/fine) da inviare a MissioniSchedeEseguiteEventi; i valori non
 * impostati restano null e Gson li omette.
 */
public class Eventi_Missioni_Detail {
    public Integer id_missione;
    /**
     * The two id lists start empty rather than null, so they are serialized as empty arrays
     * instead of being left out.
     */
    public List<Integer> id_operatori = new ArrayList<>();
    public List<Integer> id_mezzi = new ArrayList<>();
    public String data_evento;
    public Integer id_tipo_evento;
    public Integer id_tipo_origine;
    public Double lat;
    public Double lng;
    public Integer id_missioni_schede;
    public String codice_dispositivo;
    public Integer id_missioni_scheda_eseguito;
}
