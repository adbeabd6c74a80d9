/*
 * Drives SMSActivity as a user would. Each add taps a bottom button tagged ADD_NUMBER or ADD_MAIL,
 * types into the dialog and confirms. The test then checks what lands in the
 * SMS_FORWARD_NUMBERS_LIST preference and in the smsList adapter.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SMSActivityTest {

    private SMSActivity sms;

    /**
     * Assumes the dialog's view is a FrameLayout whose first child is the EditText, so another
     * dialog layout breaks the cast. Idling after confirming lets the save and the list refresh
     * run.
     */
    private void add(String button, String value) throws InterruptedException {
        sms.findViewById(R.id.bottomButtons).findViewWithTag(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Schermi.idle();
    }

    @Test
    public void addsValidTargetsRefusesInvalidOnesAndDeletes() throws Exception {
        AppInstallate.servizio();
        sms = Robolectric.buildActivity(SMSActivity.class).setup().get();

        add("ADD_NUMBER", "+393331234567");
        add("ADD_MAIL", "centrale@example.com");
        // An invalid number must raise an "Errore" dialog and leave the stored value holding only
        // the two valid entries, joined by ';'.
        add("ADD_NUMBER", "non valido!");
        assertEquals("Errore", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("+393331234567;centrale@example.com", Schermi.prefs().getString("SMS_FORWARD_NUMBERS_LIST", ""));

        ListView list = sms.findViewById(R.id.smsList);
        assertEquals(2, list.getAdapter().getCount());
        // Clicking row 0 and confirming deletes the first entry. The stored value then keeps a
        // trailing ';', and the assertion pins that down exactly.
        list.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Schermi.idle();
        assertEquals("centrale@example.com;", Schermi.prefs().getString("SMS_FORWARD_NUMBERS_LIST", ""));
        assertEquals(1, ((ListView) sms.findViewById(R.id.smsList)).getAdapter().getCount());
    }
}
