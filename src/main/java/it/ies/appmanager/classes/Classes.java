/*
 * Container for small nested data types; here it holds one public-field row model for operation
 * entries.
 */
package it.ies.appmanager.classes;

public class Classes {

    /** One operation row of ScegliOperazioneAdapter; Immagine_Stato is an fa_solid glyph. */
    public static class Operazioni {
        public String DESCRIZIONE;
        public String DESCRIZIONE_SMALL;
        public String Immagine_Stato;
    }
}
