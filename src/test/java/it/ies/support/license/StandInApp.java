/*
 * Lets tests point the app's json_licensing_endpoint resource at a licence server started on
 * demand. startStandIn makes the server's client SSL context the JVM-wide HttpsURLConnection
 * default, starts the server on a free port and stores its endpoint in a static field.
 * getResources returns a Resources wrapper that answers that string id from the field. Tests must
 * call startStandIn before any code reads the endpoint.
 */
package it.ies.support.license;

import android.app.Application;
import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import it.ies.stubs.licence.LicenceServerStandIn;
import it.ies.support.R;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test application (@Config(application = StandInApp.class)) whose json_licensing_endpoint points
 * at a licence server stand-in started on a free port; the test JVM trusts the stand-in's certificate.
 */
public class StandInApp extends Application {

    /**
     * Static, so the value set by startStandIn reaches the Resources wrapper of whichever
     * Application instance Robolectric created. It is null until startStandIn runs.
     */
    private static String endpoint;
    private Resources resources;

    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources base = super.getResources();
            // Built once and cached. Only getString(int) is redirected; every other way of reading
            // the same id falls through to the packaged value.
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.json_licensing_endpoint ? endpoint : super.getString(id);
                }
            };
        }
        return resources;
    }

    public static LicenceServerStandIn startStandIn() throws IOException {
        // Set before any connection is opened, because it applies to every HttpsURLConnection
        // created afterwards in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(LicenceServerStandIn.clientContext().getSocketFactory());
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. The server is given the same service username,
        // password and package name that the app reads.
        LicenceServerStandIn standIn = new LicenceServerStandIn(0, app.getString(R.string.json_licensing_username),
                app.getString(R.string.json_licensing_password), app.getPackageName()).start();
        endpoint = standIn.getEndpoint();
        return standIn;
    }
}
