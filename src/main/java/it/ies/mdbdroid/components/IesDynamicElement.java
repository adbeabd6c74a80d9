/*
 * Contract for dynamically built form fields: a required flag, the raw and elaborated values, and
 * a check that allows proceeding.
 */
package it.ies.mdbdroid.components;

/**
 * Campo di una scheda costruito dinamicamente da una colonna: valore corrente, valore elaborato
 * (descrizione di una lookup) e controllo dei campi obbligatori.
 */
public interface IesDynamicElement {
    void setElementRequired(boolean required);

    String getCurrentValue();

    String getCurrentElaboratedValue();

    Boolean canProceed();
}
