/*
 * Drives a C6 handheld's UHF, LF and barcode readers and delivers each single result to the
 * listeners stored by initDevice. initDevice must run before any read, because every result path
 * dereferences those listeners. UHF reads poll the UhfReader singleton on a background thread for
 * up to 10 seconds. LF reads arrive through mHandler. Barcode reads send broadcasts to the scan
 * service and wait for a reply broadcast on a receiver that is registered for that one read.
 * closeAll releases UHF and LF after every result.
 */
package it.ies.appmanager.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.pda.serialport.Tools;

import com.android.hdhe.uhf.reader.UhfReader;
import com.android.hdhe.uhf.readerInterface.TagModel;

import it.ies.appmanager.R;
import it.ies.support.utils.InfoUtils;

import java.util.List;

public class C6 implements UHFReader, BarcodeReader, HardwareDevice {

    /**
     * Used for preferences, broadcasts, receiver registration and toasts.
     */
    private final Context ctx;
    private static final String TAG = "C6_DRIVER";
    private BarcodeReader.OnNewBarcodeResponse barcodeListener;
    private UHFReader.OnNewUHFResponse UHFListener;
    private SharedPreferences sharedPref;
    private UhfReader manager;
    private Lf125KManager lf125KManager;

    public C6(Context ctx) {
        this.ctx = ctx;
        sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
    }

    /**
     * Always 0, since readUHF sets a fixed output power in StartDevice instead of reading a
     * default.
     */
    @Override
    public int GetDefaultUHFPower() {
        return 0;
    }

    @Override
    public int GetDefaultLFPower() {
        return 0;
    }

    /**
     * Only stores the listeners; no hardware is opened until a read method runs.
     */
    @Override
    public void initDevice(BarcodeReader.OnNewBarcodeResponse barcodeListener, UHFReader.OnNewUHFResponse UHFListener) {
        this.barcodeListener = barcodeListener;
        this.UHFListener = UHFListener;
    }

    public static boolean isActive() {
        return InfoUtils.getDescription().equalsIgnoreCase("Handheld-Wireless C6");
    }

    /**
     * The UHF manager is closed but its reference is kept, because StartDevice fetches the
     * instance again on every read; the LF manager is nulled so the next readLF builds a new one.
     */
    public void closeAll() {

        if (manager != null) {
            Log.e("C6", "closeAll UHF");
            manager.close();
        }

        if (lf125KManager != null) {
            Log.e("C6", "closeAll LF");
            lf125KManager.close();
            lf125KManager = null;
        }

    }

    /**
     * initLF always returns true, so start always runs; the tag arrives later on mHandler.
     */
    public void readLF() {
        if (initLF()) {
            lf125KManager.start();
        }
    }

    private boolean initLF() {

        lf125KManager = new Lf125KManager();
        lf125KManager.open(mHandler);

        return true;
    }


    /**
     * Only messages whose what equals Lf125KManager.LF are handled, with the tag text under the
     * bundle key "data"; other codes are ignored.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Lf125KManager.LF) {
                String data = msg.getData().getString("data");
                Return_LF_Read(data);
            }
        }
    };

    private void Return_LF_Read(String message) {
        // Hardware is released before the listener runs, so one LF message ends the read.
        closeAll();
        this.UHFListener.onNewLfMessageRecevied(message);
    }

    /**
     * A null instance makes this return false, and readUHF then shows the "not available" toast
     * instead of polling.
     */
    private boolean StartDevice() {
        Log.e("C6", "StartDevice");

        manager = UhfReader.getInstance();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (manager == null) {
            Log.e("C6", "StartDevice gone wrong");
            return false;
        } else {
            // Fixed power and work-area values are applied on every start; GetDefaultUHFPower is
            // not used here.
            manager.setOutputPower(26);
            manager.setWorkArea(3);
            Log.e("C6", "StartDevice gone right");
            return true;
        }
    }

