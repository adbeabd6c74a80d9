/*
 * Checks that a printer scan reports only devices whose Bluetooth class is in the imaging major
 * class, by sending discovery broadcasts for one such device and for one without a class. It also
 * checks that the bonded devices offered as available printers grow once a non-printer device is
 * added to the allowed printers kept in the user-data preferences. The scan listener copies each
 * reported batch into found, and the test asserts on that list.
 */
package it.ies.appmanager.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import it.ies.appmanager.R;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<BluetoothDevice> found = new ArrayList<>();

    @Test
    public void scanKeepsPrintersAndAddedDevicesBecomeAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice phone = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        // The class is rebuilt from its int through the Parcelable CREATOR; the position is
        // rewound to 0 so createFromParcel reads back the int just written.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(BluetoothClass.Device.Major.IMAGING | 0x80);
        parcel.setDataPosition(0);
        shadowOf(printer).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));

        new Printer(ctx, new Printer.PrinterDiscoverListener() {
            public void onStartDiscovering() {}
            public void onStopDiscovering() {}
            public void onNewPrintersDiscovered(ArrayList<BluetoothDevice> devices) { found.addAll(devices); }
        }).scanForPrinters(false, ctx);
        for (BluetoothDevice device : Arrays.asList(printer, phone))
            ctx.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The finished broadcast ends the scan, and idling the looper lets the receivers run
        // before the assertion; only the imaging device should reach found.
        ctx.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(printer), found);

        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE);
        // With both devices bonded, only the printer counts as available (1); after the phone is
        // added to the allowed printers in prefs the count becomes 2.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, phone)));
        assertEquals(1, Printer.getAvailablePrinters(prefs, ctx).size());
        Printer.addToAllowedPrinter(prefs, phone, ctx);
        assertEquals(2, Printer.getAvailablePrinters(prefs, ctx).size());
    }
}
