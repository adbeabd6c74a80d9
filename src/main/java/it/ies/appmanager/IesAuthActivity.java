/*
 * Runs the sign-in screen used by the Android account manager. It requests runtime permissions and
 * records the app version. Then it either logs in on its own with the user and password saved in
 * shared preferences or shows the login form. Every login goes through attemptLogin(String,
 * String, boolean), which checks battery optimisation, a one-time MIUI prompt, the network and the
 * device ID before starting the doLicenceCheck task. Analizza_Response judges the task result: it
 * may ask for a new device name, show the form again, or call startApp to store the license,
 * register the account and finish with RESULT_OK.
 */
package it.ies.appmanager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.BatteryOptCheck;
import it.ies.support.utils.InfoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * The Authenticator activity.
 *
 */
public class IesAuthActivity extends AccountAuthenticatorActivity {

    /**
     * Created in onCreate before any login attempt, because the background task and
     * askForNewUsername both call it.
     */
    Checker myLicenseChecker; // my License Checker
    /**
     * Written by Analizza_Response and read by startApp, which turns it into JSON for the result
     * extra, the stored license and the account token.
     */
    JsonLicenseResponse last_response; //ultima risposta ricevuta.
    // Values for email and password at the time of the login attempt.
    private String User;
    /**
     * Password of the account being logged in; both attemptLogin overloads set it, and startApp
     * hands it to AccountManager.
     */
    private String password;

    // UI references.
    private EditText userView;
    private EditText passwordView;
    /**
     * Hidden while the license request runs and shown again by inputLogin after any failure.
     */
    private View loginForm;
    /**
     * Name of the account being logged in, kept apart from User, which only holds the last saved
     * name used to prefill the form; startApp names the Account after this field.
     */
    private String user;
    private AccountManager mAccountManager;
    private IesThemeInfo theme;
    /**
     * Made visible in the task's onPreExecute and hidden again in onPostExecute, together with
     * updateText.
     */
    ProgressBar progressBar;
    TextView updateText;

    private static final String TAG = "IES_AUTH";

