/*
 * Shows a login form, checks the credentials against a license service in a background task, and
 * returns the license result to the calling activity. onCreate binds a messenger service and reads
 * a stored user and password from shared preferences. It then either logs in automatically or
 * shows the form. Each attempt runs doLicenceCheck, whose result is handed to
 * Utils.ProcessExpirationResponse. processPostExpiredInfo, the LicenseCheckerActivity callback,
 * then shows the error panel, asks for a device name, or calls startApp, which sets RESULT_OK with
 * the license JSON and finishes. The fields user, password, is_nameing and fromAutoCompile are
 * shared between the background task and these callbacks and decide which branch runs.
 */
package it.ies.spalshandlogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.gson.Gson;

import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.license.soap.Manager;
import it.ies.support.services.IesMessengerManager;
import it.ies.support.utils.InfoUtils;
import it.ies.support.utils.LicenseCheckerActivity;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * A login screen that offers login via user/password.
 */
public class LoginActivity extends Activity implements LicenseCheckerActivity, IesMessengerManager.OnNewMessageResponse {

    /**
     * Log tag used for all Timber output in this class.
     */
    private static final String TAG = "LITE_ME_CHECK_LICENSE";
    private static final String GENERALE_MODULE = "Generale";
    Manager mySoap;
    /**
     * Latest response seen by processPostExpiredInfo; startApp serializes it and failure reporting
     * reads its message.
     */
    JsonLicenseResponse last_response;
    private IesMessengerManager iesMessengerManager;

    // UI references.
    private EditText userView;
    private EditText passwordView;
    private View loginForm;
    private View errrorForm;

    /**
     * Preferences file named by R.string.user_data, holding IES_USER, IES_PASSWORD and the cached
     * license under IES_LICENZA; only assigned when the launching intent carries extras.
     */
    private SharedPreferences settings;
    private String User;


    /**
     * True when the current attempt came from stored credentials; returned to the caller as
     * FROM_AUTOCOMPLETE.
     */
    private boolean fromAutoCompile;
    Checker myLicenseChecker;

    ProgressBar progressBar;
    TextView updateText;
    /**
     * Written by doInBackground on a credential check and reused by doPostInfo and by the login
     * retried after a device name is chosen.
     */
    String user = "";
    String password = "";
    /**
     * Set by doInBackground: true when the last task set a device name rather than checking
     * credentials, which changes how processPostExpiredInfo branches.
     */
    boolean is_nameing = false;

    /**
     * Parsed from the IES_THEME extra; supplies the dialog theme and divider styling for every
     * dialog shown here.
     */
    private IesThemeInfo theme;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iesMessengerManager = new IesMessengerManager(this, this);
        // Binding completes asynchronously; onServiceConnected then asks the service for accounts.
        iesMessengerManager.doBindService();
        // Locks the orientation to the one at creation, so rotating the device does not recreate
        // the activity while a check is running.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else  setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.login);
        // Set up the login form.
        loginForm = findViewById(R.id.login_form);


        errrorForm = findViewById(R.id.login_error);

        progressBar = findViewById(R.id.loadingProgressActionBar);
        updateText = findViewById(R.id.textViewLoadingStatus);
        updateText.setVisibility(View.INVISIBLE);



        //---------------------------
        // Gestione bottoni
        //---------------------------
        // Imposta le icone di Font Awesome
        TextView nomeUtenteIcon = findViewById(R.id.tv_logo_nome_utente);
        // Each icon TextView gets the fa_solid font so that its string resource renders as a
        // glyph.
        Typeface font = ResourcesCompat.getFont(this, it.ies.support.R.font.fa_solid);
        nomeUtenteIcon.setTypeface(font);
        nomeUtenteIcon.setText(getString(R.string.Logo_Utente));

        TextView passwordIcon = findViewById(R.id.tv_logo_password);
        Typeface font2 = ResourcesCompat.getFont(this, it.ies.support.R.font.fa_solid);
        passwordIcon.setTypeface(font2);
        passwordIcon.setText(getString(R.string.Logo_Password));

        TextView testataLoginIcon = findViewById(R.id.tv_logo_testatalogin);
        Typeface font3 = ResourcesCompat.getFont(this, it.ies.support.R.font.fa_solid);
        testataLoginIcon.setTypeface(font3);
        testataLoginIcon.setText(getString(R.string.Logo_Testata_Login));


        TextView testataErrorIcon = findViewById(R.id.tv_logo_testata_error);
        Typeface font4 = ResourcesCompat.getFont(this, it.ies.support.R.font.fa_solid);
        testataErrorIcon.setTypeface(font4);
        testataErrorIcon.setText(getString(R.string.Logo_Testata_Alert_Login));


