/*
 * Shows and toggles the enabled flag of the "SWITCH" module. The flag is stored in shared
 * preferences under LETTORE_SWITCH_ENABLED, defaults to true, and is mirrored into the
 * DroidApplication through setIntraInfo. onCreate binds an IesMessengerManager, fills in the
 * device details and calls compileInfo to sync the slide with the stored flag. Tapping the slide
 * writes its checked state back and refreshes the screen.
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
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.services.IesMessengerManager;

import timber.log.Timber;

public class SwitchActivity extends AppCompatActivity implements View.OnClickListener, IesMessengerManager.OnNewMessageResponse {

    private final String TAG = "FALL_ACTIVITY";
    /**
     * Tracks whether the messenger service binding is currently connected, from its connect and
     * disconnect callbacks.
     */
    private boolean serviceReady;

    private IesMessengerManager iesMessengerManager;
    private String type;
    private SharedPreferences sharedPref;

    private TextView textDeviceModel;
    private IesMore moreModel;
    private IesMore moreTimer;
    private IesSlide slideAttiva;

    private IesMore moreSensibility;
    private IesThemeInfo theme;

    @Override
    public void onDestroy() {
        // The manager is null when onCreate returned early, and errors during unbinding are
        // ignored so destruction continues.
        try {
            if (iesMessengerManager != null) {
                iesMessengerManager.doUnbindService();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Timber.tag(TAG).d("RESUME");
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an action bar, the method returns before the layout is set and before the
        // service is bound.
        if (getSupportActionBar() == null) {
            return;
        }
        setContentView(R.layout.activity_switch);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        iesMessengerManager = new IesMessengerManager(this, this);
        iesMessengerManager.doBindService();
        setTitle("Gestione Modulo Switch Rapido");
        TextView deviceName = findViewById(R.id.textDeviceName);
        textDeviceModel = findViewById(R.id.textDeviceModel);
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        BluetoothAdapter currentAdapter = BluetoothAdapter.getDefaultAdapter();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            deviceName.setText(currentAdapter != null ? currentAdapter.getName() : "");
        } else {
            deviceName.setText(getString(R.string.Autorizzazioni_BT));
        }

        // compileInfo, called at the end of onCreate, overwrites this text with the enabled state.
        textDeviceModel.setText(String.format("Modello %s", Build.MODEL));

        type = "SWITCH";
        slideAttiva = findViewById(R.id.slideAttiva);
        slideAttiva.setTag("ATTIVA");
        slideAttiva.setOnClickListener(this);

        theme = new IesThemeInfo(R.style.IesDialogTheme,
                R.color.MessageBox,
                -1,
                -1,
                "");
        compileInfo();
    }

    /**
     * Each call rereads the flag. The slide title names the action the next tap would perform, so
     * an enabled module reads "Disabilita Modulo".
     */
    private void compileInfo() {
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
        boolean enabled = sharedPref.getBoolean(String.format("LETTORE_%s_ENABLED", type), true);
        Timber.tag(TAG).d("PERIFERICA %s", enabled);
        return enabled;
    }

    private void setIfEnabled(String type, boolean enabled) {
        Timber.tag(TAG).d("SET ENABLED %s", enabled);
        // commit writes to storage synchronously, so the stored value is in place before the
        // app-wide copy and the screen are updated.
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
        if (button.equals("ATTIVA")) {
            // The slide's checked state becomes the new flag value.
            setIfEnabled(type, slideAttiva.isChecked());
        }
    }

    @Override
    public void onServiceConnected() {
        serviceReady = true;
    }

    @Override
    public void onServiceDisconnected() {
        serviceReady = false;
    }

    @Override
    public void onNewMessageReceived(int response, Bundle callback) {

    }
}
