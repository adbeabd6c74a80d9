/*
 * A single Robolectric test takes one element of the alberi class through the form. It adds date,
 * flag and attachment columns on the server, opens the class list, the class and the element, and
 * checks which widget each column gets. It then edits the lookup, the flag and the date, saves
 * through MDB and reads the row back with SQL, and builds an empty form for a new element. Last,
 * it recreates a screen while a SlideDateTimePicker is open. The datePicker helper digs the date
 * selector out of the picker dialog's view tree.
 */
package it.ies.mdbdroid.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.HashMap;

import example.ExampleDrawerActivity;
import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.components.IesAttachEdit;
import it.ies.mdbdroid.components.IesSingleCheckBox;
import it.ies.mdbdroid.components.IesSingleDateEdit;
import it.ies.mdbdroid.components.IesSingleGeometryEdit;
import it.ies.mdbdroid.components.IesSingleTextEdit;
import it.ies.mdbdroid.components.IesSingleTextEditLookup;
import it.ies.mdbdroid.components.slidedatetimepicker.SlideDateTimeListener;
import it.ies.mdbdroid.components.slidedatetimepicker.SlideDateTimePicker;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.stubs.mdb.MdbServerStandIn;
import it.ies.support.common.LicenseApplication;
import it.ies.support.utils.Utils;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = LicenseApplication.class)
public class SingleGroupItemFragmentTest {
    private MdbServerStandIn server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first search of the view tree that returns the first DatePicker found, or null; needed
     * because the picker dialog nests its selector inside its own layout.
     */
    private static DatePicker datePicker(View v) {
        if (v instanceof DatePicker) return (DatePicker) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                DatePicker d = datePicker(((android.view.ViewGroup) v).getChildAt(i));
                if (d != null) return d;
            }
        return null;
    }

    /**
     * The form has a widget per column type; lookup and date are chosen through the host and the
     * picker; the element is saved through MDB. A new element's empty required field is marked.
     */
    @Test
    public void formEditsAndSavesAnElement() throws Exception {
        server = new MdbServerStandIn(0, "svc", "pw");
        server.execute("alberi", "ALTER TABLE alberi ADD COLUMN piantato TEXT");
        server.execute("alberi", "ALTER TABLE alberi ADD COLUMN protetto INTEGER");
        // Gives row A001 a date, a set flag and a height for the form to show.
        server.execute("alberi", "UPDATE alberi SET piantato = '2019-04-01 00:00:00', protetto = 1, altezza = 21.5 WHERE id = 'A001'");
        // Every column goes into group Dati, the group passed to loadGroup below.
        server.execute("mdb_columns", "UPDATE mdb_columns SET group_name = 'Dati'");
        // Type 5 is the date-only type of SlideDateTimePicker; types 9 and 99 give the check box
        // and attachment widgets asserted below.
        server.execute("mdb_columns", "INSERT INTO mdb_columns VALUES('ALBERI',7,'piantato','Piantato',5,0,1,'Dati','','',0,0),"
                + "('ALBERI',8,'protetto','Protetto',9,0,1,'Dati','','',0,0),('ALBERI',9,'allegati','Allegati',99,0,1,'Dati','','',0,0)");
        ExampleDrawerActivity host = ExampleHost.start(server);
        RecyclerView classes = ExampleHost.download(host).getView().findViewById(R.id.classes_list);
        ExampleHost.row(classes, 0).performClick();
        RecyclerView list = ExampleHost.waitFor(host, "class").getView().findViewById(R.id.singleClassList);
        ExampleHost.row(list, 2).performClick(); // Quercia A001

        SingleGroupItemFragment form = ExampleHost.waitFor(host, "element");
        LinearLayout stack = form.getView().findViewById(R.id.stackLayout);
        assertTrue(stack.findViewWithTag("specie") instanceof IesSingleTextEdit);
        assertEquals("21.50", ((IesSingleTextEdit) stack.findViewWithTag("altezza")).getCurrentValue()); // the 2 decimals the server gives
        assertTrue(stack.findViewWithTag("stato") instanceof IesSingleTextEditLookup);
        assertTrue(stack.findViewWithTag("geometry") instanceof IesSingleGeometryEdit);
        assertTrue(stack.findViewWithTag("allegati") instanceof IesAttachEdit);
        IesSingleCheckBox protetto = stack.findViewWithTag("protetto");
        // The stored 1 shows as TRUE; unchecking it is saved as 0.
        assertEquals("TRUE", protetto.getCurrentValue());
        ((CheckBox) protetto.findViewById(R.id.singleCheckBox)).setChecked(false);

        IesSingleTextEditLookup stato = stack.findViewWithTag("stato");
        stato.findViewById(R.id.moreOptions).performClick();
        AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Picks the choice by its text; the field then holds the lookup code 2, not the label.
        shadowOf(choices).clickOnItem(java.util.Arrays.asList(shadowOf(choices).getItems()).indexOf("Da potare"));
        assertEquals("2", stato.getCurrentValue());

        IesSingleDateEdit piantato = stack.findViewWithTag("piantato");
        // Type 5 shows only the date part of the stored timestamp.
        assertEquals("2019-04-01", ((EditText) piantato.findViewById(R.id.noteText)).getText().toString());
        piantato.findViewById(R.id.setDate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker dialog is found under the tag that show() uses.
        SlideDateTimePicker.SlideDateTimeDialogFragment picker = (SlideDateTimePicker.SlideDateTimeDialogFragment)
                host.getSupportFragmentManager().findFragmentByTag(SlideDateTimePicker.TAG);
        // DatePicker months are zero-based: index 4 comes back as month 05 in the field.
        datePicker(picker.getDialog().getWindow().getDecorView()).updateDate(2021, 4, 6);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2021-05-06", ((EditText) piantato.findViewById(R.id.noteText)).getText().toString());

        MDB mdb = host.getMdb();
        DBClass alberi = mdb.getStartingDBClasses().get(0);
        assertTrue(mdb.saveDBClassElement(form.getUpdatedElement(), alberi, false));
        try (Cursor c = mdb.getCurrentDB().rawQuery("SELECT stato, piantato, protetto, altezza FROM alberi WHERE id = 'A001'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(0));
            // startsWith, because the saved value may carry a time part after the date.
            assertTrue(c.getString(1).startsWith("2021-05-06"));
            assertEquals(0, c.getInt(2));
            // The 21.50 shown in the form is saved back as 21.5.
            assertEquals(21.5, c.getDouble(3), 0);
        }

        SingleGroupItemFragment newForm = SingleGroupItemFragment.newInstance();
        Utils.showAFragment(host, newForm, "new");
        host.getSupportFragmentManager().executePendingTransactions();
        // An element with no values, flagged true, is loaded into group Dati.
        DBClassElement nuovo = new DBClassElement(alberi.getDescriptionTemplate(), alberi.getTooltipFields(), new HashMap<>(), true);
        newForm.loadGroup(mdb.getSingleElement(nuovo, alberi), alberi, "Dati", true);
        View specie = newForm.getView().findViewById(R.id.stackLayout).findViewWithTag("specie");
        assertEquals(View.VISIBLE, specie.findViewById(R.id.elementRequired).getVisibility());
        // The empty required specie field is marked and makes canProceed return false.
        assertFalse(((IesSingleTextEdit) specie).canProceed());

        // a picker open while its screen is rebuilt (rotation) closes instead of crashing
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // Only onDateTimeSet is given; show() just needs a non-null listener.
        new SlideDateTimePicker.Builder(screen.get().getSupportFragmentManager()).setListener(new SlideDateTimeListener() {
            public void onDateTimeSet(Date date) {}
        }).build().show();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored fragment has no picker, so its onCreate dismisses it and no fragment is
        // left under the tag.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag(SlideDateTimePicker.TAG));
    }
}
