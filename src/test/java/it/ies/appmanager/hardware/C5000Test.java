package it.ies.appmanager.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.android.hdhe.uhf.reader.UhfReader;
import com.android.hdhe.uhf.readerInterface.TagModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import cn.pda.serialport.SerialPort;

@RunWith(RobolectricTestRunner.class)
public class C5000Test {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final DriverListener listener = new DriverListener();
    private C5000 c5000;

    @Before
    public void setUp() {
        UhfReader.TAGS.clear();
        c5000 = new C5000(ctx);
        c5000.initDevice(listener, listener);
    }

    @After
    public void tearDown() {
        SerialPort.cardInField = null;
        c5000.closeContinues();
    }

    @Test
    public void barcodeFromScanServiceComesBack() throws Exception {
        c5000.readBarcode();
        ctx.sendBroadcast(new Intent("android.rfid.INPUT").putExtra("data", "8001234567890"));
        assertEquals("BARCODE 8001234567890", listener.next());
    }

    @Test
    public void uhfTagReadOnce() throws Exception {
        UhfReader.TAGS.add(new TagModel(new byte[]{(byte) 0xE2, 0x00, 0x12, (byte) 0xAB}, -60));
        c5000.readUHF(false);
        assertEquals("UHF E20012AB -60.0 false", listener.next());
    }

    @Test
    public void lfCardInFieldIsRead() throws Exception {
        SerialPort.cardInField = "\u00020A1B2C3D4E5F\r\n\u0003".getBytes(StandardCharsets.US_ASCII);
        c5000.readLF();
        assertEquals("LF 0A1B2C3D4E", listener.next());
    }

    @Test
    public void continuousReadStopsAndRunsAgainAfterClose() throws Exception {
        c5000.readUHF(true);
        UhfReader.TAGS.add(new TagModel(new byte[]{0x01}, -50));
        assertEquals("UHF 01 -50.0 true", listener.next());
        c5000.closeContinues();
        Thread.sleep(600);
        UhfReader.TAGS.add(new TagModel(new byte[]{0x02}, -50));
        Thread.sleep(300);
        assertNull(listener.results.poll());

        UhfReader.TAGS.clear();
        c5000.readUHF(true);
        Thread.sleep(500);
        UhfReader.TAGS.add(new TagModel(new byte[]{0x03}, -50));
        assertEquals("UHF 03 -50.0 true", listener.next());
    }
}
