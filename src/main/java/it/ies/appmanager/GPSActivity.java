/*
 * Settings screen for an external GPS receiver: rows show and change keys in the private user_data
 * preferences, and changes are reported to other components through broadcasts. onCreate binds the
 * rows, tags each one and routes every click to onClick. onClick switches on the tag and either
 * toggles a boolean through setIfEnabled or opens one of the value dialogs. initData runs on
 * create and on every resume, repainting descriptions and enabled states from the stored values.
 * Each saved change goes out through sendToService; once the first repaint has finished, changes
 * also broadcast INIT_GPS and clicks mark the device as initialized.
 */
package it.ies.appmanager;

import android.app.AlertDialog;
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
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import it.ies.appmanager.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;

import java.util.Arrays;

import timber.log.Timber;

public class GPSActivity extends AppCompatActivity implements View.OnClickListener {
    private final static String TAG = "GPS_ACTIVITY";
    private IesSlide slideGpsEsterno, slideGpsMock;
    private IesMore gpsTipo, moreBaudRate, moreDevice, moreServerIp, moreServerPort, moreGpsRtk;
    private SharedPreferences sharedPref;
    /**
     * Last progress dialog shown by initData; each background task dismisses its own captured
     * copy, not whatever this field holds at that moment.
     */
    private Dialog progressDialog;
    private IesThemeInfo theme;
    /**
     * True until the first initData repaint has run on the UI thread; while true,
     * notifyGpsInitUpdate sends nothing and onClick does not write GPS_ESTERNO_IS_INIT.
     */
    private boolean initialization = true;
    /**
     * Hint banner shown while the GPS_ESTERNO_IS_INIT key is absent; onClick hides it once the key
     * is written.
     */
    private TextView infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps);

        // Without a support action bar the method stops here, so no rows are bound, tagged or
        // given listeners.
        if (getSupportActionBar() == null) return;

        // Imposto la ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione GPS");

        // Leggo il nome dello smartphone
        TextView tvDevice = findViewById(R.id.textDeviceName);
        TextView tvModelName = findViewById(R.id.textDeviceModel);
        infoView = findViewById(R.id.infoView);

        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // From Android 12 (API S) reading the adapter name needs BLUETOOTH_CONNECT, so without it
        // a permission message is shown instead; with no adapter the text stays as in the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED))
            tvDevice.setText(getString(R.string.Autorizzazioni_BT));
        else if (bta != null) tvDevice.setText(bta.getName());
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        // Only the key's presence is checked, not its value, so the banner stays until onClick has
        // stored GPS_ESTERNO_IS_INIT once.
        if(!sharedPref.contains("GPS_ESTERNO_IS_INIT")){
            infoView.setVisibility(View.VISIBLE);
        } else {
            //Inizializzato
            infoView.setVisibility(View.GONE);
        }

        // Collego le risorse...
        slideGpsEsterno = findViewById(R.id.slideGpsEsterno);
        slideGpsMock = findViewById(R.id.slideGpsMock);
        gpsTipo = findViewById(R.id.gpsTipo);
        moreBaudRate = findViewById(R.id.baudrate);
        moreDevice = findViewById(R.id.device);
        moreServerIp = findViewById(R.id.socketServer);
        moreServerPort = findViewById(R.id.socketPort);
        moreGpsRtk =  findViewById(R.id.moreGpsRtk);
        // The repaint is posted back to the UI thread, so it lands after onCreate returns;
        // onResume calls initData again, so a first launch paints twice.
        initData();

        // Imposto i TAG delle risorse
        slideGpsEsterno.setTag("GPS_ESTERNO");
        slideGpsMock.setTag("GPS_ESTERNO_MOCK_LOCATION");
        gpsTipo.setTag("GPS_ESTERNO_TIPO");
        moreBaudRate.setTag("GPS_ESTERNO_BAUDRATE");
        moreDevice.setTag("GPS_ESTERNO_DEVICE");
        moreServerIp.setTag("GPS_ESTERNO_SOCKET_IP");
        moreServerPort.setTag("GPS_ESTERNO_SOCKET_PORT");
        moreGpsRtk.setTag("GPS_ESTERNO_RTK");

        // Abilito i listeners...
        slideGpsEsterno.setOnClickListener(this);
        slideGpsMock.setOnClickListener(this);
        gpsTipo.setOnClickListener(this);
        moreBaudRate.setOnClickListener(this);
        moreDevice.setOnClickListener(this);
        moreServerIp.setOnClickListener(this);
        moreServerPort.setOnClickListener(this);
        moreGpsRtk.setOnClickListener(this);

        tvModelName.setText(String.format("Modello %s", Build.MODEL));
        // Dialog theme given to the list dialogs and to getDialogDivider after each dialog is
        // shown.
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes the screen; nothing is pending because every change is stored
        // as soon as it is made.
        finish();
        return true;
    }


    @Override
    public void onResume() {
        Timber.tag(TAG).d("RESUME");
        super.onResume();

        // Repaints each time the screen comes back, e.g. after RTKGPSActivity closes, so the RTK
        // description matches the stored flag.
        initData();
    }

    /**
     * Repaints all row texts and enabled states from the preferences; it writes no preference and
     * can run any number of times.
     */
    private void initData() {
        // Mostro la finestrella di attesa...
        progressDialog = ProgressDialog.show(this, "", "Caricamento stato periferiche", true);
        final Dialog shownDialog = progressDialog;

        // The background task only dismisses the dialog; all preference reads and view updates are
        // posted with runOnUiThread because views may only be touched on the UI thread.
        AsyncTask.execute(() -> {
            // Faccio rimuovere la finestrella di attesa...
            shownDialog.dismiss();
            runOnUiThread(() -> {
                boolean gpsExtEnabled = getIfEnabled("GPS_ESTERNO");
                boolean gpsMockEnabled = getIfEnabled("GPS_ESTERNO_MOCK_LOCATION");
                sharedPref.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)");

                // Aggiungo i testi della periferica
                slideGpsEsterno.setSlideStatus(gpsExtEnabled);
                slideGpsMock.setSlideStatus(gpsMockEnabled);

                // With the receiver enabled every dependent row is enabled; with it disabled the
                // others are disabled, while the RTK row's enabled state is not changed here.
                if (gpsExtEnabled) {
                    slideGpsEsterno.setDescription("La periferica è abilitata");

                    if (gpsMockEnabled)
                        slideGpsMock.setDescription("La posizione fittizia é abilitata");
                    else
                        slideGpsMock.setDescription("La posizione fittizia é disabilitata");

                    boolean gpsRtkEnabled = getIfEnabled("GPS_ESTERNO_RTK");

                    slideGpsMock.setDisabled(false);
                    gpsTipo.setDisabled(false);
                    moreGpsRtk.setDisabled(false);
                    moreBaudRate.setDisabled(false);
                    moreDevice.setDisabled(false);
                    moreServerIp.setDisabled(false);
                    moreServerPort.setDisabled(false);

                    if (gpsRtkEnabled) {
                        moreGpsRtk.setDescription("La correzione RTK è abilitata");
                    } else {
                        moreGpsRtk.setDescription("La correzione RTK è disabilitata");
                    }
                } else {
                    slideGpsEsterno.setDescription("La periferica è disabilitata");
                    slideGpsMock.setDescription("La posizione fittizia é disabilitata");
                    moreGpsRtk.setDescription("La correzione RTK è disabilitata");

                    slideGpsMock.setDisabled(true);
                    gpsTipo.setDisabled(true);
                    moreBaudRate.setDisabled(true);
                    moreDevice.setDisabled(true);
                    moreServerIp.setDisabled(true);
                    moreServerPort.setDisabled(true);
                }

                // Items of R.array.gps_tipo are the connection types, compared by text with the
                // stored GPS_ESTERNO_TIPO; items 0, 1 and 2 select the three layouts below.
                String[] tipoArray = getResources().getStringArray(R.array.gps_tipo);

                // Controllo le dipendenze
                if (sharedPref.getString("GPS_ESTERNO_TIPO", "USB").equals(tipoArray[0])) {
                    slideGpsMock.setDisabled(true);
                    moreBaudRate.setDisabled(false);
                    moreDevice.setDisabled(true);
                    moreServerIp.setDisabled(true);
                    moreServerPort.setDisabled(true);
                } else if (sharedPref.getString("GPS_ESTERNO_TIPO", "USB").equals(tipoArray[1])) {
                    slideGpsMock.setDisabled(false);
                    moreBaudRate.setDisabled(false);
                    moreDevice.setDisabled(false);
                    moreServerIp.setDisabled(true);
                    moreServerPort.setDisabled(true);
                } else if (sharedPref.getString("GPS_ESTERNO_TIPO", "USB").equals(tipoArray[2])) {
                    slideGpsMock.setDisabled(false);
                    moreBaudRate.setDisabled(true);
                    moreDevice.setDisabled(true);
                    moreServerIp.setDisabled(false);
                    moreServerPort.setDisabled(false);
                }

                // Masks the stored RTK password by length, e.g. a six-character password gives six
                // asterisks; with no password stored the result is empty.
                char[] chars = new char[sharedPref.getString("GPS_ESTERNO_RTK_PWD", "").length()];
                Arrays.fill(chars, '*');
                String asterisksPassword = new String(chars);

                // Aggiungo i testi della periferica
                gpsTipo.setDescription(sharedPref.getString("GPS_ESTERNO_TIPO", "USB"));
                // Without a stored baud rate the default is the sixth item of R.array.baud_rate
                // parsed as an int, the same item baudrateDialog uses for indexes outside 0 to 4.
                moreBaudRate.setDescription(String.valueOf(sharedPref.getInt("GPS_ESTERNO_BAUDRATE", Integer.parseInt(getResources().getStringArray(R.array.baud_rate)[5]))));
                moreDevice.setDescription(sharedPref.getString("GPS_ESTERNO_DEVICE", "/dev/ttyUSB0"));
                moreServerIp.setDescription(sharedPref.getString("GPS_ESTERNO_SOCKET_IP", "10.0.0.1"));
                // The port is stored as an int and turned back into text here; 2947 is shown when
                // none is stored.
                moreServerPort.setDescription(String.valueOf(sharedPref.getInt("GPS_ESTERNO_SOCKET_PORT", 2947)));

                // Cleared only after this first repaint; from then on changes broadcast INIT_GPS
                // and clicks set GPS_ESTERNO_IS_INIT.
                initialization = false;
            });
        });
    }

    @Override
    public void onClick(View view) {
        // Views get listeners only in onCreate, right after their tags are set, so each click
        // carries one of the tags below.
        final String tag = (String) view.getTag();
        Boolean disabled = true;

        String[] tipoArray = getResources().getStringArray(R.array.gps_tipo);
        String[] tipoRtk = getResources().getStringArray(R.array.rtk_tipo);
        // Read from preferences rather than from a row, and used only by the GPS_ESTERNO case to
        // choose the RTK description.
        final boolean gpsRtkEnabled = getIfEnabled("GPS_ESTERNO_RTK");

        switch (tag) {
            case "GPS_ESTERNO":
                // The slide's checked state after the click is stored and sent to the service
                // before the rows are updated.
                setIfEnabled(tag, slideGpsEsterno.isChecked());

                if (slideGpsEsterno.isChecked()) {
                    // Modulo gps abilitato
                    slideGpsEsterno.setDescription("La periferica è abilitata");

                    disabled = false;
                    slideGpsMock.setDisabled(disabled);

                    gpsTipo.setDisabled(disabled);
                    moreBaudRate.setDisabled(disabled);
                    moreDevice.setDisabled(disabled);
                    moreServerIp.setDisabled(disabled);
                    moreServerPort.setDisabled(disabled);

                    // The RTK row is enabled separately, and its text follows the stored RTK flag
                    // rather than a slide.
                    moreGpsRtk.setDisabled(false);
                    if (gpsRtkEnabled) {
                        moreGpsRtk.setDescription("La correzione RTK è abilitata");
                    } else {
                        moreGpsRtk.setDescription("La correzione RTK è disabilitata");
                    }
                } else {
                    // Modulo gps disabilitato
                    slideGpsEsterno.setDescription("La periferica è disabilitata");

                    // disabled is still true here, so every dependent row, the RTK row included,
                    // is disabled.
                    slideGpsMock.setDisabled(disabled);

                    gpsTipo.setDisabled(disabled);
                    moreBaudRate.setDisabled(disabled);
                    moreDevice.setDisabled(disabled);
                    moreServerIp.setDisabled(disabled);
                    moreServerPort.setDisabled(disabled);
                    moreGpsRtk.setDisabled(disabled);
                }
                // Sent for both states so listeners can reread the setup; it does nothing until
                // the first repaint has finished.
                notifyGpsInitUpdate();
                break;
            case "GPS_ESTERNO_MOCK_LOCATION":
                // Mock location, type and RTK all need the receiver slide on; the toast and return
                // also skip the initialization marker at the end.
                if(!slideGpsEsterno.isChecked()){
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata", Toast.LENGTH_SHORT).show();
                    return;
                }

                setIfEnabled(tag, slideGpsMock.isChecked());

                if (slideGpsMock.isChecked()) {
                    //Modulo posizione fittizia 3D abilitata
                    slideGpsMock.setDescription("La posizione fittizia é abilitata");
                } else {
                    //Modulo posizione fittizia 3D disabilitata
                    slideGpsMock.setDescription("La posizione fittizia é disabilitata");
                }
                notifyGpsInitUpdate();
                break;
            case "GPS_ESTERNO_TIPO":
                if(!slideGpsEsterno.isChecked()){
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata", Toast.LENGTH_SHORT).show();
                    return;
                }

                tipoDialog();
                break;
            case "GPS_ESTERNO_BAUDRATE":
                // Baud rate is refused only for type 2, device needs type 1, and IP and port need
                // type 2, matching the enabled states set by initData and tipoDialog.
                if(!slideGpsEsterno.isChecked() || sharedPref.getString("GPS_ESTERNO_TIPO", "USB").equals(tipoArray[2])){
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata", Toast.LENGTH_SHORT).show();
                    return;
                }

                baudrateDialog();
                break;
            case "GPS_ESTERNO_DEVICE":
                if(!slideGpsEsterno.isChecked() || !sharedPref.getString("GPS_ESTERNO_TIPO", "USB").equals(tipoArray[1])){
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata", Toast.LENGTH_SHORT).show();
                    return;
                }

                deviceDialog();
                break;
            case "GPS_ESTERNO_SOCKET_IP":
                if(!slideGpsEsterno.isChecked() || !sharedPref.getString("GPS_ESTERNO_TIPO", "USB").equals(tipoArray[2])){
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata", Toast.LENGTH_SHORT).show();
                    return;
                }

                serverIpDialog();
                break;
            case "GPS_ESTERNO_SOCKET_PORT":
                if(!slideGpsEsterno.isChecked() || !sharedPref.getString("GPS_ESTERNO_TIPO", "USB").equals(tipoArray[2])){
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata", Toast.LENGTH_SHORT).show();
                    return;
                }

                serverPortDialog();
                break;
            case "GPS_ESTERNO_RTK":
                if(!slideGpsEsterno.isChecked()){
                    IesToast.ShowIesToast(this, "Questa opzione non é abilitata", Toast.LENGTH_SHORT).show();
                    return;
                }

                // RTK settings have their own screen; onResume repaints the RTK description on
                // return.
                startActivity(new Intent(this, RTKGPSActivity.class));
                break;

        }

        // Scrivo che il dispositivo è stato inizializzato

        if(!initialization) {
            // Any click that passed its guard marks the device as initialized once the first
            // repaint is done, including one that only opened a dialog that was then cancelled.
            sharedPref.edit().putBoolean("GPS_ESTERNO_IS_INIT", true).apply();
            infoView.setVisibility(View.GONE);
        }
    }

    private void notifyGpsInitUpdate() {
        // Keeps the first repaint from sending INIT_GPS; the broadcast carries no extras.
        if(initialization) return;
        sendBroadcast(new Intent("INIT_GPS"));
    }

    private void tipoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme.getDialogTheme());
        // Tapping an item saves it at once; there is no confirm button.
        builder.setTitle("Tipo connessione")
                .setItems(R.array.gps_tipo, (dialog, which) -> {
                    String selection_tipo;
                    String[] tipoArray = getResources().getStringArray(R.array.gps_tipo);

                    // which is the tapped item's position in R.array.gps_tipo; any value other
                    // than 1 or 2 falls back to item 0.
                    switch (which) {
                        case 1:
                            selection_tipo = tipoArray[1];
                            slideGpsMock.setDisabled(false);
                            moreBaudRate.setDisabled(false);
                            moreDevice.setDisabled(false);
                            moreServerIp.setDisabled(true);
                            moreServerPort.setDisabled(true);
                            break;
                        case 2:
                            selection_tipo = tipoArray[2];
                            slideGpsMock.setDisabled(false);
                            moreBaudRate.setDisabled(true);
                            moreDevice.setDisabled(true);
                            moreServerIp.setDisabled(false);
                            moreServerPort.setDisabled(false);
                            break;
                        case 0:
                        default:
                            selection_tipo = tipoArray[0];
                            slideGpsMock.setDisabled(true);
                            moreBaudRate.setDisabled(false);
                            moreDevice.setDisabled(true);
                            moreServerIp.setDisabled(true);
                            moreServerPort.setDisabled(true);
                            break;
                    }

                    // The type is saved, GPS_ESTERNO_DEFAULT is cleared, the row text is updated
                    // and the new type is sent to the service, the same sequence each value dialog
                    // follows.
                    sharedPref.edit().putString("GPS_ESTERNO_TIPO", selection_tipo).apply();
                    sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
                    gpsTipo.setDescription(selection_tipo);
                    sendToService("GPS_ESTERNO_TIPO", selection_tipo);
                    notifyGpsInitUpdate();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        theme.getDialogDivider(dialog, this);
    }

    private void baudrateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme.getDialogTheme());
        builder.setTitle("Baudrate seriale")
                .setItems(R.array.baud_rate, (dialog, which) -> {
                    int selection_baudrate;
                    String[] baudrateArray = getResources().getStringArray(R.array.baud_rate);

                    // Each index 0 to 4 parses the matching item and anything else uses item 5,
                    // e.g. tapping the third item stores parseInt(baudrateArray[2]); items must be
                    // plain integers or parseInt throws.
                    switch (which) {
                        case 0:
                            selection_baudrate = Integer.parseInt(baudrateArray[0]);
                            break;
                        case 1:
                            selection_baudrate = Integer.parseInt(baudrateArray[1]);
                            break;
                        case 2:
                            selection_baudrate = Integer.parseInt(baudrateArray[2]);
                            break;
                        case 3:
                            selection_baudrate = Integer.parseInt(baudrateArray[3]);
                            break;
                        case 4:
                            selection_baudrate = Integer.parseInt(baudrateArray[4]);
                            break;
                        default:
                            selection_baudrate = Integer.parseInt(baudrateArray[5]);
                            break;
                    }

                    // Stored as an int but sent to the service as decimal text, since
                    // sendToService only carries strings.
                    sharedPref.edit().putInt("GPS_ESTERNO_BAUDRATE", selection_baudrate).apply();
                    sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
                    moreBaudRate.setDescription(String.valueOf(selection_baudrate));
                    sendToService("GPS_ESTERNO_BAUDRATE", Integer.toString(selection_baudrate));
                    notifyGpsInitUpdate();
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        theme.getDialogDivider(dialog, this);
    }

    private void deviceDialog() {
        // Unlike the list dialogs, this and the IP and port dialogs use the default dialog theme
        // but still pass through getDialogDivider.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Device seriale");
// Set up the input
        final EditText input = new EditText(this);
// Specify the type of input expected: plain text
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
// Set up the buttons
        builder.setPositiveButton("OK", (dialog, which) -> {
                    sharedPref.edit().putString("GPS_ESTERNO_DEVICE", String.valueOf(input.getText())).apply();
                    sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
                    moreDevice.setDescription(String.valueOf(input.getText()));
                    sendToService("GPS_ESTERNO_DEVICE", String.valueOf(input.getText()));
                    notifyGpsInitUpdate();
                });
        builder.setNegativeButton("Cancel", (dialog, which) -> {/*nop*/});
        AlertDialog dialog = builder.create();
        dialog.show();
        theme.getDialogDivider(dialog, this);
    }

    private void serverIpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Indirizzo IP");
// Set up the input
        final EditText input = new EditText(this);
// Specify the type of input expected: plain text
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
// Set up the buttons
        builder.setPositiveButton("OK", (dialog, which) -> {
                    // No address format check is made; the raw text is stored, shown and sent.
                    sharedPref.edit().putString("GPS_ESTERNO_SOCKET_IP", String.valueOf(input.getText())).apply();
                    sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
                    moreServerIp.setDescription(String.valueOf(input.getText()));
                    sendToService("GPS_ESTERNO_SOCKET_IP", String.valueOf(input.getText()));
                    notifyGpsInitUpdate();
                });
        builder.setNegativeButton("Cancel", (dialog, which) -> {/*nop*/});
        AlertDialog dialog = builder.create();
        dialog.show();
        theme.getDialogDivider(dialog, this);
    }

    private void serverPortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Porta");
