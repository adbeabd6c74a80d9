/*
 * Driver for the handheld whose device description is "alps h901", exposing the barcode and UHF
 * interfaces. It logs on init and reads default reader powers from the app's private preferences.
 */
package it.ies.appmanager.hardware;

import android.content.Context;
import android.content.SharedPreferences;

import it.ies.appmanager.R;
import it.ies.support.utils.InfoUtils;

import timber.log.Timber;

public class A7310 implements UHFReader, BarcodeReader, HardwareDevice {
    private static final String TAG = "A7310_DRIVER";
    private final SharedPreferences sharedPref;

    public A7310(Context context){
        sharedPref = context.getSharedPreferences(context.getString(R.string.user_data), Context.MODE_PRIVATE);
    }

    /**
     * True only when the device description equals "alps h901", ignoring case.
     */
    public static boolean isActive(){
        return InfoUtils.getDescription().equalsIgnoreCase("alps h901");
    }

    @Override
    public void initDevice(final OnNewBarcodeResponse barcodeListener, OnNewUHFResponse UHFListener) {
        Timber.tag(TAG).d("INIT A7310");

    }

    @Override
    public void readBarcode() {

    }

    /**
     * Returns the percentage stored under UHF_MAX_POWER, or 100 when unset.
     */
    @Override
    public int GetDefaultUHFPower() {
        return sharedPref.getInt("UHF_MAX_POWER",100);
    }


    @Override
    public int GetDefaultLFPower() {
        return sharedPref.getInt("LF_MAX_POWER",100);
    }
}
