/*
 * Robolectric helpers for the tests. installa registers a fake app with a label, a version, a blue
 * icon and a launcher activity in the shadow PackageManager. servizio routes binds to
 * IesCommunicatorService. nuoveCartelle empties FileProvider's path cache. finche pumps the main
 * looper until a condition holds. Tests call these before driving the screens, so package queries,
 * service binding and file sharing behave as they would on a device.
 */
package it.ies.appmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import it.ies.appmanager.services.IesCommunicatorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Other apps on the test device: installed with a version and a launcher activity. */
public class AppInstallate {

    public static void installa(String pkg, String label, String version) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Installing the PackageInfo alone does not make the app launchable. The activity and its
        // MAIN/LAUNCHER filter below are what let launcher queries find it.
        shadowOf(pm).installPackage(info);
        shadowOf(pm).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        // The activity name is the package plus .Main, so installing com.x gives com.x.Main.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /** The app's own IesCommunicatorService answers the screens that bind it through IesMessengerManager. */
    public static void servizio() {
        // The service is created and bound once here, and that single binder is returned for every
        // bind to this component during the test.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("it.ies.appmanager", IesCommunicatorService.class.getName()),
                Robolectric.setupService(IesCommunicatorService.class).onBind(new Intent()));
    }

    /** FileProvider keeps its roots per authority for the whole process, but each test has new folders. */
    public static void nuoveCartelle() throws Exception {
        // sCache is FileProvider's private static map. Emptying it makes the next lookup read the
        // roots again for the current test's folders.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Runs the main looper until the condition holds (background work posts its results), at most ~10 s. */
    public static void finche(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 20 ms sleep plus an idle give about 10 s. The loop ends silently on
        // timeout, leaving the test's own assertion to report the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // idle runs the tasks posted to the main looper, which is where background work
            // delivers its results.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
