/*
 * Stand-in for the Chainway (rscja) scan engine driver Barcode2D, because the vendor SDK (and the
 * engine behind it) cannot be had. open() powers the engine; scan() returns the next code a caller
 * has placed in CODES (the code in front of the engine), or null when there is none.
 */
package com.rscja.deviceapi;

import android.content.Context;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Barcode2D {
    public static final Queue<String> CODES = new ConcurrentLinkedQueue<>();

    private static Barcode2D instance;
    private boolean powerOn;

    public static synchronized Barcode2D getInstance() {
        if (instance == null)
            instance = new Barcode2D();
        return instance;
    }

    public boolean open(Context context) {
        powerOn = true;
        return true;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public String scan() {
        return powerOn ? CODES.poll() : null;
    }

    public void stopScan() {
    }

    public void close() {
        powerOn = false;
    }
}
