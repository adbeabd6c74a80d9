/*
 * Shared setup contract: initDevice gives a device both of its result listeners.
 */
package it.ies.appmanager.hardware;

public interface HardwareDevice{
    void initDevice(BarcodeReader.OnNewBarcodeResponse barcodeListener, UHFReader.OnNewUHFResponse UHFListener);
}
