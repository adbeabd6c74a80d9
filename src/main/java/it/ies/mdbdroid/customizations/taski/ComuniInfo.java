package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

/**
 * Comune (CodeComune, DescComune) letto da una riga della tabella Comuni
 */
public class ComuniInfo {
    public String CodeComune;
    public String DescComune;

    public ComuniInfo(Cursor cursor) {
        CodeComune = cursor.getString(0);
        DescComune = cursor.getString(1);
    }
}
