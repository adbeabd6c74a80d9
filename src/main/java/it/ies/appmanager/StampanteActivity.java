/*
 * Shows and edits the stored settings of one Bluetooth printer. onCreate reads the MAC from the
 * intent, resolves the device and registers this activity as click listener of the two switches
 * and the alias row. initData then fills all three from SharedPreferences. Each click writes its
 * value back at once, and the alias dialog stores the new name and calls initData again so the
 * title and the description show it.
 */
package it.ies.appmanager;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.appmanager.components.IesSlide;
import it.ies.appmanager.hardware.Printer;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;

import timber.log.Timber;

/**
 * Settings of one printer (extra TYPE = its MAC address): enabled (PRINTER_<MAC>_ENABLED), the
 * default printer (PRINTER_DEFAULT) and its alias (PRINTER_<MAC>_ALIAS).
 */
public class StampanteActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "STAMPANTE_ACTIVITY";

    private SharedPreferences sharedPref;
    private String mac;
    private BluetoothDevice device;
    private IesSlide slideEnabled, slideDefault;
    private IesMore moreAlias;
    private IesThemeInfo theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stampante);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mac = getIntent().getStringExtra("TYPE");
        // The extra must hold a valid Bluetooth address, because getRemoteDevice throws
        // IllegalArgumentException for a null or malformed one.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        slideEnabled = findViewById(R.id.slideEnabled);
        slideDefault = findViewById(R.id.slideDefault);
        moreAlias = findViewById(R.id.moreAlias);
        slideEnabled.setOnClickListener(this);
        slideDefault.setOnClickListener(this);
        moreAlias.setOnClickListener(this);
        initData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initData() {
        setTitle(Printer.getAlis(device, this));
        // With no stored flag the default true applies, so a printer never configured counts as
        // enabled.
        slideEnabled.setSlideStatus(sharedPref.getBoolean(String.format("PRINTER_%s_ENABLED", mac), true));
        // The fallback "NONE" never equals a MAC, so with no default stored the switch is off. The
        // key holds a single MAC, so at most one printer is the default.
        slideDefault.setSlideStatus(sharedPref.getString("PRINTER_DEFAULT", "NONE").equals(mac));
        moreAlias.setDescription(Printer.getAlis(device, this));
    }

    @Override
    public void onClick(View v) {
        if (v == slideEnabled) {
            // IesSlide has already toggled its switch when this listener runs, so isChecked() is
            // the new state to store.
            sharedPref.edit().putBoolean(String.format("PRINTER_%s_ENABLED", mac), slideEnabled.isChecked()).apply();
        } else if (v == slideDefault) {
            // Turning the switch on overwrites whatever printer was default before. Turning it off
            // removes the key, and initData then falls back to "NONE".
            if (slideDefault.isChecked())
                sharedPref.edit().putString("PRINTER_DEFAULT", mac).apply();
            else
                sharedPref.edit().remove("PRINTER_DEFAULT").apply();
        } else {
            // Only moreAlias reaches this branch. The edit field is prefilled with the name
            // Printer.getAlis currently gives for the device.
            final EditText input = new EditText(this);
            input.setText(Printer.getAlis(device, this));
            AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                    .setTitle("Nome stampante")
                    .setView(input)
                    .setPositiveButton("OK", (d, which) -> {
                        // The raw text is stored as typed, empty included. The following initData
                        // re-reads it so the title and the alias row update without reopening the
                        // screen.
                        sharedPref.edit().putString(String.format("PRINTER_%s_ALIAS", mac), String.valueOf(input.getText())).apply();
                        initData();
                    })
                    .setNegativeButton("Annulla", null).show();
            theme.getDialogDivider(dialog, this);
        }
        // Logged for every click, and for the alias row when the dialog opens rather than when OK
        // saves.
        Timber.tag(TAG).d("PRINTER %s CHANGED", mac);
    }
}
