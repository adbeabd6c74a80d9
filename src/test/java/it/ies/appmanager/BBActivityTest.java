package it.ies.appmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import it.ies.mdbdroid.customizations.Classes.Classes;
import it.ies.mdbdroid.customizations.Classes.Common;

@RunWith(RobolectricTestRunner.class)
public class BBActivityTest {

    @Test
    public void diagnosticsShowTheBlackboxStatus() {
        Schermi.prefs().edit().putBoolean("GPS_ESTERNO_MOCK_LOCATION", true).commit();
        Classes.Stato_Device status = new Classes.Stato_Device();
        status.POSITION_VALIDITY = "A";
        status.PDOP = "1.5";
        status.GSM_Registration = "1";
        status.GSM_Strength = "20";
        status.provider = "I TIM";
        status.input = "1";
        status.output = "0";
        status.PIN02 = 1;
        Common.Device.status = status;

        PerifericheActivity periferiche = Robolectric.buildActivity(PerifericheActivity.class).setup().get();
        periferiche.findViewById(R.id.moreBBox).performClick();
        BBActivity bb = Schermi.next(periferiche, BBActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("GPS / PDOP 1.5", ((TextView) bb.findViewById(R.id.GPS_MainText)).getText().toString());
        assertEquals("GSM / Provider I TIM", ((TextView) bb.findViewById(R.id.GSM_MainText)).getText().toString());

        ((TabLayout) bb.findViewById(R.id.tabsDiagnostica)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Color.WHITE, ((TextView) bb.findViewById(R.id.txt_02)).getCurrentTextColor());
        List<String> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
        assertTrue(sent.indexOf("START_DIAGNOSTICA") < sent.indexOf("STOP_DIAGNOSTICA"));
        assertTrue(sent.contains("START_DIAGNOSTICA"));
    }
}
