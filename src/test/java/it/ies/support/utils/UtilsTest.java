/*
 * Checks Utils' licence expiry verdict, its salted SHA-1 hashing and its conversion of JSON values
 * into SQL literals.
 */
package it.ies.support.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import it.ies.support.license.JsonLicenseResponse;

public class UtilsTest {

    /**
     * Passes a response carrying the given date and returns the verdict the callback received,
     * after checking that the callback got the very same object. It returns null if the callback
     * never ran, which would fail the comparison with true or false.
     */
    private static Boolean expiredFor(String expirationDate) {
        JsonLicenseResponse response = new JsonLicenseResponse();
        response.expirationDate = expirationDate;
        Boolean[] verdict = new Boolean[1];
        Utils.ProcessExpirationResponse((isExpired, r) -> {
            assertSame(response, r);
            verdict[0] = isExpired;
        }, response);
        return verdict[0];
    }

    @Test
    public void expiryComesFromTheDateAndAMissingOrBadDateIsExpired() {
        // Today's date in the same yyyy-MM-dd form must count as not expired, so the expiry day
        // itself is still valid.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(new Date());
        assertEquals(true, expiredFor("2000-01-01"));
        assertEquals(false, expiredFor("2999-12-31"));
        assertEquals(false, expiredFor(today));
        assertEquals(true, expiredFor(null));
        // A date in another format cannot be read and counts as expired, as does a missing date or
        // a null response.
        assertEquals(true, expiredFor("31/12/2999"));

        Boolean[] verdict = new Boolean[1];
        Utils.ProcessExpirationResponse((isExpired, r) -> verdict[0] = isExpired, null);
        assertEquals(true, verdict[0]);
    }

    /**
     * The password and salt are concatenated in that order, so "ab" with salt "c" hashes "abc",
     * rendered as 40 uppercase hex digits.
     */
    @Test
    public void saltedSha1IsPasswordThenSaltInUpperCaseHex() {
        // FIPS 180 test vector: SHA-1("abc")
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", Utils.SHA1_Salted("ab", "c"));
    }

    @Test
    public void valuesBecomeQuotedSqlLiteralsOrNull() throws Exception {
        JSONObject jo = new JSONObject("{\"comune\":\"d'Arco\",\"id\":7,\"note\":null}");
        // Text is quoted with inner apostrophes doubled, and a number is also quoted. A JSON null,
        // a missing key or a null string all give the bare word NULL.
        assertEquals("'d''Arco'", Utils.getValueOrNull(jo, "comune"));
        assertEquals("'7'", Utils.getValueOrNull(jo, "id"));
        assertEquals("NULL", Utils.getValueOrNull(jo, "note"));
        assertEquals("NULL", Utils.getValueOrNull(jo, "via"));
        assertEquals("NULL", Utils.getValueOrNullString(null));
    }
}
