/*
 * Opens LicenseActivity with a licence passed in its Intent, as an outside launcher would. It
 * checks the summary texts, then the modules tab, where each module becomes one CheckBox. The main
 * looper is idled after setup and after the tab click, so work the activity posts has run before
 * the views are read.
 */
package it.ies.support.license.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void showsTheLicenceAndItsModules() {
        // The response travels as an Intent extra, so it must be Serializable or Parcelable for
        // putExtra to accept it.
        JsonLicenseResponse licenza = new JsonLicenseResponse();
        licenza.application = "it.ies.prova";
        licenza.devicename = "Terminale 1";
        licenza.expirationDate = "2030-12-31";
        // LinkedHashMap keeps insertion order, which is what lets the test expect Generale at
        // child 0 and Login at child 1.
        Map<String, Boolean> modules = new LinkedHashMap<>();
        modules.put("Generale", true);
        modules.put("Login", false);
        licenza.modules = modules;
        // as appmanager's InfoApp starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class)
                .putExtra("packageName", "it.ies.prova").putExtra("JsonLicense", licenza).putExtra("ShowBackButton", "true");
        // ShowBackButton is passed as the string "true", not as a boolean extra. setup() runs
        // create, start and resume before the looper is idled.
        LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The summary labels show the licence fields after a fixed Italian prefix.
        assertEquals("Scadenza: 2030-12-31", ((TextView) activity.findViewById(R.id.license_expiration)).getText().toString());
        assertEquals("Dispositivo: Terminale 1", ((TextView) activity.findViewById(R.id.license_device)).getText().toString());

        activity.findViewById(R.id.tab_modules).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout list = activity.findViewById(R.id.modules_list);
        // There is one child per map entry: its text is the module name and its checked state is
        // the module's flag.
        assertEquals(2, list.getChildCount());
        CheckBox generale = (CheckBox) list.getChildAt(0);
        assertEquals("Generale", generale.getText().toString());
        assertTrue(generale.isChecked());
        assertFalse(((CheckBox) list.getChildAt(1)).isChecked());
    }
}
