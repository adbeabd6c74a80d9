/*
 * Posts a runnable to the main thread's looper after a delay, from whatever thread calls it.
 */
package it.ies.mdbdroid.components;

import android.os.Handler;
import android.os.Looper;

/**
 * Utilità dei componenti MDB
 */
public class Utils {

    /**
     * Esegue il runnable sul thread principale dopo il ritardo indicato (ms).
     */
    public static void runDelayed(Runnable r, int delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }
}
