/*
 * Two lists of id and description pairs, both starting empty: one for vehicles and one for
 * operators.
 */
package it.ies.mdbdroid.customizations.leoplan;

import java.util.ArrayList;
import java.util.List;

/**
 * Risorse pianificabili (LEO/Missioni/Pianificazione/RisorseScheda): mezzi e operatori
 */
public class PlanRisorse {
    public List<Risorsa> mezzi = new ArrayList<>();
    public List<Risorsa> operatori = new ArrayList<>();

    public static class Risorsa {
        public int id;
        public String descrizione;
    }
}
