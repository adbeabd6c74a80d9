/*
 * Driver for the handheld whose device description is "alps ax6737_65_n", covering barcode, UHF
 * and LF reading. Barcodes are read by broadcasting scan intents to the device's scan service and
 * catching the result in a receiver that unregisters itself after one reply. UHF tags are polled
 * from UhfReader on a background thread, and LF tags arrive as messages on mHandler. initDevice
 * must run first because it stores the listeners every path reports to; closeAll releases
 * whichever reader objects are open.
 */
package it.ies.appmanager.hardware;

import android.annotation.SuppressLint;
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

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import com.android.hdhe.uhf.reader.UhfReader;
import com.android.hdhe.uhf.readerInterface.TagModel;

import it.ies.appmanager.R;
import it.ies.support.utils.InfoUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;

public class C5000 implements UHFReader, BarcodeReader, HardwareDevice {
    private static final String TAG = "C5000_DRIVER";
    private final Context ctx;

    /**
     * Not final because readUHF and the receiver re-fetch it with MODE_MULTI_PROCESS, so values
     * written by another process are reread.
     */
    private SharedPreferences sharedPref;
    public C5000(Context context){
        ctx = context;
        sharedPref = context.getSharedPreferences(context.getString(R.string.user_data), Context.MODE_PRIVATE);
    }
    public static boolean isActive(){
        return InfoUtils.getDescription().equalsIgnoreCase("alps ax6737_65_n");
    }

    /**
     * Only stores the listeners; the readers themselves are opened on each read.
     */
    @Override
    public void initDevice(OnNewBarcodeResponse barcodeListener, OnNewUHFResponse UHFListener) {
        Log.d(TAG, "INIT C5000");
        this.barcodeListener = barcodeListener;
        this.UHFListener = UHFListener;
    }

    /**
     * Maps the stored percentage onto an output power of 16 to 23: 100 gives 16 + 7 = 23, and 50
     * gives 19.5, which rounds to 20.
     */
    private void initUhf(){
        Log.d(TAG, "UHF INIT");
        manager = UhfReader.getInstance();
        float power = (float)(16 + GetDefaultUHFPower() * 7.0/100.0);
        manager.setOutputPower(Math.round(power));
        manager.setWorkArea(3);
    }
    /**
     * A new manager is created for each read and reports through mHandler, which closes it after
     * the first tag.
     */
    private void initLF(){
        Log.d(TAG, "LF INIT");
        lf125KManager = new Lf125KManager();
        lf125KManager.open(mHandler);
    }

    /**
     * Registered on every read and unregistered by closeBarcode after the first result, so each
     * readBarcode expects exactly one reply.
     */
    private void setBarcodeReceiver(){
        Log.d(TAG, "START C5000 BARCODE RECEIVER");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.rfid.INPUT");
        ctx.registerReceiver(receiver,intentFilter);   //注册广播接收器
    }
    private void setBarcodeMode(int mode){
        Log.d(TAG, "SET C5000 BARCODE MODE");
        Intent mIntent = new Intent();
        mIntent.setAction(ACTION_SET_SCAN_MODE);
        mIntent.putExtra("mode",mode);
        ctx.sendBroadcast(mIntent);
    }
    /**
     * The receiver is registered before ACTION_SCAN is broadcast, so the scan result cannot arrive
     * while nothing is listening.
     */
    @Override
    public void readBarcode() {
        Log.d(TAG, "READ C5000");
        initBarcode();
        setBarcodeReceiver();
        setBarcodeMode(1);

        Intent mIntent = new Intent();
        mIntent.setAction(C5000.ACTION_SCAN);
        ctx.sendBroadcast(mIntent);
    }
    private void initBarcode(){
        Intent mIntentInit = new Intent();
        mIntentInit.setAction(C5000.ACTION_SCAN_INIT);
        ctx.sendBroadcast(mIntentInit);
        setBarcodeMode(1);
    }
    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, so
     * this must follow setBarcodeReceiver. The receiver calls it once per reply.
     */
    private void closeBarcode(){
        Log.d(TAG, "CLOSE C5000 BARCODE RECEIVER");
        Intent mIntentClose = new Intent();
        mIntentClose.setAction(C5000.ACTION_CLOSE_SCAN);
        ctx.sendBroadcast(mIntentClose);

        ctx.unregisterReceiver(receiver);
    }
    /**
     * Completion is handled in mHandler, which forwards the value and closes the reader.
     */
    public void readLF(){
        Log.d(TAG, "START LF READING");
        initLF();
        lf125KManager.start();
    }
    /**
     * Single mode (continues false) stops at the first non-null tag or after 10 s with no tag.
     * Continuous mode reports every tag, polling every 200 ms, until closeContinues is called. The
     * loop runs on AsyncTask's executor, so the listener is called off the main thread.
     */
    public void readUHF(final boolean continues){
        // Reset first, so a stop request left over from an earlier continuous read does not end
        // this one at once.
        closeContinues = false;
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);

