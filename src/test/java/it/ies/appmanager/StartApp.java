/*
 * Run through main, so Robolectric prepares the Android environment for a JUnit run of this class.
 * start() points HTTPS at the licence server's client context, sets up the device and builds the
 * launcher activity. show() prints each screen and follows the first own-package activity it
 * starts, recursing until none is started. If the next screen is IesAuthActivity, credentials are
 * typed and sign-in is tapped, and the looper is advanced until a toast appears.
 */
package it.ies.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.ies.stubs.licence.LicenceServerStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the app as Android would, under Robolectric: the application from the manifest, the
 * launcher IesSettingActivity created, started and resumed, the looper run; the licence server
 * stand-in runs in this JVM on the endpoint's port (8443), trusted by it. Prints what a person
 * sees (title, rows, dialogs, toasts, the next activity started) and follows the first start to
 * the login form, where a user's credentials are refused by the stand-in. Writes
 * target/screenshots/*.png where Robolectric's native graphics runtime exists. Not a *Test class,
 * so `mvn test` skips it. Run:
 *
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=it.ies.appmanager.StartApp -Dexec.classpathScope=test
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SistemaAccount.class, qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    public static void main(String[] args) {
        // Properties given on the command line win; only unset ones get these defaults, and native
        // graphics is chosen only when nativeRuntime finds a library.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("robolectric.graphicsMode") == null && nativeRuntime())
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        // Robolectric's main thread is not a daemon: without exit, exec:java would wait forever
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's native graphics runtime for this machine (none for Linux on Arm). */
    private static boolean nativeRuntime() {
        // Maps JVM names onto the resource layout: amd64 becomes x86_64, and aarch64 stays aarch64
        // on macOS but becomes arm64 elsewhere. For example, Linux on amd64 looks under
        // native/linux/x86_64/.
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").replace("amd64", "x86_64").replace("aarch64", os.contains("mac") ? "aarch64" : "arm64");
        String dir = os.contains("linux") ? "linux" : os.contains("mac") ? "mac" : "windows";
        ClassLoader cl = StartApp.class.getClassLoader();
        // Any of the three library file names counts, so the check does not depend on which name
        // each platform uses.
        return cl.getResource("native/" + dir + "/" + arch + "/librobolectric-nativeruntime.so") != null
                || cl.getResource("native/" + dir + "/" + arch + "/librobolectric-nativeruntime.dylib") != null
                || cl.getResource("native/" + dir + "/" + arch + "/robolectric-nativeruntime.dll") != null;
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before any connection opens, so the app's HttpsURLConnection traffic uses this
        // socket factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(LicenceServerStandIn.clientContext().getSocketFactory());
        // The server gets the licensing user name, password and package name from the app's
        // resources. The finally block stops it even when the run fails.
        LicenceServerStandIn standIn = new LicenceServerStandIn(8443, app.getString(R.string.json_licensing_username),
                app.getString(R.string.json_licensing_password), app.getPackageName()).start();
        try {
            // the device: an id, the app already out of battery optimisation
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
            System.out.println("Application: " + app.getClass().getName() + ", licence server stand-in on " + standIn.getEndpoint());

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // visible() attaches the window, so views are laid out with real sizes for printing
            // and for the screenshot.
            Activity setting = Robolectric.buildActivity(IesSettingActivity.class, launch).setup().visible().get();
            Activity login = show(setting);
            // show returns null, or some other activity, when the first screen does not open the
            // login form; only IesAuthActivity gets the typed credentials.
            if (login instanceof IesAuthActivity) {
                System.out.println("\nThe user types user \"mario\" and password \"segreta\" and taps " + ((TextView) login.findViewById(R.id.sign_in_button)).getText());
                ((EditText) login.findViewById(R.id.email)).setText("mario");
                ((EditText) login.findViewById(R.id.password)).setText("segreta");
                login.findViewById(R.id.sign_in_button).performClick();
                // Up to 100 rounds, each sleeping 50 ms and moving looper time on 100 ms, stopping
                // at the first toast. The sleep gives other threads real time, while delayed
                // main-thread work needs looper time.
                for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                // Prints the login screen with the toast it showed, and follows anything it
                // started.
                show(login);
            }
        } finally {
            standIn.stop();
        }
    }

    /** Runs the looper, prints the screen and what it opened; returns the next activity, started. */
    private static Activity show(Activity activity) throws Exception {
        // Ten idle rounds 20 ms apart give background threads about 200 ms to post UI work before
        // the screen is printed.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("\n== " + activity.getClass().getSimpleName() + ": \"" + activity.getTitle() + "\"");
        dump(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        // Only the latest dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  Dialog:");
            dump(dialog.getWindow().getDecorView(), "    ");
        }
        if (ShadowToast.shownToastCount() > 0)
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        // Reset after printing, so each toast is reported with the screen it appeared on and the
        // login loop's count starts at zero.
        ShadowToast.reset();
        screenshot(activity);
        Intent own = null;
        // Drains every intent this activity started and prints each. Permission requests are
        // recognised by their names extra and described instead of printed raw.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            String[] asked = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            System.out.println("  Started: " + (asked != null ? "the system's permission request " + String.join(", ", asked) : next));
            // Only the first intent with an explicit component in the app's own package is
            // followed; the others are only printed.
            if (own == null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName()))
                own = next;
        }
        if (own == null) return null;
        // The class is loaded by name from the intent's component, built with that intent, resumed
        // and made visible. The call returns the activity started directly from this one, while
        // deeper ones are only shown.
        Activity started = Robolectric.buildActivity(Class.forName(own.getComponent().getClassName()).asSubclass(Activity.class), own).setup().visible().get();
        show(started);
        return started;
    }

    private static void dump(View v, String indent) {
        // A hidden view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // Uses the text in quotes, else the hint in brackets, else nothing. For example, an
            // empty field with hint Password prints EditText [Password], and a disabled view gets
            // (disabled) appended.
            String text = t.getText().length() > 0 ? "\"" + t.getText() + "\"" : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!text.isEmpty() && !t.getText().toString().matches("[\\uE000-\\uF8FF]+")) // not an icon glyph
                System.out.println(indent + v.getClass().getSimpleName() + " " + text + (v.isEnabled() ? "" : " (disabled)"));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children keep the same indent, so the dump is flat; only a dialog's views get the
            // deeper indent passed from show.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent);
        }
    }

    /**
     * Numbers the screenshot files in order across the recursive show calls of one run.
     */
    private static int shots;

    private static void screenshot(Activity activity) throws Exception {
        // Outside native graphics mode no PNG is written.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        View root = activity.getWindow().getDecorView();
        // Needs a decor view laid out with a non-zero size, which visible() provides. The first
        // screen is written as target/screenshots/1-IesSettingActivity.png.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  Screenshot: " + png.getPath());
    }
}
