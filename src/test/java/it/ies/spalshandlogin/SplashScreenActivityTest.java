/*
 * Starts SplashScreenActivity with and without its launch extras and checks how it ends. It looks
 * at the result code it sets, whether it finishes, and how many requests reach the licence server
 * started through StandInApp. waitUntilFinishing is public and static because
 * IesDrawerActivityTest reuses it to run the splash that gates its host.
 */
package it.ies.spalshandlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import it.ies.stubs.licence.LicenceServerStandIn;
import it.ies.support.license.StandInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class SplashScreenActivityTest {

    private LicenceServerStandIn standIn;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        standIn = StandInApp.startStandIn();
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Alternates 50 ms of real sleep with 100 ms of main-looper time for at most 100 rounds and
     * stops early once the activity is finishing. It never fails on timeout, so callers assert
     * isFinishing themselves, and the last test relies on the full wait passing.
     */
    public static void waitUntilFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private SplashScreenActivity startWithExtras() throws InterruptedException {
        // These four extras make up a normal launch. The last test omits them all, and without
        // them the splash stays idle.
        Intent intent = new Intent(app, SplashScreenActivity.class)
                .putExtra("SPLASH_LOGO", 0).putExtra("APP_VERSION", "1.0")
                .putExtra("BUILD_VERSION", "7").putExtra("APP_NAME", "Prova");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        waitUntilFinishing(splash);
        return splash;
    }

    @Test
    public void storedAccountIsCheckedAndTheRefusalEndsInResultOne() throws Exception {
        // A stored user and password make the splash check that account with the server: exactly
        // one request is sent, and the refusal finishes the activity with result code 1.
        app.getSharedPreferences(app.getString(R.string.user_data), 0).edit()
                .putString("IES_USER", "mario").putString("IES_PASSWORD", "segreta").commit();

        SplashScreenActivity splash = startWithExtras();

        assertEquals(1, standIn.getRequests().size());
        assertTrue(splash.isFinishing());
        assertEquals(1, shadowOf(splash).getResultCode());
    }

    @Test
    public void noStoredLicenceEndsInResultOne() throws Exception {
        // With nothing stored the splash sends no request at all, yet still finishes with result
        // code 1.
        SplashScreenActivity splash = startWithExtras();

        assertEquals(0, standIn.getRequests().size());
        assertEquals(1, shadowOf(splash).getResultCode());
    }

    @Test
    public void withoutExtrasNothingRunsAndBackIsIgnored() throws Exception {
        app.getSharedPreferences(app.getString(R.string.user_data), 0).edit()
                .putString("IES_USER", "mario").putString("IES_PASSWORD", "segreta").commit();
        // Built without extras: the stored account is ignored, onBackPressed does not close the
        // activity, and after the full wait it is still open with no request made.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        splash.onBackPressed();
        waitUntilFinishing(splash);

        assertFalse(splash.isFinishing());
        assertEquals(0, standIn.getRequests().size());
    }
}
