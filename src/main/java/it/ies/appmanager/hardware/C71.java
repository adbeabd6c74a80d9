/*
 * Drives a C71 handheld's UHF reader and one of three barcode back ends, chosen from the
 * "BARCODE_LIB" preference. "C71_A11" uses BarcodeDecoder with an asynchronous callback. "C71", or
 * "AUTO" on a C71_1, uses Barcode2D, which returns the scan directly. Any other value uses
 * Barcode2DWithSoft, which reports through onScanComplete. initDevice stores the listeners,
 * prepares the objects and then calls closeAll, so every read or write re-inits mReader and calls
 * closeAll once it has a result. The closeContinues flag is shared between callers and the
 * background inventory loop and stops continuous reads.
 */
package it.ies.appmanager.hardware;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeFactory;
import com.rscja.deviceapi.Barcode2D;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import it.ies.appmanager.R;
import it.ies.support.common.Common;

import timber.log.Timber;

public class C71 implements UHFReader, BarcodeReader, HardwareDevice, Barcode2DWithSoft.ScanCallback {
    private final Context ctx;
    private static final String TAG = "C71_DRIVER";
    private BarcodeReader.OnNewBarcodeResponse barcodeListener;
    private UHFReader.OnNewUHFResponse UHFListener;
    /**
     * Singleton that closeAll frees, so every read and write calls init again first.
     */
    private RFIDWithUHFUART mReader;
    private SharedPreferences sharedPref;


    public C71(Context ctx) {
        this.ctx = ctx;
        sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
    }

    public static boolean isActive() {
        return Common.Is_C71();
    }

    /**
     * Because of the short-circuit, setPower is tried only when init fails. The reader is freed
     * after a successful probe, and a ConfigurationException yields false.
     */
    public static boolean hasUHF() {
        boolean result = true;
        try {
            RFIDWithUHFUART mReader = RFIDWithUHFUART.getInstance();
            result = mReader.init() || mReader.setPower(10);
            if (result) {
                mReader.free();
            }
        } catch (ConfigurationException e) {
            result = false;
        }
        return result;
    }

    @Override
    public int GetDefaultUHFPower() {
        // When unset this is 100, which readUHF treats as a percentage of full power.
        return sharedPref.getInt("UHF_MAX_POWER", 100);
    }

    @Override
    public int GetDefaultLFPower() {
        return sharedPref.getInt("LF_MAX_POWER", 100);
    }

    /**
     * Exceptions are only logged, but the listeners are assigned first, so they stay set even if
     * the hardware setup throws.
     */
    @Override
    public void initDevice(BarcodeReader.OnNewBarcodeResponse barcodeListener, UHFReader.OnNewUHFResponse UHFListener) {
        Timber.tag(TAG).d("INIT DEVICE");

         try {

            this.barcodeListener = barcodeListener;
            this.UHFListener = UHFListener;

            mReader = RFIDWithUHFUART.getInstance();
            if (!mReader.init()) {
                Timber.tag(TAG).d("INIT FALLITO");
            }

            sharedPref = ctx.getSharedPreferences(
                    ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);

            // Only the A11 decoder is prepared on that path; otherwise both legacy scanner
            // instances are fetched, so readBarcode can pick one at scan time.
            if (sharedPref.getString("BARCODE_LIB", "AUTO").equals("C71_A11")) {
                initBarCode();
            } else {
                barcode2D = Barcode2D.getInstance();
                barcode2DWithSoft = Barcode2DWithSoft.getInstance();
            }

            closeAll();

         }catch (Exception ex)
         {
             Timber.tag(TAG).d("ERRORE %s", ex.getMessage());
         }

    }

    /**
     * Runs only when the soft scanner reports power off.
     */
    private void setupBarcode() {
        Timber.tag(TAG).d("SETUP BARCODE");

        boolean bool = barcode2DWithSoft.open(ctx);
        Timber.tag(TAG).d("BARCODE OPEN %s", bool);

        barcode2DWithSoft.setParameter(324, 1);

        barcode2DWithSoft.setParameter(300, 0);
        barcode2DWithSoft.setParameter(361, 0);
        barcode2DWithSoft.setParameter(6, 1);
        barcode2DWithSoft.setParameter(22, 0);
        barcode2DWithSoft.setParameter(23, 55);
    }

    private void setupBarcodeNew() {
        Timber.tag(TAG).d("SETUP BARCODE");
        boolean bool = barcode2D.open(ctx);
        Timber.tag(TAG).d("BARCODE OPEN %s", bool);
    }

    /**
     * closeAll runs first, releasing UHF and every scanner, so each callback ends the session. A
     * length below 1 reports null; otherwise the first length bytes are decoded with the platform
     * default charset.
     */
    @Override
    public void onScanComplete(int i, int length, byte[] bytedata) {
        sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
        Timber.tag(TAG).d("READING BARCODE RECIVED");
        closeAll();

        if (length < 1) {
            Timber.tag(TAG).i("Scan fail");
            barcodeListener.onNewMessageReceived(null);
        } else {
            String result = new String(bytedata, 0, length);
            if (sharedPref.getBoolean("LETTORE_BARCODE_BEEP_ENABLED", true))
                SoundManager.PlaySound(ctx, SoundManager.SoundType.SUCCESS);
            barcodeListener.onNewMessageReceived(result);
        }
    }

