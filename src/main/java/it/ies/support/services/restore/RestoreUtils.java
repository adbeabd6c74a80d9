/*
 * Bundles a context, a user name, a password and a licence into one object. All four fields are
 * private and final and the class declares no accessors, so they are set once, in the constructor.
 */
package it.ies.support.services.restore;

import android.content.Context;

import it.ies.support.license.JsonLicenseResponse;

/**
 * Holds what a data-restore service works with: its context, the user's credentials and the licence.
 */
public class RestoreUtils {

    private final Context context;
    private final String user;
    private final String password;
    private final JsonLicenseResponse license;

    public RestoreUtils(Context context, String user, String password, JsonLicenseResponse license) {
        this.context = context;
        this.user = user;
        this.password = password;
        this.license = license;
    }
}
