/*
 * Parses licence JSON with Gson and checks the fallbacks: absent modules return the caller's
 * default, and absent custom data returns an empty string.
 */
package it.ies.support.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class JsonLicenseResponseTest {

    @Test
    public void absentModulesAndCustomDataGiveTheDefaults() {
        JsonLicenseResponse lic = new Gson().fromJson(
                "{\"modules\":{\"Generale\":true,\"Login\":false},\"customData\":{\"URL_WS\":\"http://127.0.0.1\"}}",
                JsonLicenseResponse.class);
        assertTrue(lic.IsModuleEnable("Generale", false));
        assertFalse(lic.IsModuleEnable("Login", true));
        // Kiosko is absent from modules, so the default true comes back. A present entry overrides
        // the default, as Login shows with false against a default of true.
        assertTrue(lic.IsModuleEnable("Kiosko", true));
        assertEquals("http://127.0.0.1", lic.GetCustomData("URL_WS"));
        assertEquals("", lic.GetCustomData("LOGIN_MODE"));

        // With "{}" neither map is filled, yet the lookups still return the default and an empty
        // string instead of failing.
        JsonLicenseResponse empty = new Gson().fromJson("{}", JsonLicenseResponse.class);
        assertFalse(empty.IsModuleEnable("Generale", false));
        assertEquals("", empty.GetCustomData("URL_WS"));
    }
}