    public void readUHF() {

        if (StartDevice()) {
            AsyncTask.execute(() -> {
                List<TagModel> datas;
                long search_started = System.currentTimeMillis();

                // Polls without sleeping until a non-empty batch arrives or 10000 ms pass.
                while (true) {

                    datas = manager.inventoryRealTime();

                    if (datas == null || datas.isEmpty()) {
                        // Example: if polling still returns empty after 10001 ms, hardware is
                        // closed, a toast is shown and the listener is never called.
                        if (System.currentTimeMillis() - search_started > (10000)) {
                            closeAll();
                            // The toast is posted to the main looper because this code runs on the
                            // background thread.
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                                    ctx,
                                    "Nessun tag UHF letto",
                                    Toast.LENGTH_LONG).show());
                            return;
                        }
                    } else {
                        break;
                    }
                }
                // Only the first tag's EPC is used, turned into a hex string; any other tags in
                // the same batch are dropped.
                String epc = Tools.Bytes2HexString(datas.get(0).getmEpcBytes(), datas.get(0).getmEpcBytes().length);

                // RSSI 0.0 and continues false are fixed, since this path reports neither.
                this.UHFListener.onNewMessageReceived(epc, 0.0, false);
                closeAll();

            });
        } else {

            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                    ctx,
                    "Lettore UHF non disponibile - Riavviare l'applicativo",
                    Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Handles one scan result. An empty string is passed to the listener as null. The receiver
     * then restores mode 1 and closes the scanner, which also unregisters itself, so each
     * readBarcode gives exactly one callback.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sharedPref = ctx.getSharedPreferences(
                    ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);

            Log.d(TAG, "DATA RECIVED");
            String data = intent.getStringExtra("data");

            if (!data.isEmpty()) {
                Log.d(TAG, data);

                if (sharedPref.getBoolean("LETTORE_BARCODE_BEEP_ENABLED", true))
                    SoundManager.PlaySound(ctx, SoundManager.SoundType.SUCCESS);

                barcodeListener.onNewMessageReceived(data);
            } else {
                barcodeListener.onNewMessageReceived(null);
            }
            setBarcodeMode(1);
            closeBarcode();
        }
    };

    /**
     * Registered anew on every readBarcode; closeBarcode is the matching unregistration.
     */
    private void setBarcodeReceiver() {
        Log.d(TAG, "START C6 BARCODE RECEIVER");
        IntentFilter receiverfilter = new IntentFilter();
        receiverfilter.addAction("android.rfid.INPUT");//动作
        ctx.registerReceiver(receiver, receiverfilter);
    }

    private void setBarcodeMode(int mode) {
        Log.d(TAG, "SET C6 BARCODE MODE");

        //设置连扫命令/单扫命令
        //Set commands for continuous scanning/single scanning
        Intent intent = new Intent();
        intent.setAction("com.rfid.SET_SCAN_MODE");
        intent.putExtra("mode", mode);
        ctx.sendBroadcast(intent);
    }

    /**
     * The receiver is registered before SCAN_CMD is sent, so it is already listening when the
     * result broadcast comes back.
     */
    @Override
    public void readBarcode() {
        Log.d(TAG, "READ C6 Barcode");
        initBarcode();
        setBarcodeReceiver();
        setBarcodeMode(1);
        Intent intent = new Intent();
        intent.setAction("com.rfid.SCAN_CMD");
        ctx.sendBroadcast(intent);
    }

    private void initBarcode() {
        Intent intent = new Intent();
        intent.setAction("com.rfid.SCAN_INIT");
        ctx.sendBroadcast(intent);
        // readBarcode sets mode 1 again right after this.
        setBarcodeMode(1);
    }

    private void closeBarcode() {
        Log.d(TAG, "CLOSE C6 BARCODE RECEIVER");
        Intent intent = new Intent();
        intent.setAction("com.rfid.CLOSE_SCAN");
        ctx.sendBroadcast(intent);
        ctx.unregisterReceiver(receiver);
    }

    /**
     * Empty, because C6 reads are single-shot and there is no loop to stop.
     */
    public void closeContinues() {

    }
}
