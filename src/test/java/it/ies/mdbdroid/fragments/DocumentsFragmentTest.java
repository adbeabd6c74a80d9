/*
 * Walks from the class list to element A001 and opens its documents through the host's context
 * menu. It checks the single downloaded document. It then adds a photo through
 * AddDocumentFragment, choosing a type and a category and writing a note, and presses OK. Finally
 * it reads the attach_status table of the local MDB database to check that the new attachment was
 * queued with those values.
 */
package it.ies.mdbdroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import example.ExampleDrawerActivity;
import it.ies.mdbdroid.R;
import it.ies.stubs.mdb.MdbServerStandIn;
import it.ies.support.common.LicenseApplication;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = LicenseApplication.class)
public class DocumentsFragmentTest {
    private MdbServerStandIn server;

    @After
    public void tearDown() {
        server.stop();
    }

    /** An element's documents; a new attachment with type, category and note reaches the host, which queues it. */
    @Test
    public void documentsAreListedAndANewAttachmentIsHandedToTheHost() throws Exception {
        // Created in the test and stopped in tearDown.
        server = new MdbServerStandIn(0, "svc", "pw");
        ExampleDrawerActivity host = ExampleHost.start(server);
        RecyclerView classes = ExampleHost.download(host).getView().findViewById(R.id.classes_list);
        // Row 0 is the only class, Alberi; clicking it opens the fragment tagged "class".
        ExampleHost.row(classes, 0).performClick();
        RecyclerView list = ExampleHost.waitFor(host, "class").getView().findViewById(R.id.singleClassList);
        ExampleHost.row(list, 2).performClick(); // Quercia A001
        ExampleHost.waitFor(host, "element");
        // A menu item built by hand with the documents id and title is passed to
        // contextMenuSelected as if chosen from the menu.
        RoboMenuItem documents = new RoboMenuItem(it.ies.support.R.id.example_documents);
        documents.setTitle("Allegati");
        host.contextMenuSelected(documents);

        View view = ExampleHost.waitFor(host, "documents").getView();
        ListView rows = view.findViewById(R.id.documentList);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("scheda_A001.txt", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.documentName)).getText().toString());
        view.findViewById(R.id.buttonNewDocument).performClick();

        AddDocumentFragment add = ExampleHost.waitFor(host, "add_document");
        File photo = new File(host.getFilesDir(), "radice.jpg");
        Files.write(photo.toPath(), new byte[]{7, 7, 7});
        // The file URI is handed to the fragment directly.
        add.putNewAttach(Uri.fromFile(photo));
        View addView = add.getView();
        addView.findViewById(R.id.typeText).performClick();
        AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The item is found by its label "Foto", so the click does not depend on list order; the
        // type is later stored as attach_type_id 4.
        shadowOf(types).clickOnItem(Arrays.asList(shadowOf(types).getItems()).indexOf("Foto"));
        addView.findViewById(R.id.layoutCat).performClick();
        AlertDialog categories = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Position 1 is checked and confirmed with the positive button; it is stored as "2;", the
        // id followed by a semicolon.
        categories.getListView().performItemClick(categories.getListView(), 1, 1); // Manutenzione
        categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) addView.findViewById(R.id.noteText)).setText("radice scoperta");
        addView.findViewById(R.id.buttonFooterOk).performClick();
        // Saving and the return to the documents screen are posted work, so the looper is idled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ExampleHost.waitFor(host, "documents") != null);
        // The new attachment is queued locally under element A001 with file name, type, categories
        // and note.
        try (Cursor c = host.getMdb().getCurrentDB().rawQuery(
                "SELECT element_id, file_name, attach_type_id, categories, note FROM attach_status", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("A001", c.getString(0));
            assertEquals("radice.jpg", c.getString(1));
            assertEquals(4, c.getInt(2));
            assertEquals("2;", c.getString(3));
            assertEquals("radice scoperta", c.getString(4));
        }
    }
}
