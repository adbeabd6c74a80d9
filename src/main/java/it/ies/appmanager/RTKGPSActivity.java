/*
 * Provides the settings screen for RTK correction of an external GPS: an on/off slide, the
 * correction type, NTRIP address, port, mount point, user and password, plus a connection test.
 * All state lives in one private SharedPreferences file. initData reads it to set each row's
 * enabled state and description. onClick checks the same preferences before opening an editing
 * dialog, and each dialog writes its value back, marks GPS_ESTERNO_DEFAULT false and broadcasts
 * the change. Every row is tagged with the preference key it controls, which is how onClick
 * dispatches, and the initialization flag holds back the INIT_GPS broadcast and the first-setup
 * marker until the first initData pass has run.
 */
package it.ies.appmanager;

import android.Manifest;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import it.ies.appmanager.components.IesSlide;
import it.ies.mdbdroid.services.NTRIPClient;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;

import java.util.Arrays;

import timber.log.Timber;

public class RTKGPSActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "RTK_GPS_ACTIVITY";
    /**
     * Single store for every setting on this screen; it is assigned in onCreate before the first
     * initData call, whose UI callback reads it.
     */
    private SharedPreferences sharedPref;
    /**
     * True until the first initData UI pass finishes, and never set back to true, so later
     * initData calls from onResume do not suppress broadcasts again.
     */
    private boolean initialization = true;
    /**
     * Banner shown only while the GPS_ESTERNO_IS_INIT key is absent; onClick hides it once a
     * setting has been handled after initialization.
     */
    private TextView infoView;
    // Dichiarazione membri per lo stato RTK
    private IesSlide slideRtk;
    /**
     * Each row gets its preference key as its tag in onCreate, and onClick switches on that tag.
     */
    private IesMore rtkTipo, rtkIp, rtkPort, rtkMountPoint, rtkUser, rtkPwd, rtkTest;
    /**
     * Gives the dialog theme for the type chooser and the divider styling applied to every dialog
     * after it is shown.
     */
    private IesThemeInfo theme;

    /**
     * Reassigned on every initData call; the background task dismisses the copy captured by that
     * call, not whatever the field holds later.
     */
    private Dialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtk_gps);

        ActionBar bar = getSupportActionBar();
        if (bar == null) {
            return;
        }
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        this.setTitle("Gestione GPS - Impostazioni RTK");

        TextView text = findViewById(R.id.textDeviceName);
        TextView info = findViewById(R.id.textDeviceModel);
        infoView = findViewById(R.id.infoView);

        // Recupera il adattatore Bluetooth (può essere null se non supportato)
        BluetoothAdapter mBluetoothAdapter =
                BluetoothAdapter.getDefaultAdapter();

        // Android 12+ richiede il permesso per legge il nome BT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                    PackageManager.PERMISSION_GRANTED) {
                text.setText(getString(R.string.Autorizzazioni_BT));
            } else {
                // Possiamo accedere al nome (indipendentemente dall'abilitazione del BT)
                text.setText(mBluetoothAdapter != null ? mBluetoothAdapter.getName() : "");
            }
        } else {
            // Android < 12: accesso diretto
            text.setText(mBluetoothAdapter != null ? mBluetoothAdapter.getName() : "");
        }

        // Loaded before initData and before any listener is set, because both the state refresh
        // and every click handler read from it.
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        // mostro il messaggio in alto a seconda della chiave GPS_ESTERNO_IS_INIT
        if (!sharedPref.contains("GPS_ESTERNO_IS_INIT")) {
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }

        slideRtk = findViewById(R.id.slideGpsRtk);
        rtkTipo = findViewById(R.id.rtkTipo);
        rtkIp = findViewById(R.id.rtkIp);
        rtkPort = findViewById(R.id.rtkPort);
        rtkMountPoint = findViewById(R.id.rtkMountPoint);
        rtkUser = findViewById(R.id.rtkUser);
        rtkPwd = findViewById(R.id.rtkPassword);
        rtkTest = findViewById(R.id.rtkTest);

        // onResume runs right after onCreate in the lifecycle and calls initData again, so on
        // first start the loading dialog and the state refresh happen twice.
        initData();

        // These tags must equal the preference keys: onClick's switch cases match them, and
        // setIfEnabled uses the slide's tag as the key it writes.
        slideRtk.setTag("GPS_ESTERNO_RTK");
        rtkTipo.setTag("GPS_ESTERNO_RTK_TIPO");
        rtkIp.setTag("GPS_ESTERNO_RTK_IP");
        rtkPort.setTag("GPS_ESTERNO_RTK_PORT");
        rtkMountPoint.setTag("GPS_ESTERNO_RTK_MOUNT");
        rtkUser.setTag("GPS_ESTERNO_RTK_USER");
        rtkPwd.setTag("GPS_ESTERNO_RTK_PWD");
        rtkTest.setTag("GPS_ESTERNO_RTK_TEST");
        slideRtk.setOnClickListener(this);
        rtkTipo.setOnClickListener(this);
        rtkIp.setOnClickListener(this);
        rtkPort.setOnClickListener(this);
        rtkMountPoint.setOnClickListener(this);
        rtkUser.setOnClickListener(this);
        rtkPwd.setOnClickListener(this);
        rtkTest.setOnClickListener(this);


        info.setText(String.format("Modello %s", Build.MODEL));
        // Built once and reused by every dialog this screen opens.
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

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
        // Refreshes every row from the stored preferences each time the screen comes back to the
        // front, so values changed elsewhere are shown.
        initData();
    }

    private void initData() {

        // Shows a non-cancellable-looking indeterminate loading dialog while the rows are
        // refreshed; it is dismissed as soon as the background task starts.
        progressDialog = ProgressDialog.show(this,
                "",
                "Caricamento stato periferiche",
                true);
        final Dialog shownDialog = progressDialog;
        // The background task only dismisses the dialog and then posts all view and preference
        // work back to the UI thread with runOnUiThread.
        AsyncTask.execute(() -> {
            shownDialog.dismiss();
            runOnUiThread(() -> {

                //recupero lo stato delle varie periferiche
                boolean enableGpsExt = getIfEnabled("GPS_ESTERNO");
                String configTipoRtk = sharedPref.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)");
                // When the external GPS is off, every row is disabled whatever the stored RTK
                // state is, and the slide reads as disabled.
                if (enableGpsExt) {
                    // Controllare se è abilitato il GPS esterno e, nel caso, abilitare o disabilitare il menu
                    boolean enabledRTK = getIfEnabled("GPS_ESTERNO_RTK");

                    slideRtk.setSlideStatus(enabledRTK);
                    slideRtk.setDisabled(false);
                    if (enabledRTK) slideRtk.setDescription("La correzione RTK è abilitata");
                    else slideRtk.setDescription("La correzione RTK è disabilitata");

                    String[] rtkTipoEntry = getResources().getStringArray(R.array.rtk_tipo);
                    // The six NTRIP rows are enabled only when RTK is on and the stored type text
                    // equals the first array entry; for example, RTK on with the second entry
                    // stored leaves all six disabled.
                    if (enabledRTK && configTipoRtk.equals(rtkTipoEntry[0])) {
                        //rtk_tipo[0] = "NTRIP (online)"
                        // se ntrip abilito tutte le impostazioni
                        rtkIp.setDisabled(false);
                        rtkPort.setDisabled(false);
                        rtkMountPoint.setDisabled(false);
                        rtkUser.setDisabled(false);
                        rtkPwd.setDisabled(false);
                        rtkTest.setDisabled(false);
                    } else {
                        rtkIp.setDisabled(true);
                        rtkPort.setDisabled(true);
                        rtkMountPoint.setDisabled(true);
                        rtkUser.setDisabled(true);
                        rtkPwd.setDisabled(true);
                        rtkTest.setDisabled(true);

                    }

                } else {
                    slideRtk.setDescription("La correzione RTK è disabilitata");
                    slideRtk.setDisabled(true);
                    rtkTipo.setDisabled(true);
                    rtkIp.setDisabled(true);
                    rtkPort.setDisabled(true);
                    rtkMountPoint.setDisabled(true);
                    rtkUser.setDisabled(true);
                    rtkPwd.setDisabled(true);
                    rtkTest.setDisabled(true);
                }

                getResources().getStringArray(R.array.gps_tipo);

                // The description shows one asterisk per character of the stored password, so
                // "abc" becomes "***" and an empty password shows nothing.
                String pwd = sharedPref.getString("GPS_ESTERNO_RTK_PWD", "");
                char[] chars = new char[pwd.length()];
                Arrays.fill(chars, '*');
                String stringPwd = new String(chars);

                rtkTipo.setDescription(sharedPref.getString("GPS_ESTERNO_RTK_TIPO", getResources().getStringArray(R.array.rtk_tipo)[0]));
                rtkIp.setDescription(sharedPref.getString("GPS_ESTERNO_RTK_IP", ""));
                // The port is stored as an int, so 2101 is shown when no port has ever been saved.
                rtkPort.setDescription(String.valueOf(sharedPref.getInt("GPS_ESTERNO_RTK_PORT", 2101)));
                rtkMountPoint.setDescription(sharedPref.getString("GPS_ESTERNO_RTK_MOUNT", ""));
                rtkUser.setDescription(sharedPref.getString("GPS_ESTERNO_RTK_USER", ""));
                rtkPwd.setDescription(stringPwd);

                // Attivo il passaggio ad altre schermate solo dopo aver
                // terminato la fase di inizializzazione
                initialization = false;
            });
        });
    }


    // vari onClick
    //

    @Override
    public void onClick(View v) {
        // Switching on a null String throws NullPointerException, so every view using this
        // listener must carry a String tag; all eight rows are tagged in onCreate.
        String tag = (String) v.getTag();
        getResources().getStringArray(R.array.gps_tipo);
        String[] rtkTipoEntry = getResources().getStringArray(R.array.rtk_tipo);
        // Read fresh from preferences on each click, so the guard below follows the stored
        // external GPS state even if the rows were not refreshed.
        boolean temp_enabled = getIfEnabled("GPS_ESTERNO");
        switch (tag) {
            case "GPS_ESTERNO_MOCK_LOCATION":
                if (temp_enabled) {
                    notifyGpsInitUpdate();
                } else {
                    String text = "Questa opzione non é abilitata";
                    IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;

            case "GPS_ESTERNO_RTK":
                if (temp_enabled) {
                    // Persists whatever the slide reports as checked under its tag key and
                    // broadcasts it, then asks for a GPS re-init.
                    setIfEnabled(tag, slideRtk.isChecked());
                    notifyGpsInitUpdate();

                    if (slideRtk.isChecked()) {
                        slideRtk.setDescription("La correzione RTK è abilitata");
                        rtkTipo.setDisabled(false);
                    } else {
                        slideRtk.setDescription("La correzione RTK è disabilitata");
                        rtkTipo.setDisabled(true);
                    }

                    // Same rule as initData: NTRIP rows become usable only when RTK is on and the
                    // stored type equals the first entry.
                    if (slideRtk.isChecked() && sharedPref.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)").equals(rtkTipoEntry[0])) {
                        //rtk_tipo[0] = "NTRIP (online)"
                        rtkIp.setDisabled(false);
                        rtkPort.setDisabled(false);
                        rtkMountPoint.setDisabled(false);
                        rtkUser.setDisabled(false);
                        rtkPwd.setDisabled(false);
                        rtkTest.setDisabled(false);
                    } else {
                        rtkIp.setDisabled(true);
                        rtkPort.setDisabled(true);
                        rtkMountPoint.setDisabled(true);
                        rtkUser.setDisabled(true);
                        rtkPwd.setDisabled(true);
                        rtkTest.setDisabled(true);
                    }
                } else {
                    String text = "Questa opzione non é abilitata";
                    IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case "GPS_ESTERNO_RTK_TIPO":
                // The type can be changed only when both the external GPS and the RTK slide are
                // on; otherwise a toast is shown and the method returns before the setup marker
                // below.
                if (!slideRtk.isChecked() || !temp_enabled) {
                    String text = "Questa opzione non é abilitata";
                    IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    rtkTipoDialog();
                }
                break;
            case "GPS_ESTERNO_RTK_IP":
                // The NTRIP rows are refused when the stored type equals the second entry; with a
                // two-entry array this matches initData enabling them only for the first entry.
                if (!slideRtk.isChecked() || !temp_enabled
                        || sharedPref.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)").equals(rtkTipoEntry[1])) {
                    String text = "Questa opzione non é abilitata";
                    IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    rtkIpDialog();
                }
                break;
            case "GPS_ESTERNO_RTK_PORT":
                if (!slideRtk.isChecked() || !temp_enabled
                        || sharedPref.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)").equals(rtkTipoEntry[1])) {
                    String text = "Questa opzione non é abilitata";
                    IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    rtkPortDialog();
                }
                break;
            case "GPS_ESTERNO_RTK_MOUNT":
                if (!slideRtk.isChecked() || !temp_enabled
                        || sharedPref.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)").equals(rtkTipoEntry[1])) {
                    String text = "Questa opzione non é abilitata";
                    IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    rtkMountDialog();
                }
                break;
            case "GPS_ESTERNO_RTK_USER":
                if (!slideRtk.isChecked() || !temp_enabled
                        || sharedPref.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)").equals(rtkTipoEntry[1])) {
                    String text = "Questa opzione non é abilitata";
                    IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    rtkUserDialog();
                }
                break;
            case "GPS_ESTERNO_RTK_PWD":
                if (!slideRtk.isChecked() || !temp_enabled
                        || sharedPref.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)").equals(rtkTipoEntry[1])) {
                    String text = "Questa opzione non é abilitata";
                    IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    rtkPasswordDialog();
                }
                break;
            case "GPS_ESTERNO_RTK_TEST":
                if (!slideRtk.isChecked() || !temp_enabled
                        || sharedPref.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)").equals(rtkTipoEntry[1])) {
                    String text = "Questa opzione non é abilitata";
                    IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    testNtrip();
                }
                break;
        }

        // Reached only by cases that did not return early, so a refused click never marks setup as
        // done, and nothing is marked while initialization is still true.
        if (!initialization) {
            // salvo a true la chiave GPS_ESTERNO_IS_INIT
            sharedPref.edit().putBoolean("GPS_ESTERNO_IS_INIT", true).apply();
            infoView.setVisibility(View.GONE);
        }
    }

    private void notifyGpsInitUpdate() {
        // durante l'inizializzazione non devo mandare il messaggio
        if(initialization) return;
        sendBroadcast(new Intent("INIT_GPS"));
    }

    private void rtkTipoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme.getDialogTheme());
        builder.setTitle(getString(R.string.dialog_scanner_seconds_title))
                .setItems(R.array.rtk_tipo, (dialog, which) -> {
                    String[] rtkTipoEntry = getResources().getStringArray(R.array.rtk_tipo);
                    String tipo = "";
                    switch (which) {
                        // default falls through into case 0, so any index other than 1 is stored
                        // as the first entry and enables the NTRIP rows.
                        default:
                        case 0:
                            tipo = rtkTipoEntry[0];
                            //se ntrip abilito tutte le impostazioni
                            rtkIp.setDisabled(false);
                            rtkPort.setDisabled(false);
                            rtkMountPoint.setDisabled(false);
                            rtkUser.setDisabled(false);
                            rtkPwd.setDisabled(false);
                            rtkTest.setDisabled(false);
                            break;
                        case 1:
                            tipo = rtkTipoEntry[1];
                            rtkIp.setDisabled(true);
                            rtkPort.setDisabled(true);
                            rtkMountPoint.setDisabled(true);
                            rtkUser.setDisabled(true);
                            rtkPwd.setDisabled(true);
                            rtkTest.setDisabled(true);
                            break;
                    }
                    sharedPref.edit().putString("GPS_ESTERNO_RTK_TIPO", tipo).apply();
                    // Every saved change clears GPS_ESTERNO_DEFAULT, which marks the settings as
                    // edited by the user.
                    sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
                    rtkTipo.setDescription(tipo);
                    // Broadcasts the new type as a single string extra keyed by its preference
                    // key.
                    sendToService("GPS_ESTERNO_RTK_TIPO", tipo);
                });
        AlertDialog alert = builder.create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }

    private void rtkIpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Indirizzo IP");

        // The field starts empty, not filled with the current value, so confirming without typing
        // stores an empty string.
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // No format check is made on the address; any text, including empty, is stored, shown
            // and broadcast.
            sharedPref.edit().putString("GPS_ESTERNO_RTK_IP", String.valueOf(input.getText())).apply();
            sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
            rtkIp.setDescription(String.valueOf(input.getText()));
            sendToService("GPS_ESTERNO_RTK_IP", String.valueOf(input.getText()));
        });
        // Cancel only closes the dialog; nothing is stored or sent.
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        AlertDialog alert = builder.create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }

    private void rtkPortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Porta");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // Only strings of one or more digits are accepted: "2101" is stored as the int 2101,
            // while "" or "21a" shows a toast and leaves the stored port unchanged.
            if (isNumeric(String.valueOf(input.getText()))) {
                sharedPref.edit().putInt("GPS_ESTERNO_RTK_PORT", Integer.parseInt(String.valueOf(input.getText()))).apply();
                sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
                rtkPort.setDescription(String.valueOf(input.getText()));
                // The port is stored as an int but broadcast as its text, like every other value
                // sent through sendToService.
                sendToService("GPS_ESTERNO_RTK_PORT", String.valueOf(input.getText()));
            } else {
                String text = "Atenzione: valore non valido";
                IesToast.ShowIesToast(this, text, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        AlertDialog alert = builder.create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }

    private void rtkMountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Mount point");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // Stored without any check, so an empty mount point can be saved and broadcast.
            sharedPref.edit().putString("GPS_ESTERNO_RTK_MOUNT", String.valueOf(input.getText())).apply();
            sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
            rtkMountPoint.setDescription(String.valueOf(input.getText()));
            sendToService("GPS_ESTERNO_RTK_MOUNT", String.valueOf(input.getText()));
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        AlertDialog alert = builder.create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }

    private void rtkUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Username");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {
            // Stored without any check, so an empty user name can be saved and broadcast.
            sharedPref.edit().putString("GPS_ESTERNO_RTK_USER", String.valueOf(input.getText())).apply();
            sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
            rtkUser.setDescription(String.valueOf(input.getText()));
            sendToService("GPS_ESTERNO_RTK_USER", String.valueOf(input.getText()));
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        AlertDialog alert = builder.create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }

    private void rtkPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Password");

        final EditText input = new EditText(this);
        input.setInputType(129);  // testo con variante password
        builder.setView(input);

        builder.setPositiveButton("OK", (dialog, which) -> {

            // Only the on-screen description is masked; the typed password itself is what gets
            // stored and broadcast.
            char[] chars = new char[String.valueOf(input.getText()).length()];
            Arrays.fill(chars, '*');
            String password = new String(chars);

            sharedPref.edit().putString("GPS_ESTERNO_RTK_PWD", String.valueOf(input.getText())).apply();
            sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).apply();
            rtkPwd.setDescription(password);
            sendToService("GPS_ESTERNO_RTK_PWD", String.valueOf(input.getText()));
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });

        AlertDialog alert = builder.create();
        alert.show();
        theme.getDialogDivider(alert, this);
    }

    private void testNtrip() {
        // Uses the saved values, not the row descriptions, so the test reflects what was last
        // confirmed in the dialogs; the port default matches the 2101 shown by initData.
        String ip = sharedPref.getString("GPS_ESTERNO_RTK_IP", "");
        int port = sharedPref.getInt("GPS_ESTERNO_RTK_PORT", 2101);

        String mount = sharedPref.getString("GPS_ESTERNO_RTK_MOUNT", "");
        String user = sharedPref.getString("GPS_ESTERNO_RTK_USER", "");
        String pwd = sharedPref.getString("GPS_ESTERNO_RTK_PWD", "");

        // A new client is built for each test with null as its last argument, and testNtrip is
        // called on it directly.
        new NTRIPClient(this, ip, port, mount, user, pwd, null).testNtrip();
    }

    private boolean getIfEnabled(String periferica) {
        // A key that was never written counts as disabled.
        boolean enabled = sharedPref.getBoolean(periferica, false);

        // Logs only the value read, not which key it came from.
        Timber.tag(TAG).d("PERIFERICA %s", enabled);

        return enabled;
    }

    private void setIfEnabled(String periferica, boolean enabled) {
        Timber.tag(TAG).d("SET ENABLED %s", enabled);
        // commit writes synchronously, unlike the apply calls elsewhere, so both keys are stored
        // before the broadcast below is sent; the commit result is not checked.
        sharedPref.edit().putBoolean(periferica, enabled).commit();
        // setto GPS_ESTERNO_DEFAULT a false così so che ho modificato i parametri
        sharedPref.edit().putBoolean("GPS_ESTERNO_DEFAULT", false).commit();

        // The boolean is sent as "true" or "false" text under the same key that was just stored.
        sendToService(periferica, Boolean.toString(enabled));
    }


    /**
     * Each broadcast carries exactly one extra, named after the preference key, with its value
     * always as a String, under the GPS_ACTIVITY action.
     */
    private void sendToService(String property, String value) {
        Intent intent = new Intent();
        intent.setAction("it.ies.appmanager.GPS_ACTIVITY");
        intent.putExtra(property, value);
        sendBroadcast(intent);
    }

    public static boolean isNumeric(String str) {
        // Accepts only one or more digits with no sign or spaces: "2101" passes, while "", "-1"
        // and "21 01" fail.
        return str.matches("\\d+");
    }

}
