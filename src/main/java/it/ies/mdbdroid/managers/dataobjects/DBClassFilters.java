/*
 * Holds a named filter and its query text. As a DescriptionItem it returns the name as both name
 * and description, and it returns the numeric ID as text.
 */
package it.ies.mdbdroid.managers.dataobjects;

import it.ies.mdbdroid.adapters.DescriptionItem;

/**
 * Filtro predefinito di una classe: nome e condizione (sintassi MDB, tradotta per SQLite da Translator)
 */
public class DBClassFilters implements DescriptionItem {
    private int ID;
    private String Name;
    private String Query;

    public int getID() {
        return ID;
    }

    public String getQuery() {
        return Query;
    }

    @Override
    public String getDescription() {
        return Name;
    }

    @Override
    public String getName() {
        return Name;
    }

    @Override
    public String getId() {
        // String.valueOf turns the int into text, so an ID of 7 is returned as "7".
        return String.valueOf(ID);
    }
}
