/*
 * Drives a settings screen that, on creation, requests missing runtime permissions, obtains the
 * license held as the auth token of an "it.ies.authenticator" account, and then checks it online
 * with the stored username and password. The checked license flows through checkLicenseInfo. When
 * the online check gives null, the token copy is used instead. checkLicenseInfo handles
 * expiration, stores the license in shared preferences, configures the external GPS receiver,
 * starts IesCommunicatorService and may finish the screen depending on the COME_FROM extra. Shared
 * state is the license and credential fields, the two GPS receiver fields and the activePFAL flag,
 * which two not-exported broadcast receivers change at runtime. A handler loop sends GPS
 * diagnostics every ten seconds while the screen lives, and the menu entries open sub-screens,
 * replace the account or launch remote assistance.
 */
package it.ies.appmanager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.collect.Iterables;
import com.google.gson.Gson;

import it.ies.appmanager.components.IesSlide;
import it.ies.appmanager.services.AccessibilityFunctionPlugin;
import it.ies.appmanager.services.IesCommunicatorService;
import it.ies.mdbdroid.services.SerialGps;
import it.ies.mdbdroid.services.SocketGps;
import it.ies.support.common.AppCompactScreenOrientation;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;
import it.ies.support.components.IesToast;
import it.ies.support.gps.GpsParams;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.LicenseCheckerActivity;
import it.ies.support.utils.LoggerACK;
import it.ies.support.utils.Utils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Activity di impostazione
 */


public class IesSettingActivity extends AppCompactScreenOrientation implements View.OnClickListener, IesSlide.iesSlideInterface, LicenseCheckerActivity {

    private static final String TAG = "IES_ACCOUNT_MANAGER";
    /**
     * Request code that makes onRequestPermissionsResult restart the account flow; any other code
     * goes to checkIfMustClose instead.
     */
    private static final int ASK_ALL = 2912;
    /**
     * processPostExpiredInfo accepts both spellings of the general module; a license enabling
     * either one counts as having it.
     */
    private static final String GENERALE_MODULE = "Generale";
    private static final String GENERAL_MODULE = "General";
    private IesMore moreAccount;
    private AccountManager mAccountManager;
    /**
     * First account of the authenticator type, set by startAccountOperation;
     * removeCurrentAndAddNewAccount removes it when set, or goes straight to adding a new one
     * while it is null.
     */
    private Account currentAccount;
    private String currentUsername;
    private String currentPassword;
    /**
     * Parsed license, first from the auth token and then replaced by checkLicenseInfo; it stays
     * null until a token has been parsed, and checkAccessibility skips its module test while it is
     * null.
     */
    private JsonLicenseResponse license;
    private Checker myLicenseChecker;
    /**
     * Set by initGpsConfig only when mock location is wanted; non-null means the static connection
     * has been opened at least once, which gates both closeConnection and the diagnostics ping.
     */
    public SerialGps ricevitoregpsCom = null;
    public SocketGps ricevitoregpsSocket = null;
    private IesThemeInfo theme;
    /**
     * Starts true, so diagnostics are sent from the first tick; the startDiagnostica receiver
     * toggles it.
     */
    private boolean activePFAL = true;

    /**
     * Collects the permissions this Android version needs, requests only those not yet granted,
     * then checks accessibility. Example: on Android 12 (S) the list has nine entries, namely
     * background location, Bluetooth connect and scan plus the six common ones; below Q it has
     * seven, with READ_PHONE_STATE as the extra one.
     */
    private void Check_Autorizzazioni(){
        List<String> permissions = new ArrayList<>();
        List<String> request = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        } else {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissions.add(Manifest.permission.SEND_SMS);
        permissions.add(Manifest.permission.RECEIVE_SMS);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        // Only ungranted permissions are requested; when all are already granted no system dialog
        // appears.
        for(String permission : permissions) {
            if(ContextCompat.checkSelfPermission(this,permission)!= PackageManager.PERMISSION_GRANTED){
                request.add(permission);
            }
        }

        if(!request.isEmpty()) {
            // toArray gives Object[], so Arrays.copyOf with String[].class produces the String[]
            // that requestPermissions needs; request code 101 lands in the non-ASK_ALL branch of
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, Arrays.copyOf(request.toArray(), (request.toArray()).length, String[].class), 101);
        }

