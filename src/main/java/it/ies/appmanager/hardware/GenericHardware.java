/*
 * Static hardware checks: NFC counts as active only when an adapter exists and is switched on, and
 * the camera check only counts the cameras present.
 */
package it.ies.appmanager.hardware;

import android.content.Context;
import android.hardware.Camera;
import android.nfc.NfcAdapter;

public class GenericHardware {

    public static boolean isNFCActive(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public static boolean isCamActive() {
        return Camera.getNumberOfCameras() > 0;
    }
}
