/*
 * Robolectric tests of the settings screen and of the login screen it opens, built around accounts
 * of type it.ies.authenticator whose auth token holds a licence as JSON. setUp makes the device
 * look fully granted, and avvia seeds such an account and launches the settings screen, waiting
 * until the licence is on record in the preferences. The tests follow the path from no account to
 * the login, automatic login from stored credentials, the effects of a valid, expired or
 * GPS-configured licence, and the rows of the settings menu. Login checks go either to a
 * LicenceServerStandIn through a wrapped context or to a Checker whose doCheck returns a licence
 * directly.
 */
package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;

import it.ies.appmanager.services.IesCommunicatorService;
import it.ies.stubs.licence.LicenceServerStandIn;
import it.ies.support.components.IesMore;
import it.ies.support.license.Checker;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.license.StandInApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SistemaAccount.class)
public class IesSettingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Preferences the tests seed before a launch and read after it.
     */
    private final SharedPreferences prefs = Schermi.prefs();

    @Before
    public void setUp() {
        // a device where the start's permissions were granted and the app is out of battery optimisation
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // A fixed ANDROID_ID for any code that reads the device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
    }

    /**
     * Runs Schermi.idle up to 100 times and stops as soon as the condition holds; it does not fail
     * on timeout, so the assertions that follow report a condition that was never met.
     */
    private static void attendi(BooleanSupplier fatto) throws InterruptedException {
        for (int i = 0; i < 100 && !fatto.getAsBoolean(); i++)
            Schermi.idle();
    }

    /** An account whose token is the licence, and the app started from it (the check finds no server: the token's licence is used). */
    private IesSettingActivity avvia(JsonLicenseResponse licenza, String comeFrom) throws InterruptedException {
        // The account type must match the one the tests query with getAccountsByType.
        Account account = new Account("mario", "it.ies.authenticator");
        AccountManager.get(app).addAccountExplicitly(account, "segreta", null);
        // Token type Accesso Completo carries the licence JSON, the same pair the automatic-login
        // test expects the login screen to write.
        AccountManager.get(app).setAuthToken(account, "Accesso Completo", new Gson().toJson(licenza));
        IesSettingActivity setting = Robolectric.buildActivity(IesSettingActivity.class,
                new Intent(app, IesSettingActivity.class).putExtra("COME_FROM", comeFrom)).setup().get();
        // LICENSE_INFO appearing marks the licence check as done; the extra idle lets work posted
        // after it run before the assertions.
        attendi(() -> prefs.contains("LICENSE_INFO"));
        Schermi.idle();
        return setting;
    }

    private static void accedi(IesAuthActivity auth, String user, String password) throws InterruptedException {
        // Clearing toasts lets the wait below end on this attempt's toast, and lets
        // getTextOfLatestToast refer to it.
        ShadowToast.reset();
        ((EditText) auth.findViewById(R.id.email)).setText(user);
        ((EditText) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.sign_in_button).performClick();
        // The wait ends on whichever comes first, an error toast or a dialog.
        attendi(() -> ShadowToast.shownToastCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void noAccountOpensTheLoginWhoseFormIsCheckedWithTheServer() throws Exception {
        // Started before the try so the finally can stop it whatever the test outcome.
        LicenceServerStandIn standIn = StandInApp.startStandIn();
        try {
            IesSettingActivity setting = Robolectric.buildActivity(IesSettingActivity.class).setup().get();
            // With no account the settings screen hands off to the login screen in account-adding
            // mode.
            IesAuthActivity auth = Schermi.next(setting, IesAuthActivity.class);
            assertTrue(auth.getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false));
            // the activity's checker reads the endpoint from its context: one pointed at the stand-in
            auth.myLicenseChecker = new Checker(new ContextWrapper(app) {
                final Resources risorse = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the endpoint string is replaced; every other id resolves as normal.
                        return id == R.string.json_licensing_endpoint ? standIn.getEndpoint() : super.getString(id);
                    }
                };

                @Override
                public Resources getResources() {
                    return risorse;
                }
            });

            accedi(auth, "", "segreta");
            // An empty user fails local validation, so no request reaches the server, as the zero
            // count checks.
            assertEquals(auth.getString(R.string.error_field_required), ((EditText) auth.findViewById(R.id.email)).getError().toString());
            assertEquals(0, standIn.getRequests().size());

            accedi(auth, "mario", "segreta");
            assertEquals("mario", standIn.getRequests().get(0).body.get("user"));
            assertEquals("Utente e/o password errati", ShadowToast.getTextOfLatestToast());

            // behind the check: a licence without a device name asks for one
            JsonLicenseResponse licenza = Schermi.licenza();
            // A Checker whose doCheck returns the licence directly, without the network.
            auth.myLicenseChecker = new Checker(app) {
                @Override
                public JsonLicenseResponse doCheck(String user, String passwd, String newName) {
                    return licenza;
                }
            };
            accedi(auth, "mario", "segreta");
            assertEquals("Cambia Nome Dispositivo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // The user is already saved in IES_USER while the device-name dialog is open.
            assertEquals("mario", prefs.getString("IES_USER", null));
        } finally {
            standIn.stop();
        }
    }

    @Test
    public void storedCredentialsLogInByThemselvesAndAddTheAccount() throws Exception {
        // commit writes synchronously, so the credentials are stored before the activity reads
        // them on creation.
        prefs.edit().putString("IES_USER", "mario").putString("IES_PASSWORD", "segreta").commit();
        List<Runnable> inAttesa = new ArrayList<>();
        // AsyncTasks started during setup are queued here instead of run, so the automatic login
        // cannot reach the real checker before it is replaced below; running them afterwards sends
        // the login through the replacement.
        ShadowPausedAsyncTask.overrideExecutor(inAttesa::add);
        IesAuthActivity auth = Robolectric.buildActivity(IesAuthActivity.class,
                new Intent(app, IesAuthActivity.class).putExtra("IS_ADDING_ACCOUNT", true)).setup().get();
        // behind the check: the licence, with its device name
        JsonLicenseResponse licenza = Schermi.licenza();
        // With a device name set, the login completes without the rename dialog the first test
        // runs into.
        licenza.devicename = "Palmare 1";
        auth.myLicenseChecker = new Checker(app) {
            @Override
            public JsonLicenseResponse doCheck(String user, String passwd, String newName) {
                return licenza;
            }
        };
        inAttesa.forEach(Runnable::run);
        // The login screen finishing marks the end of the automatic login.
        attendi(auth::isFinishing);

        // The account is stored with the typed name and password, and the licence JSON is both its
        // token and the result intent's extra.
        Account account = AccountManager.get(app).getAccountsByType("it.ies.authenticator")[0];
        assertEquals("mario", account.name);
        assertEquals("segreta", AccountManager.get(app).getPassword(account));
        assertEquals(new Gson().toJson(licenza), AccountManager.get(app).peekAuthToken(account, "Accesso Completo"));
        assertEquals(new Gson().toJson(licenza), shadowOf(auth).getResultIntent().getStringExtra("LICENSE_INFO"));
    }

    @Test
    public void storedCredentialsWithoutNetworkShowTheForm() throws Exception {
        prefs.edit().putString("IES_USER", "mario").putString("IES_PASSWORD", "segreta").commit();
        // No active network: the automatic login is not attempted and the form is shown instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IesAuthActivity auth = Robolectric.buildActivity(IesAuthActivity.class,
                new Intent(app, IesAuthActivity.class).putExtra("IS_ADDING_ACCOUNT", true)).setup().get();

        assertEquals(View.VISIBLE, auth.findViewById(R.id.login_form).getVisibility());
        // The stored user fills its field but the password field stays empty, so the click fails
        // on the required password.
        assertEquals("mario", ((EditText) auth.findViewById(R.id.email)).getText().toString());
        auth.findViewById(R.id.sign_in_button).performClick();
        assertEquals(auth.getString(R.string.error_field_required), ((EditText) auth.findViewById(R.id.password)).getError().toString());
    }

    @Test
    public void accountWithLicenceStartsTheServicesAndFollowsComeFrom() throws Exception {
        JsonLicenseResponse licenza = Schermi.licenza();
        // AutoStartAPP names this same package, so the activity launched on FIRST_BOOT can be
        // recognised by its package.
        licenza.customData = new HashMap<>();
        licenza.customData.put("AutoStartAPP", app.getPackageName());
        IesSettingActivity setting = avvia(licenza, "FIRST_BOOT");

        // The licence is written both to license.json in the files dir and to LICENSE_INFO, as the
        // same JSON.
        assertEquals(new Gson().toJson(licenza), new String(Files.readAllBytes(new File(app.getFilesDir(), "license.json").toPath())));
        assertEquals(new Gson().toJson(licenza), prefs.getString("LICENSE_INFO", null));
        // The first started service is the communicator, given the licence as a serializable
        // extra.
        Intent servizio = shadowOf(app).getNextStartedService();
        assertEquals(IesCommunicatorService.class.getName(), servizio.getComponent().getClassName());
        assertEquals("OK", ((JsonLicenseResponse) servizio.getSerializableExtra("license")).messaggio);
        // The account row's title is Licenza: followed by the account name.
        assertEquals("Licenza: mario", ((android.widget.TextView) setting.findViewById(R.id.moreAccount).findViewById(R.id.moreTitle)).getText().toString());
        assertTrue(setting.findViewById(R.id.morePeriferiche).isEnabled());
        Intent avviata = shadowOf(setting).getNextStartedActivity();
        assertEquals(app.getPackageName(), avviata.getComponent().getPackageName()); // FIRST_BOOT: AutoStartAPP launched
        assertTrue(!setting.isFinishing());

        // Removing LICENSE_INFO makes avvia wait for the second launch's check instead of
        // returning at once.
        prefs.edit().remove("LICENSE_INFO").commit();
        IesSettingActivity boot = avvia(licenza, "BOOT");
        assertTrue(boot.isFinishing()); // BOOT: closes once the licence is checked
        // Counted before the destroy, so a drop of one shows the activity's INIT_GPS receiver was
        // unregistered.
        int receivers = shadowOf(app).getReceiversForIntent(new Intent("INIT_GPS")).size();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(boot);
        assertEquals(receivers - 1, shadowOf(app).getReceiversForIntent(new Intent("INIT_GPS")).size()); // gone with it
    }

    @Test
    public void expiredLicenceRemovesTheAccountAndAsksAgain() throws Exception {
        JsonLicenseResponse scaduta = Schermi.licenza();
        // An expiration date in the past: the check removes the account and returns to the login
        // screen.
        scaduta.expirationDate = "2000-01-01";
        IesSettingActivity setting = avvia(scaduta, null);

        assertEquals(0, AccountManager.get(app).getAccountsByType("it.ies.authenticator").length);
        Schermi.next(setting, IesAuthActivity.class);
    }

    @Test
    public void firstRunMapsTheLicenceGpsModeToTheGpsSettings() throws Exception {
        JsonLicenseResponse licenza = Schermi.licenza();
        licenza.customData = new HashMap<>();
        // GPS_MODE 4 becomes an external serial GPS with mock location at 115200 baud; mock
        // location needs developer options, which are off here, hence the warning toast.
        licenza.customData.put("GPS_MODE", "4");
        avvia(licenza, null);

        assertTrue(prefs.getBoolean("GPS_ESTERNO", false));
        assertEquals("Seriale", prefs.getString("GPS_ESTERNO_TIPO", null));
        assertTrue(prefs.getBoolean("GPS_ESTERNO_MOCK_LOCATION", false));
        assertEquals(115200, prefs.getInt("GPS_ESTERNO_BAUDRATE", 0));
        assertEquals("Attenzione le opzioni sviluppatore non sono attive", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainRowsOpenTheirScreensAccountAndAssistance() throws Exception {
        // After the launch, the loop below drains the activities it started, so each later
        // getNextStartedActivity belongs to the click just before it.
        IesSettingActivity setting = avvia(Schermi.licenza(), null);
        while (shadowOf(setting).getNextStartedActivity() != null) ;
        // Rows and expected screens are paired by index, so the two arrays must stay the same
        // length.
        int[] righe = {R.id.morePeriferiche, R.id.moreLicenze, R.id.moreRecuperoDati, R.id.moreExtra};
        Class<?>[] schermi = {PerifericheActivity.class, GestioneApp.class, RecuperoDati.class, IesExtraSettingActivity.class};
        for (int i = 0; i < righe.length; i++) {
            setting.findViewById(righe[i]).performClick();
            assertEquals(schermi[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        }

        // assistance: the store page, then the remote-support app once installed
        setting.findViewById(R.id.moreAssistenza).performClick();
        // Confirming while the support app is not installed opens its store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Schermi.idle();
        assertEquals("market://details?id=it.nanosystems.supremo.host", shadowOf(setting).getNextStartedActivity().getDataString());
        // Installing the package with a MAIN/LAUNCHER activity gives the package manager a launch
        // intent to resolve, so the same confirmation then starts that activity.
        PackageInfo supremo = new PackageInfo();
        supremo.packageName = "it.nanosystems.supremo.host";
        shadowOf(app.getPackageManager()).installPackage(supremo);
        ComponentName main = new ComponentName(supremo.packageName, supremo.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        setting.findViewById(R.id.moreAssistenza).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Schermi.idle();
        assertEquals(main, shadowOf(setting).getNextStartedActivity().getComponent());

        // account: removed after confirmation, and a new one asked for
        setting.findViewById(R.id.moreAccount).performClick();
        // Confirming this dialog removes the account and sends the user back to the login screen.
        AlertDialog elimina = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Elimina Account", shadowOf(elimina).getTitle().toString());
        elimina.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Schermi.idle();
        assertEquals(0, AccountManager.get(app).getAccountsByType("it.ies.authenticator").length);
        Schermi.next(setting, IesAuthActivity.class);
    }
}
