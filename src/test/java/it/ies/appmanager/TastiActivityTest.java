/*
 * Follows the path from PerifericheActivity through AppTastiActivity, TastiActivity and
 * AzioneTastiActivity, under a licence that includes the Tasti Rapidi module. It checks that
 * picking an app for a key's long press stores the package, the APRI action and YES for vibration
 * under keys starting 24_LONG_.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TastiActivityTest {

    @Test
    public void longPressOfAKeyGetsAnApp() throws Exception {
        // Registers one launcher activity with the package manager, so the app picker has this
        // package to offer.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "it.ies.taski";
        app.activityInfo.name = "it.ies.taski.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), app);
        ((DroidApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(Schermi.licenza("Tasti Rapidi"));

        PerifericheActivity periferiche = Robolectric.buildActivity(PerifericheActivity.class).setup().get();
        periferiche.findViewById(R.id.moreTastiFunzione).performClick();
        // Each Schermi.next checks that the click started exactly the expected activity class
        // before building it, so a wrong navigation step fails where it happens.
        AppTastiActivity tasti = Schermi.next(periferiche, AppTastiActivity.class);
        ListView keys = tasti.findViewById(R.id.listKeys);
        keys.performItemClick(null, 0, 0);
        TastiActivity tap = Schermi.next(tasti, TastiActivity.class);
        ((ListView) tap.findViewById(R.id.listAPP)).performItemClick(null, 1, 1);
        AzioneTastiActivity azione = Schermi.next(tap, AzioneTastiActivity.class);

        azione.findViewById(R.id.moreApp).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        azione.findViewById(R.id.slideVibro).performClick();
        assertEquals("it.ies.taski", Schermi.prefs().getString("24_LONG_APP", ""));
        assertEquals("APRI", Schermi.prefs().getString("24_LONG_ACTION", ""));
        assertEquals("YES", Schermi.prefs().getString("24_LONG_VIBRO", ""));
    }
}
