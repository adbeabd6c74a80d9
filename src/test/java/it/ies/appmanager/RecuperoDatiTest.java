/*
 * Checks that RecuperoDati, given a SELECT extra naming one of two apps passed to
 * AppInstallate.installa, starts only that app when its start button is clicked, with COME_FROM
 * set to RECUPERO_DATI. It also checks that the status text follows RESTORE_DATA broadcasts from
 * that app: UPLOADING shows the in-progress text and DONE the completed one.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecuperoDatiTest {

    @Test
    public void startsTheChosenAppsAndShowsTheirStatusUntilDone() throws Exception {
        AppInstallate.installa("it.ies.rilievi", "Rilievi", "2.0.3");
        AppInstallate.installa("it.ies.magazzino", "Magazzino", "3.0.1");
        Intent intent = new Intent().putExtra("SELECT", "it.ies.rilievi");
        RecuperoDati recupero = Robolectric.buildActivity(RecuperoDati.class, intent).setup().get();

        recupero.findViewById(R.id.buttonAvviaRecupero).performClick();
        Intent started = shadowOf(recupero).getNextStartedActivity();
        assertEquals("it.ies.rilievi", started.getComponent().getPackageName());
        assertEquals("RECUPERO_DATI", started.getStringExtra("COME_FROM"));
        // A second poll returning null shows that the package left out of SELECT was never
        // started.
        assertNull(shadowOf(recupero).getNextStartedActivity());

        TextView status = recupero.findViewById(R.id.textStatus);
        recupero.sendBroadcast(new Intent("it.ies.appmanager.RESTORE_DATA").putExtra("FROM", "it.ies.rilievi").putExtra("STATUS", "UPLOADING"));
        // Idling lets the receiver and any worker thread post their UI update before the text is
        // read.
        Schermi.idle();
        assertEquals("Elaborazione in corso...", status.getText().toString());
        recupero.sendBroadcast(new Intent("it.ies.appmanager.RESTORE_DATA").putExtra("FROM", "it.ies.rilievi").putExtra("STATUS", "DONE"));
        Schermi.idle();
        assertEquals("Recupero Dati\nCompletato", status.getText().toString());
    }
}
