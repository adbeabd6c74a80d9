/*
 * Holds a document category: a nullable Integer ID and a description, read through getters.
 */
package it.ies.mdbdroid.managers.dataobjects;

/**
 * Categoria di documento
 */
public class DBDocumentCategories {
    private Integer ID;
    private String Description;

    public Integer getID() {
        return ID;
    }

    public String getDescription() {
        return Description;
    }
}
