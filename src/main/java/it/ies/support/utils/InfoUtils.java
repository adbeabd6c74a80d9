/*
 * Supplies device identifiers: a make-and-model string, and a device ID that falls back from IMEI
 * to ANDROID_ID to a string resource, so the result is never null.
 */
package it.ies.support.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import it.ies.support.R;

/**
 * The device identifiers the licence is bound to.
 */
public class InfoUtils {

    /** "MANUFACTURER MODEL", e.g. "Handheld-Wireless C6". */
    public static String getDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The IMEI where Android still gives it (before Q, with READ_PHONE_STATE), else ANDROID_ID;
     * R.string.fake_imei when the device gives neither.
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceID(Context context) {
        String id = null;
        // From Q, ordinary apps can no longer read the IMEI, so the telephony path is tried only
        // before Q and only with READ_PHONE_STATE granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists from O; older versions use getDeviceId.
            if (tm != null) id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
        }
        // An empty ID is treated like a missing one, so each fallback also covers devices that
        // report a blank value.
        if (id == null || id.isEmpty())
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty())
            id = context.getString(R.string.fake_imei);
        return id;
    }
}
