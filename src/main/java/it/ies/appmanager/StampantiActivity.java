/*
 * Lists the Bluetooth printers that Printer reports as available, lets the user scan for new
 * devices, and pairs a chosen one. A scan request sets doPrinterScan and doOnAllBt and then cycles
 * the adapter. BTReceiver turns the adapter back on at STATE_OFF and calls printer.scanForPrinters
 * at STATE_ON. Printer reports back through the listener methods, and addPossiblePrinter adds
 * candidate rows tagged "<address>_TO_ADD". Confirming a candidate runs addPrinter, which starts
 * bonding; the bond-state broadcast ends pairing, and initData rebuilds the rows. Each known
 * printer row is tagged with its MAC address, which also keys the default-printer and per-printer
 * enabled values in shared preferences.
 */
package it.ies.appmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import it.ies.appmanager.components.IesPeriferica;
import it.ies.appmanager.hardware.Printer;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesBottomButtons;
import it.ies.support.components.IesToast;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class StampantiActivity extends AppCompatActivity implements View.OnClickListener, Printer.PrinterDiscoverListener {
    private static final String TAG="STAMPANTI_ACTIVITY";

    /**
     * Holds the candidates shown since the last rebuild, and addPrinter looks up the tapped
     * address here. buildCustomHW replaces it with an empty list, so any initData (resume, ACL
     * connect or disconnect) empties it.
     */
    private ArrayList<BluetoothDevice> currentScannedList = new ArrayList<>();
    private ProgressDialog progressDialog;
    private BluetoothAdapter currentAdapter;

    /**
     * Holds the rows from the latest buildCustomHW or addPossiblePrinter. initData depends on it
     * having the same order as avaibalePrinters.
     */
    private List<IesPeriferica> printerList;
    /**
     * Created in scanForPrinter, in the same call that sets doPrinterScan, with this activity as
     * both context and discovery listener.
     */
    private Printer printer;

    private SharedPreferences sharedPref;
    private ProgressDialog pairingDialog;
    /**
     * Set by addPrinter and cleared on the next ACL connection.
     */
    private boolean isPairing;
    /**
     * Marks a pending scan. While it is true, STATE_OFF turns the adapter back on and STATE_ON
     * starts the scan and clears it.
     */
    private boolean doPrinterScan;
    /**
     * Passed unchanged to scanForPrinters. It is true only when the scan comes from the "Cerca
     * tutto" menu item.
     */
    private boolean doOnAllBt;


    private IesThemeInfo theme;

    private List<BluetoothDevice> avaibalePrinters;
    private LinearLayout layoutPeriferiche;

    /**
     * Registered in onCreate for the actions in its filter and unregistered in onDestroy. Only
     * ACL, bond and adapter-state events do more than log.
     */
    private final BroadcastReceiver BTReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The -100 defaults apply when an intent carries no bond extras. These values are only
            // logged, or read in the bond-state case.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -100);
            int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -100);
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    Timber.tag(TAG).d("FOUNDED");
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    Timber.tag(TAG).d("PAIRED");
                    if (isPairing) {
                        isPairing = false;
                    }
                    // A rebuild refreshes the titles and enabled switches after the link changes.
                    // It also clears the scanned candidates.
                    initData();
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    Timber.tag(TAG).d("DISCOVERY FINISHED");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                    Timber.tag(TAG).d("DISCONNECT REQUEST");
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    Timber.tag(TAG).d("DISCONNECTED REQUEST");
                    initData();
                    break;
                case BluetoothDevice.ACTION_PAIRING_REQUEST:
                    Timber.tag(TAG).d( "PAIR REQUEST");
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    Timber.tag(TAG).d( "BOND STATE CHANGED " + prevState + " NOW: " + state);
                    // Pairing ends only while the dialog from addPrinter is still showing and the
                    // bond has left BOND_BONDING. For example, NONE→BONDING is ignored, and
                    // BONDING→BONDED or BONDING→NONE closes the dialog and reports the result.
                    if (pairingDialog != null && pairingDialog.isShowing() && state != BluetoothDevice.BOND_BONDING) {
                        pairingDialog.dismiss();
                        elaboratePairingResult(state);
                    }
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    Timber.tag(TAG).d( "STATE CHANGED");
                    final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (bluetoothState) {

                        case BluetoothAdapter.STATE_OFF:
                            Timber.tag(TAG).d("STATE CHANGED OFF");
                            // This is the second half of the adapter cycle started by
                            // scanForPrinter: the adapter is switched off there and back on here.
                            // Turning it on needs BLUETOOTH_CONNECT on Android 12+.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                                        ActivityCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                                if(doPrinterScan){
                                    currentAdapter.enable();
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Timber.tag(TAG).d( "STATE CHANGED TURNING OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            // Only the first STATE_ON after a scan request starts a scan. Clearing
                            // the flag keeps later user toggles from rescanning or being
                            // re-enabled.
                            if(doPrinterScan){
                                printer.scanForPrinters(doOnAllBt, getApplicationContext());
                                doPrinterScan=false;
                            }
                            Timber.tag(TAG).d( "STATE CHANGED ON");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Timber.tag(TAG).d( "STATE CHANGED TURNING ON");
                            break;
                    }
                    break;
            }

        }
    };

    @Override
    public void onDestroy() {
        // Unregistering throws if the receiver was never registered, which happens when onCreate
        // returned early for a missing action bar. The exception is dropped so the activity can
        // still be destroyed.
        try {
            this.unregisterReceiver(BTReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stampanti);
        // Without a support action bar, setup stops here: no receiver, no buttons and no rows.
        if (getSupportActionBar() == null) {
            return;
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Gestione Stampanti");
        }

        TextView deviceName = findViewById(R.id.textDeviceName);
        TextView deviceModel = findViewById(R.id.textDeviceModel);
        currentAdapter = BluetoothAdapter.getDefaultAdapter();
        // On Android 12+ the adapter name needs BLUETOOTH_CONNECT. Without it, a permission
        // message is shown instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            deviceName.setText(currentAdapter != null ? currentAdapter.getName() : "");
        } else {
            deviceName.setText(getString(R.string.Autorizzazioni_BT));
        }
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        layoutPeriferiche = findViewById(R.id.layoutPeriferiche);

        IesBottomButtons bottomButtons = findViewById(R.id.bottomButtons);
        // onClick compares the clicked view's tag with the key "ADD_PRINTER" to start a normal
        // scan.
        HashMap<String, String> buttonList = new HashMap<String, String>() {
            {
                put("ADD_PRINTER", "Aggiungi Stampante");
            }
        };
        bottomButtons.addButtons(buttonList, this);

        deviceModel.setText("Modello " + Build.MODEL);
        theme = new IesThemeInfo(R.style.IesDialogTheme,
                R.color.MessageBox,
                -1,
                -1,
                "");
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);

        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver is registered before the first initData, so ACL events that arrive during
        // setup also trigger a rebuild.
        this.registerReceiver(BTReceiver, filter);
        initData();
    }

    /**
     * Builds one row per available printer, in list order, and tags each row with the bare MAC
     * address. onClick forwards that address as TYPE, and getIfEnabled builds its preference key
     * from it. Resetting currentScannedList here drops all scan candidates.
     */
    private void buildCustomHW() {
        currentScannedList = new ArrayList<>();
        layoutPeriferiche.removeAllViews();
        printerList = new ArrayList<>();

        for (BluetoothDevice printer : avaibalePrinters) {
            IesPeriferica iesDevice = new IesPeriferica(this);
            iesDevice.setTitle(Printer.getAlis(printer, this));
            iesDevice.setDisabled(false);
            iesDevice.setPredefinita(getIfPredefinita(printer.getAddress()));
            iesDevice.setSlide(true);
            iesDevice.setOnClickListener(this);
            iesDevice.setTag(String.format("%s",printer.getAddress()));
            iesDevice.setImage(ContextCompat.getDrawable(this,R.drawable.ic_print_black_24dp));
            printerList.add(iesDevice);
            layoutPeriferiche.addView(iesDevice);
        }
    }
    /**
     * The address is compared as an exact string with the value stored under PRINTER_DEFAULT.
     */
    private boolean getIfPredefinita(String macAddress) {
        String printer = sharedPref.getString("PRINTER_DEFAULT", "NONE");
        Timber.tag(TAG).d("PREDEFINITA %s", printer);
        return printer.equals(macAddress);
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onResume() {
        Timber.tag(TAG).d("RESUME");
        super.onResume();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_bt, menu);
        if (menu instanceof MenuBuilder) {
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item is matched by its visible title. "Cerca tutto" scans all devices, and any other
        // item, including home, closes the activity.
        if (item.getTitle() != null && item.getTitle().equals("Cerca tutto")) {
          scanForPrinter(true);
        } else {
            finish();
        }
        return true;
    }

    /**
     * Fetches the printers, rebuilds the rows, then sets each row's title and switch state. Index
     * i pairs row i with device i; this holds because buildCustomHW adds exactly one row per
     * device in the same order. For example, devices [A, B] give rows tagged A and B, and row B's
     * switch reads PRINTER_B_ENABLED.
     */
    private void initData() {
        avaibalePrinters = Printer.getAvailablePrinters(sharedPref,this);
        int i=0;
        buildCustomHW();
        for(IesPeriferica iesPeriferica : printerList){
            iesPeriferica.setTitle(Printer.getAlis(avaibalePrinters.get(i),this));
            iesPeriferica.setSlide(getIfEnabled((String)iesPeriferica.getTag()));
            i++;
        }
    }

    /**
     * The argument is the candidate's MAC address without the suffix. A device that Printer does
     * not yet treat as a printer is added to the allowed list before bonding, so it shows as a
     * printer after the next rebuild.
     */
    private void addPrinter(String button) {
        try {
            isPairing = true;
            for (BluetoothDevice printer : currentScannedList) {
                if (printer.getAddress().equals(button)) {
                    pairingDialog = ProgressDialog.show(this, "", "Aggiunta stampante in corso", true);
                    if (!Printer.isAPrinter(printer, this)) {
                        Printer.addToAllowedPrinter(sharedPref, printer, this);
                    }
                    // createBond is invoked by reflection. If it is refused, pairingDialog is closed
                    // here; otherwise the outcome arrives later as ACTION_BOND_STATE_CHANGED, which
                    // closes pairingDialog.
                    Boolean returnValue = (Boolean) printer.getClass().getMethod("createBond").invoke(printer);
                    // Both false and null count as a refused bond and are reported as BOND_NONE.
                    if (!Boolean.TRUE.equals(returnValue)) {
                        pairingDialog.dismiss();
                        elaboratePairingResult(BluetoothDevice.BOND_NONE);
                    }
                    return;
                }
            }
            // An address missing from the candidates, for example after a rebuild emptied the
            // list, is thrown as NoSuchMethodException so it reaches the same failure toast.
            throw new NoSuchMethodException("NO PRINTER FOUND");
        } catch (NoSuchMethodException |
                IllegalAccessException |
                InvocationTargetException e) {
            e.printStackTrace();
            IesToast.ShowIesToast(this, "Impossibile aggiungere questa stampante", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches on the view tag. "ADD_PRINTER" starts a scan, and "<mac>_TO_ADD" asks for
     * confirmation and then pairs "<mac>". Any other tag is a known printer's MAC address, which
     * opens its detail screen.
     */
    @Override
    public void onClick(View v) {
        String button = (String) v.getTag();
        if (button.equals("ADD_PRINTER")) {
            scanForPrinter(false);
        } else if (button.contains("_TO_ADD")) {
            button = button.replace("_TO_ADD", "");
            final String finalButton = button;
            AlertDialog dataType = new AlertDialog.Builder(StampantiActivity.this, theme.getDialogTheme())
                    .setTitle("Aggiungi Stampante")
                    .setMessage("Sei sicuro di voler aggiungere questa stampante?")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Ok", (dialog, which) -> addPrinter(finalButton)).show();

            theme.getDialogDivider(dataType, this);

        } else {
            if(((IesPeriferica)v).isDisabled()){
                IesToast.ShowIesToast(this, "Questa periferica non é abilitata", Toast.LENGTH_SHORT).show();
            }else{
                Intent intent = new Intent(this, StampanteActivity.class);
                intent.putExtra("TYPE", button);
                startActivity(intent);
            }
        }
    }

    /**
     * Starts a scan by cycling the adapter. An enabled adapter is switched off, and the receiver
     * re-enables it on STATE_OFF. A disabled one is switched on, from API 33 by asking the user.
     * The scan itself starts on STATE_ON. Without BLUETOOTH_CONNECT on Android 12+ the adapter is
     * not touched, so no state change arrives.
     */
    private void scanForPrinter(boolean toAll) {
        // Both flags are set before the adapter is touched, so the receiver sees them at the first
        // state change.
        doPrinterScan= true;
        doOnAllBt=toAll;
        // From API 33 enable()/disable() do nothing, so no state change would start the scan:
        // an adapter that is on scans at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && currentAdapter.isEnabled()) {
            doPrinterScan = false;
            printer = new Printer(this, this);
            printer.scanForPrinters(toAll, getApplicationContext());
            return;
        }
        // Without BLUETOOTH_CONNECT on Android 12+, the flags stay set and a Printer is still
        // created, but no scan starts until the adapter changes state for another reason.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

            if (currentAdapter.isEnabled()) {
                currentAdapter.disable();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } else {
              currentAdapter.enable();
            }

        }
        printer= new Printer(this, this);
    }

    /**
     * The key is "PRINTER_<mac>_ENABLED". A printer with no stored value counts as enabled.
     */
    private boolean getIfEnabled(String type) {
        boolean enabled = sharedPref.getBoolean(String.format("PRINTER_%s_ENABLED", type), true);
        Timber.tag(TAG ).d("PERIFERICA %s", enabled);
        return enabled;
    }
    @Override
    public void onStartDiscovering() {
        progressDialog = ProgressDialog.show(this, "", "Ricerca Stampanti", true);
    }

    @Override
    public void onStopDiscovering() {
        // Closes the dialog opened in onStartDiscovering.
        progressDialog.dismiss();
    }

    @Override
    public void onNewPrintersDiscovered(ArrayList<BluetoothDevice> devices) {
        Timber.tag(TAG).d("FOUNDED PRINTER %s", devices);
        // The discovery dialog closes before the result is shown. An empty result shows a toast
        // and changes no rows.
        progressDialog.dismiss();
        if (devices.isEmpty()) {
            IesToast.ShowIesToast(this, "Non é stata trovata nessuna possibile stampante", Toast.LENGTH_LONG).show();
        } else {
            addPossiblePrinter(devices);
        }
    }

    /**
     * BOND_NONE means pairing failed and shows an error. Any other final state only rebuilds the
     * rows.
     */
    private void elaboratePairingResult(int state) {
        if (state == BluetoothDevice.BOND_NONE) {
            IesToast.ShowIesToast(this, "Errore durante la fase di pairing, é necessario ripetere l'operazione", Toast.LENGTH_LONG).show();
        }
        initData();
    }

    /**
     * Keeps only devices whose address is not already among the candidates and records them there,
     * so a repeated scan adds no duplicate rows. For example, a result of [A, B] with A already
     * listed adds only B. New rows go in at the top, and printerList is replaced by the new
     * candidate rows only.
     */
    private void addPossiblePrinter(ArrayList<BluetoothDevice> devices) {
        printerList = new ArrayList<>();
        ArrayList<BluetoothDevice> newList = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            final Optional<BluetoothDevice> first = Iterables.tryFind(currentScannedList, new Predicate<BluetoothDevice>() {
                @Override
                public boolean apply(@Nullable BluetoothDevice bluetoothDevice) {
                    return bluetoothDevice.getAddress().equals(device.getAddress());
                }
            });

            if (!first.isPresent()) {
                newList.add(device);
                currentScannedList.add(device);
            }
        }
        for (BluetoothDevice device : newList) {
            IesPeriferica iesDevice = new IesPeriferica(this);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // Uses Printer's alias when it has one, otherwise the system device name.
                iesDevice.setTitle(Printer.getAlis(device, this) == null ? device.getName() : Printer.getAlis(device, this));
            } else {
                iesDevice.setTitle(getString(R.string.Autorizzazioni_BT));
            }

            iesDevice.setDisabled(false);
            iesDevice.setSlide(true);
            iesDevice.setOnClickListener(this);
            iesDevice.setSlideDrawable(R.drawable.ic_add_circle_outline);
            iesDevice.setTag(String.format("%s_TO_ADD",device.getAddress()));
            iesDevice.setDescription(device.getAddress());
            // Devices that Printer already recognises get the printer icon, and other devices get
            // the generic Bluetooth icon.
            if(Printer.isAPrinter(device,this)){
                iesDevice.setImage(ContextCompat.getDrawable(this,R.drawable.ic_print_black_24dp));
            }else{
                iesDevice.setImage(ContextCompat.getDrawable(this,R.drawable.ic_bluetooth_connected_black_24dp));
            }

            printerList.add(iesDevice);
            layoutPeriferiche.addView(iesDevice,0);
        }
    }
}
