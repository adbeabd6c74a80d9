/*
 * Holds the download period, operator and vehicle ids, plus a push-only flag that the caller sets
 * after construction. The ids are boxed and may be null.
 */
package it.ies.mdbdroid;

import java.util.Date;

/**
 * Parametri della personalizzazione passati da chi usa MDB: periodo, operatore e mezzo del download
 * e se l'invio deve solo spedire (senza ricaricare).
 */
public class CustomInfo {
    private final Date startDate;
    private final Date endDate;
    private final Integer IDOPeratore;
    private final Integer IDMezzo;
    /**
     * Defaults to false, meaning a normal send with reload, until setOnlyPush changes it.
     */
    private boolean onlyPush;

    public CustomInfo(Date startDate, Date endDate, Integer IDOPeratore, Integer IDMezzo) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.IDOPeratore = IDOPeratore;
        this.IDMezzo = IDMezzo;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Integer getIDOPeratore() {
        return IDOPeratore;
    }

    public Integer getIDMezzo() {
        return IDMezzo;
    }

    public boolean getOnlyPush() {
        return onlyPush;
    }

    public void setOnlyPush(boolean onlyPush) {
        this.onlyPush = onlyPush;
    }
}
