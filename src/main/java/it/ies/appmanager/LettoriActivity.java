/*
 * Shows which reader peripherals the device offers and lets the user open a test screen for each.
 * onCreate shows the Bluetooth name and model, asks for a battery-optimization exemption when
 * needed, binds seven IesPeriferica tiles and tags each with its type. initData, run on creation
 * and again on every resume, marks tiles disabled when the hardware is absent and sets each slider
 * from a stored LETTORE_<TYPE>_ENABLED preference. Clicking an enabled tile opens LettoreActivity
 * with the tile's tag as "TYPE".
 */
package it.ies.appmanager;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import it.ies.appmanager.components.IesPeriferica;
import it.ies.appmanager.hardware.GenericHardware;
import it.ies.support.common.AppCompactScreenOrientation;
import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.utils.BatteryOptCheck;

import timber.log.Timber;

/**
 * Procedure test
 * - segnalazione visiva della disponibilita
 * - lancio del singolo test periferica
 */
public class LettoriActivity extends AppCompactScreenOrientation implements View.OnClickListener {

    private static final String TAG = "LETTORI_ACTIVITY";
    private IesPeriferica lettoreUHF, lettoreLF, lettoreNFC, lettoreFotocamera, lettoreBarcode, lettoreOCR, lettoreBLE;

    private SharedPreferences sharedPref;

    private Dialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lettori);
        if (getSupportActionBar() == null) return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione Lettori");


        TextView textDeviceName = findViewById(R.id.textDeviceName);
        TextView textDeviceModel = findViewById(R.id.textDeviceModel);


        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // On Android 12 and later without BLUETOOTH_CONNECT, a permission message is shown instead
        // of calling getName; with no Bluetooth adapter the name is empty.
        String deviceName = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) ? getString(R.string.Autorizzazioni_BT) : (mBluetoothAdapter != null ? mBluetoothAdapter.getName() : "");
        textDeviceName.setText(deviceName);

        this.sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);


        //controllo optimized
        if (!BatteryOptCheck.checkIfOptimizationIsOn(this)) {
            BatteryOptCheck.askIgnoreOptimization(this,new IesThemeInfo(R.style.IesDialogTheme,R.color.MessageBox,-1,-1,""));
        }


        this.lettoreUHF = findViewById(R.id.lettoreUHF);
        this.lettoreLF = findViewById(R.id.lettoreLF);
        this.lettoreNFC = findViewById(R.id.lettoreNFC);
        this.lettoreFotocamera = findViewById(R.id.lettoreFotocamera);
        this.lettoreBarcode = findViewById(R.id.lettoreBarcode);
        this.lettoreOCR = findViewById(R.id.lettoreOCR);
        this.lettoreBLE = findViewById(R.id.lettoreBLE);

        // Because onResume also calls initData, the first start loads the tile state twice.
        initData();


        // The tags double as the preference key suffix read by getIfEnabled and as the TYPE extra
        // sent by onClick.
        lettoreUHF.setTag("UHF");
        lettoreLF.setTag("LF");
        lettoreNFC.setTag("NFC");
        lettoreFotocamera.setTag("PHOTO");
        lettoreBarcode.setTag("BARCODE");
        lettoreOCR.setTag("OCR");
        lettoreBLE.setTag("BLE");


        lettoreUHF.setOnClickListener(this);
        lettoreLF.setOnClickListener(this);
        lettoreNFC.setOnClickListener(this);
        lettoreFotocamera.setOnClickListener(this);
        lettoreBarcode.setOnClickListener(this);
        lettoreOCR.setOnClickListener(this);
        lettoreBLE.setOnClickListener(this);

        textDeviceModel.setText(String.format("Modello %s", Build.MODEL));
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


    private void initData() {
        progressDialog = ProgressDialog.show(LettoriActivity.this, "", "Caricamento stato periferiche", true);
        // The local copy makes the task dismiss the dialog it was started with, even if a later
        // call has already replaced progressDialog.
        final Dialog shownDialog = progressDialog;

        AsyncTask.execute(() -> {
            try {
                // The dialog is dismissed as soon as the task starts, before the tiles are
                // updated; any dismiss error is ignored.
                shownDialog.dismiss();
            } catch (Exception ignored) {
            }

            // The hardware checks and tile updates all run on the UI thread.
            runOnUiThread(() -> {
                // Each tile is disabled when its hardware is not found; OCR and BLE are never
                // disabled here.
                lettoreUHF.setDisabled(Common.Has_HUF_Reader() ? false : true);
                lettoreLF.setDisabled(Common.Has_LF_Reader() ? false : true);
                lettoreNFC.setDisabled(GenericHardware.isNFCActive(this) ? false : true);
                lettoreFotocamera.setDisabled(GenericHardware.isCamActive() ? false : true);
                lettoreBarcode.setDisabled(Common.Has_Optical_Barcode_Reader() ? false : true);


                // Sliders show the stored preference, true when never saved; OCR and BLE are
                // always shown on.
                lettoreUHF.setSlide(getIfEnabled("UHF"));
                lettoreLF.setSlide(getIfEnabled("LF"));
                lettoreNFC.setSlide(getIfEnabled("NFC"));
                lettoreFotocamera.setSlide(getIfEnabled("PHOTO"));
                lettoreBarcode.setSlide(getIfEnabled("BARCODE"));
                lettoreOCR.setSlide(true);
                lettoreBLE.setSlide(true);
            });
        });

    }

    @Override
    public void onClick(View v) {

        // Every view that uses this listener is an IesPeriferica tile, so the cast holds.
        final IesPeriferica per = (IesPeriferica) v;
        final String tag = (String) v.getTag();

        // A disabled tile only shows a toast and opens nothing.
        if (per.isDisabled()) {
            IesToast.ShowIesToast(this,"Questa periferica non \u00e9 abilitata", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intentPer = new Intent(this, LettoreActivity.class);
        intentPer.putExtra("TYPE", tag);
        startActivity(intentPer);
    }

    //UTILITY

    private boolean getIfEnabled(final String type) {
        // The key is built from the type, for example "UHF" gives "LETTORE_UHF_ENABLED", and a
        // missing key counts as enabled.
        boolean enabled = this.sharedPref.getBoolean(String.format("LETTORE_%s_ENABLED", type), true);
        Timber.tag(TAG).d("PERIFERICA %s", enabled);
        return enabled;
    }

}
