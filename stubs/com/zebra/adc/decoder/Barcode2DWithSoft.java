/*
 * Stand-in for the Zebra soft-decoder Barcode2DWithSoft of the Chainway devices, because the vendor
 * SDK (and the scan engine behind it) cannot be had. While open, scan() decodes the next code a
 * caller has placed in CODES and, as the engine does, reports it afterwards on the main thread to
 * the scan callback set at that time (length 0 when there is no code).
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Barcode2DWithSoft {
    public static final Queue<String> CODES = new ConcurrentLinkedQueue<>();

    private static Barcode2DWithSoft instance;
    private ScanCallback callback;
    private boolean powerOn;

    public interface ScanCallback {
        void onScanComplete(int symbology, int length, byte[] data);
    }

    public static synchronized Barcode2DWithSoft getInstance() {
        if (instance == null)
            instance = new Barcode2DWithSoft();
        return instance;
    }

    public boolean open(Context context) {
        powerOn = true;
        return true;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public int setParameter(int param, int value) {
        return powerOn ? 0 : -1;
    }

    public void setScanCallback(ScanCallback callback) {
        this.callback = callback;
    }

    public void scan() {
        if (!powerOn)
            return;
        String code = CODES.poll();
        byte[] data = code != null ? code.getBytes(StandardCharsets.UTF_8) : new byte[0];
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null)
                callback.onScanComplete(0, data.length, data);
        });
    }

    public void stopScan() {
    }

    public void close() {
        powerOn = false;
    }
}
