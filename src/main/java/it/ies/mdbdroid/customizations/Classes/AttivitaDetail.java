/*
 * Mutable holder with getters and setters and no validation; ID reads 0 and the strings read null
 * until they are set.
 */
package it.ies.mdbdroid.customizations.Classes;

/**
 * Esito in attesa di invio (riga di sync_status): id dell'attività, descrizione e corpo JSON
 */
public class AttivitaDetail {
    private int ID;
    private String description;
    private String body;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
