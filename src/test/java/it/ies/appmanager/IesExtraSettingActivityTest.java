/*
 * Checks that each row of the extra-settings screen opens its screen only when the licence lists
 * the matching module, and that the kiosk row asks for a PIN unless the licence also has Admin.
 * Each start() call installs a licence with the given module names and builds a fresh activity.
 * pin() answers the latest dialog.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IesExtraSettingActivityTest {

    /**
     * The licence is installed before the activity is built, so each call gets a screen for
     * exactly these modules.
     */
    private IesExtraSettingActivity start(String... modules) {
        ((DroidApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(Schermi.licenza(modules));
        return Robolectric.buildActivity(IesExtraSettingActivity.class).setup().get();
    }

    /**
     * Types into the EditText that is the latest AlertDialog's view and confirms it. The idle call
     * then runs the posted work, so the toast or the next activity is visible to the caller.
     */
    private void pin(String pin) throws InterruptedException {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Schermi.idle();
    }

    @Test
    public void rowsOpenTheirScreensOnlyWithTheirModuleAndKioskAsksThePin() throws Exception {
        AppInstallate.servizio();
        IesExtraSettingActivity extra = start("SMS_Forward", "Kiosko");
        extra.findViewById(R.id.smsForward).performClick();
        Schermi.next(extra, SMSActivity.class);
        // Shake is missing from this licence, so the tap shows the unavailable toast and starts
        // nothing.
        extra.findViewById(R.id.shakeSlide).performClick();
        assertEquals("Funzionalità non disponibile", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(extra).getNextStartedActivity());

        extra.findViewById(R.id.morePeriferiche).performClick();
        // A wrong PIN shows a toast and starts nothing. The row is then tapped again because each
        // attempt opens a new dialog, and "0000" opens the kiosk settings.
        pin("1234");
        assertEquals("PIN errato", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(extra).getNextStartedActivity());
        extra.findViewById(R.id.morePeriferiche).performClick();
        pin("0000");
        Schermi.next(extra, IesKioskoSettings.class);

        // With Admin in the licence, the kiosk row opens its settings directly with no PIN dialog.
        // The Shake, fall and switch rows each open their screen.
        IesExtraSettingActivity admin = start("Kiosko", "Admin", "Shake", "uomo_a_terra", "SwitchButton");
        admin.findViewById(R.id.morePeriferiche).performClick();
        Schermi.next(admin, IesKioskoSettings.class);
        admin.findViewById(R.id.shakeSlide).performClick();
        Schermi.next(admin, ShakeActivity.class);
        admin.findViewById(R.id.fallSlide).performClick();
        Schermi.next(admin, FallActivity.class);
        admin.findViewById(R.id.switchButton).performClick();
        Schermi.next(admin, SwitchActivity.class);
    }
}
