/*
 * Runs Checker against the licence server started by StandInApp, sending a check and then a revoke
 * with credentials the server refuses. It then inspects both the parsed answer and the raw
 * requests the server captured. setUp starts a fresh server before each test, before Checker is
 * built, so the endpoint resource already points at it; tearDown stops it.
 */
package it.ies.support.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import it.ies.stubs.licence.LicenceServerStandIn;
import it.ies.support.R;
import it.ies.support.utils.InfoUtils;
import it.ies.support.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class CheckerTest {

    private LicenceServerStandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = StandInApp.startStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    @Test
    public void checkSendsTheSaltedRequestAndReportsTheRefusal() {
        Application app = RuntimeEnvironment.getApplication();
        Checker checker = new Checker(app);

        // The refused check still yields a parsed response that carries the server's message.
        JsonLicenseResponse response = checker.doCheck("mario", "segreta", null);
        checker.doUnCheck("mario", "segreta");

        assertEquals("Utente e/o password errati", response.messaggio);
        // doPostInfo returns false for the refused response and leaves the user unstored in the
        // user_data preferences.
        assertFalse(checker.doPostInfo(response, "mario", "segreta"));
        assertEquals("", app.getSharedPreferences(app.getString(R.string.user_data), 0).getString("IES_USER", ""));

        // Requests are recorded in arrival order: index 0 is the check and index 1 is the revoke
        // from doUnCheck.
        List<LicenceServerStandIn.Request> requests = standIn.getRequests();
        assertEquals(LicenceServerStandIn.CHECK_PATH, requests.get(0).path);
        assertEquals(LicenceServerStandIn.REVOKE_PATH, requests.get(1).path);
        String svc = app.getString(R.string.json_licensing_username) + ":" + app.getString(R.string.json_licensing_password);
        // The Authorization header is Basic, using the service username and password from
        // resources joined by a colon. NO_WRAP stops Base64 from appending a line break, which
        // would change the header value.
        assertEquals("Basic " + Base64.encodeToString(svc.getBytes(), Base64.NO_WRAP), requests.get(0).authorization);
        assertEquals("mario", requests.get(0).body.get("user"));
        // The password is never sent as typed: pwd must equal its salted SHA-1, computed with the
        // hash_salt resource.
        assertEquals(Utils.SHA1_Salted("segreta", app.getString(R.string.hash_salt)), requests.get(0).body.get("pwd"));
        assertEquals(app.getPackageName(), requests.get(0).body.get("appname"));
        assertEquals(InfoUtils.getDeviceID(app), requests.get(0).body.get("imei"));
        assertEquals(InfoUtils.getDescription(), requests.get(0).body.get("devicedesc"));
    }
}
