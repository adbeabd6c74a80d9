/*
 * Wraps the name of a lookup table, which is set once through the constructor.
 */
package it.ies.mdbdroid.managers.dataobjects;

/**
 * Tabella di lookup legata a una classe
 */
public class DBTables {
    private String Name;

    public DBTables(String name) {
        this.Name = name;
    }
}
