/*
 * Shows one switch for the module flag LETTORE_<type>_ENABLED in the user_data preferences, with
 * the Bluetooth adapter's name and the current state at the top. A click writes the switch state
 * to the preferences and to the application's in-memory flags, and compileInfo then redraws from
 * the stored value. type and title are protected fields, so a subclass can point this screen at
 * another module by setting them in its own initializers, before onCreate reads them.
 */
package it.ies.appmanager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import it.ies.appmanager.components.IesSlide;

import timber.log.Timber;

/**
 * Screen that turns the "FALL" module on or off through a stored flag.
 */
public class FallActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /** The module this screen turns on or off (flag LETTORE_<type>_ENABLED), and its title. */
    protected String type = "FALL";
    /**
     * Title shown in the action bar, set once in onCreate.
     */
    protected String title = "Gestione Modulo Uomo a Terra";
    private SharedPreferences sharedPref;

    private TextView textDeviceModel;
    private IesSlide slideAttiva;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an action bar, onCreate returns before setContentView. The screen stays empty
        // and sharedPref and the views stay null.
        if (getSupportActionBar() == null) {
            return;
        }
        setContentView(R.layout.activity_switch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(title);
        TextView deviceName = findViewById(R.id.textDeviceName);
        textDeviceModel = findViewById(R.id.textDeviceModel);
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        BluetoothAdapter currentAdapter = BluetoothAdapter.getDefaultAdapter();
        // Before Android 12 (S) the name can be read without BLUETOOTH_CONNECT. Later, without
        // that permission, the Autorizzazioni_BT text is shown instead, and a device with no
        // adapter shows an empty name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            deviceName.setText(currentAdapter != null ? currentAdapter.getName() : "");
        } else {
            deviceName.setText(getString(R.string.Autorizzazioni_BT));
        }

        slideAttiva = findViewById(R.id.slideAttiva);
        // The tag onClick tests to recognise this switch.
        slideAttiva.setTag("ATTIVA");
        slideAttiva.setOnClickListener(this);

        compileInfo();
    }

    private void compileInfo() {
        // Reads the flag three times, each time from the preferences.
        textDeviceModel.setText(String.format("%s", getIfEnabled(type) ? "Abilitato" : "Disabilitato"));
        slideAttiva.setSlideStatus(getIfEnabled(type));
        if (getIfEnabled(type)) {
            slideAttiva.setTitle("Disabilita Modulo");
            slideAttiva.setDescription("Il modulo é attualmente attivo");
        } else {
            slideAttiva.setTitle("Abilita Modulo");
            slideAttiva.setDescription("Il modulo é attualmente disabilitato");
        }
    }

    private boolean getIfEnabled(String type) {
        // An unset flag counts as enabled.
        boolean enabled = sharedPref.getBoolean(String.format("LETTORE_%s_ENABLED", type), true);
        Timber.tag(TAG).d("PERIFERICA %s", enabled);
        return enabled;
    }

    private void setIfEnabled(String type, boolean enabled) {
        Timber.tag(TAG).d("SET ENABLED %s", enabled);
        // commit stores the flag synchronously before the in-memory copy and the redraw.
        sharedPref.edit().putBoolean(String.format("LETTORE_%s_ENABLED", type), enabled).commit();
        ((DroidApplication) getApplication()).setIntraInfo(String.format("LETTORE_%s_ENABLED", type), enabled);
        compileInfo();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        String button = (String) v.getTag();
        // Only the view tagged "ATTIVA" acts, writing the switch's state after the click.
        if (button.equals("ATTIVA")) {
            setIfEnabled(type, slideAttiva.isChecked());
        }
    }
}
