/*
 * Drives the accessibility service with key events and clicks under a licence, set on the
 * application, that enables the shortcut and switch-button modules and lists two packages. Holding
 * key code 24 (volume up) for 300 ms starts nothing, while holding it for 700 ms starts the
 * package stored under 24_LONG_APP and passes the stored action along. Once the switch flag is set
 * and the service connects, its overlay lists the installed licensed apps, and tapping the first
 * icon launches the matching package.
 */
package it.ies.appmanager.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.appmanager.AppInstallate;
import it.ies.appmanager.DroidApplication;
import it.ies.appmanager.R;
import it.ies.support.license.JsonLicenseResponse;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class AccessibilityFunctionPluginTest {

    @Test
    public void longPressLaunchesItsAppAndTheSwitcherOpensAListedApp() throws Exception {
        DroidApplication app = (DroidApplication) RuntimeEnvironment.getApplication();
        // The expiry date is set one year ahead so the licence stays valid whenever the test runs;
        // AppList in the custom data names the two packages the switcher may show.
        app.setCurrentLicense(new Gson().fromJson(String.format("{\"messaggio\":\"OK\",\"expirationDate\":\"%s\","
                + "\"modules\":{\"General\":true,\"Tasti Rapidi\":true,\"SwitchButton\":true},"
                + "\"customData\":{\"AppList\":\"it.ies.magazzino,it.ies.rilievi\"}}", LocalDate.now().plusYears(1)), JsonLicenseResponse.class));
        AppInstallate.installa("it.ies.rilievi", "Rilievi", "2.0.3");
        AppInstallate.installa("it.ies.magazzino", "Magazzino", "3.0.1");
        app.getSharedPreferences(app.getString(R.string.user_data), 0).edit()
                .putString("24_LONG_APP", "it.ies.rilievi").putString("24_LONG_ACTION", "SCAN").commit();
        ServiceController<AccessibilityFunctionPlugin> controller = Robolectric.buildService(AccessibilityFunctionPlugin.class).create();
        AccessibilityFunctionPlugin plugin = controller.get();

        // The down and up times are 1000 and 1300, so the key is held for 300 ms and no activity
        // starts; the next pair (2000 to 2700) is held for 700 ms and does launch.
        plugin.onKeyEvent(new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, 24, 0));
        plugin.onKeyEvent(new KeyEvent(1000, 1300, KeyEvent.ACTION_UP, 24, 0));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        plugin.onKeyEvent(new KeyEvent(2000, 2000, KeyEvent.ACTION_DOWN, 24, 0));
        plugin.onKeyEvent(new KeyEvent(2000, 2700, KeyEvent.ACTION_UP, 24, 0));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("it.ies.rilievi", launched.getComponent().getPackageName());
        // The stored action SCAN arrives with an ACTION_ prefix in the COME_FROM extra.
        assertEquals("ACTION_SCAN", launched.getStringExtra("COME_FROM"));

        app.setIntraInfo("LETTORE_SWITCH_ENABLED", true);
        plugin.onServiceConnected();
        // mLayout may still be null right after onServiceConnected, so the condition is passed to
        // finche before the non-null assertion.
        AppInstallate.finche(() -> plugin.mLayout != null);
        assertNotNull(plugin.mLayout);
        plugin.mLayout.findViewWithTag("SWIPE").performClick();
        LinearLayout list = plugin.mLayout.findViewById(R.id.iesAppList);
        LinearLayout first = (LinearLayout) list.getChildAt(0);
        // Two licensed apps are installed, so the second row is visible and the third is hidden;
        // the row order is not fixed, so the expected package is chosen from the label shown in
        // the first row.
        assertEquals(View.VISIBLE, list.getChildAt(1).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).getVisibility());
        String shown = ((TextView) first.getChildAt(1)).getText().toString();
        first.getChildAt(0).performClick();
        assertEquals(shown.equals("Rilievi") ? "it.ies.rilievi" : "it.ies.magazzino",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        controller.destroy();
    }
}
