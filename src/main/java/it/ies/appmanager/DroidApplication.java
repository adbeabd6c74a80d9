/*
 * Keeps process-wide state in memory: named boolean flags, and the release catalogue last stored.
 * Both are lost when the process ends, and nothing here writes them to storage.
 */
package it.ies.appmanager;

import java.util.HashMap;

import it.ies.appmanager.api.Releases;
import it.ies.support.common.LicenseApplication;

/**
 * The app: the current licence (LicenseApplication) and the "intra info" flags that the screens
 * hand to the services in this process (e.g. LETTORE_SWITCH_ENABLED), kept in memory only.
 */
public class DroidApplication extends LicenseApplication {

    private final HashMap<String, Boolean> intraInfo = new HashMap<>();

    public void setIntraInfo(String key, boolean value) {
        intraInfo.put(key, value);
    }

    public boolean getIntraInfo(String key) {
        Boolean value = intraInfo.get(key);
        // A key that was never set reads as false.
        return value != null && value;
    }

    // the release catalogue last read by GestioneApp, listed by UpdateApp
    private Releases currentReleases;

    public void setCurrentReleases(Releases releases) {
        currentReleases = releases;
    }

    public Releases getCurrentReleases() {
        return currentReleases;
    }
}
