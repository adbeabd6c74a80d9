/*
 * Keeps the MDB instance passed to the constructor in a final field.
 */
package it.ies.mdbdroid.customizations;

import it.ies.mdbdroid.MDB;

/**
 * Funzioni della personalizzazione ICO (806)
 */
public class ICOFunzioni {
    private final MDB caller;

    public ICOFunzioni(MDB caller) {
        this.caller = caller;
    }
}
