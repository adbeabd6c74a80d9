package it.ies.mdbdroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import example.ExampleDrawerActivity;
import it.ies.mdbdroid.R;
import it.ies.stubs.mdb.MdbServerStandIn;
import it.ies.support.common.LicenseApplication;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = LicenseApplication.class)
public class SingleClassListFragmentTest {
    private MdbServerStandIn server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the text of a TextView found by id inside a list row or the fragment root; the cast
     * throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A class's elements with description and sub-description, searched, sorted, filtered by geometry, then one opened. */
    @Test
    public void elementsAreSearchedSortedFilteredAndOpened() throws Exception {
        server = new MdbServerStandIn(0, "svc", "pw");
        // Blanking A003's geometry makes it the only element the geometry filter keeps further
        // down, so both the later count of 1 and the id of the opened element depend on this
        // update.
        server.execute("alberi", "UPDATE alberi SET geometry = '' WHERE id = 'A003'");
        ExampleDrawerActivity host = ExampleHost.start(server);
        RecyclerView classes = ExampleHost.download(host).getView().findViewById(R.id.classes_list);
        ExampleHost.row(classes, 0).performClick();

        SingleClassListFragment fragment = ExampleHost.waitFor(host, "class");
        RecyclerView list = fragment.getView().findViewById(R.id.singleClassList);
        // The class has three elements, and the first row shows both a description and a
        // sub-description.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Tiglio A003", text(ExampleHost.row(list, 0), R.id.textClassDescription));
        assertEquals("Da abbattere", text(ExampleHost.row(list, 0), R.id.textClassSubDescription));

        EditText search = fragment.getView().findViewById(R.id.searchClassBox);
        // The text search narrows the 3 rows to 1, and the header count follows as a string.
        search.setText("potare");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1", text(fragment.getView(), R.id.classHeaderCount));
        // Clearing the search restores all rows first, so sortList reorders the full list and Pino
        // A002 comes to the top.
        search.setText("");
        fragment.sortList();
        assertEquals("Pino A002", text(ExampleHost.row(list, 0), R.id.textClassDescription));

        fragment.showAdvancedFilter(host.getIesThemeInfo());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.geoSpinner)).setSelection(2); // senza georeferenziazione
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the filter's posted work run before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());

        // The one remaining row is the element without geometry, so the form opened from it holds
        // A003.
        ExampleHost.row(list, 0).performClick();
        SingleGroupItemFragment form = ExampleHost.waitFor(host, "element");
        assertEquals("A003", form.getUpdatedElement().getId());
    }
}