        // The permission request is asynchronous, so this runs before the user answers; during
        // onCreate license is still null, so only the preference sync in checkAccessibility takes
        // effect here.
        checkAccessibility();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ies_setting);
        LoggerACK.loadTimberLogFile(this);

        myLicenseChecker = new Checker(this);
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        //cerco le view
        IesMore moreRecupero = findViewById(R.id.moreRecuperoDati);
        // Each tag is the key onClick compares against, so a tag changed here must be changed
        // there too.
        moreRecupero.setTag("RECUPERO");
        IesMore morePeriferiche = findViewById(R.id.morePeriferiche);
        morePeriferiche.setTag("PERIFERICHE");
        IesMore moreGestioneApp = findViewById(R.id.moreLicenze);
        moreGestioneApp.setTag("GESTIONE_APP");
        IesMore moreSincronizza = findViewById(R.id.moreExtra);
        moreSincronizza.setTag("EXTRA");
        moreAccount = findViewById(R.id.moreAccount);
        moreAccount.setTag("NEW_ACCOUNT");
        IesMore moreAssistenza = findViewById(R.id.moreAssistenza);
        moreAssistenza.setTag("ASSISTENZA");

        //associo le callback
        moreAssistenza.setOnClickListener(this);
        moreAccount.setOnClickListener(this);
        moreRecupero.setOnClickListener(this);
        morePeriferiche.setOnClickListener(this);
        moreGestioneApp.setOnClickListener(this);
        moreSincronizza.setOnClickListener(this);

        Timber.tag(TAG).d(  "TEST LOG ON TIMBER");

        // Permissions come first, then the account and license flow, whose results arrive later on
        // other threads, then the receivers and the diagnostics loop.
        Check_Autorizzazioni();

        startAccountOperation();

        IntentFilter iF2 = new IntentFilter();
        iF2.addAction("INIT_GPS");
        // RECEIVER_NOT_EXPORTED limits these broadcasts to senders inside this app; both receivers
        // are unregistered in onDestroy.
        ContextCompat.registerReceiver(this, updateGPSconfig, iF2, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The ten-second diagnostics loop starts before the receiver that toggles activePFAL is
        // registered; until a STOP_DIAGNOSTICA arrives, sending stays on.
        StartPFAL();
        IntentFilter iF3 = new IntentFilter();
        iF3.addAction("START_DIAGNOSTICA");
        iF3.addAction("STOP_DIAGNOSTICA");
        ContextCompat.registerReceiver(this, startDiagnostica, iF3, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // The receivers registered in onCreate go with the screen; the diagnostic loop sees
        // isDestroyed and stops.
        unregisterReceiver(updateGPSconfig);
        unregisterReceiver(startDiagnostica);
        super.onDestroy();
    }

    /**
     * Acts on the COME_FROM extra of the launching intent. FIRST_BOOT launches the package named
     * by the license custom data AutoStartAPP and keeps this screen open. BOOT finishes the
     * screen, and a missing or other value does nothing. It runs at the end of checkLicenseInfo
     * and also when fetching the token fails.
     */
    private void checkIfMustClose() {
        String comeFrom = getIntent().getStringExtra("COME_FROM");
        if(comeFrom!=null && (comeFrom.equals("BOOT")|| comeFrom.equals("FIRST_BOOT"))){
            //cerco la CUSTOM DATA
            if(comeFrom.equals("FIRST_BOOT")){
                // Reads license, so the FIRST_BOOT path depends on a license having been parsed.
                String packageToStart = license.GetCustomData("AutoStartAPP");
                //apro il launcher standard se settato
                if(!packageToStart.isEmpty()){
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity; that case simply launches nothing.
                    Intent homeApp = getPackageManager().getLaunchIntentForPackage(packageToStart);
                    if(homeApp!=null){
                        startActivity(homeApp);
                    }
                }
            }
            if(comeFrom.equals("BOOT")){
                finish();
            }
        }
    }

    /**
     * Uses the first account of the authenticator type; when there is none, the add-account flow
     * starts, and its callback calls this method again so the new account takes the else branch.
     * With an account, the credentials are cached for licenceCheck and the token fetch starts on a
     * worker thread.
     */
    private void startAccountOperation() {
        //controlla parte 1, se esiste un account con authenticator=it.ies.authenticator
        mAccountManager = AccountManager.get(this);
        Account[] myAccount = mAccountManager.getAccountsByType("it.ies.authenticator");
        if(myAccount.length==0){
            //account non trovato lo chiedo
            addNewAccount("it.ies.authenticator","Accesso Completo");
        }else{
            // Only the first account is used when several exist.
            currentAccount = myAccount[0];
            currentPassword = mAccountManager.getPassword(currentAccount);
            currentUsername = myAccount[0].name;
            Timber.tag(TAG).d(  "Already account present");
            Timber.tag(TAG).d(  "FIRST ACCOUNT %s", myAccount[0].name);
            Timber.tag(TAG).d(  "FIRST ACCOUNT PWS %s", currentPassword != null ? "***" : null);
            //parte 2, ottengo lo stream della licenza dal android manager
            checkIfLicenseIsPresent(myAccount[0]);

            moreAccount.setTitle("Licenza: "+currentUsername);
        }
    }

    /**
     * Copies the LETTORE_SWITCH_ENABLED preference (default true) into the application object.
     * Then, when the license enables "Tasti Rapidi" or "SwitchButton" and the accessibility
     * service is off, it shows a dialog leading to the system accessibility settings. It is called
     * from Check_Autorizzazioni and again after the service start.
     */
    private void checkAccessibility() {
        //controllo se l'Accessibilita per aiuto o tasto
        SharedPreferences settings = getSharedPreferences(getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
        boolean accessibilityGiver = settings.getBoolean(String.format(Locale.US, "%s_%s_ENABLED","LETTORE", "SWITCH"), true);
        ((DroidApplication) getApplication()).setIntraInfo(String.format(Locale.US, "%s_%s_ENABLED","LETTORE", "SWITCH"),accessibilityGiver);
        if(license!=null && (license.IsModuleEnable("Tasti Rapidi", false) || license.IsModuleEnable("SwitchButton",false))){
            //controllo se il lettore è attivo
            if(!isAccessServiceEnabled(this, AccessibilityFunctionPlugin.class)){
                AlertDialog finestra = new AlertDialog.Builder(this, theme.getDialogTheme())
                        .setTitle("Attenzione")
                        .setMessage("E' necessario attivare la modalità accessibiltà per poter funzionare correttamente")
                        .setPositiveButton("OK", (dialog, which) -> startAccessibilita())
                        .setCancelable(true)
                        .show();
                finestra.setCanceledOnTouchOutside(true);
                theme.getDialogDivider(finestra, IesSettingActivity.this);
                Timber.tag(TAG).d(  "NOT ACTIVE");
            }
        }
    }

    private void startAccessibilita() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * ENABLED_ACCESSIBILITY_SERVICES holds a colon-separated list of component names; the test is
     * a substring match on "<package>/<fully qualified class>", and a null setting means no
     * service is enabled.
     */
    public boolean isAccessServiceEnabled(Context context, Class accessibilityService) {
        String prefString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return prefString != null && prefString.contains(context.getPackageName() + "/" + accessibilityService.getName());
    }

    private void checkIfLicenseIsPresent(Account account) {
        // getAuthToken may show the authenticator's own UI through this activity; getResult blocks
        // until it finishes, so it runs on a new thread, and the token handling, including
        // starting licenceCheck, happens on that thread.
        AccountManagerFuture<Bundle> result = mAccountManager.getAuthToken(account, "Accesso Completo", null, this, null, null);
        new Thread(() -> {
            try {
                Bundle futureBundle = result.getResult();
                getTokenFromBundleResult(futureBundle);
            } catch (AuthenticatorException e) {
                // On failure the license stays as it was and only the close-or-launch logic runs;
                // checkLicenseInfo is not reached on this path.
                checkIfMustClose();
            } catch (IOException | OperationCanceledException e) {
                e.printStackTrace();
                checkIfMustClose();
            }
        }).start();
    }

    /**
     * The token string is the license JSON. Gson returns null for a null string, so a bundle
     * without KEY_AUTHTOKEN leaves license null. A non-null result is written to license.json and
     * published to the application, and the orientation is rechecked. The online check starts in
     * both cases.
     */
    private void getTokenFromBundleResult(Bundle bundle) {
        String JS = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        Timber.tag(TAG).d(  "JSON_STRING: %s", JS);
        license = new Gson().fromJson(JS, JsonLicenseResponse.class);
        if (license != null) {
            try {
                //forzo la scrittura del file di licenza
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("license.json",MODE_PRIVATE));
                outputStreamWriter.write(JS);
                outputStreamWriter.close();
            }
            catch (Exception e) {
                Timber.tag(TAG).d( "Error during license update");
            }

            ((DroidApplication) getApplication()).setCurrentLicense(license);
            checkScreenOrientation();
        }
        //faccio una richiesta sul check
        new licenceCheck().execute(currentUsername,currentPassword);
    }

    /**
     * Applies a license in a fixed order: expiration handling, the bbox service, then preferences,
     * GPS and the service start. checkIfMustClose comes last, because it may finish the screen,
     * and by then everything else has started.
     */
    private void checkLicenseInfo(JsonLicenseResponse license) {
        this.license = license;

        //controllo la scadenza della licenza
        Utils.ProcessExpirationResponse(this, license);

        //controllo se devo settare il bbox
        Utils.startBBoxService(this, license);

        //avvio il service delle periferiche
        startPerifericheService();
        //controllo se devo chiudere questa Activity
        checkIfMustClose();
    }

    /**
     * initGpsConfig runs before startService, so the GPS preferences are settled when the service
     * starts.
     */
    private void startPerifericheService() {
        Timber.tag(TAG).d(  "START SERVICE NOW");
        SharedPreferences settings = getSharedPreferences(getString(R.string.user_data), Context.MODE_MULTI_PROCESS);

        //salvo la licenza nelle preferenze
        String licenseJson = new Gson().toJson(license);
        Timber.tag(TAG).d(  "PUT_LICENSE_INFO %s", licenseJson);
        // commit writes synchronously, so LICENSE_INFO is already persisted when the service is
        // started a few lines later.
        settings.edit().putString("LICENSE_INFO", licenseJson).commit();

        //la licenza è pronta si puo partire
        Intent myService = new Intent(this, IesCommunicatorService.class);
        myService.putExtra("license", license);
        //riinizializzo il GPS
        initGpsConfig(settings);
        startService(myService);

        checkAccessibility();
    }

    /**
     * On first run, when there is no GPS_ESTERNO key, derives GPS preferences from the license
     * custom data GPS_MODE. It then rebuilds GpsParams and closes earlier connections. When
     * external GPS with mock location is enabled and developer options are on, it opens a serial
     * or socket receiver according to the configured type.
     */
    private void initGpsConfig(SharedPreferences settings) {
        if(!settings.contains("GPS_ESTERNO")){
            //forzo
            String gpsMode = license.GetCustomData("GPS_MODE");
            // Example: GPS_MODE "4" gives GPS_ESTERNO true, type "Seriale" and mock location on;
            // "1" gives true, "USB" and no mock; "0", empty or null give false. Modes 3 and 4 are
            // serial, 5 and 6 socket, all others USB, and 2, 4 and 6 enable mock.
            settings.edit().putBoolean("GPS_ESTERNO", gpsMode != null && !gpsMode.equals("0") && !gpsMode.equals("")).apply();
            if(gpsMode!=null){
                if(gpsMode.equals("3") || gpsMode.equals("4")){
                    settings.edit().putString("GPS_ESTERNO_TIPO", "Seriale").apply();
                }
                else if(gpsMode.equals("5") || gpsMode.equals("6")) {
                    settings.edit().putString("GPS_ESTERNO_TIPO", "Socket").apply();
                }
                else {
                    settings.edit().putString("GPS_ESTERNO_TIPO", "USB").apply();
                }
                if(gpsMode.equals("2") || gpsMode.equals("4") || gpsMode.equals("6")){
                    settings.edit().putBoolean("GPS_ESTERNO_MOCK_LOCATION", true).apply();
                }
            }

            // The baud rate is written on first run whatever the mode, and this method never
            // overwrites it later.
            settings.edit().putInt("GPS_ESTERNO_BAUDRATE", 115200).apply();
        }

        GpsParams GPSconfig = new GpsParams(settings);

        // chiudo i GPS
        if(ricevitoregpsCom != null){
            // closeConnection is static, so the previous connection is closed before a new one may
            // be opened; the fields are not cleared, so once set they keep gating this step and
            // the diagnostics.
            SerialGps.closeConnection();
        }
        if(ricevitoregpsSocket != null){
            SocketGps.closeConnection();
        }

      if(GPSconfig.getGpsEnabled()) {
            if(GPSconfig.getGpsMockLocation()) {
                if (Utils.areDeveloperOptionsEnabled()) {
                    // The configured type is compared with entries 1 and 2 of the gps_tipo array;
                    // any other value opens no receiver.
                    if (GPSconfig.getGpsTipo().equals(this.getResources().getStringArray(R.array.gps_tipo)[1])) {
                        ricevitoregpsCom = new SerialGps(this, GPSconfig.getGpsDevice(), GPSconfig.getGpsBaudRate(), "gps");
                        IesToast.ShowIesToast(getApplicationContext(), "Mock location abilitata", Toast.LENGTH_SHORT).show();
                    } else if (GPSconfig.getGpsTipo().equals(this.getResources().getStringArray(R.array.gps_tipo)[2])) {
                        // Integer.valueOf throws NumberFormatException for a non-numeric port.
                        ricevitoregpsSocket = new SocketGps(this, GPSconfig.getGpsSocketIp(), Integer.valueOf(GPSconfig.getGpsSocketPort()), "gps");
                        IesToast.ShowIesToast(getApplicationContext(), "Mock location abilitata", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    IesToast.ShowIesToast(getApplicationContext(), "Attenzione le opzioni sviluppatore non sono attive", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void addNewAccount(String accountType, String authTokenType) {
        // With a null handler the callback runs on the main thread. Any failure, including the
        // user cancelling, is only printed, and the flow stops there with no retry. On success,
        // startAccountOperation runs again to pick up the new account.
        mAccountManager.addAccount(accountType, authTokenType, null, null, this, future1 -> {
            Bundle bnd = null;
            try {
                bnd = future1.getResult();
                getTokenFromBundleResult(bnd);
                Timber.tag(TAG).d("AddNewAccount Bundle is %s", bnd);
                startAccountOperation();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, null);
    }

    private void removeCurrentAndAddNewAccount() {
        //remove
        if(currentAccount == null){
            addNewAccount("it.ies.authenticator","Accesso Completo");
        }
        else {
            // Adding inside the removal callback ensures the old account is gone before new
            // credentials are asked for.
            mAccountManager.removeAccount(currentAccount, future -> addNewAccount("it.ies.authenticator","Accesso Completo"), null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode != ASK_ALL){
            checkIfMustClose();
        }
        else{
            startAccountOperation();
        }
    }

    @Override
    public void onClick(View v) {
        // Tags come from onCreate and are all distinct, so at most one of these independent ifs
        // runs.
        String tag = (String) v.getTag();
        if(tag.equals("RECUPERO")){
            startActivity(new Intent(IesSettingActivity.this, RecuperoDati.class));
        }
        if(tag.equals("GESTIONE_APP")){
            startActivity(new Intent(IesSettingActivity.this, GestioneApp.class));
        }
        if(tag.equals("EXTRA")){
            startActivity(new Intent(IesSettingActivity.this, IesExtraSettingActivity.class));
        }
        if(tag.equals("PERIFERICHE")){
            startActivity(new Intent(IesSettingActivity.this, PerifericheActivity.class));
        }
        if(tag.equals("NEW_ACCOUNT")){
            AlertDialog finestra = new AlertDialog.Builder(this, theme.getDialogTheme())
                    .setTitle("Elimina Account")
                    .setMessage("Stai per eliminare questo account, ti verranno richieste le nuove credenziali")
                    .setPositiveButton("Procedi", (dialog, which) -> removeCurrentAndAddNewAccount())
                    .setNegativeButton("Annulla", null)
                    .show();
            // Confirming leads to account removal, so the dialog cannot be dismissed by touching
            // outside or pressing back; only Procedi or Annulla close it.
            finestra.setCanceledOnTouchOutside(false);
            finestra.setCancelable(false);
            theme.getDialogDivider(finestra, IesSettingActivity.this);
        }
        if(tag.equals("ASSISTENZA")){
            try {
                List<ApplicationInfo> pack = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA); //Get a list of all packages on the device
                // Matches any installed package whose name contains the given substring; if
                // several match, the OK button launches the first one.
                Iterable<ApplicationInfo> data = Iterables.filter(pack, input -> input.packageName.contains("nanosystems.supremo.host"));
                if(data.iterator().hasNext()) {
                    AlertDialog finestra = new AlertDialog.Builder(this, theme.getDialogTheme())
                        .setTitle("Assistenza")
                        .setMessage("Si vuole attivare il software per l'assistenza remota?")
                        .setPositiveButton("OK", (dialog, which) -> startActivity(getPackageManager().getLaunchIntentForPackage(data.iterator().next().packageName)))
                        .setCancelable(true)
                        .show();
                    finestra.setCanceledOnTouchOutside(true);
                    theme.getDialogDivider(finestra, IesSettingActivity.this);
                }
                else
                {
                    AlertDialog finestra = new AlertDialog.Builder(this, theme.getDialogTheme())
                            .setTitle("Assistenza")
                            .setMessage("L'Applicazione di assistenza remota non è disponibile.\nInstallare Supremo Mobile Assist?")
                            .setPositiveButton("OK", (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=it.nanosystems.supremo.host"))))
                            .setCancelable(true)
                            .show();
                    finestra.setCanceledOnTouchOutside(true);
                    theme.getDialogDivider(finestra, IesSettingActivity.this);
                }
            }
            catch (Exception e){
                IesToast.ShowIesToast(this, "Software di assistenza non installato", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the online check off the main thread. Two or more arguments are a user and password for
     * doCheck; a single one is a new name for doNewNameSetting, and this class always passes two.
     * Null credentials or any exception give a null result.
     */
    private class licenceCheck extends AsyncTask<String,Void,JsonLicenseResponse> {

        String user = "";
        String password = "";
        boolean is_nameing = false;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected JsonLicenseResponse doInBackground(String... username) {
            JsonLicenseResponse result;
            Timber.tag(TAG).d(  "START REQUEST!");
            if(username.length > 1){
                user = username[0];
                password = username[1];
                Timber.tag(TAG).d(  "I DO LICENSE CHECK");
                is_nameing = false;
                try {
                    if(user!=null && password!=null){
                        result = myLicenseChecker.doCheck(username[0], username[1], null);
                    }
                    else{
                        result =null;
                    }
                }
                catch (Exception e){
                    result =null;
                }
            }
            else{
                Timber.tag(TAG).d(  "I DO NAME SETTING");
                is_nameing = true;
                result = myLicenseChecker.doNewNameSetting(username[0]);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final JsonLicenseResponse result) {

            Timber.tag(TAG).d(  "DONE!%s", result);
            Timber.tag(TAG).d(  "CHECK DATA LICENSE DONE!%s", result);
            // A null result falls back to the license parsed from the token; if both are null
            // nothing is applied and checkIfMustClose never runs on this path.
            if(result == null && license!=null){
                ((DroidApplication) getApplication()).setCurrentLicense(license);
                checkLicenseInfo(license);
            }
            else if(result!=null){
                ((DroidApplication) getApplication()).setCurrentLicense(result);
                checkLicenseInfo(result);
            }
        }
    }

    @Override
    public void processPostExpiredInfo(boolean IsExpired, JsonLicenseResponse ExpiredJsonLiceseResponse) {
        if(ExpiredJsonLiceseResponse.IsModuleEnable(GENERAL_MODULE, false) || ExpiredJsonLiceseResponse.IsModuleEnable(GENERALE_MODULE, false)){
            if(IsExpired) {
                Timber.tag(TAG).d(  "NO_GENERAL_MODULE_ACTIVE");
                removeCurrentAndAddNewAccount();
            }else if(!ExpiredJsonLiceseResponse.messaggio.contains("OK")){
                reportFailure(ExpiredJsonLiceseResponse.messaggio);
                removeCurrentAndAddNewAccount();
            }
        }else{
            Timber.tag(TAG).d(  "NO_GENERAL_MODULE_ACTIVE");
            removeCurrentAndAddNewAccount();
        }
    }

    private void reportFailure(String message) {

        Toast toast = IesToast.ShowIesToast(this,  message , Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    /**
     * Required by the slide interface; slide moves are ignored here.
     */
    @Override
    public void slideMoved(Boolean cambiato) {

    }

    private void StartPFAL() {

        // The Handler binds to the calling main thread, so each send runs on the main looper;
        // diagnostics go only to receivers opened by initGpsConfig, through their static methods.
        Handler handlerInfo = new Handler();
        final Runnable PingX = new Runnable() {
            @Override
            public void run() {
                if(isDestroyed()) return;
                if(activePFAL) {
                    if (ricevitoregpsSocket != null)
                        SocketGps.sendDisgnostica();
                    if (ricevitoregpsCom != null)
                        SerialGps.sendDisgnostica();
                }
                // The runnable reschedules itself every ten seconds, until the screen is destroyed,
                // whether or not diagnostics are active; the flag only suppresses sending.
                handlerInfo.postDelayed(this, 10000);
            }
        };
        handlerInfo.postDelayed(PingX, 10000);
    }

    /* BroadcastReceiver */
    private final BroadcastReceiver updateGPSconfig = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String azione = intent.getAction();
            // Another part of the app sends INIT_GPS to reload GPS setup from preferences, closing
            // and reopening receivers as initGpsConfig decides.
            if(azione.equals("INIT_GPS")){

                SharedPreferences settings = getSharedPreferences(getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
                initGpsConfig(settings);
            }
        }
    };

    private final BroadcastReceiver startDiagnostica = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String azione = intent.getAction();
            // START and STOP only flip the flag; the loop in StartPFAL keeps running either way.
            if(azione.equals("START_DIAGNOSTICA")){
                activePFAL = true;
            }
            else if(azione.equals("STOP_DIAGNOSTICA")){
                activePFAL = false;
            }
        }
    };
}
