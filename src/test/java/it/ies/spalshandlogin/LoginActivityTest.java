/*
 * Drives LoginActivity under Robolectric against the licence server that StandInApp.startStandIn
 * starts before each test and tearDown stops after it. setUp makes the app-manager service
 * unbindable and fixes ANDROID_ID. It then launches the activity with a theme extra and swaps in a
 * Checker built on the test application, so the licence check reaches that server. Each test fills
 * the form through submit, which pumps the main looper until a toast appears. It then inspects the
 * requests the server recorded, the views and the shared preferences.
 */
package it.ies.spalshandlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import it.ies.stubs.licence.LicenceServerStandIn;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.license.Checker;
import it.ies.support.license.StandInApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class LoginActivityTest {

    private LicenceServerStandIn standIn;
    /**
     * The activity and the test use this same application, so preferences written or read through
     * it are the ones LoginActivity sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        standIn = StandInApp.startStandIn();
        // no app-manager service on this machine: the bind finds nothing, as on a device without it
        shadowOf(app).declareComponentUnbindable(new ComponentName("it.ies.appmanager", "it.ies.appmanager.services.IesCommunicatorService"));
        // Written before the activity is built, so any device identifier the activity reads during
        // setup is this fixed string.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        Intent intent = new Intent(app, LoginActivity.class)
                .putExtra("IES_THEME", new Gson().toJson(new IesThemeInfo(android.R.style.Theme_Material_Dialog, -1, -1, -1, "")));
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // the activity's own Checker reads the endpoint from the activity: use one of the test app's
        login.myLicenseChecker = new Checker(app);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * Types both fields and clicks sign-in, then waits at most 100 rounds, about 5 s of real sleep
     * and 10 s of looper time, for any toast. A test that ends without a toast, like the
     * empty-user case, runs the whole loop and gets no failure from it.
     */
    private void submit(String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.email)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        // The real sleep lets the licence call answer off the main thread; idling the main looper
        // afterwards runs whatever that answer posted back.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void emptyUserIsRefusedWithItsMessage() throws Exception {
        // The form check must stop an empty user before anything is sent: the error text sits on
        // the email field and the server records no request.
        submit("", "segreta");

        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError().toString());
        assertEquals(0, standIn.getRequests().size());
    }

    @Test
    public void filledFormGoesToTheServerAndItsRefusalIsShown() throws Exception {
        submit("mario", "segreta");

        // The typed user reaches the server in the request body under "user". The server's refusal
        // comes back as the toast, the form stays visible, and IES_LICENZA is stored as the empty
        // string rather than left absent.
        assertEquals("mario", standIn.getRequests().get(0).body.get("user"));
        assertEquals("Utente e/o password errati", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());
        assertEquals("", app.getSharedPreferences(app.getString(R.string.user_data), 0).getString("IES_LICENZA", null));
    }

    @Test
    public void storedLicenceIsProcessedOfflineAndFoundExpired() throws Exception {
        app.getSharedPreferences(app.getString(R.string.user_data), 0).edit().putString("IES_LICENZA",
                "{\"messaggio\":\"Licenza scaduta\",\"expirationDate\":\"2000-01-01\",\"modules\":{\"Generale\":true}}").commit();
        // With the server down the online check yields nothing, so the activity has to judge the
        // licence JSON stored under IES_LICENZA itself. Its messaggio then shows both as the toast
        // and inside tv_messaggio, and login_error becomes visible.
        standIn.stop(); // no server: the check gives nothing

        submit("mario", "segreta");

        assertEquals("Licenza scaduta", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_error).getVisibility());
        assertTrue(((TextView) login.findViewById(R.id.tv_messaggio)).getText().toString().contains("Licenza scaduta"));
    }
}
