/*
 * Holds a document type: a nullable Integer ID and its description, read through getters.
 */
package it.ies.mdbdroid.managers.dataobjects;

/**
 * Tipo di documento
 */
public class DBDocumentTypes {
    private Integer ID;
    private String Description;

    public Integer getID() {
        return ID;
    }

    public String getDescription() {
        return Description;
    }
}
