/*
 * Defines what a UHF/LF reader offers: default power levels, and callbacks for tag reads, LF codes
 * and write results.
 */
package it.ies.appmanager.hardware;

public interface UHFReader {
    int GetDefaultUHFPower();

    int GetDefaultLFPower();

    interface OnNewUHFResponse {
        void onNewMessageReceived(String epc, double rssi, boolean continues);

        void onNewLfMessageRecevied(String code);

        // 1 = written, 0 = not written, 2 = failed
        void onNewWriteReceived(int result);
    }
}
