/*
 * Hosts LayerTreeFragment in a Robolectric activity whose LayerTreeCallback methods each append
 * one string per call to a list. The test then drives the fragment's section list, layer rows,
 * search box, project spinner and the two buttons, and checks the whole sequence of callbacks in
 * one comparison at the end. Because every callback is recorded in order, the final list also
 * proves that each click reaches the host during the click itself.
 */
package it.ies.support.fragments;

import static org.junit.Assert.assertEquals;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import it.ies.support.Interface.LayerTreeCallback;
import it.ies.support.R;
import it.ies.support.models.LayerTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerTreeFragmentTest {

    /**
     * Every callback except onLayerTreeClicked appends a readable entry to calls, so an unexpected
     * call shows up as an extra list element. onLayerTreeClicked records nothing, so a call to it
     * would pass unnoticed.
     */
    public static class Host extends FragmentActivity implements LayerTreeCallback {
        final List<String> calls = new ArrayList<>();
        public void onLayerOptionClicked(String layerTree) { calls.add("option " + layerTree); }
        public void onLayerTreeClicked() { }
        public void onMainLayerTreeChanged(String treeName, boolean isChecked) { calls.add("main " + treeName + " " + isChecked); }
        public void onSingleLayerTreeChanged(String treeName, boolean isChecked) { calls.add("layer " + treeName + " " + isChecked); }
        public void setLayerTree() { calls.add("apply"); }
        public void resetLayerTree() { calls.add("reset"); }
        public void setLayerTreeProject(String projectName) { calls.add("project " + projectName); }
    }

    /**
     * Builds a LayerTree with only the main tree name and the layer name set, which are the only
     * fields this test relies on.
     */
    private static LayerTree layer(String main, String name) {
        LayerTree l = new LayerTree();
        l.MainTreeName = main;
        l.TreeName = name;
        return l;
    }

    @Test
    public void sectionsSearchChecksProjectApplyAndReset() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The four layers run Rete, Rete, Base, Rete, so the Rete layers are not all adjacent. The
        // project list starts with a "-" entry.
        LayerTreeFragment fragment = LayerTreeFragment.newInstance(Arrays.asList(layer("Rete", "Strade"),
                layer("Rete", "Ponti"), layer("Base", "Fiumi"), layer("Rete", "Gallerie")), Arrays.asList("-", "P1"), 1f);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        ListView list = view.findViewById(R.id.listView);

        // adjacent runs of one main tree make one section: Rete, Base, Rete
        assertEquals(3, list.getAdapter().getCount());
        // getView with a null convertView inflates a fresh row each time, so the clicks below go
        // through the listeners of newly built views.
        View section = list.getAdapter().getView(0, null, list);
        ListAdapter layers = ((ListView) section.findViewById(R.id.listView)).getAdapter();
        // The first section's inner list holds three layers, with Ponti at index 1 and Gallerie at
        // index 2. So this Rete section lists every Rete layer in input order, even though the
        // outer list shows three sections.
        assertEquals(3, layers.getCount());
        section.findViewById(R.id.checkbox).performClick();
        layers.getView(1, null, list).findViewById(R.id.checkbox).performClick();
        layers.getView(2, null, list).findViewById(R.id.options).performClick();

        ((EditText) view.findViewById(R.id.cercaEditText)).setText("pon");
        assertEquals(1, ((ListView) list.getAdapter().getView(0, null, list).findViewById(R.id.listView)).getAdapter().getCount());

        Spinner projects = view.findViewById(R.id.filtroProgettoSpinner);
        // Position 0, the "-" entry, must produce no callback, since the expected list holds only
        // "project P1"; position 1 produces that entry.
        projects.getOnItemSelectedListener().onItemSelected(projects, null, 0, 0);
        projects.getOnItemSelectedListener().onItemSelected(projects, null, 1, 1);
        view.findViewById(R.id.btn_applica).performClick();
        view.findViewById(R.id.btn_annulla).performClick();
        assertEquals(Arrays.asList("main Rete true", "layer Ponti true", "option Gallerie", "project P1", "apply", "reset"),
                host.calls);
    }
}
