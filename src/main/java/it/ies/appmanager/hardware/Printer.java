/*
 * Finds Bluetooth printers and keeps the allowed list of extra printer addresses. scanForPrinters
 * registers discoveryReceiver and starts an adapter discovery. The receiver collects matching
 * devices and hands a copy to the listener when discovery ends. Both the discovery filter and
 * getAvailablePrinters decide through isAPrinter. isAPrinter accepts the imaging major class, or
 * an address that addToAllowedPrinter has written into the PRINTER_ALLOWED set. Only one scan's
 * state is kept, so a new scan resets the list and filter mode of the previous one.
 */
package it.ies.appmanager.hardware;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import it.ies.appmanager.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Bluetooth printers: the bonded printers, a discovery of new ones and the allowed list in the
 * settings (pref "PRINTER_ALLOWED", the addresses of devices added as printers that do not say
 * they are one). A printer's alias is pref "PRINTER_<MAC>_ALIAS".
 */
@SuppressLint("MissingPermission")
public class Printer {
    private static final String TAG = "PRINTER";
    private static final String ALLOWED = "PRINTER_ALLOWED";

    /**
     * Gets every discovery event: start, failure to start, and the final device list.
     */
    private final PrinterDiscoverListener listener;
    /**
     * The devices found by the current scan, without duplicates. scanForPrinters clears it, and
     * only the listener receives a copy of it.
     */
    private final ArrayList<BluetoothDevice> discovered = new ArrayList<>();
    /**
     * Set by scanForPrinters. When true, every found device is kept, not only printers.
     */
    private boolean toAll;

    public interface PrinterDiscoverListener {
        void onStartDiscovering();

        void onStopDiscovering();

        void onNewPrintersDiscovered(ArrayList<BluetoothDevice> devices);
    }

    public Printer(Context context, PrinterDiscoverListener listener) {
        this.listener = listener;
    }

    /**
     * Registered only for the length of one scan. It unregisters itself when discovery finishes,
     * so it must not be registered twice.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device reported several times during one discovery is added only once, because
                // of the contains check.
                if (device != null && (toAll || isAPrinter(device, context)) && !discovered.contains(device))
                    discovered.add(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // On finish the receiver removes itself and the listener gets a copy of the list.
                // onStopDiscovering is not called on this path; it is called only when discovery
                // fails to start.
                context.unregisterReceiver(this);
                Timber.tag(TAG).d("DISCOVERED %s", discovered);
                listener.onNewPrintersDiscovered(new ArrayList<>(discovered));
            }
        }
    };

    public void scanForPrinters(boolean toAll, Context context) {
        this.toAll = toAll;
        // The state is reset before registering, so results from an earlier scan never leak into
        // this one.
        discovered.clear();
        listener.onStartDiscovering();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before startDiscovery, so no found or finished broadcast can
        // arrive unheard.
        context.registerReceiver(discoveryReceiver, filter);
        // With no adapter, or when startDiscovery returns false, the receiver is removed again and
        // the listener hears onStopDiscovering instead of a device list.
        if (adapter == null || !adapter.startDiscovery()) {
            Timber.tag(TAG).d("DISCOVERY NOT STARTED");
            context.unregisterReceiver(discoveryReceiver);
            listener.onStopDiscovering();
        }
    }

    public static String getAlis(BluetoothDevice device, Context context) {
        // The alias key is built from the MAC address, for example
        // PRINTER_00:11:22:33:44:55_ALIAS. A missing or empty alias falls back to the device's own
        // name.
        String alias = getPrefs(context).getString(String.format("PRINTER_%s_ALIAS", device.getAddress()), "");
        return alias.isEmpty() ? device.getName() : alias;
    }

    /**
     * Looks only at bonded devices, and checks the allowed list in the passed preferences. It
     * returns an empty list when there is no Bluetooth adapter.
     */
    public static List<BluetoothDevice> getAvailablePrinters(SharedPreferences sharedPref, Context context) {
        List<BluetoothDevice> printers = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return printers;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (isAPrinter(device, sharedPref))
                printers.add(device);
        }
        return printers;
    }

    public static boolean isAPrinter(BluetoothDevice device, Context context) {
        return isAPrinter(device, getPrefs(context));
    }

    private static boolean isAPrinter(BluetoothDevice device, SharedPreferences sharedPref) {
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // A device with no class information can still count as a printer if its address is in the
        // allowed set.
        return (bluetoothClass != null && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING)
                || sharedPref.getStringSet(ALLOWED, new HashSet<>()).contains(device.getAddress());
    }

    public static void addToAllowedPrinter(SharedPreferences sharedPref, BluetoothDevice device, Context context) {
        // The set is copied first, because the set returned by getStringSet must not be modified
        // in place. Adding an address already present leaves the set unchanged.
        Set<String> allowed = new HashSet<>(sharedPref.getStringSet(ALLOWED, new HashSet<>()));
        allowed.add(device.getAddress());
        sharedPref.edit().putStringSet(ALLOWED, allowed).apply();
        Timber.tag(TAG).d("ALLOWED %s", allowed);
    }

    /**
     * Uses the same private user_data file that the Context-based isAPrinter and getAlis read.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.user_data), Context.MODE_PRIVATE);
    }
}
