/*
 * Public id and description pair, filled directly by callers.
 */
package it.ies.mdbdroid.customizations.leoplan;

/**
 * Tipo di indisponibilità di un mezzo o di un operatore
 */
public class PlanTipoAnomalie {
    public int id;
    public String descrizione;
}
