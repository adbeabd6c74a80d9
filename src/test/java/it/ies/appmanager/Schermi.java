/*
 * Helpers for the screen tests. licenza parses a JSON string into a JsonLicenseResponse with Gson,
 * and prefs opens the user_data preferences the screens write. next turns the intent an activity
 * has just started into a running activity, and idle drains the main looper while background
 * threads finish.
 */
package it.ies.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

import it.ies.support.license.JsonLicenseResponse;

/** What the screen tests share: a valid licence, the settings and starting the next screen. */
class Schermi {

    /** A licence the server accepted, valid for a year, with General and the given modules. */
    static JsonLicenseResponse licenza(String... moduli) {
        // General is always present, so licenza("Tasti Rapidi") yields modules
        // {"General":true,"Tasti Rapidi":true} and licenza() yields only General.
        StringBuilder modules = new StringBuilder("\"General\":true");
        for (String modulo : moduli)
            modules.append(",\"").append(modulo).append("\":true");
        // LocalDate.toString gives the ISO yyyy-MM-dd form, and the date is one year after today,
        // so the licence is in force whenever the test runs.
        return new Gson().fromJson(String.format("{\"messaggio\":\"OK\",\"expirationDate\":\"%s\",\"modules\":{%s}}",
                LocalDate.now().plusYears(1), modules), JsonLicenseResponse.class);
    }

    static SharedPreferences prefs() {
        Context ctx = RuntimeEnvironment.getApplication();
        return ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE);
    }

    /** Starts the activity the given one has just started, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or another class was started. The same intent is passed
        // on, so the new activity gets its extras.
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + intent + " instead of " + expected.getSimpleName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs the main looper until the screens' worker threads have posted their UI work. */
    static void idle() throws InterruptedException {
        // Ten rounds with a 20 ms sleep give threads about 200 ms to post. The final idle runs
        // whatever they posted during the last sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
