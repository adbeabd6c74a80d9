/*
 * Public data holder built either from explicit values or from the current row of a cursor.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

/**
 * Motivazione o segnalazione possibile per un tipo di esito (righe di TipiMotivazioniInfo / TipiSegnalazioniInfo)
 */
public class MotivazioniInfo {
    public int id;
    public int id_tipo_esito;
    public String descrizione;
    public boolean note_obbligatorie;

    public MotivazioniInfo(int id, int id_tipo_esito, String descrizione, boolean note_obbligatorie) {
        this.id = id;
        this.id_tipo_esito = id_tipo_esito;
        this.descrizione = descrizione;
        this.note_obbligatorie = note_obbligatorie;
    }

    /**
     * Colonne id, id_tipo_esito, descrizione, note_obbligatorie ('true' o 1).
     */
    public MotivazioniInfo(Cursor cursor) {
        // Columns are read by position 0 to 3, so the query must select them in that order.
        // note_obbligatorie is true only for "true" in any case or for "1": "TRUE" gives true,
        // while "0" or null gives false.
        this(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                "true".equalsIgnoreCase(cursor.getString(3)) || "1".equals(cursor.getString(3)));
    }
}
