/*
 * Shows the details of one installed app, chosen by the "APP", "APP_ICON" and "APP_DESCRIPTION"
 * extras, and offers four actions through tagged buttons: license, updates, data recovery and
 * uninstall. onCreate registers two broadcast receivers, reads the extras, binds the views and
 * then calls initData to fill name, version, icon and description from the PackageManager. A
 * "LICENSE_INFO" broadcast carries a JSON license that is parsed and shown in LicenseActivity. An
 * "UNINSTALL_INFO" broadcast starts the system uninstall and then polls once per second through
 * checkHandler until the package is gone, which finishes the screen. onDestroy clears that polling
 * and both receivers.
 */
package it.ies.appmanager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesFlatButton;
import it.ies.support.components.IesToast;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.license.manager.LicenseActivity;

import timber.log.Timber;

public class InfoApp extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "INFO_APP";
    TextView textAppName, textAppVersion;
    /**
     * Package whose details are shown, replaced in onCreate by the "APP" extra; every lookup,
     * launch and uninstall uses it.
     */
    String appPackage = "";
    ImageView imgApp;
    private String appIcon;
    private String appDescription;
    private IesThemeInfo theme;

    private LicenseReceiver licenseReceiver;
    private UninstallReceiver uninstallReceiver;
    /**
     * True when the shown package is this manager itself; it disables recovery and makes the
     * license button use the application's own license.
     */
    private boolean isSelf = false;
    private IesFlatButton buttonRecupero;
    /**
     * Set in initData and used by startLicenseActivity as the context for the LicenseActivity
     * intent.
     */
    private InfoApp me;

    private TextView textAppDescription;
    /**
     * Runs the uninstall polling; onDestroy removes everything queued here so no check runs after
     * the screen is gone.
     */
    private final Handler checkHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info_app);
        // Without a support action bar the method stops here, so neither receivers nor views are
        // set up.
        if (getSupportActionBar() == null) return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Gestione APP");


        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("it.ies.appmanager.LICENSE_INFO");
        licenseReceiver = new LicenseReceiver();
        // The receivers are registered before the extras are read, so they stay active even when
        // the screen was opened without extras.
        this.registerReceiver(this.licenseReceiver, theFilter);

        final IntentFilter theFilterUninstall = new IntentFilter();
        theFilterUninstall.addAction("it.ies.appmanager.UNINSTALL_INFO");
        uninstallReceiver = new UninstallReceiver();
        this.registerReceiver(uninstallReceiver, theFilterUninstall);


        final Bundle inputData = getIntent().getExtras();
        // With no extras the views are never bound and initData is not called.
        if (null == inputData) {
            return;
        }
        //ICON
        this.appIcon = inputData.getString("APP_ICON");
        this.appPackage = inputData.getString("APP");
        this.appDescription = inputData.getString("APP_DESCRIPTION");
        // Supplies the dialog style and divider used by the uninstall confirmation.
        this.theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        // check se sono io stesso
        if (appPackage.equals("it.ies.appmanager")) {
            //sono io stesso
            isSelf = true;
        } else {
            isSelf = false;
        }

        Timber.tag(TAG).d(this.appPackage);


        imgApp = findViewById(R.id.imgApp);
        textAppName = findViewById(R.id.textAppName);
        textAppVersion = findViewById(R.id.textAppVersion);
        textAppDescription = findViewById(R.id.textAppDescription);

        IesFlatButton buttonLicenza = findViewById(R.id.buttonLicneza);
        buttonLicenza.setOnButtonClickListener(this);
        IesFlatButton buttonAggiornamenti = findViewById(R.id.buttonAggiornamenti);
        buttonAggiornamenti.setOnButtonClickListener(this);
        buttonRecupero = findViewById(R.id.buttonRecuperoo);

        IesFlatButton buttonRimuovi = findViewById(R.id.buttonDisinistalla);
        buttonRimuovi.setOnButtonClickListener(this);

        buttonRecupero.setOnButtonClickListener(this);

        // For this manager itself recovery is shown disabled; clicking it then only shows a toast
        // in onClick.
        if(isSelf){
            buttonRecupero.setDisabled(true);
        }

        initData();
    }


    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onDestroy() {

        // Drops any pending uninstall check so the runnable cannot call finish or query packages
        // after destruction.
        checkHandler.removeCallbacksAndMessages(null);
        try {
            if (licenseReceiver != null) {
                this.unregisterReceiver(this.licenseReceiver);
            }
            if (uninstallReceiver != null) {
                this.unregisterReceiver(this.uninstallReceiver);
            }

        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * Both PackageManager lookups throw NameNotFoundException when the package is absent; the
     * catch then logs and leaves every field unfilled, including the icon.
     */
    private void initData() {
        me = this;

        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(this.appPackage, 0);
            ApplicationInfo packageApp = packageManager.getApplicationInfo(this.appPackage, 0);

            String versionName;

            //ICONA
            if (appIcon != null && !appIcon.isEmpty()) {
                // A string that is not valid Base64 throws here and ends up in the catch; bytes
                // that are not an image make decodeByteArray return null, which leaves the image
                // view empty.
                byte[] iconData = Base64.decode(this.appIcon, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
                imgApp.setImageBitmap(bitmap);
            }


            versionName = packageInfo.versionName;
            textAppVersion.setText(String.format("%s", versionName));

            // getApplicationLabel returns a CharSequence; a label that is not a String raises
            // ClassCastException, so name and description stay unset.
            String name = (String) packageManager.getApplicationLabel(packageApp);
            this.textAppName.setText(name);

            textAppDescription.setText(this.appDescription);


        } catch (Exception ex) {
            Timber.tag(TAG).d("NO PACKAGE FOUND %s", ex.getMessage());
        }
    }


    /**
     * Returns true when getPackageInfo finds the package, false when it throws
     * NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }


    }


    @Override
    public void onClick(View v) {
        // The tag selects the action and is one of "LICENZA", "AGGIORNAMENTI", "RECUPERO" or
        // "DISINSTALLA".
        final String tag = (String) v.getTag();
        final PackageManager packageManager = getPackageManager();

        // If the package was removed while this screen was open, every button just leaves the
        // screen instead of acting.
        if (!isPackageInstalled(appPackage, packageManager)) {
            //packge not present
            onBackPressed();
            return;
        }

        switch (tag) {
            case "LICENZA":
                if (isSelf) {

                    // For this manager the license comes from the application object and is shown
                    // under this app's own package name.
                    JsonLicenseResponse licenza = ((DroidApplication) getApplication()).getCurrentLicense();
                    this.startLicenseActivity(licenza, getPackageName());
                    return;
                } else {
                    // Returns null when the target has no launcher activity, and then the click
                    // does nothing.
                    final Intent intent = getPackageManager().getLaunchIntentForPackage(appPackage);

                    if (intent != null) {

                        // setFlags replaces the flags already on the launch intent instead of
                        // adding to them.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("COME_FROM", "LICENZA_INFO");

                        Timber.tag(TAG).d("START INTENT %s", appPackage);

                        startActivity(intent);

                    }

                }
                break;

            case "AGGIORNAMENTI":
                Timber.tag(TAG).d("APP CLICKED");

                // The updates screen gets the same three extras this screen was opened with.
                final Intent intentViewer = new Intent(this, UpdateApp.class);
                intentViewer.putExtra("APP", appPackage);
                intentViewer.putExtra("APP_ICON",this.appIcon);
                intentViewer.putExtra("APP_DESCRIPTION",this.appDescription);
                startActivity(intentViewer);

                break;

            case "RECUPERO":
                // The button is disabled only when isSelf is true.
                if(buttonRecupero.isDisabled()){
                    IesToast.ShowIesToast(this,"funzionalit\u00e0 non ancora implementata per questa app",Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intentRecupero = new Intent(this, RecuperoDati.class);
                intentRecupero.putExtra("SELECT",this.appPackage);
                startActivity(intentRecupero);

                break;

            case "DISINSTALLA":
                final AlertDialog dialogUninstall = new AlertDialog.Builder(InfoApp.this, this.theme.getDialogTheme())
                        .setTitle("Disinstallare applicazione")
                        .setMessage("Vuoi procedere alla rimozione di questa app?")

                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton("Disinstalla", (dialog, which) -> {
                            // The dialog path only starts the system uninstaller; polling is
                            // started only by UninstallReceiver.
                            unistallPackage();
                        })

                        // A null listener allows the button to dismiss the dialog and
                        // take no further action.
                        .setNegativeButton("Annulla", null)
                        .show();

                // Set after show so only the two buttons can close the dialog.
                dialogUninstall.setCanceledOnTouchOutside(false);
                dialogUninstall.setCancelable(false);

                // Styling is applied after show because it works on the dialog that is already
                // displayed.
                theme.getDialogDivider(dialogUninstall, InfoApp.this);

                break;
        }

    }


    /**
     * Each run checks the package and, while it is still installed, schedules the next run 1000 ms
     * later; finish is called once it is gone or the check throws. For example, if removal
     * completes 3.5 s after the first call, the checks at 1, 2 and 3 s find it installed and the
     * check at 4 s finishes the screen.
     */
    private void checkIfUninstalled() {

        // Define the code block to be executed
        Runnable runnableCode = () -> {
            try {
                if (isPackageInstalled(appPackage, getPackageManager())) checkIfUninstalled();
                else finish();

            } catch (Exception ex) {
                finish();
            }
        };
        checkHandler.postDelayed(runnableCode, 1000);
    }

    /**
     * Opens the system uninstall screen for appPackage, passed as a "package:" URI; NEW_TASK
     * allows it to start from a receiver callback.
     */
    private void unistallPackage() {
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(Uri.fromParts("package", appPackage, null));
        startActivity(intent);
    }

    private class LicenseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Timber.tag(TAG).d("RECIVED DATA " + intent.toString() + "from " + intent.getStringExtra("FROM") + " licence " + intent.getStringExtra("LICENSE"));

            // FROM names the package under which the license is shown.
            final String app = intent.getStringExtra("FROM");
            final String license = intent.getStringExtra("LICENSE");

            // A missing or empty LICENSE extra only shows a toast.
            if (license == null || license.isEmpty()) {
                IesToast.ShowIesToast(getApplicationContext(), "Nessun file di licenza disponibile per questa APP", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Malformed JSON makes Gson throw, which is reported with an error toast instead
                // of opening the license screen.
                final JsonLicenseResponse licenza = new Gson().fromJson(license, JsonLicenseResponse.class);
                startLicenseActivity(licenza, app);
            } catch (Exception ex) {
                IesToast.ShowIesToast(getApplicationContext(), "Errore nella gestione del file di licenza", Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Uninstalls appPackage, the app shown on this screen, whatever FROM says, and starts polling
     * so the screen closes once the removal finishes.
     */
    private class UninstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Timber.tag(TAG).d("RECIVED DATA " + intent.toString() + "from " + intent.getStringExtra("FROM") + " uninstall");

            unistallPackage();
            checkIfUninstalled();


        }
    }

    /**
     * Depends on me, which initData sets; the license object goes in the "JsonLicense" extra and
     * ShowBackButton is passed as the string "true".
     */
    private void startLicenseActivity(final JsonLicenseResponse licenza, final String appLicence) {

        Timber.tag(TAG).d("LicenseJ: %s", licenza);
        Intent intentLicenza = new Intent(me, LicenseActivity.class);
        intentLicenza.putExtra("packageName", appLicence);
        intentLicenza.putExtra("JsonLicense", licenza);
        intentLicenza.putExtra("ShowBackButton", "true");

        me.startActivity(intentLicenza);
    }

}
