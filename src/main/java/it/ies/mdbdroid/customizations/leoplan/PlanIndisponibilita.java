/*
 * Public data holder; the dates and the note are null, and the ids 0, until assigned.
 */
package it.ies.mdbdroid.customizations.leoplan;

import java.util.Date;

/**
 * Indisponibilità registrata per un mezzo o un operatore
 */
public class PlanIndisponibilita {
    public int id;
    public int id_tipo_indisponibilita;
    public Date data_inizio;
    public Date data_fine;
    public String note;
}
