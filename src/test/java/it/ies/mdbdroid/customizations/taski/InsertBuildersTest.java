/*
 * Runs the getSqlInsert builders of PackagesInfo, TemplateInfo and Comuni on empty and partial
 * JSON arrays and checks the SQL text each returns.
 */
package it.ies.mdbdroid.customizations.taski;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * With nothing to insert the builders give no statement (the load skips it) instead of a bare
 * INSERT header that would roll the whole download back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class InsertBuildersTest {
    @Test
    public void nothingToInsertGivesNoStatement() throws Exception {
        assertEquals("", PackagesInfo.getSqlInsert(new JSONArray()));
        assertEquals("", TemplateInfo.getSqlInsert(new JSONArray()));
        // A Comuni row with an empty DescComune is left out, and with no row left the builder
        // gives "".
        assertEquals("", Comuni.getSqlInsert(new JSONArray("[{CodeComune:'C9',DescComune:''}]")));
        // C9 has no DescComune and is dropped, so only C1 reaches the VALUES list.
        assertEquals("INSERT INTO Comuni(CodeComune,DescComune) VALUES ('C1','Centro')",
                Comuni.getSqlInsert(new JSONArray("[{CodeComune:'C9'},{CodeComune:'C1',DescComune:'Centro'}]")));
    }
}
