/*
 * Stands in for the activity the GPS classes report to. It collects every non-null position in
 * posizioni and every NTRIP chunk in ntrip; both collections accept writes from receiver threads
 * while the test thread reads them. attendi lets a test poll for such a result while it keeps
 * driving the main looper.
 */
package it.ies.mdbdroid.services;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity the GPS classes report to (they cast their Context to Activity and FusedReceiver). */
public class FusedHost extends Activity implements FusedReceiver {
    final List<Location> posizioni = new CopyOnWriteArrayList<>();
    final StringBuffer ntrip = new StringBuffer();

    @Override
    public void newFusedPosition(Location location) {
        // Null positions are dropped, so a test that waits for a non-empty list only wakes on a
        // real fix.
        if (location != null) posizioni.add(location);
    }

    @Override
    public void resetFixType() {
    }

    @Override
    public void newNtripData(String data) {
        ntrip.append(data);
    }

    /** Waits up to 5 s for the condition, running the main looper meanwhile. */
    static void attendi(BooleanSupplier condizione) throws InterruptedException {
        // 250 rounds of 20 ms give the 5 s limit; each round idles the main looper so that
        // callbacks posted there can meet the condition.
        for (int i = 0; i < 250 && !condizione.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final check makes a timeout fail as an assertion.
        assertTrue(condizione.getAsBoolean());
    }
}
