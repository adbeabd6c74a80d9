/*
 * Checks that the Hardware activity shows the device description from InfoUtils and the device
 * identifier taken from the secure ANDROID_ID setting.
 */
package it.ies.support.license;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.ies.support.R;
import it.ies.support.utils.InfoUtils;

@RunWith(RobolectricTestRunner.class)
public class HardwareTest {

    @Test
    public void showsTheIdentifiersTheLicenceIsBoundTo() {
        // The setting is written first, so the value is already in place when the activity fills
        // its text views during setup.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4");
        Hardware activity = Robolectric.buildActivity(Hardware.class).setup().get();
        assertEquals(InfoUtils.getDescription(),
                ((TextView) activity.findViewById(R.id.hardwareDescription)).getText().toString());
        assertEquals("a1b2c3d4",
                ((TextView) activity.findViewById(R.id.hardwareDeviceId)).getText().toString());
    }
}
