/*
 * Runs NTRIPClient.testNtrip against two one-shot casters that send no corrections. With the right
 * password the caster answers ICY 200 OK, and with a wrong one it answers 401. Each outcome is
 * read from the latest toast.
 */
package it.ies.mdbdroid.services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NTRIPClientTest {

    @Test
    public void testNtripRiuscitoERifiutato() throws Exception {
        FusedHost host = Robolectric.buildActivity(FusedHost.class).setup().get();
        try (CasterNtrip caster = new CasterNtrip(null)) {
            new NTRIPClient(host, "127.0.0.1", caster.porta(), "MOUNT", "user", "pwd", null).testNtrip();
            // The toast is shown asynchronously, so the test polls for it while idling the main
            // looper.
            FusedHost.attendi(() -> "Connessione NTRIP riuscita".equals(ShadowToast.getTextOfLatestToast()));
        }
        try (CasterNtrip caster = new CasterNtrip(null)) {
            new NTRIPClient(host, "127.0.0.1", caster.porta(), "MOUNT", "user", "errata", null).testNtrip();
            // The failure toast carries the caster's status line without its trailing CRLF.
            FusedHost.attendi(() -> "Connessione NTRIP fallita: HTTP/1.0 401 Unauthorized".equals(ShadowToast.getTextOfLatestToast()));
        }
    }
}
