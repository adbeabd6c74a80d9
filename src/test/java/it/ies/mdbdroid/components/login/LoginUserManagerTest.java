/*
 * Each test seeds a fresh MdbServerStandIn with users, operators, categories and vehicles, starts
 * the example host with login settings given as key/value pairs, and drives the login screens,
 * which share the fragment tag login. openLogin waits until DB_PATH points at users.db before
 * returning the LoginFragment, and screen waits until the login tag holds the requested fragment
 * type. The logged-in operator and vehicle are read through static LoginUserManager getters and
 * through the host. A new host started with the same settings shows whether the saved login is
 * restored.
 */
package it.ies.mdbdroid.components.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import example.ExampleDrawerActivity;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.fragments.ExampleHost;
import it.ies.stubs.mdb.MdbServerStandIn;
import it.ies.support.common.LicenseApplication;

/** Operator and vehicle login of the example host, on the users DB of the MDB server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = LicenseApplication.class)
public class LoginUserManagerTest {
    /**
     * Created in setUp and stopped in tearDown for every test.
     */
    private MdbServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new MdbServerStandIn(0, "svc", "pw");
        // Seed data: two enabled users with lower-case passwords; only user 2 has an access code;
        // operators 10 and 11 map to users 1 and 2 and both belong to ente 5; only operator 10 has
        // categories; one vehicle, whose id_societa pairs with the operators' id_societa.
        String[] users = {
                "CREATE TABLE \"$$S_Users\"(ID INTEGER PRIMARY KEY, Name TEXT, Password TEXT, Enabled INTEGER, FirstName TEXT, LastName TEXT, EMAIL TEXT, ID_LDAP_Source INTEGER)",
                "INSERT INTO \"$$S_Users\" VALUES(1,'mrossi','pw1',1,'Mario','Rossi','',0),(2,'lbianchi','pw2',1,'Luca','Bianchi','',0)",
                "CREATE TABLE \"$$S_UsersAccessCodes\"(id INTEGER PRIMARY KEY, UserID INTEGER, Codice TEXT)",
                "INSERT INTO \"$$S_UsersAccessCodes\" VALUES(1,2,'BADGE2')",
                "CREATE TABLE operatori(id INTEGER PRIMARY KEY, id_user INTEGER, nome TEXT, cognome TEXT, attivo INTEGER, id_societa TEXT)",
                "INSERT INTO operatori VALUES(10,1,'Mario','Rossi',1,'5'),(11,2,'Luca','Bianchi',1,'5')",
                "CREATE TABLE operatori_enti(id INTEGER PRIMARY KEY, id_operatore INTEGER, id_ente INTEGER)",
                "INSERT INTO operatori_enti VALUES(1,10,5),(2,11,5)",
                "CREATE TABLE enti(id INTEGER PRIMARY KEY, id_enti_tipologia INTEGER)",
                "INSERT INTO enti VALUES(5,3)",
                "CREATE TABLE operatori_categorie(id INTEGER PRIMARY KEY, nome TEXT)",
                "INSERT INTO operatori_categorie VALUES(1,'Autista'),(2,'Caposquadra')",
                "CREATE TABLE operatori_categorie_assegnate(id INTEGER PRIMARY KEY, id_operatore INTEGER, id_operatore_categoria INTEGER)",
                "INSERT INTO operatori_categorie_assegnate VALUES(1,10,1),(2,10,2)",
                "CREATE TABLE p_categoriemezzi(id INTEGER PRIMARY KEY, nome TEXT)",
                "INSERT INTO p_categoriemezzi VALUES(1,'Furgone')",
                "CREATE TABLE p_anagraficamezzi(id INTEGER PRIMARY KEY, Descrizione TEXT, Targa TEXT, tag1 TEXT, tag1_hex TEXT, societa TEXT, id_societa TEXT, categoria INTEGER, datainizio TEXT, datafine TEXT)",
                "INSERT INTO p_anagraficamezzi VALUES(1,'Furgone uno','AB123CD','T1','0A','Verde','5',1,NULL,NULL)"};
        for (String sql : users) server.execute("stati", sql); // "stati": the table the stand-in re-logs, untouched here
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the login screen and waits for the users DB. */
    private static LoginFragment openLogin(ExampleDrawerActivity host) throws InterruptedException {
        host.goToMDBUserLogin();
        SharedPreferences prefs = host.getSharedPreferences(host.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // DB_PATH ending in users.db marks the users database as the one in use.
        ExampleHost.waitUntil(() -> prefs.getString("DB_PATH", "").endsWith("users.db"));
        return screen(host, LoginFragment.class);
    }

    private static <T> T screen(ExampleDrawerActivity host, Class<T> type) throws InterruptedException {
        // The operator/vehicle screen and the list that follows it are both shown under the tag
        // login, so the wait checks the type, not just the tag.
        ExampleHost.waitUntil(() -> type.isInstance(host.getSupportFragmentManager().findFragmentByTag("login")));
        return type.cast(ExampleHost.waitFor(host, "login"));
    }

    private static SelectUserFragment select(ExampleDrawerActivity host) throws InterruptedException {
        return screen(host, SelectUserFragment.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Mode 11: operator from the list (name, company, categories) with its password, then the vehicle (no vehicle mode: the list); logout; the login is restored within LOGIN_TIMEOUT. */
    @Test
    public void operatorByPasswordThenVehicleThenLogoutAndRestore() throws Exception {
        // LOGIN_TIMEOUT 1 is enough for the immediate restore below, while a login two hours old
        // exceeds it.
        ExampleDrawerActivity host = ExampleHost.start(server, "LOGIN_MODE", "11", "LOGIN_TIMEOUT", "1");
        openLogin(host).getView().findViewById(R.id.buttonOperatore).performClick();
        ListView users = select(host).getView().findViewById(R.id.listView);
        // Sorted by surname: Bianchi at position 0, Rossi at 1.
        assertEquals(2, users.getAdapter().getCount()); // Bianchi, Rossi
        View bianchi = users.getAdapter().getView(0, null, users);
        assertEquals(View.VISIBLE, bianchi.getVisibility()); // no categories, still listed
        assertEquals("Bianchi Luca", text(bianchi, R.id.textMainText));
        // The only Verde in the seed data is the vehicle row's societa, whose id_societa 5 matches
        // the operator's.
        assertEquals("Verde", text(bianchi, R.id.textThirdText));
        assertEquals(View.GONE, bianchi.findViewById(R.id.ll_elementi_completo).getVisibility());
        View rossi = users.getAdapter().getView(1, null, users);
        assertEquals("Rossi Mario", text(rossi, R.id.textMainText));
        // Categories appear in the order of their assignments, inside the first child of
        // ll_elementi.
        ViewGroup categories = (ViewGroup) ((ViewGroup) rossi.findViewById(R.id.ll_elementi)).getChildAt(0);
        assertEquals("Autista", ((TextView) categories.getChildAt(0)).getText().toString());
        assertEquals("Caposquadra", ((TextView) categories.getChildAt(1)).getText().toString());
        // Position 1 is the operator whose password is pw1; clicking asks for it in a dialog.
        users.performItemClick(users, 1, 1);
        AlertDialog password = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.textPassword)).setText("sbagliata");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Codice operatore e/o password errati", ShadowToast.getTextOfLatestToast());
        users.performItemClick(users, 1, 1);
        password = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.textPassword)).setText("PW1"); // the letter case counts
        // Reset so the identical error text seen next can only come from this attempt.
        ShadowToast.reset();
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Codice operatore e/o password errati", ShadowToast.getTextOfLatestToast());
        users.performItemClick(users, 1, 1);
        password = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.textPassword)).setText("pw1");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The static manager and the host agree on the logged-in user.
        assertEquals("mrossi", LoginUserManager.getCurrentUser().Name);
        assertEquals("mrossi", host.getCurrentUser().Name);

        openLogin(host).getView().findViewById(R.id.buttonMezzo).performClick();
        ListView vehicles = select(host).getView().findViewById(R.id.listView);
        // The seed holds one vehicle, so the list has one row.
        assertEquals(1, vehicles.getAdapter().getCount());
        vehicles.performItemClick(vehicles, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AB123CD", LoginUserManager.getCurrentMezzo().getTarga());
        assertNull(host.getSupportFragmentManager().findFragmentByTag("login")); // login done

        // A new host restores both the operator and the vehicle from the saved login, within the
        // timeout.
        ExampleDrawerActivity again = ExampleHost.start(server, "LOGIN_MODE", "11", "LOGIN_TIMEOUT", "1");
        assertEquals("mrossi", again.getCurrentUser().Name);
        assertEquals("AB123CD", again.getCurrentMezzo().getTarga());

        // With an operator logged in, the button asks for confirmation, and confirming clears both
        // the operator and the vehicle.
        openLogin(host).getView().findViewById(R.id.buttonOperatore).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LoginUserManager.getCurrentUser());
        assertNull(LoginUserManager.getCurrentMezzo());
    }

    /** Mode 20: operator by a read code, vehicle skipped; a login older than LOGIN_TIMEOUT is not restored. */
    @Test
    public void operatorByReadCodeVehicleSkippedAndOldLoginDropped() throws Exception {
        // LOGIN_MEZZO_MODE 10 offers a skip button for the vehicle step.
        ExampleDrawerActivity host = ExampleHost.start(server, "LOGIN_MODE", "20", "LOGIN_MEZZO_MODE", "10", "LOGIN_TIMEOUT", "1");
        openLogin(host).getView().findViewById(R.id.buttonOperatore).performClick();
        ShadowToast.reset();
        select(host).Tenta_Login("MROSSI", "PW1"); // the name's case is free, the password's is not
        assertEquals("Codice operatore e/o password errati", ShadowToast.getTextOfLatestToast());
        // BADGE2 is the access code of user 2, so the read code logs that user in without a
        // password.
        select(host).processReadCode("BADGE2");
        assertEquals("lbianchi", LoginUserManager.getCurrentUser().Name);

        // Skipping closes the login screens with no vehicle set.
        openLogin(host).getView().findViewById(R.id.buttonSalta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("login"));
        assertNull(LoginUserManager.getCurrentMezzo());

        SharedPreferences data = host.getSharedPreferences(host.getString(it.ies.support.R.string.user_data), Context.MODE_PRIVATE);
        // The saved login is LastLoginInfo JSON under LOGIN_USER_INFO in the user_data
        // preferences.
        String stored = data.getString("LOGIN_USER_INFO", "");
        it.ies.support.models.LastLoginInfo old = new com.google.gson.Gson().fromJson(stored, it.ies.support.models.LastLoginInfo.class);
        // Backdating by 2 * 3600 * 1000 = 7,200,000 ms puts the login past LOGIN_TIMEOUT.
        old.lastLogin = new Date(System.currentTimeMillis() - 2 * 3600 * 1000L);
        data.edit().putString("LOGIN_USER_INFO", new com.google.gson.Gson().toJson(old)).commit();
        // A host started after the backdating finds the login too old and has no current user.
        assertNull(ExampleHost.start(server, "LOGIN_MODE", "20", "LOGIN_MEZZO_MODE", "10", "LOGIN_TIMEOUT", "1").getCurrentUser());
    }
}