// Set up the input
        final EditText input = new EditText(this);
// Specify the type of input expected: plain text
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
// Set up the buttons
        builder.setPositiveButton("OK", (dialog, which) -> {
                    // Only one or more ASCII digits pass; empty or signed text shows a toast and
                    // stores nothing, though the dialog still closes.
                    if(!isNumeric(String.valueOf(input.getText()))) {
                        IesToast.ShowIesToast(GPSActivity.this, "Atenzione: valore non valido", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The int is stored while the row and the service get the typed text, so
                    // typing 0080 stores 80 but shows and sends 0080.
                    sharedPref.edit().putInt("GPS_ESTERNO_SOCKET_PORT", Integer.parseInt(String.valueOf(input.getText()))).apply();
                    sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
                    moreServerPort.setDescription(String.valueOf(input.getText()));
                    sendToService("GPS_ESTERNO_SOCKET_PORT", String.valueOf(input.getText()));
                    notifyGpsInitUpdate();
                });
        builder.setNegativeButton("Cancel", (dialog, which) -> {/*nop*/});
        AlertDialog dialog = builder.create();
        dialog.show();
        theme.getDialogDivider(dialog, this);
    }

    // Legge dalle preferenze se l'opzione è abilitata
    private boolean getIfEnabled(String periferica) {
        boolean ret;

        // A key never written reads as false, so on a fresh install every option starts disabled.
        ret = sharedPref.getBoolean(periferica, false);
        Timber.tag(TAG).d("PERIFERICA %s", ret);
        return ret;
    }

    // Salva nelle preferenze lo stato dell'opzione e lo invia al servizio
    private void setIfEnabled(String periferica, boolean enabled) {
        Timber.tag(TAG).d("SET ENABLED %s", enabled);
        // commit writes synchronously, unlike the apply used elsewhere, so both values are
        // persisted before the broadcast below; GPS_ESTERNO_DEFAULT is cleared as every other save
        // does.
        sharedPref.edit().putBoolean(periferica, enabled).commit();
        sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).commit();

        sendToService(periferica, Boolean.toString(enabled));
    }

    private void sendToService(String key, String value){
        // Broadcast with action it.ies.appmanager.GPS_ACTIVITY and exactly one string extra named
        // after the preference key, e.g. GPS_ESTERNO_BAUDRATE with the rate as text.
        Intent servizio = new Intent();
        servizio.setAction("it.ies.appmanager.GPS_ACTIVITY");
        servizio.putExtra(key, value);
        sendBroadcast(servizio);
    }


    public static boolean isNumeric(String str) {
        // matches tests the whole string, so one or more digits and nothing else are needed: 2947
        // passes, while an empty string, -1 or 29 47 fail.
        return str.matches("\\d+");  // solo cifre
    }
}
