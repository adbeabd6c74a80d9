/*
 * Checks the class list of the example host after a download: one row for Alberi with count 3 and
 * a search box that narrows the rows. Matching is by text regardless of case, and the header count
 * follows the visible rows. Each row carries filter entries, and a click on one makes the host
 * open the class list filtered by it.
 */
package it.ies.mdbdroid.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.ExampleDrawerActivity;
import it.ies.mdbdroid.R;
import it.ies.stubs.mdb.MdbServerStandIn;
import it.ies.support.common.LicenseApplication;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = LicenseApplication.class)
public class ClassesListFragmentTest {
    private MdbServerStandIn server;

    @After
    public void tearDown() {
        // The server is created inside the test, once per test.
        server.stop();
    }

    /** The downloaded classes, searched by text; a class's filter goes to the host, which lists it filtered. */
    @Test
    public void classesAreListedSearchedAndAFilterOpensTheList() throws Exception {
        server = new MdbServerStandIn(0, "svc", "pw");
        ExampleDrawerActivity host = ExampleHost.start(server);
        View view = ExampleHost.download(host).getView();
        RecyclerView list = view.findViewById(R.id.classes_list);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = ExampleHost.row(list, 0);
        assertEquals("Alberi", ((TextView) row.findViewById(R.id.textClassDescription)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.textClassCount)).getText().toString());

        EditText search = view.findViewById(R.id.searchBox);
        // The filter applies at once; the counts are read right after setText with no looper idle.
        search.setText("pini");
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", ((TextView) view.findViewById(R.id.classHeaderCount)).getText().toString());
        search.setText("ALB");
        assertEquals(1, list.getAdapter().getItemCount());

        // The row is bound again after the search so its filter views match the current data: two
        // children, one per filter.
        ViewGroup filters = ExampleHost.row(list, 0).findViewById(R.id.classFiltersList);
        assertEquals(2, filters.getChildCount());
        filters.getChildAt(1).performClick(); // "Da potare"

        // Waits for the fragment tagged "class"; its header shows the filter name and its single
        // element is Pino A002.
        View classView = ExampleHost.waitFor(host, "class").getView();
        assertEquals("Da potare", ((TextView) classView.findViewById(R.id.classHeaderFilter)).getText().toString());
        RecyclerView elements = classView.findViewById(R.id.singleClassList);
        assertEquals(1, elements.getAdapter().getItemCount());
        assertEquals("Pino A002", ((TextView) ExampleHost.row(elements, 0).findViewById(R.id.textClassDescription)).getText().toString());
    }
}