    /**
     * Intent extra read in startApp: true creates the account and stores its token, false only
     * updates the password of an existing account.
     */
    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    /**
     * Set to true before the MIUI dialog is shown, so that dialog appears once per activity
     * instance and the next manual attempt goes on.
     */
    private boolean Autorizzazione_miui=false; //gestisco le autorizzazioni in una sola volta per x-iaomi

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the orientation that is in effect at creation: a screen opened in landscape stays
        // landscape, anything else becomes portrait; only orientation is tested, not screen size.
        Boolean isTablet = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.login);

        //Set up the login form.
        loginForm=findViewById(R.id.login_form);
        // The inline error label stays hidden, because failures are reported as toasts through
        // reportFailure.
        findViewById(R.id.login_error).setVisibility(View.GONE);
        progressBar=findViewById(R.id.loadingProgressActionBar);
        updateText=findViewById(R.id.textViewLoadingStatus);
        updateText.setVisibility(View.INVISIBLE);
        //inizializzo account manager
        mAccountManager = AccountManager.get(getBaseContext());

        TextView websiteView = findViewById(R.id.web_site);
        websiteView.setOnClickListener(view -> navigateToWebsite());

        TextView emailView = findViewById(R.id.email_address);
        emailView.setOnClickListener(view -> composeEmail());

        // Permissions are requested asynchronously, so onCreate carries on to the login without
        // waiting for the user's answer.
        Check_Autorizzazioni(); //verifico le autorizzazioni del dispositivo

        CheckBox checkBoxShowPassword = loginForm.findViewById(R.id.chk_mostra_password);
        checkBoxShowPassword.setOnCheckedChangeListener((buttonView, isChecked) -> togglePasswordVisibility(isChecked));
        //prima di chiamare controllo la presenza di Username e password nelle shared preference
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        SharedPreferences.Editor pref = getSharedPreferences(getString(R.string.user_data), MODE_PRIVATE).edit();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // A "-dev" suffix and everything after it are cut off, so "2.4.0-dev3" is stored as
            // "2.4.0"; if the package info can't be read, "1.0" is stored instead.
            if(version.contains("-dev")){
                int cut=version.indexOf("-dev");
                version=version.substring(0,cut);
            }
            pref.putString("APP_VERSION", version).apply();
        } catch (Exception ex) {
            pref.putString("APP_VERSION", "1.0").apply();
        }
        pref.apply();
        myLicenseChecker = new Checker(this);
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        User=sharedPref.getString("IES_USER",""); //recupero l'ultimo utente
        String storedPassword =sharedPref.getString("IES_PASSWORD","");
        Timber.tag(TAG).d("USER: " + User);
        // A silent login (isLogin true) needs both saved values to be non-empty; otherwise the
        // form opens with User prefilled.
        if(!User.isEmpty() && !storedPassword.isEmpty())
            attemptLogin(User, storedPassword, true);
        else
            inputLogin();
    }

    // funzione che controlla le autorizzazioni necessarie per l'applicazione
    private void Check_Autorizzazioni(){
        String[] permissions;
        // Builds the list by API level: Android 10 and later add background location, Android 12
        // and later also add Bluetooth connect and scan, and older versions ask for phone state
        // instead; the other six are listed on every version.
        List<String> lista = new ArrayList<>();

        //api29
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            lista.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                lista.add(Manifest.permission.BLUETOOTH_CONNECT);
                lista.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }else{
            lista.add(Manifest.permission.READ_PHONE_STATE);
        }

        lista.add(Manifest.permission.CAMERA);
        lista.add(Manifest.permission.ACCESS_FINE_LOCATION);
        lista.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        lista.add(Manifest.permission.SEND_SMS);
        lista.add(Manifest.permission.RECEIVE_SMS);
        lista.add(Manifest.permission.READ_EXTERNAL_STORAGE);


        // Creo l'elenco dei permessi:
        List<String> listPermissionsNeeded = new ArrayList<>();

        // Aggiungo tutti i permessi da chiedere all'utente
        for(String s: lista){
            // Only permissions not yet granted are collected, and when all are granted no request
            // is made; request code 101 tags the system dialog.
            if (ContextCompat.checkSelfPermission(this,s) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(s);
            }
        }

        // Potrebbe essere che tutti i permessi erano stati accettati:
        if (!listPermissionsNeeded.isEmpty()) {
            permissions = new String[listPermissionsNeeded.size()];
            ActivityCompat.requestPermissions(this,listPermissionsNeeded.toArray(permissions), 101);
        }
    }

    /**
     * Grafiche per le finestre di errore
     *
     * @param msg messaggio da mostrare
     */
    private void reportFailure(String msg) {
        // Shows msg as a long toast centred on the screen; every failure path in this class
        // reports through here.
        Toast toast = IesToast.ShowIesToast(IesAuthActivity.this, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Resolves the string resource and passes the text to the String overload.
     */
    private void reportFailure(int res_id) {
        reportFailure(getString(res_id));
    }

    /**
     * Naviga verso il sito Web
     */
    private void navigateToWebsite() {
        String url = getString(R.string.web_site);
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Componi email
     */
    public void composeEmail() {
        String adress = getString(R.string.email_address);
        String title = getString(R.string.send_email);
        // ACTION_SENDTO with a mailto URI is aimed at mail apps; the chooser lets the user pick
        // one under the send_email title.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", adress, null));
        startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Visualizza il pannello di input del login
     */
    private void inputLogin() {
        // Also binds userView and passwordView: until this runs, the no-argument attemptLogin
        // returns at once. The password field is cleared each time a failure comes back here.
        loginForm.setVisibility(View.VISIBLE);
        userView = findViewById(R.id.email);
        userView.setText(User);

        passwordView = findViewById(R.id.password);
        passwordView.setText("");

        findViewById(R.id.sign_in_button).setOnClickListener(view -> attemptLogin());
    }

    /**
     * Risposta al pulsante di accesso.
     * Recupera la password e l'username e chiama attemptLogin con conferma.
     */
    private void attemptLogin() {
        // Reset errors.
        if (userView == null)
            return;
        if (passwordView == null)
            return;
        // Errors from the last attempt are cleared first. Then the first empty field, user before
        // password, gets the required-field error and focus, and nothing is sent.
        List<EditText> views = Arrays.asList(userView, passwordView);
        for (EditText view : views) {
            view.setError(null);
        }
        // Controllo se field vuoti
        for (EditText view : views) {
            if (TextUtils.isEmpty(view.getText().toString())) {
                view.setError(getString(R.string.error_field_required));
                view.requestFocus();
                return;
            }
        }
        //controllo connessione attiva sul dispositivo
        if (!Common.isNetworkAvailableSimple(this, true)) {
            reportFailure(R.string.alert_activate_connection);
        } else {
            //tento il login al server
            user = userView.getText().toString();
            password = passwordView.getText().toString();
            // Manual login with isLogin false, so the MIUI prompt may appear; on early failures
            // the form is still visible, because it is hidden only just before the task starts.
            attemptLogin(user,password,false);
        }
    }

    /**
     * Funzione che avvia la richiesta di login al Server
     * Prima controllo la presenza delle autorizzazioni necessaria su dispositivi x-iaomi
     * @param user username utente
     * @param password password utente
     * @param isLogin stato se è una modalità login (TRUE) oppure una modalità update data
     */
    public void attemptLogin(String user,String password,boolean isLogin){
        // Checks run in order: battery optimisation, MIUI prompt, network, device ID. A failing
        // check returns without starting the task, and in automatic mode it opens the form, which
        // was never shown. When checkIfOptimizationIsOn returns false the user is asked to exempt
        // the app and must try again afterwards.
        if(!BatteryOptCheck.checkIfOptimizationIsOn(IesAuthActivity.this)){
            BatteryOptCheck.askIgnoreOptimization(IesAuthActivity.this, new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, ""));
            if(isLogin)
                inputLogin();
            return;
        }
        // Skipped in automatic mode; on the first manual attempt it only shows the MIUI dialog, so
        // the user has to tap sign-in again.
        if(Common.isMiUi() && !Autorizzazione_miui && !isLogin){
            Autorizzazione_miui=true;
            BatteryOptCheck.askAutorizzazioneXiaomi(IesAuthActivity.this, new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, ""));
            return;
        }

        //controllo connessione attiva sul dispositivo
        if (!Common.isNetworkAvailableSimple(this, true)) {
            reportFailure(R.string.alert_activate_connection);
            if(isLogin)
                inputLogin();
            return;
        }else{
            //controllo se ho recuperato un imei
            if(InfoUtils.getDeviceID(IesAuthActivity.this).equals(getString(R.string.fake_imei))){
                reportFailure(R.string.alert_no_imei);
                if(isLogin)
                    inputLogin();
                return;
            }
        }

        // The third task parameter makes params.length greater than 1, which is what sends
        // doInBackground to the license check rather than the rename branch.
        String string_no_license="";
        if(isLogin)
            string_no_license="TRUE";
        else
            string_no_license="FALSE";

        loginForm.setVisibility(View.INVISIBLE);
        // The outer fields are set here so startApp can name the account and save its password
        // after the task completes.
        this.user = user;
        this.password = password;
        new doLicenceCheck().execute(user,password,string_no_license);
    }

    /**
     * Richiesta di inserimento di un nuovo nome utente se avete già utilizzato il vostro account
     * per tentare di registrare la licenza su un differente dispositivo
     */
    private void askForNewUsername() {
        // The dialog can't be cancelled, and its positive-button listener is replaced after
        // show(), so an empty name keeps the dialog open with an error instead of closing it.
        EditText newUsername = new EditText(this);

        AlertDialog myDialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Cambia Nome Dispositivo")
                .setMessage("Scegli un nuovo nome Dispositivo")
                .setView(newUsername)
                .setCancelable(false)
                .setPositiveButton("Ok", (dialog, which) -> {
                })
                .create();
        myDialog.show();

        myDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String newUser = newUsername.getText().toString();
            if (!newUser.isEmpty()) {
                //invio una richiesta al server per modificare il nome del dispositivo.
                new doLicenceCheck().execute(newUser);
                myLicenseChecker.doPostNameInfo(newUser);
                myDialog.dismiss();
                attemptLogin();
            } else {
                newUsername.setError(getString(R.string.no_empty_name));
            }
        });
        theme.getDialogDivider(myDialog, this);
    }

    /**
     * Visibilità della password al clic del pulsante.
     *
     * @param show true di visualizzazione della password, false nascondi
     */
    public void togglePasswordVisibility(boolean show) {
        // Relies on passwordView, which inputLogin binds. Checked sets only the password variation
        // flag; unchecked sets the text class combined with the password variation.
        if (show) {
            passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Classe asincrona che chiama recupera le informazioni dal server e restituisce una reposnse
     * che viene analizzata e vengono prese le decisioni necessario
     */
    private class doLicenceCheck extends AsyncTask<String, Void, JsonLicenseResponse> {

        /**
         * These shadow the activity's user and password and are filled only in the license-check
         * branch; is_nameing records which branch ran, so Analizza_Response picks the matching
         * follow-up.
         */
        String user = "";
        String password = "";
        boolean is_nameing = false;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground.
            progressBar.setVisibility(View.VISIBLE);
            updateText.setVisibility(View.VISIBLE);
        }

        public void Analizza_Response(JsonLicenseResponse result) {
            last_response = result;
            // A null response from either branch is reported as invalid credentials and leads back
            // to the form.
            if (last_response == null) {
                reportFailure(R.string.error_invalid_credentials);
                //Metto nuovamente in attesa la schermata iniziale
                inputLogin();
                return;
            }
            // In rename mode checkOk stays true, so any non-null response starts the app; in login
            // mode doPostInfo decides.
            boolean checkOk=true;
            if(!is_nameing){
                checkOk = myLicenseChecker.doPostInfo(result,user, password);
            }
            if (checkOk && !is_nameing) {
                // A null or empty devicename means the device has no name yet, so the user is
                // asked for one; a named device completes the login.
                if (last_response.devicename != null) {
                    if (last_response.devicename.isEmpty()) {
                        askForNewUsername();
                    } else {
                        startApp();
                    }
                } else
                    askForNewUsername();
            }
            if(checkOk && is_nameing){
                Timber.tag(TAG).d("START APP!");
                last_response = result;
                startApp();
            }
            if (!checkOk) {
                // The server's own message is shown when present, otherwise the generic
                // invalid-credentials text.
                if (last_response.messaggio != null) {
                    reportFailure(last_response.messaggio);
                } else
                    reportFailure(R.string.error_invalid_credentials);
                inputLogin();
            }
        }

        @Override
        protected void onPostExecute(JsonLicenseResponse result) {
            Timber.tag(TAG).d("DONE!%s", result);
            Timber.tag(TAG).d("CHECK DATA LICENSE DONE!%s", result);
            progressBar.setVisibility(View.INVISIBLE);
            updateText.setVisibility(View.INVISIBLE);
            // onPostExecute runs on the UI thread, so Analizza_Response can update views and open
            // dialogs.
            Analizza_Response(result);
        }

        @Override
        protected JsonLicenseResponse doInBackground(String... params) {
            Timber.tag(TAG).d("START REQUEST!");
            // Two or more parameters mean a license check with user and password; one parameter
            // means a rename, with params[0] as the new device name.
            if (params.length > 1) {
                user = params[0];
                password = params[1];
                Timber.tag(TAG).d("I DO LICENSE CHECK");
                is_nameing = false;
                return myLicenseChecker.doCheck(params[0], params[1], null);
            } else {
                Timber.tag(TAG).d("I DO NAME SETTING");
                is_nameing = true;
                return myLicenseChecker.doNewNameSetting(params[0]);
            }
        }
    }

    /**
     * Completa il login: salva la licenza, registra l'account e restituisce il risultato
     */
    private void startApp() {
        // The same Gson JSON of last_response goes into the LICENSE_INFO extra and the
        // BBOX_LICENSE preference, and becomes the auth token. With no response the extra and the
        // token are empty strings and the preference is left untouched.
        final Intent res = new Intent();
        String accountToken="";
        if(last_response != null){
            res.putExtra("LICENSE_INFO", new Gson().toJson(last_response));
            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
            accountToken=new Gson().toJson(last_response);
            sharedPref.edit().putString("BBOX_LICENSE", accountToken).apply();
        }
        else {
            res.putExtra("LICENSE_INFO", "");
            accountToken="";
        }
        //Se la user è nulla ho fallito il login e devo ritentare
        if(user==null){
            // user stays null only if neither attemptLogin overload has assigned it, in which case
            // the form is shown again.
            inputLogin();
            return;
        }
        // The account type is the fixed string "it.ies.authenticator", and the account name is the
        // login user.
        final Account account = new Account(user, "it.ies.authenticator");

        Intent intent = getIntent();
        boolean is_adding_account=intent.getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT,false);

        // When adding, the account is created with its password and the JSON token is stored under
        // auth type "Accesso Completo"; otherwise only the password of an account with this name
        // is updated and no token is written.
        if (is_adding_account) {
            Timber.tag(TAG).d("%s> finishLogin > addAccountExplicitly",TAG);
            mAccountManager.addAccountExplicitly(account, password, null);
            mAccountManager.setAuthToken(account, "Accesso Completo", accountToken);
        } else {
            Timber.tag("udinic").d("%s> finishLogin > setPassword",TAG);
            mAccountManager.setPassword(account, password);
        }
        // Hands the extras to the AccountManager caller, and setResult passes the same Intent to a
        // startActivityForResult caller, before the activity finishes.
        setAccountAuthenticatorResult(res.getExtras());
        setResult(RESULT_OK, res);
        finish();
    }

    /**
     * Empty body: Back is ignored, because the superclass handler that would finish the activity
     * is never called.
     */
    @Override
    public void onBackPressed() {

    }

}
