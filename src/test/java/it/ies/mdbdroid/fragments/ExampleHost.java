/*
 * Shared helpers that start the library's ExampleDrawerActivity with a licence set directly on the
 * LicenseApplication and trigger the download through its menu. They also wait for tagged
 * fragments while running the main looper and bind RecyclerView rows for inspection. Tests call
 * start first; download, waitFor and row then work on the returned activity. waitUntil is the
 * common wait loop that the other helpers and tests build on.
 */
package it.ies.mdbdroid.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import example.ExampleDrawerActivity;
import it.ies.stubs.mdb.MdbServerStandIn;
import it.ies.support.R;
import it.ies.support.common.LicenseApplication;
import it.ies.support.license.JsonLicenseResponse;

/** The library example on the MDB server stand-in, behind the licence check (the licence is handed over). */
public final class ExampleHost {

    /** more: further licence custom data, as key, value pairs; with any, the Login module is on. */
    public static ExampleDrawerActivity start(MdbServerStandIn server, String... more) {
        JsonLicenseResponse licence = new JsonLicenseResponse();
        licence.messaggio = "OK";
        // Generale and Filtri are always on; Login is added below only when extra data is given.
        licence.modules = new HashMap<>(Map.of("Generale", true, "Filtri", true));
        licence.customData = new HashMap<>(Map.of("URL_WS", "http://127.0.0.1:" + server.getPort(),
                "USERNAME", "svc", "PASSWORD", "pw", "SRID", "32632"));
        // Entries are read in pairs, and a trailing key without a value is ignored: with
        // {"LOGIN_MODE","11","X"} only LOGIN_MODE is put, since i = 2 fails i + 1 < 3.
        for (int i = 0; i + 1 < more.length; i += 2) licence.customData.put(more[i], more[i + 1]);
        if (more.length > 0) licence.modules.put("Login", true);
        ((LicenseApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(licence);
        // Under Robolectric, binding to this component then fails instead of connecting.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("it.ies.appmanager", "it.ies.appmanager.services.IesCommunicatorService"));
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ExampleDrawerActivity.class).setup().get();
    }

    /** "Aggiorna": the data are downloaded and the classes listed. */
    static ClassesListFragment download(ExampleDrawerActivity host) throws InterruptedException {
        RoboMenuItem refresh = new RoboMenuItem(R.id.example_refresh);
        refresh.setTitle("Aggiorna");
        // A hand-built menu item is passed as if "Aggiorna" were chosen; the fragment tagged
        // "classes" then holds the downloaded classes.
        host.contextMenuSelected(refresh);
        return waitFor(host, "classes");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T waitFor(ExampleDrawerActivity host, String tag) throws InterruptedException {
        // Waits until the fragment exists and has a view, so callers can read its widgets at once;
        // the cast to T is unchecked.
        waitUntil(() -> {
            Fragment f = host.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return (T) host.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Runs the main looper until the condition holds (the network runs on OkHttp's threads). */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of a 50 ms real sleep plus 100 ms of looper time, about 15 seconds of
        // real time; the condition is tested before each round.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The condition is tested once more after the last round, so one met in the final round
        // still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("not reached");
    }

    /** The row at position, bound as the list shows it. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // A new holder is created and bound outside layout, so the row reflects the adapter's
        // current data even when the list has not laid it out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
