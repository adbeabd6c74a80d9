/*
 * Three public strings that callers fill directly.
 */
package it.ies.mdbdroid.customizations.taski;

/**
 * Via di un comune (righe di $Vie)
 */
public class Vie {
    public String CodeComune;
    public String CodeVia;
    public String DescVia;
}
