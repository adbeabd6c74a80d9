/*
 * Shows a full-screen splash filled from intent extras (logo, version, build, app name), checks
 * the license in the background, then finishes with a result for the calling activity. onCreate
 * starts doLicenceCheck, whose onPostExecute passes a live or stored license to Analizza_Response,
 * or goes straight to goToLogin. processPostExpiredInfo, the LicenseCheckerActivity callback,
 * picks startApp (RESULT_OK plus license JSON) or goToLogin (result code 1). Both exits are posted
 * on handler so the splash stays up at least SPLASH_DURATION ms after startTime, and the back
 * button is ignored throughout.
 */
package it.ies.spalshandlogin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import it.ies.support.components.IesToast;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.LicenseCheckerActivity;
import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

public class SplashScreenActivity extends Activity  implements LicenseCheckerActivity {

    /**
     * Minimum time in milliseconds the splash stays up; goToLogin and startApp delay their finish
     * by whatever part of it has not yet passed since startTime.
     */
    private final int SPLASH_DURATION = 3000;
    private final boolean isBackPressed = false;
    Handler handler;
    Checker myLicenseChecker;
    /**
     * Set only in processPostExpiredInfo, when the info post succeeded and the license is not
     * expired; startApp serializes it, or sends an empty LICENSE_INFO while it is still null.
     */
    JsonLicenseResponse last_response;


    /**
     * Opened in onCreate on the user_data preferences; its "IES_LICENZA" JSON is the fallback when
     * the live check returns null, and cleanStoredCredential blanks it.
     */
    private SharedPreferences settings;

    //Used tag for timber
    private static final String TAG = "SPLASH SCREEN";

    private static final String GENERALE_MODULE = "Generale";


