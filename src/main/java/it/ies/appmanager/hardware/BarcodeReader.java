/*
 * Barcode scanner contract: readBarcode starts a scan and OnNewBarcodeResponse receives the
 * scanned text.
 */
package it.ies.appmanager.hardware;

public interface BarcodeReader {
    void readBarcode();

    interface OnNewBarcodeResponse {
        void onNewMessageReceived(String barcode);
    }
}
