/*
 * Checks that Translator.getSqlLiteQuery rewrites a server filter into SQLite syntax: Vn() and []
 * names, ISNULL, N'' literals, LEN and GETDATE().
 */
package it.ies.mdbdroid.api.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TranslatorTest {

    @Test
    public void serverFilterBecomesSqliteWhere() {
        assertEquals("\"altezza\" > 10 AND \"stato\" = 2 AND IFNULL(\"note\",'') <> '' AND LENGTH(specie) > 3 AND data < datetime('now','localtime')",
                Translator.getSqlLiteQuery("Vn(altezza) > 10 AND [stato] = 2 AND ISNULL(Vn(note),N'') <> N'' AND LEN(specie) > 3 AND data < GETDATE()"));
    }
}