    /**
     * Stays null until the A11 library is selected; it is created lazily by initBarCode.
     */
    BarcodeDecoder barcodeDecoder;

    private void OpenBarcode() {
        barcodeDecoder.open(ctx);
    }

    /**
     * Result code 1 is success and anything else reports null. The decoder is stopped and closed
     * after every result, which is why readBarcode reopens it before each scan.
     */
    private void initBarCode() {
        barcodeDecoder = BarcodeFactory.getInstance().getBarcodeDecoder();
        barcodeDecoder.setDecodeCallback(entity -> {
            if (entity.getResultCode() == 1) {

                if (sharedPref.getBoolean("LETTORE_BARCODE_BEEP_ENABLED", true))
                    SoundManager.PlaySound(ctx, SoundManager.SoundType.SUCCESS);

                barcodeListener.onNewMessageReceived(entity.getBarcodeData());

            } else

                barcodeListener.onNewMessageReceived(null);

            barcodeDecoder.stopScan();
            barcodeDecoder.close();
        });
    }

    @Override
    public void readBarcode() {

        // The preference is read again on every call, so a library change takes effect without
        // calling initDevice again.
        sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);

        String status = sharedPref.getString("BARCODE_LIB", "AUTO");

        if (status.equals("C71_A11")) {

            // Covers a switch to A11 after initDevice took the other path.
            if (barcodeDecoder == null)
                initBarCode();

            OpenBarcode();

            Timber.tag(TAG).d("READING BARCODE");

            try {
                barcodeDecoder.startScan();
            } catch (Exception ex) {
                Timber.tag(TAG).d("ERRORE RB NEW SCANNER %s", ex.getMessage());
            }

        } else {
            Timber.tag(TAG).d("FORCE STATUS %s", status);
            // Example: "AUTO" on a C71_1 and "C71" on any device both use Barcode2D, while "AUTO"
            // on other models uses the soft scanner.
            if ((Common.Is_C71_1() && status.equals("AUTO")) || status.equals("C71")) {
                try {
                    Timber.tag(TAG).d("NEW SCANNER");
                    // Null when initDevice took the A11 path or threw, and the read then does
                    // nothing.
                    if (barcode2D != null) {
                        Timber.tag(TAG).d("READING BARCODE START SCAN");

                        if (!barcode2D.isPowerOn()) {
                            Timber.tag(TAG).d("ACCENDO BARCODE");
                            setupBarcodeNew();
                        }

                        // Blocks the calling thread and hands the string, possibly null, straight
                        // to the listener.
                        String result = barcode2D.scan();
                        Timber.tag(TAG).d("Letto new scanner %s", result);
                        barcodeListener.onNewMessageReceived(result);
                    }
                } catch (Exception ex) {
                    Timber.tag(TAG).d("ERRORE RB NEW SCANNER%s", ex.getMessage());
                }
            } else {
                try {
                    if (barcode2DWithSoft != null) {
                        Timber.tag(TAG).d("READING BARCODE START SCAN");

                        if (!barcode2DWithSoft.isPowerOn()) {
                            Timber.tag(TAG).d("ACCENDO BARCODE");
                            setupBarcode();
                        }

                        barcode2DWithSoft.setParameter(586, 2);
                        // The result comes back later through onScanComplete.
                        barcode2DWithSoft.scan();
                        barcode2DWithSoft.setScanCallback(this);
                    }
                } catch (Exception ex) {
                    Timber.tag(TAG).d("ERRORE RB %s", ex.getMessage());
                }
            }
        }

    }

    /**
     * Reports code 2, alongside the 1 (success) and 0 (failure) sent by the write methods.
     */
    public void Failed() {
        UHFListener.onNewWriteReceived(2);
    }

    /**
     * Runs on the caller's thread. When epc is given, the write uses the filtered call; otherwise
     * it uses the unfiltered one. The listener gets 1 or 0, and the reader is then freed.
     */
    public void writeUHF(String data, String actual, String epc) {

        mReader.init();
        boolean result = false;
        Timber.tag(TAG).d("WRITE UHF " + data + " " + actual);

        if (epc != null && !epc.isEmpty())
            // Write filtered on the current EPC
            result = mReader.writeData(
                    actual, 1,
                    32,
                    96,
                    epc,
                    1,
                    2,
                    8,
                    data
            );

        else
            result = mReader.writeData(
                    actual,
                    1,
                    2,
                    8,
                    data);



        Timber.tag(TAG).d("WRITE UHF result %s", result);
        UHFListener.onNewWriteReceived(result ? 1 : 0);
        closeAll();
    }

    /**
     * new_size is sent as its decimal string, for example 6 becomes "6". The result is reported as
     * 1 or 0, the same way as in writeUHF.
     */
    public void Convert_EPCSize(String EPC, int new_size) {
        mReader.init();

        // Writes the new size value into word 1 of the EPC bank
        boolean result = mReader.writeData(EPC, 1,
                  1, 1, String.valueOf(new_size));

        Timber.tag(TAG).d("WRITE UHF result %s", result);
        UHFListener.onNewWriteReceived(result ? 1 : 0);
        closeAll();
    }

    /**
     * Polled by the inventory loop and set by closeAll and closeContinues.
     */
    private boolean closeContinues = false;

    /**
     * power is a percentage from 0 to 100, or -1 for the stored default.
     */
    public void readUHF(boolean continues, int power, boolean uiRead) {
        // Cleared first, so an earlier stop request does not end this read at once.
        closeContinues = false;
        boolean result = true;
        result = mReader.init();
        sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);

        Timber.tag(TAG).d("MREADER RESULT %s", result);

        if (power == -1)
            power = GetDefaultUHFPower();

        Timber.tag(TAG).d("READING UHF WITH POWER %s", power);

        // Scales the percentage to a value from 10 to 30. Example: 100 gives 30, 50 gives 15, and
        // 20 gives 6.0, which is raised to 10. With -1 and no stored value the default is 100, so
        // power becomes 30.
        float newPowerPercentage = (float) ((power * 30.0) / 100);
        Timber.tag(TAG).d("UHF POWER %s", newPowerPercentage);

        if (newPowerPercentage < 10)
            newPowerPercentage = 10;

        Timber.tag(TAG).d("UHF POWER %s", newPowerPercentage);

        result = mReader.setPower(Math.round(newPowerPercentage));
        Timber.tag(TAG).d("MREADER POWER RESULT %s", result);

        // On failure only a toast is shown, and the listener is never called.
        if (!mReader.startInventoryTag((byte) 0, (byte) 0, 0)) {
            Timber.tag(TAG).d("UHF NOT READY");
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                    ctx,
                    "Lettore UHF non disponibile - Riavviare l'applicativo",
                    Toast.LENGTH_LONG).show());
            return;
        }

        boolean finalContinues = continues;
        boolean finalUiRead = uiRead;
        AsyncTask.execute(() -> {
            long search_started = System.currentTimeMillis();

            // Single mode returns after the first tag or gives up after 10 s. Continuous mode
            // sleeps 200 ms between polls, has no timeout and runs until closeContinues is set.
            while (true) {
                UHFTAGInfo tag = mReader.readTagFromBuffer();

                if (tag != null) {

                    String EPCData = tag.getEPC();
                    // The RSSI text may use a decimal comma, for example "-55,3" becomes -55.3.
                    Double RSSI = Double.parseDouble(tag.getRssi().replace(",", "."));
                    Timber.tag(TAG).d("TAG LETTO " + EPCData + " " + RSSI);

                    // Reads started from the UI skip the beep.
                    if (!finalUiRead) {
                        if (sharedPref.getBoolean("LETTORE_UHF_BEEP_ENABLED", true))
                            SoundManager.PlaySound(ctx, SoundManager.SoundType.SUCCESS);
                    }

                    this.UHFListener.onNewMessageReceived(EPCData, RSSI, finalContinues);

                    if (!finalContinues) {
                        closeAll();
                        return;
                    }

                }

                if ((System.currentTimeMillis() - search_started > (10000)) && !finalContinues) {
                    closeAll();
                    Timber.tag(TAG).d("UHF TIMEOUT");
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                            ctx,
                            "Nessun tag UHF letto",
                            Toast.LENGTH_LONG).show());
                    break;
                }

                if (finalContinues) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {

                    }
                }

                // Checked after the sleep, so a stop takes effect within about one 200 ms cycle.
                if (finalContinues && closeContinues) {
                    closeAll();
                    break;
                }
            }

        });

    }

    /**
     * Both stay null when the A11 path was chosen.
     */
    Barcode2DWithSoft barcode2DWithSoft = null;
    Barcode2D barcode2D = null;

    /**
     * Sets the flag so that a running continuous loop exits, frees the reader, and stops and
     * closes every scanner object that exists, whether or not it was opened.
     */
    public void closeAll() {

        closeContinues = true;

        if (mReader != null)
            mReader.free();

        if (barcodeDecoder != null) {
            barcodeDecoder.stopScan();
            barcodeDecoder.close();
        }

        if (barcode2DWithSoft != null) {
            barcode2DWithSoft.stopScan();
            barcode2DWithSoft.close();
        }

        if (barcode2D != null) {
            barcode2D.stopScan();
            barcode2D.close();
        }

        closeContinues = true;
        Timber.tag(TAG).d("CLOSE PERIFERICHE");
    }

    /**
     * Only sets the flag; the loop then calls closeAll itself.
     */
    public void closeContinues() {
        Timber.tag(TAG).d("CLOSE CONTINUES PERIFERICHE");
        closeContinues = true;
    }
}
