/*
 * Checks Common's SQL helpers on an in-memory SQLite database: quoting of literals, existence
 * checks for tables, columns and indexes, and round trips of dates through JSON and SQL text.
 */
package it.ies.support.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void sqlLiteralsAndSchemaChecksOnARealDatabase() {
        assertEquals("NULL", Common.GetNULL_str_SQL(null));
        // The helper wraps its input in single quotes, so input joined with "','" comes out as a
        // ready IN list: "a','b" becomes "'a','b'".
        assertEquals("'a','b'", Common.GetNULL_str_SQL(String.join("','", Arrays.asList("a", "b"))));
        // The Like variant puts % on both sides inside the quotes: "5" gives "'%5%'".
        assertEquals("'%5%'", Common.GetNULL_str_SQL_Like("5"));

        // create(null) opens a database held in memory only, which is gone after close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Enti(id INTEGER, nome TEXT)");
        db.execSQL("CREATE INDEX Enti_id_index ON Enti(id)");
        assertTrue(Common.isTableExists(Collections.singletonList("Enti"), db));
        // Every listed table must exist, so one missing name makes the result false; a null
        // database also gives false instead of an exception.
        assertFalse(Common.isTableExists(Arrays.asList("Enti", "Stati"), db));
        assertFalse(Common.isTableExists(Collections.singletonList("Enti"), null));
        assertTrue(Common.isColumnExists("Enti", "nome", db));
        assertFalse(Common.isColumnExists("Enti", "id_parent", db));
        assertTrue(Common.isIndexExists("Enti", "Enti_id_index", db));
        assertFalse(Common.isIndexExists("Enti", "Enti_nome_index", db));
        db.close();
    }

    @Test
    public void datesRoundTripAndSqlTextComparesWithToday() {
        // Milliseconds are cut off because the JSON and SQL round trips below keep whole seconds
        // only.
        Date now = new Date(new Date().getTime() / 1000 * 1000);
        assertEquals(now, Common.DateFromJsonDate(Common.Date_ToJsonFormat(now, true)));
        assertEquals(now, Common.Get_Date_FromSql(Common.get_TimeSQL(now)));
        // With false the JSON carries no time, so it comes back as the same day with its time
        // cleared.
        assertEquals(Common.getDateWithOutTime(now), Common.DateFromJsonDate(Common.Date_ToJsonFormat(now, false)));

        // as LoginUserManager compares a stored SQL date with TimeStampWithoutTime_Stringa
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // The substr calls drop the separators at positions 5 and 8 of the current SQL time and
        // cast the remaining digits to an integer. The query compares that with
        // TimeStampWithoutTime_Stringa cast the same way, so 1 means both helpers give today's
        // date.
        Cursor c = db.rawQuery("SELECT cast(substr(?1,1,4) || substr(?1,6,2) || substr(?1,9,2) as integer) = cast("
                + Common.GetNULL_str_SQL(Common.TimeStampWithoutTime_Stringa()) + " as integer)",
                new String[]{Common.getCurrentTime_SQL()});
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
        db.close();
    }
}
