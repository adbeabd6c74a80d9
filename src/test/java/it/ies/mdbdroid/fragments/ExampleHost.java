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
final class ExampleHost {

    static ExampleDrawerActivity start(MdbServerStandIn server) {
        JsonLicenseResponse licence = new JsonLicenseResponse();
        licence.messaggio = "OK";
        licence.modules = new HashMap<>(Map.of("Generale", true, "Filtri", true));
        licence.customData = new HashMap<>(Map.of("URL_WS", "http://127.0.0.1:" + server.getPort(),
                "USERNAME", "svc", "PASSWORD", "pw", "SRID", "32632"));
        ((LicenseApplication) RuntimeEnvironment.getApplication()).setCurrentLicense(licence);
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName("it.ies.appmanager", "it.ies.appmanager.services.IesCommunicatorService"));
        return Robolectric.buildActivity(ExampleDrawerActivity.class).setup().get();
    }

    /** "Aggiorna": the data are downloaded and the classes listed. */
    static ClassesListFragment download(ExampleDrawerActivity host) throws InterruptedException {
        RoboMenuItem refresh = new RoboMenuItem(R.id.example_refresh);
        refresh.setTitle("Aggiorna");
        host.contextMenuSelected(refresh);
        return waitFor(host, "classes");
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitFor(ExampleDrawerActivity host, String tag) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Thread.sleep(50); // the network runs on OkHttp's threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Fragment f = host.getSupportFragmentManager().findFragmentByTag(tag);
            if (f != null && f.getView() != null) return (T) f;
        }
        throw new AssertionError("no screen " + tag + " " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** The row at position, bound as the list shows it. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
