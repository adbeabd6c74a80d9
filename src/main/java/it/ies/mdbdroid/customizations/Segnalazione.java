/*
 * Read-only type record: every field is private with a getter, and nothing in the class assigns
 * them, so the values stay at their defaults unless they are set by reflection.
 */
package it.ies.mdbdroid.customizations;

/**
 * Tipo di segnalazione (LEO/Segnalazioni/Tipi_Segnalazione): semplice, o complessa se ha una tabella di riferimento
 */
public class Segnalazione {
    private int id;
    private String titolo;
    private String descrizione;
    private String tabella_riferimento;
    private String immagine;
    private String colore;
    /**
     * Unset fields read as defaults: id 0, the strings null and the three flags false.
     */
    private boolean closed;
    private boolean codice_visibile;
    private boolean codice_obbligatorio;

    public int getId() {
        return id;
    }

    public String getTitolo() {
        return titolo;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getTabella_riferimento() {
        return tabella_riferimento;
    }

    public String getImmagine() {
        return immagine;
    }

    public String getColore() {
        return colore;
    }

    public boolean getClosed() {
        return closed;
    }

    public boolean getCodiceVisibile() {
        return codice_visibile;
    }

    public boolean getCodiceObbligatorio() {
        return codice_obbligatorio;
    }
}
