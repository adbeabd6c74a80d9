/*
 * Shows the peripheral management menu with the device's Bluetooth name and model and five tagged
 * tiles, each opening its own screen. The "Tasti Rapidi" screen opens only when the application's
 * current license enables that module. The "BB" tile depends on the GPS_ESTERNO_MOCK_LOCATION
 * preference: onCreate draws it disabled when the flag is off, and onClick checks the flag again
 * before opening BBActivity.
 */
package it.ies.appmanager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import it.ies.support.common.AppCompactScreenOrientation;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;
import it.ies.support.license.JsonLicenseResponse;

public class PerifericheActivity extends AppCompactScreenOrientation implements View.OnClickListener  {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_periferiche);
        // Without a support action bar the method stops here, and no tile gets a tag or a
        // listener.
        if (getSupportActionBar() == null) return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione Periferiche");

        TextView textDeviceName = findViewById(R.id.textDeviceName);
        TextView textDeviceModel = findViewById(R.id.textDeviceModel);


        BluetoothAdapter mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        // On Android 12 and later without BLUETOOTH_CONNECT, a permission message is shown instead
        // of calling getName; with no Bluetooth adapter the name is empty.
        String deviceName=(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S  && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=PackageManager.PERMISSION_GRANTED)?getString(R.string.Autorizzazioni_BT):(mBluetoothAdapter != null ? mBluetoothAdapter.getName() : "");
        textDeviceName.setText(deviceName);


        IesMore morePeriferiche = findViewById(R.id.morePeriferiche);
        IesMore moreStampanti = findViewById(R.id.moreStampanti);
        IesMore moreTastiFunzione = findViewById(R.id.moreTastiFunzione);
        IesMore moreGPS = findViewById(R.id.moreGPS);
        IesMore moreBBox = findViewById(R.id.moreBBox);

        // onClick routes each tile by these tags.
        morePeriferiche.setTag("PERIFERICHE");
        moreStampanti.setTag("STAMPANTI");
        moreTastiFunzione.setTag("TASTI");
        moreGPS.setTag("GPS");
        moreBBox.setTag("BB");

        morePeriferiche.setOnClickListener(this);
        moreStampanti.setOnClickListener(this);
        moreTastiFunzione.setOnClickListener(this);
        moreGPS.setOnClickListener(this);
        moreBBox.setOnClickListener(this);

        textDeviceModel.setText("Modello " + Build.MODEL);


        //controllare se abilitato
        final SharedPreferences sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        boolean mockLocationEnabled = sharedPref.getBoolean("GPS_ESTERNO_MOCK_LOCATION", false);
        // The flag defaults to false, so the BB tile starts disabled until the preference has been
        // saved as true.
        if (sharedPref != null && !sharedPref.getBoolean("GPS_ESTERNO_MOCK_LOCATION", false)) {
            moreBBox.setDisabled(true);

        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }




    @Override
    public void onClick(View v) {
        final String tag = (String) v.getTag();
        switch (tag) {
            case "PERIFERICHE":
                startActivity(new Intent(this, LettoriActivity.class));
                break;
            case "STAMPANTI":
                startActivity(new Intent(this, StampantiActivity.class));
                break;
            case "TASTI":
                // Opens only with a license whose "Tasti Rapidi" module is enabled; a missing
                // license gives the same toast.
                JsonLicenseResponse licenza = ((DroidApplication) getApplication()).getCurrentLicense();

                if (licenza == null || !licenza.IsModuleEnable("Tasti Rapidi", false)) {
                    IesToast.ShowIesToast(this, "Funzionalit\u00e0 non disponibile", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(this, AppTastiActivity.class));
                break;
            case "GPS":
                startActivity(new Intent(this, GPSActivity.class));
                break;
            case "BB":
                // The flag is read again at click time, so the current stored value decides
                // whether BBActivity opens, whatever the tile showed when the screen was built.
                SharedPreferences sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
                boolean mockLocationEnabled = sharedPref.getBoolean("GPS_ESTERNO_MOCK_LOCATION", false);
                if (sharedPref == null || !sharedPref.getBoolean("GPS_ESTERNO_MOCK_LOCATION", false)) {
                    IesToast.ShowIesToast(this,"Funzionalit\u00e0 disponibile solo se collegato a Blackbox vicolo", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(this, BBActivity.class));
                break;
        }
    }


}
