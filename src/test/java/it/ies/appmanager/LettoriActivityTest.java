/*
 * Checks that the readers list follows the device model and that the UHF reader's settings are
 * saved and read back. The build's manufacturer and model are set so that, on this device, UHF is
 * available and NFC is disabled. The test opens the UHF reader, turns it off and picks a power
 * level. It then checks the preferences and rebuilds LettoriActivity to see the switch follow the
 * saved flag.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import it.ies.appmanager.components.IesPeriferica;

@RunWith(RobolectricTestRunner.class)
public class LettoriActivityTest {

    @Test
    public void readersFollowTheDeviceAndTheirSettingsAreStored() throws Exception {
        // Manufacturer and model are set before any activity is built, so the readers list is
        // computed for this device.
        ShadowBuild.setManufacturer("alps");
        ShadowBuild.setModel("ax6737_65_n");
        ((DroidApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(Schermi.licenza());
        PerifericheActivity periferiche = Robolectric.buildActivity(PerifericheActivity.class).setup().get();
        periferiche.findViewById(R.id.morePeriferiche).performClick();
        LettoriActivity lettori = Schermi.next(periferiche, LettoriActivity.class);
        Schermi.idle();

        IesPeriferica uhf = lettori.findViewById(R.id.lettoreUHF);
        assertFalse(uhf.isDisabled());
        assertTrue(((IesPeriferica) lettori.findViewById(R.id.lettoreNFC)).isDisabled());
        // The UHF switch starts on while nothing has been saved.
        assertTrue(((CompoundButton) uhf.findViewById(R.id.perifericaSlide)).isChecked());

        uhf.performClick();
        LettoreActivity lettore = Schermi.next(lettori, LettoreActivity.class);
        lettore.findViewById(R.id.slideEnabled).performClick();
        lettore.findViewById(R.id.morePower).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertFalse(Schermi.prefs().getBoolean("LETTORE_UHF_ENABLED", true));
        assertEquals(50, Schermi.prefs().getInt("UHF_MAX_POWER", 100));

        // A fresh activity reads the saved flag, so the UHF switch now shows off.
        lettori = Robolectric.buildActivity(LettoriActivity.class).setup().get();
        Schermi.idle();
        uhf = lettori.findViewById(R.id.lettoreUHF);
        assertFalse(((CompoundButton) uhf.findViewById(R.id.perifericaSlide)).isChecked());
    }
}
