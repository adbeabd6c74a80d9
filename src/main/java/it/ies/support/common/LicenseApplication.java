/*
 * Process-wide holder for the current license, written through setCurrentLicense and read by
 * activities. It is null until set and lasts only as long as the process.
 */
package it.ies.support.common;

import android.app.Application;

import it.ies.support.license.JsonLicenseResponse;

public class LicenseApplication extends Application {

    private JsonLicenseResponse currentLicense;

    public JsonLicenseResponse getCurrentLicense()
    {
        return currentLicense;
    }

    public void setCurrentLicense(JsonLicenseResponse lic)
    {
        currentLicense = lic;
    }
}
