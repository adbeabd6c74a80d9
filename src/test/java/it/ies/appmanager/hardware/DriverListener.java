/*
 * Records every reader callback (barcode, UHF, LF and write result) as one tagged string in a
 * blocking queue, so a test can wait for the results in the order they arrived. next() keeps
 * running the Robolectric main looper while it waits, so callbacks posted to the main thread get
 * delivered.
 */
package it.ies.appmanager.hardware;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Collects what a driver hands back through its callbacks. */
class DriverListener implements BarcodeReader.OnNewBarcodeResponse, UHFReader.OnNewUHFResponse {
    final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Override
    public void onNewMessageReceived(String barcode) {
        results.add("BARCODE " + barcode);
    }

    @Override
    public void onNewMessageReceived(String epc, double rssi, boolean continues) {
        // A UHF result is flattened to its three values separated by spaces, so a test can compare
        // it with a single string.
        results.add("UHF " + epc + " " + rssi + " " + continues);
    }

    @Override
    public void onNewLfMessageRecevied(String code) {
        results.add("LF " + code);
    }

    @Override
    public void onNewWriteReceived(int result) {
        results.add("WRITE " + result);
    }

    /** Next result, running the main looper meanwhile; null after 5 s. */
    String next() throws InterruptedException {
        // 250 polls with a 20 ms sleep between them give the five-second bound; the looper is
        // idled before each poll because anything posted to the main thread runs only then.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String result = results.poll();
            if (result != null)
                return result;
            Thread.sleep(20);
        }
        return null;
    }
}