        Log.d(TAG, "START UHF READING");
        initUhf();
        AsyncTask.execute(() -> {
            long startMillis = System.currentTimeMillis();
            while (true) {
                List<TagModel> tags = manager.inventoryRealTime();
                if (tags != null && !tags.isEmpty()) {
                    Log.d(TAG, "UHF READING LIST: " + tags);
                    for (TagModel tag : tags) {
                        Log.d(TAG, "READING TAG " + tag);
                        if (tag != null) {
                            // The EPC is reported as a hex string of its bytes.
                            String epc = Tools.Bytes2HexString(tag.getmEpcBytes(), tag.getmEpcBytes().length);
                            Log.d(TAG, "READING TAG STRING " + epc);
                            if (sharedPref.getBoolean("LETTORE_UHF_BEEP_ENABLED", true))
                                SoundManager.PlaySound(ctx, SoundManager.SoundType.SUCCESS);

                            UHFListener.onNewMessageReceived(epc, tag.getmRssi(), continues);
                            // In single mode the rest of the batch is dropped after the first tag.
                            if (!continues) {
                                closeAll();
                                return;
                            }
                        }
                    }
                }
                // Single mode polls without pausing until the 10 s timeout; continuous mode never
                // applies the timeout.
                long currentMillis = System.currentTimeMillis();
                long diff = currentMillis - startMillis;
                if (!continues) {
                    if (diff > 10000 /* 10sec */) {
                        Log.d(TAG, "UHF TIMEOUT");
                        // A Toast must be shown from the main looper, hence the post from this
                        // worker thread.
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ctx, "Nessun tag UHF letto", Toast.LENGTH_LONG).show());
                        closeAll();
                        return;
                    }
                }
                else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {}
                    // The stop flag is checked only after the sleep, so stopping takes up to one
                    // inventory call plus 200 ms.
                    if(closeContinues){
                        closeAll();
                        return;
                    }
                }
            }
        });
    }

    /**
     * Only raises the flag; the worker thread closes the reader on its next pass.
     */
    public void closeContinues() {
        closeContinues = true;
    }

    /**
     * Closes both readers, whichever was used, and nulls them so a second call does nothing.
     */
    private void closeAll(){
        if(manager != null) {
            manager.close();
            manager = null;
        }
        if(lf125KManager != null) {
            lf125KManager.close();
            lf125KManager = null;
        }
    }
    @Override
    public int GetDefaultUHFPower() {
        return sharedPref.getInt("UHF_MAX_POWER",100);
    }

    @Override
    public int GetDefaultLFPower() {
        return sharedPref.getInt("LF_MAX_POWER",100);
    }

    private OnNewBarcodeResponse barcodeListener;
    private OnNewUHFResponse UHFListener;
    Lf125KManager lf125KManager;
    UhfReader manager;


    private SerialPort mSerialPort;
    private InputStream is;
    private OutputStream os;
    private Timer mtimer;

    private int port = 3;        //串口
    private int baudrate = 9600;  //波特率
    private int flags = 0;

    private boolean closeContinues = false;
    /**
     * Action names of the broadcasts exchanged with the device's scan service.
     */
    public static final String SCAN_RESULT = "com.rfid.SCAN";
    //默认扫描设置广播
    public static final String ACTION_SCAN = "com.rfid.SCAN_CMD";
    public static final String ACTION_SCAN_KEY = "com.rfid.SCAN_KEY";
    public static final String ACTION_SCAN_INIT = "com.rfid.SCAN_INIT";
    public static final String ACTION_SCAN_CONFIG = "com.rfid.SCAN_CONFIG";

    //关闭扫描
    public static final String ACTION_CLOSE_SCAN = "com.rfid.CLOSE_SCAN";

    //模式设置广播
    public static final String ACTION_SET_SCAN_MODE = "com.rfid.SET_SCAN_MODE";

    //性能参数设置广播
    public static final String ACTION_SCAN_SET_TIMEOUT = "com.rfid.SCAN_SET_TIMEOUT";
    //下电扫描广播
    public static final String ACTION_KILL_SCAN = "com.rfid.KILL_SCAN";

    /**
     * Built with the no-argument constructor during field initialisation, so it uses the looper of
     * the thread that constructs C5000. An LF message carries the tag text under "data"; after
     * forwarding it, closeAll also closes any open UHF reader.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == Lf125KManager.LF) {
                String epcbillstr = msg.getData().getString("data");
                Log.d(TAG, "EPC READ " + epcbillstr);
                UHFListener.onNewLfMessageRecevied(epcbillstr);
                closeAll();
            }
        };
    };

    /**
     * Handles one scan result. Non-empty text triggers a beep when LETTORE_BARCODE_BEEP_ENABLED is
     * set (default true) and is forwarded; empty text is forwarded as null. It then resets the
     * scan mode and calls closeBarcode, which unregisters this receiver until the next
     * readBarcode.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
            Log.d(TAG, "DATA RECIVED");
            String barcodeStr = intent.getStringExtra("data");
            if(!barcodeStr.isEmpty()){
                Log.d(TAG, barcodeStr);
                if (sharedPref.getBoolean("LETTORE_BARCODE_BEEP_ENABLED", true))
                    SoundManager.PlaySound(ctx, SoundManager.SoundType.SUCCESS);

                barcodeListener.onNewMessageReceived(barcodeStr);
            }
            else {
                barcodeListener.onNewMessageReceived(null);
            }
            setBarcodeMode(1);
            closeBarcode();
        }
    };
}