        final TextView WebSite = findViewById(R.id.web_site);
        WebSite.setOnClickListener(v -> navigateToWebsite());

        final TextView emailAddress = findViewById(R.id.email_address);
        emailAddress.setOnClickListener(v -> composeEmail());

        final TextView QRCode = findViewById(R.id.qr_code);
        QRCode.setOnClickListener(v -> AttivateQRcode());


        CheckBox chk_show_password = loginForm.findViewById(R.id.chk_mostra_password);
        chk_show_password.setOnCheckedChangeListener((buttonView, isChecked) -> togglePasswordVisibility(isChecked));

        //---------------------------


        Bundle extras = getIntent().getExtras();

        // Without extras, theme, the Checker and settings stay null and neither an automatic login
        // nor the form setup happens.
        if (extras == null) return;


        theme = new Gson().fromJson(extras.getString("IES_THEME"),IesThemeInfo.class);

        mySoap = new Manager(this);
        myLicenseChecker = new Checker(this);
        settings = getSharedPreferences(getString(R.string.user_data), MODE_PRIVATE);

        User = settings.getString("IES_USER", "");

        String Password = settings.getString("IES_PASSWORD", "");
        //gestione credenziali salvate
        Timber.tag(TAG).d("USER: " + User);
        // Both stored values are needed for an automatic login with compile_form true; otherwise
        // the form is shown with the stored user prefilled.
        if (!User.isEmpty() && !Password.isEmpty())
            attemptLogin(User, Password, true);
        else
            inputLogin();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the service binding made in onCreate.
        if(iesMessengerManager!=null) iesMessengerManager.doUnbindService();
    }

    /**
     * Resolves the string resource and delegates to the text overload.
     */
    private void reportFailure(int resId) {
        reportFailure(getString(resId));
    }

    private void reportFailure(String text) {
        Toast toast = IesToast.ShowIesToast(this, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    private void navigateToWebsite() {
        // Logica per aprire la pagina web
        String url = getString(R.string.web_site);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }

    private void AttivateQRcode() {
        // Logica per l'attivazione del codice QR
        IesToast.ShowIesToast(this,getString(R.string.NoSviluppata), Toast.LENGTH_SHORT).show();
    }



    private void composeEmail() {
        // Logica per comporre una email
        String email = getString(R.string.email_address);
        // A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email addresses.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }

    private void togglePasswordVisibility(boolean isChecked) {
        // Logica per mostrare o nascondere la password
        if (isChecked) {
            // Changes the input type of passwordView, which is only assigned once inputLogin has
            // run.
            passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }


    private void cleanStoredCredential() {
        // Clears only the cached license; the stored user and password keys are left unchanged.
        settings.edit().putString("IES_LICENZA", "").apply();

    }

    private void ShowAlertError(JsonLicenseResponse response) {
        // The error panel replaces the form; its button launches another installed package through
        // Lancia_App_Manager.
        loginForm.setVisibility(View.GONE);

        errrorForm.setVisibility(View.VISIBLE);

        Button apri_app = findViewById(R.id.btn_lancia);
        apri_app.setOnClickListener(view -> Lancia_App_Manager());

        // Popola i dati del layout login_alert
        TextView tvNomeApp = findViewById(R.id.tv_nome_app);
        // Falls back to application when application_name is null.
        tvNomeApp.setText(response.application_name == null? response.application : response.application_name);

        TextView tvVersioneApp = findViewById(R.id.tv_versione_app);
        tvVersioneApp.setText(response.app_version);

        TextView tvVersioneAggiornamento = findViewById(R.id.tv_versione_aggiornamento);
        tvVersioneAggiornamento.setText(response.releaseAvailableVersion);

        TextView tvMessaggio = findViewById(R.id.tv_messaggio);
        // Prefers long_messagge when it is non-empty; the message is rendered as HTML.
        String message = (response.long_messagge != null && !response.long_messagge.isEmpty()) ? response.long_messagge : response.messaggio;
        tvMessaggio.setText(Common.fromHtml(message));

    }


    private void inputLogin() {

        // Called again after every failed check, so it re-finds the views, keeps the stored user
        // and always clears the password.
        loginForm.setVisibility(View.VISIBLE);
        errrorForm.setVisibility(View.GONE);

        // Set up the login form.
        userView = findViewById(R.id.email);
        userView.setText(User);
        passwordView = findViewById(R.id.password);

        passwordView.setText("");

        Button mEmailSignInButton = findViewById(R.id.sign_in_button);
        mEmailSignInButton.setOnClickListener(view -> attemptLogin());
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If a field is empty, the error is presented and no actual login
     * attempt is made.
     */
    private void attemptLogin() {

        // Reset errors.
        List<EditText> tasks = Arrays.asList(userView, passwordView);


        // Clears old errors first so that only the field failing now is marked.
        for (EditText edit_text : tasks) {
            edit_text.setError(null);
        }

        // Fields are checked in order, user then password; the first empty one gets the error and
        // focus, and the attempt stops there.
        for (EditText task : tasks) {
            if (TextUtils.isEmpty(task.getText().toString())) {
                task.setError(getString(R.string.error_field_required));
                task.requestFocus();
                return;
            }
        }

        if (!Common.isNetworkAvailableSimple(this, true)) {
            reportFailure(R.string.alert_activate_connection);
            return;
        }
        // A device ID equal to the fake_imei resource blocks the login before any request is made.
        if(InfoUtils.getDeviceID(this).equals(getString(R.string.fake_imei))){
            reportFailure(R.string.alert_no_imei);
            return;
        }

        attemptLogin(userView.getText().toString(), passwordView.getText().toString(), false);
    }

    public void attemptLogin(String Username, String Password, boolean compile_form) {

        // The flag travels as a String because every AsyncTask parameter is a String;
        // doInBackground only tests params.length > 1, so this third value only selects the
        // credential branch.
        String fromAutoCompile = compile_form ? "TRUE" : "FALSE";
        this.fromAutoCompile = compile_form;

        // Hide the form and kick off a background task to
        // perform the user login attempt.

        loginForm.setVisibility(View.INVISIBLE);
        // The form stays hidden until a callback shows it again through inputLogin, or replaces it
        // with the error panel.
        doLicenceCheck doLicenseCheck = new doLicenceCheck();
        doLicenseCheck.execute(Username, Password, fromAutoCompile);
    }
    
    /**
     * Builds lowercase messages for an exact match against the lowercased response message; with
     * appName "X" a third entry naming "X" is added, and a null appName leaves two entries.
     */
    private ArrayList<String> Messaggi_Errore_Login_Bloccanti(String appName) {
        ArrayList<String> messaggi_errore_login_bloccanti = new ArrayList<>();
        messaggi_errore_login_bloccanti.add("Prodotto non abilitato a sistema".toLowerCase());
        messaggi_errore_login_bloccanti.add("Utente e/o password errati".toLowerCase());
        if (appName != null)
            messaggi_errore_login_bloccanti.add(String.format("Prodotto %s non registrato per l'account richiesto", appName).toLowerCase());

        return messaggi_errore_login_bloccanti;
    }

    /**
     * Account picked in the account dialog; both null means no account was chosen.
     */
    String appManagerUser;
    String appManagerPwd;

    @Override
    public void processPostExpiredInfo(boolean expired ,JsonLicenseResponse response) {

        this.last_response=response;
        // A null response is shown as invalid credentials, and the form comes back.
        if(response == null){
            reportFailure(R.string.error_invalid_credentials);
            inputLogin();
          return;
        }


        // Fails when the Generale module is disabled or the license is expired; messages from the
        // blocking list clear the cache and reopen the form, any other message opens the error
        // panel.
        if(!response.IsModuleEnable(GENERALE_MODULE,false) || (expired)){
            Timber.tag(TAG).d("NO_GENERAL_MODULE_ACTIVE");
            reportFailure(response.messaggio);
            if (Messaggi_Errore_Login_Bloccanti(response.application).contains(response.messaggio.toLowerCase())) {
                cleanStoredCredential();
                inputLogin();
            } else {
                ShowAlertError(response);
            }
        }
        else {
            //Controllo nome dispositivo
            boolean check_info = true;
            // doPostInfo runs only after a credential check, never after a device-name setting.
            if (!is_nameing) {
                check_info = myLicenseChecker.doPostInfo(response, user, password);
            }
            if (check_info && !is_nameing) {
                // A device name that is null or empty triggers the naming dialog; a non-empty one
                // starts the app at once.
                if (response.devicename == null) {
                    askForNewUsername();
                } else {
                    if (!response.devicename.isEmpty())
                        startApp();
                    else
                        askForNewUsername();
                }
            }

            // After a successful name setting the app starts directly.
            if (check_info && is_nameing) {
                Timber.tag(TAG).d("START APP!");
                this.last_response = response;
                startApp();
            }

            // On a failed doPostInfo the response message is shown if present, and the form
            // reappears.
            if (!check_info) {
                if(this.last_response.messaggio !=null)
                    reportFailure(this.last_response.messaggio);
                else
                    reportFailure(R.string.error_invalid_credentials);
                inputLogin();
            }
        }
    }

    public void Lancia_App_Manager(){
        String packageName = "it.ies.appmanager";
        // Returns null when the package is not installed, which leads to the failure toast.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);

        if(intent != null)
            startActivity(intent);
        else
            Toast.makeText(this, getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNewMessageReceived(int code, Bundle data) {
      // Handles only code 60 with a "users" list of Bundles, each holding "user" and "password"
      // strings.
      if((code == 60)&&(data.getSerializable("users")!=null)){

          List<Bundle> user_infos = (List<Bundle>) data.getSerializable("users");

          MaterialRadioButton radioButton_None = new MaterialRadioButton(this);



          // Index 0 is the "none" choice; index i maps to user_infos.get(i - 1).
          List<MaterialRadioButton> radioButtons = new ArrayList<>();

          AlertDialog.Builder alert = new AlertDialog.Builder(this, theme.getDialogTheme())
                  .setTitle("Eredita licenza")
                  .setPositiveButton("Conferma", (dialog, id) -> {
                      //Scorro i radio
                      for(int i=0;i<radioButtons.size();i++){
                          // The first checked button wins; choosing "none" nulls both fields, so
                          // no login is attempted.
                          if(radioButtons.get(i).isChecked()){
                              if(i==0){
                                  appManagerUser = null;
                                  appManagerPwd = null;
                              }
                              else{
                                  Bundle info = user_infos.get(i-1);
                                  appManagerUser = info.getString("user");
                                  appManagerPwd = info.getString("password");
                              }
                              break;

                          }
                      }

                      if(appManagerUser !=null && appManagerPwd != null){
                          // A chosen account logs in with compile_form false, as if it had been
                          // typed in.
                          attemptLogin(appManagerUser,appManagerPwd,false);
                      }

                  })
                  .setNegativeButton(R.string.Annulla, (dialog, id) -> {
                  });


          // Crea il nuovo Layout

          LayoutInflater inflater = getLayoutInflater();

          LinearLayout new_layout =(LinearLayout) inflater.inflate(R.layout.empty, null);


            radioButton_None.setText("  Nessuna");
            radioButton_None.setId(View.generateViewId());
            radioButton_None.setChecked(true);
            // The buttons sit in a plain LinearLayout rather than a RadioGroup, so each listener
            // unchecks all of them and rechecks the clicked one to keep a single choice.
            radioButton_None.setOnClickListener(view -> {
                for(int i=0; i < radioButtons.size(); i++){
                    radioButtons.get(i).setChecked(false);
                }
                ((MaterialRadioButton)view).setChecked(true);
            });
            radioButtons.add(radioButton_None);
            new_layout.addView(radioButton_None);

           // The "none" button is already added, but a null list returns before the dialog is
           // built, so nothing is shown.
           if(user_infos == null) return;

          for (int i = 0; i < user_infos.size(); i++) {

              MaterialRadioButton new_radio = new MaterialRadioButton(this);
              new_radio.setText(String.format("  Account: %s", user_infos.get(i).getString("user")));
              new_radio.setId(View.generateViewId());
              new_radio.setOnClickListener(view -> {
                  for(int j=0; j < radioButtons.size(); j++){
                      radioButtons.get(j).setChecked(false);
                  }
                  ((MaterialRadioButton)view).setChecked(true);
              });
              radioButtons.add(new_radio);
              new_layout.addView(new_radio);
          }
          alert.setView(new_layout);
          AlertDialog dialog = alert.create();
          dialog.show();
          // Applied after show() so the dialog's views exist for the divider styling.
          theme.getDialogDivider(dialog, this);

      }
    }

    @Override
    public void onServiceConnected() {
        // Asks for accounts as soon as the binding is up; the reply arrives in
        // onNewMessageReceived.
        iesMessengerManager.SendMessage(60,null);
    }

    @Override
    public void onServiceDisconnected() {

    }

    private void askForNewUsername() {

        EditText input = new EditText(this);


        // Not cancelable, and the positive listener is replaced after show(), so an empty name
        // leaves the dialog open instead of dismissing it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Cambia Nome Dispositivo")
                .setMessage("Scegli un nuovo nome Dispositivo")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, id) -> {

                });

        final AlertDialog dialog = builder.create();
        dialog.show();

        Button positive = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positive.setOnClickListener(v -> {
               String new_username =input.getText().toString();
               if(!new_username.isEmpty()) {
                   doLicenceCheck check = new doLicenceCheck();
                   // A single parameter selects the name-setting branch of doInBackground.
                   check.execute(new_username);
                   myLicenseChecker.doPostNameInfo(new_username);
                   dialog.dismiss();
                   // Retries the login with the form's fields if inputLogin has run, otherwise
                   // with the user and password from the last credential check.
                   if (userView != null)
                       attemptLogin();
                   else
                       attemptLogin(user, password, fromAutoCompile);
               }
               else{
                   input.setError(getString(R.string.no_empty_name));
               }
       });

        theme.getDialogDivider(dialog, this);

    }


    private void startApp() {
        Intent intent = new Intent();
        // Without a response the extra is an empty string; otherwise the same JSON is also saved
        // under BBOX_LICENSE in the support library's user_data preferences.
        if(last_response==null)
            intent.putExtra("LICENSE_INFO","");
        else {
            intent.putExtra("LICENSE_INFO", (new Gson()).toJson(last_response));
            SharedPreferences settings = getSharedPreferences(getString(it.ies.support.R.string.user_data), MODE_PRIVATE);
            String licenzaJson = (new Gson()).toJson(last_response);
            settings.edit().putString("BBOX_LICENSE", licenzaJson).apply();
        }
        intent.putExtra("FROM_AUTOCOMPLETE",fromAutoCompile);
        setResult(RESULT_OK,intent);
        this.finish();
    }


    /**
     * Finishes the given activity before starting the target class, so the caller does not remain
     * on the back stack.
     */
    public static void startLogin(Activity activity, Class  view){
        Intent intent=new Intent(activity, view);
        activity.finish();
        activity.startActivity(intent);
    }


    /**
     * Empty override: back presses are ignored, so the screen can only be left through startApp.
     */
    @Override
    public void onBackPressed() {
    }



    /**
     * With two or more parameters it checks credentials; with one it sets that value as the new
     * device name.
     */
    private class doLicenceCheck extends AsyncTask<String, Void, JsonLicenseResponse> {

        @Override
        protected void onPreExecute() {
            // Progress widgets are shown here and hidden again in onPostExecute.
            progressBar.setVisibility(View.VISIBLE);
            updateText.setVisibility(View.VISIBLE);
        }

        public void Analizza_Response(JsonLicenseResponse response) {
            // Passes this activity to Utils.ProcessExpirationResponse along with the response.
            Utils.ProcessExpirationResponse(LoginActivity.this, response);
        }

        @Override
        protected void onPostExecute(final JsonLicenseResponse success) {
            Timber.tag(TAG).d("DONE!%s", success);
            Timber.tag(TAG).d("CHECK DATA LICENSE DONE! %s", success);
            progressBar.setVisibility(View.INVISIBLE);
            updateText.setVisibility(View.INVISIBLE);

            // When the request gives nothing, the cached license in IES_LICENZA is used; an empty
            // stored string parses to null with Gson.
            if (success != null) {

                Analizza_Response(success);
            } else {
                //In caso fallisca provo a recuperare la licenza salvata
                JsonLicenseResponse license = new Gson().fromJson(settings.getString("IES_LICENZA", ""), JsonLicenseResponse.class);
                if (license == null || license.expirationDate == null) {
                    // With no usable cache, a response carrying a network message is passed with
                    // expired true, so it shows the error panel unless that message is on the
                    // blocking list.
                    JsonLicenseResponse temp = new JsonLicenseResponse();
                    temp.messaggio = "Problemi di rete - Ritentare tra alcuni minuti";
                    processPostExpiredInfo(true,temp);
                } else {
                    Analizza_Response(license);
                }

            }
        }

        @Override
        protected JsonLicenseResponse doInBackground(String... params) {
            JsonLicenseResponse ret_info = null;
            Timber.tag(TAG).d("START REQUEST!");
            // Shared fields are written here on the background thread and read later on the main
            // thread in the callbacks.
            if (params.length > 1) {
                user = params[0];
                password = params[1];
                Timber.tag(TAG).d("I DO LICENSE CHECK");
                is_nameing = false;
                ret_info = myLicenseChecker.doCheck(params[0],params[1],null);
            } else {
                Timber.tag(TAG).d("I DO NAME SETTING");
                is_nameing = true;
                ret_info = myLicenseChecker.doNewNameSetting(params[0]);
            }


            // A null result makes onPostExecute use the cached-license fallback.
            return ret_info;

        }


    }
}
