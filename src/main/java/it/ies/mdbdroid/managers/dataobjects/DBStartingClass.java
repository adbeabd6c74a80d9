/*
 * Names a table and its key columns. KeyFields starts as an empty mutable list, and both fields
 * are public, so callers fill them directly.
 */
package it.ies.mdbdroid.managers.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabella (o classe) da scaricare con le sue colonne chiave; è il corpo di MDBTables/LocalDB
 */
public class DBStartingClass {
    public String TableName;
    public List<String> KeyFields = new ArrayList<>();

    public DBStartingClass() {
    }

    public DBStartingClass(String tableName) {
        this.TableName = tableName;
    }
}
