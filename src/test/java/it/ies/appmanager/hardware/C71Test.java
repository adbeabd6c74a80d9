/*
 * Exercises C71 through DriverListener. A helper commits BARCODE_LIB to the user_data preferences
 * and then builds and initialises a C71. The tests queue codes or tags in the static lists of the
 * device library classes and compare the line the listener receives.
 */
package it.ies.appmanager.hardware;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.Barcode2D;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.ies.appmanager.R;

@RunWith(RobolectricTestRunner.class)
public class C71Test {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final DriverListener listener = new DriverListener();

    private C71 c71(String barcodeLib) {
        // Committed synchronously before the C71 is created and initialised, so each instance sees
        // the value set for it.
        ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE)
                .edit().putString("BARCODE_LIB", barcodeLib).commit();
        C71 c71 = new C71(ctx);
        c71.initDevice(listener, listener);
        return c71;
    }

    @Test
    public void barcodeComesFromTheEngineChosenByBarcodeLib() throws Exception {
        // Each engine's list holds a different code, so the line received tells which engine
        // answered: AUTO is expected to give SOFT-1, C71 to give 2D-2, and C71_A11 to give A11-3.
        Barcode2DWithSoft.CODES.add("SOFT-1");
        Barcode2D.CODES.add("2D-2");
        BarcodeDecoder.CODES.add("A11-3");

        c71("AUTO").readBarcode();
        assertEquals("BARCODE SOFT-1", listener.next());
        c71("C71").readBarcode();
        assertEquals("BARCODE 2D-2", listener.next());
        c71("C71_A11").readBarcode();
        assertEquals("BARCODE A11-3", listener.next());
    }

    @Test
    public void uhfTagReadThenWritten() throws Exception {
        // The RSSI is given with a comma, "-55,3", and is expected back as the number -55.3.
        RFIDWithUHFUART.TAGS.add(new UHFTAGInfo("E200AB", "-55,3"));
        C71 c71 = c71("AUTO");

        c71.readUHF(false, -1, false);
        assertEquals("UHF E200AB -55.3 false", listener.next());
        Thread.sleep(200); // the read thread frees the module after the callback
        c71.writeUHF("1234", "00000000", "E200AB");
        assertEquals("WRITE 1", listener.next());
    }
}
