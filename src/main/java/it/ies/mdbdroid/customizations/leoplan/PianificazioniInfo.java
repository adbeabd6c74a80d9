/*
 * Public data holder for one day and its schedules; each Scheda lists its vehicle and operator
 * ids.
 */
package it.ies.mdbdroid.customizations.leoplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Un giorno della pianificazione ("days" di SchedeGiornoSettimana) con le sue schede
 */
public class PianificazioniInfo {
    public Date data;
    /**
     * The lists start empty, not null, unless they are replaced.
     */
    public List<Scheda> schede = new ArrayList<>();

    public static class Scheda {
        public int id;
        public int id_missione;
        public String nome_missione;
        public List<Integer> mezzi = new ArrayList<>();
        public List<Integer> operatori = new ArrayList<>();
    }
}
