/*
 * Base activity that applies the screen orientation from the license held by LicenseApplication
 * during onCreate. If no license is stored, the orientation is left untouched. The cast fails
 * unless the application class is LicenseApplication.
 */
package it.ies.support.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.Utils;

public class AppCompactScreenOrientation extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkScreenOrientation();
    }

    protected void checkScreenOrientation()
    {
        JsonLicenseResponse mlic = ((LicenseApplication)this.getApplication()).getCurrentLicense();
        if(mlic != null)
            Utils.SetScreenOrientation(this,mlic);
    }
}