    long startTime ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);



        setContentView(R.layout.splash_screen);

        TextView release_view = findViewById(R.id.splash_release);
        TextView release_build_view = findViewById(R.id.splash_release_build);
        ImageView splash_logo_view = findViewById(R.id.splash_logo);
        CardView splash_card_view = findViewById(R.id.splash_logo_card);

        Bundle extras = getIntent().getExtras();

        int logo = 0;


        String release = "";
        String build = "";

        String date_build = "";

        String appname = "";

        // Without extras the method returns before the views are filled, before the preferences
        // and handler are set up, and before the license check starts.
        if(extras == null) {
            return;
        }

        logo = extras.getInt("SPLASH_LOGO");

        release = extras.getString("APP_VERSION");
        build = extras.getString("BUILD_VERSION");
        date_build = extras.getString("PUBLISH_DATE");

        appname = extras.getString("APP_NAME");

        // Locks the activity to the orientation it started in, so turning the device does not
        // rotate the splash during the check.
        boolean LandscapeMode = getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE;

        if(LandscapeMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }



        release_view.setText(release);



        // The build line appears only with a non-empty build: with a date it reads "Build X del
        // Y", without one "Build ( X )"; otherwise the view keeps the visibility set in the
        // layout.
        if(build != null && !build.isEmpty()) {
            if(date_build != null && !date_build.isEmpty())
                release_build_view.setText(String.format("Build %s del %s", build, date_build));
            else
                release_build_view.setText(String.format("Build ( %s )", build));
            release_build_view.setVisibility(View.VISIBLE);
        }

        if(appname != null && !appname.isEmpty()) {
            TextView appname_view = findViewById(R.id.splash_app_name);
            appname_view.setText(appname);
        }

        splash_logo_view.setImageResource(logo);


        settings = getSharedPreferences(getString(R.string.user_data), MODE_PRIVATE);

        handler = new Handler();


        Timber.tag(TAG).d("START LOGIN ");



        myLicenseChecker = new Checker(getApplicationContext());

        startTime = System.currentTimeMillis();


        // doInBackground runs the checker off the main thread, and onPostExecute continues on the
        // main thread, where the views and handler are used.
        new doLicenceCheck().execute();


    }


    /**
     * Blanks the stored license, so the fallback in onPostExecute parses an empty string, which
     * Gson turns into null, and a failed live check then leads to goToLogin. Always returns true.
     */
    public boolean cleanStoredCredential() {
        settings.edit().putString("IES_LICENZA","").apply();
        Timber.tag(TAG).d("CLEAR ALL DATA");

        return true;
    }


    /**
     * Asks only for permissions not yet granted, in one request with code 101. Below Q the set is
     * camera, both locations, READ_PHONE_STATE and storage; on Q it is camera, locations,
     * ACTIVITY_RECOGNITION and storage; above Q it is camera, locations and ACTIVITY_RECOGNITION.
     */
    private void Check_Autorizzazioni () {
        List<String> Permission_Request = new ArrayList<>();
        List<String> Permission = new ArrayList<>();

        Permission.add(Manifest.permission.CAMERA);
        Permission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        Permission.add(Manifest.permission.ACCESS_FINE_LOCATION);



        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Permission.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Permission.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            Permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            Permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }



        for (String s : Permission) {
            if (ContextCompat.checkSelfPermission(this,
                    s) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                Permission_Request.add(s);
            }
        }

        if(!Permission_Request.isEmpty()) {
            String[] Permission_Array = new String[Permission_Request.size()];
            ActivityCompat.requestPermissions(this,Permission_Request.toArray(Permission_Array),101);

        }
    }



    /**
     * Login exit: asks for missing permissions, then finishes with result code 1 and an empty
     * intent, distinct from startApp's RESULT_OK.
     */
    private void goToLogin() {


        Check_Autorizzazioni();

        long Elapsed = System.currentTimeMillis() - startTime;

        //Min Duration
        int DurationSleep = (int)Elapsed > SPLASH_DURATION?0:SPLASH_DURATION-(int)Elapsed;

        //Goto login
        handler.postDelayed(() -> {
            Intent loginIntent = new Intent();
            //RESULT LOGIN
            setResult(1,loginIntent);

            finish();

            // Called right after finish so the closing uses the fade animations.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }, DurationSleep);
    }

    /**
     * App exit: after the same minimum-duration wait, finishes with RESULT_OK, the license JSON
     * under LICENSE_INFO and FROM_AUTOCOMPLETE set to true.
     */
    private void startApp() {

        long Elapsed = System.currentTimeMillis() - startTime;

        //Min Duration
        int DurationSleep = (int)Elapsed > SPLASH_DURATION?0:SPLASH_DURATION-(int)Elapsed;

        handler.postDelayed(() -> {
            Timber.tag(TAG).d("START MAIN APP");
            Intent i = new Intent();

            //Send JSON as string
            if (last_response != null) {
                i.putExtra("LICENSE_INFO", (new Gson()).toJson(last_response));
                // This local preferences object shadows the field and is named by the support
                // library's user_data resource rather than this package's; the same JSON is saved
                // there under "BBOX_LICENSE".
                SharedPreferences settings = getSharedPreferences(getString(it.ies.support.R.string.user_data), MODE_PRIVATE);

                String mystring = (new Gson()).toJson(last_response);
                settings.edit().putString("BBOX_LICENSE", mystring).apply();

            }
            else
                i.putExtra("LICENSE_INFO","");

            i.putExtra("FROM_AUTOCOMPLETE", true);

            setResult(RESULT_OK, i);

            finish();
        }, DurationSleep);
    }

    private void reportFailure(String message) {
        Toast toast = IesToast.ShowIesToast(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    private class doLicenceCheck extends AsyncTask<Void, Void, JsonLicenseResponse> {
        @Override
        protected void onPreExecute() {
            Timber.tag(TAG).d("START REQUEST ");

        }

        @Override
        protected JsonLicenseResponse doInBackground(Void... voids) {

            return myLicenseChecker.doCheck();
        }

        @Override
        protected void onPostExecute(JsonLicenseResponse license_response) {
            Timber.tag(TAG).d("STOP REQUEST %s", license_response);

            // A null result falls back to the JSON stored under "IES_LICENZA", used only if it
            // parses and has an expirationDate; an empty or missing entry parses to null and ends
            // in goToLogin.
            if (license_response != null) {
                //Tutto ok
                Analizza_Response(license_response);
            } else {
                //Controllo risposta memorizzata
                JsonLicenseResponse licenseResponse;


                String default_info = "";

                String JsonLicence = settings.getString("IES_LICENZA", default_info);
                licenseResponse = new Gson().fromJson(JsonLicence, JsonLicenseResponse.class);

                if(licenseResponse != null && licenseResponse.expirationDate != null )
                    Analizza_Response(licenseResponse);
                else {
                    goToLogin();

                }

            }

        }

        /**
         * Requests missing permissions first, then hands the license to
         * Utils.ProcessExpirationResponse with this activity as both context and
         * LicenseCheckerActivity.
         */
        private void Analizza_Response(JsonLicenseResponse license_response) {

            Check_Autorizzazioni();
            Utils.ProcessExpirationResponse(SplashScreenActivity.this, license_response);
        }
    }



    /**
     * Without the "Generale" module the user goes to login; with it, doPostInfo is sent, and only
     * a successful post on a license that is not expired stores the response and calls startApp;
     * every other case goes to goToLogin.
     */
    @Override
    public void processPostExpiredInfo(boolean isExpired, JsonLicenseResponse expiredResponse) {


        boolean has_generale_module = expiredResponse.IsModuleEnable(GENERALE_MODULE,false);


        if(!has_generale_module) {
            goToLogin();
        } else {

            boolean post_info_ok = myLicenseChecker.doPostInfo(expiredResponse);

            if(post_info_ok && !isExpired) {
                last_response = expiredResponse;

                Timber.tag(TAG).d("START APP OK LOGIN");

                startApp();

            } else
                goToLogin();
        }


    }




    /**
     * Left empty so the back button cannot leave the splash before a result is set.
     */
    @Override
    public void onBackPressed() { }
}
