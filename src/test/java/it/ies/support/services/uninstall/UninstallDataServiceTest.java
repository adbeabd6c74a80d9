/*
 * Starts an UninstallDataService subclass with saved login data and a few files in place. It then
 * checks that the service revoked the licence on the server and blanked the stored keys. It also
 * checks that the database files were deleted while other files were kept, that startUninstall ran
 * once, and that a single completion broadcast carrying the package name was sent.
 */
package it.ies.support.services.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import it.ies.stubs.licence.LicenceServerStandIn;
import it.ies.support.R;
import it.ies.support.license.StandInApp;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class UninstallDataServiceTest {

    /** A host app's uninstall service: nothing of its own to remove. */
    public static class HostUninstall extends UninstallDataService {
        /**
         * Counts startUninstall calls, so the test can check that it ran exactly once.
         */
        int uninstalls;

        @Override
        public Resources getResources() {
            // StandInApp's override lives on the Application object. Without this, the service
            // would read the packaged endpoint instead of the running server's.
            return getApplication().getResources(); // the test app's: endpoint = the stand-in
        }

        @Override
        public void initService() {
        }

        @Override
        public void startUninstall() {
            uninstalls++;
            // Reports completion to the base class straight away, since there is nothing of its
            // own to remove.
            doneUninstallCreation();
        }
    }

    @Test
    public void startRevokesWipesAndReportsOnce() throws Exception {
        LicenceServerStandIn standIn = StandInApp.startStandIn();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.user_data), 0);
        // All five keys are filled, so a wipe can be told apart from keys that were never set.
        prefs.edit().putString("IES_USER", "mario").putString("IES_PASSWORD", "segreta")
                .putString("IES_DEVICENAME", "palmare 3").putString("IES_LICENZA", "{}")
                .putString("LOGIN_USER_INFO", "{}").commit();
        File dir = app.getExternalFilesDir(null);
        // The database and its journal are expected to go, while foto.jpg, which has a different
        // extension, must survive.
        File db = new File(dir, "dati.db"), journal = new File(dir, "dati.db-journal"), photo = new File(dir, "foto.jpg");
        for (File f : new File[]{db, journal, photo}) assertTrue(f.createNewFile());

        // startCommand(0, 1) delivers a start with no flags and start id 1.
        HostUninstall service = Robolectric.buildService(HostUninstall.class).create().startCommand(0, 1).get();

        // The revoke arrives off the test thread, so the test polls up to 500 times at 10 ms,
        // about five seconds, for the first request. The server is stopped before the assertions.
        for (int i = 0; i < 500 && standIn.getRequests().isEmpty(); i++) Thread.sleep(10);
        standIn.stop();
        assertEquals(LicenceServerStandIn.REVOKE_PATH, standIn.getRequests().get(0).path);
        assertEquals("mario", standIn.getRequests().get(0).body.get("user"));
        for (String key : new String[]{"IES_USER", "IES_PASSWORD", "IES_DEVICENAME", "IES_LICENZA", "LOGIN_USER_INFO"}) {
            // The keys are overwritten with empty strings rather than removed; if a key were gone,
            // the null default would come back.
            assertEquals(key, "", prefs.getString(key, null));
        }
        assertFalse(db.exists());
        assertFalse(journal.exists());
        assertTrue(photo.exists());
        assertEquals(1, service.uninstalls);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("it.ies.appmanager.UNINSTALL_INFO", sent.get(0).getAction());
        assertEquals("DONE_UNINSTALL", sent.get(0).getStringExtra("STATUS"));
        assertEquals(app.getPackageName(), sent.get(0).getStringExtra("FROM"));
    }
}
