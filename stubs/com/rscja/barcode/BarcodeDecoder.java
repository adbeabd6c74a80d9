/*
 * Stand-in for the Chainway (rscja) BarcodeDecoder, because the vendor SDK (and the scan engine
 * behind it) cannot be had. While open, startScan() decodes the next code a caller has placed in
 * CODES and reports it to the decode callback (result 1), or reports a failed scan (result 0) when
 * there is none.
 */
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BarcodeDecoder {
    public static final Queue<String> CODES = new ConcurrentLinkedQueue<>();

    private DecodeCallback callback;
    private boolean open;

    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity entity);
    }

    public boolean open(Context context) {
        open = true;
        return true;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public boolean startScan() {
        if (!open)
            return false;
        String code = CODES.poll();
        if (callback != null)
            callback.onDecodeComplete(new BarcodeEntity(code != null ? 1 : 0, code));
        return true;
    }

    public void stopScan() {
    }

    public void close() {
        open = false;
    }
}
