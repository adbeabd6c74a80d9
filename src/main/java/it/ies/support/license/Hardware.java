/*
 * Fills two TextViews, when the activity is created, with InfoUtils' device description and device
 * ID.
 */
package it.ies.support.license;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import it.ies.support.R;
import it.ies.support.utils.InfoUtils;

/**
 * Shows the device identifiers the licence is bound to.
 */
public class Hardware extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_hardware);
        ((TextView) findViewById(R.id.hardwareDescription)).setText(InfoUtils.getDescription());
        ((TextView) findViewById(R.id.hardwareDeviceId)).setText(InfoUtils.getDeviceID(this));
    }
}
