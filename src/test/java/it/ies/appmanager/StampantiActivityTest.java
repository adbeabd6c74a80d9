/*
 * Takes StampantiActivity through a printer's life. A bonded imaging-class device saved as
 * PRINTER_DEFAULT is listed with its default marker, and discovery broadcasts offer a new device.
 * Confirming and a bonding broadcast add it to PRINTER_ALLOWED and to the rows. Its row then opens
 * StampanteActivity, whose slides change the default and enabled preferences.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StampantiActivityTest {

    @Test
    public void printersListedFoundAddedAndEdited() throws Exception {
        // Granted before anything reads bonded devices or device details from the adapter.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice known = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The BluetoothClass is read back from a parcel holding the class value; the data position
        // is reset to 0 so createFromParcel reads from the start.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Device.Major.IMAGING | 0x80);
        parcel.setDataPosition(0);
        shadowOf(known).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(known)));
        // commit writes synchronously, so the default is stored before setup reads the
        // preferences.
        Schermi.prefs().edit().putString("PRINTER_DEFAULT", known.getAddress()).commit();

        StampantiActivity stampanti = Robolectric.buildActivity(StampantiActivity.class).setup().get();
        LinearLayout rows = stampanti.findViewById(R.id.layoutPeriferiche);
        assertEquals(1, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.perifericaPredefinita).getVisibility());

        // "Cerca tutto": any Bluetooth device found may be added as a printer
        stampanti.onOptionsItemSelected(shadowOf(stampanti).getOptionsMenu().findItem(R.id.menuCercaTutto));
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        stampanti.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        stampanti.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Schermi.idle();
        View toAdd = rows.findViewWithTag(found.getAddress() + "_TO_ADD");
        toAdd.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The bonded set is changed before BOND_BONDED is broadcast, so whatever the activity
        // reads on that broadcast already includes the new device.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(known, found)));
        stampanti.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        Schermi.idle();
        assertTrue(Schermi.prefs().getStringSet("PRINTER_ALLOWED", new HashSet<>()).contains(found.getAddress()));
        assertEquals(2, rows.getChildCount());

        rows.findViewWithTag(found.getAddress()).performClick();
        StampanteActivity stampante = Schermi.next(stampanti, StampanteActivity.class);
        // The default slide is expected to move PRINTER_DEFAULT from the known device to the new
        // one. One click on the enabled slide is expected to store false under
        // PRINTER_<address>_ENABLED.
        stampante.findViewById(R.id.slideDefault).performClick();
        stampante.findViewById(R.id.slideEnabled).performClick();
        assertEquals(found.getAddress(), Schermi.prefs().getString("PRINTER_DEFAULT", ""));
        assertEquals(false, Schermi.prefs().getBoolean("PRINTER_" + found.getAddress() + "_ENABLED", true));
    }
}
