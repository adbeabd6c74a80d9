/*
 * Rewrites a server-side SQL condition into SQLite syntax with regular-expression replacements
 * applied in a fixed order; null stays null.
 */
package it.ies.mdbdroid.api.utils;

/**
 * Traduce le condizioni SQL del server MDB (filtri, query di valore iniziale) nel dialetto SQLite
 */
public class Translator {

    /**
     * Vn(colonna) e [colonna] diventano "colonna"; GETDATE(), ISNULL(, LEN( e N'testo' le forme SQLite.
     */
    public static String getSqlLiteQuery(String query) {
        if (query == null) return null;
        // Example: Vn(Stato) = N'A' AND ISNULL([Note],'') becomes "Stato" = 'A' AND
        // IFNULL("Note",'').
        return query.replaceAll("\\bVn\\(\\s*([A-Za-z0-9_$]+)\\s*\\)", "\"$1\"")
                .replaceAll("\\[([A-Za-z0-9_$]+)\\]", "\"$1\"")
                .replaceAll("(?i)GETDATE\\(\\s*\\)", "datetime('now','localtime')")
                .replaceAll("(?i)\\bISNULL\\(", "IFNULL(")
                .replaceAll("(?i)\\bLEN\\(", "LENGTH(")
                .replaceAll("\\bN'", "'");
    }
}
