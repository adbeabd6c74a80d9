/*
 * Builds three screens in turn and clicks each one's slideAttiva twice. After each click it checks
 * both the stored preference and DroidApplication.getIntraInfo for that screen's key.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SwitchActivity, ShakeActivity and FallActivity: the slide toggles LETTORE_<T>_ENABLED (stored and in memory). */
@RunWith(RobolectricTestRunner.class)
public class SwitchActivityTest {

    @Test
    public void eachScreenTogglesItsFlag() {
        DroidApplication app = (DroidApplication) RuntimeEnvironment.getApplication();
        AppInstallate.servizio();
        Class<?>[] screens = {SwitchActivity.class, ShakeActivity.class, FallActivity.class};
        String[] types = {"SWITCH", "SHAKE", "FALL"};
        // Index i pairs a screen with its type, e.g. ShakeActivity with LETTORE_SHAKE_ENABLED. The
        // first click must turn the flag off and the second back on, so every flag is expected to
        // start enabled.
        for (int i = 0; i < screens.length; i++) {
            String key = "LETTORE_" + types[i] + "_ENABLED";
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            screen.findViewById(R.id.slideAttiva).performClick();
            // The default passed to getBoolean is the opposite of the expected value, so a missing
            // key fails the check.
            assertFalse(Schermi.prefs().getBoolean(key, true));
            assertFalse(app.getIntraInfo(key));
            screen.findViewById(R.id.slideAttiva).performClick();
            assertTrue(Schermi.prefs().getBoolean(key, false));
            assertTrue(app.getIntraInfo(key));
        }
    }
}
