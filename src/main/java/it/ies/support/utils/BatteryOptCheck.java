/*
 * Helps keep the app running in the background. checkIfOptimizationIsOn tells whether the app is
 * already exempt from battery optimisation. The two ask methods each build a settings Intent and
 * pass it to showDialog, which shows a non-cancellable themed explanation and starts the Intent
 * only when OK is pressed. The check and the request are separate calls, so the caller decides
 * when to ask.
 */
package it.ies.support.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import it.ies.support.common.IesThemeInfo;
import timber.log.Timber;

/**
 * Keeps the system's battery saving from stopping the app: checks and asks to be left out of it.
 */
public class BatteryOptCheck {

    private static final String TAG = "BATTERY_OPT";

    /** True when the app is already left out of battery optimisation (nothing to ask). */
    public static boolean checkIfOptimizationIsOn(Activity activity) {
        // isIgnoringBatteryOptimizations exists only from Android M, so older versions count as
        // exempt and there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    /** Explains why, then opens the system request to ignore battery optimisation for this app. */
    public static void askIgnoreOptimization(Activity activity, IesThemeInfo theme) {
        // The same API floor as the check: below M the request action does not exist, so no dialog
        // is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // The package: URI names this app, so the system request is about this app alone.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName()));
        showDialog(activity, theme, "Ottimizzazione batteria",
                "Per funzionare correttamente l'applicazione deve essere esclusa dall'ottimizzazione della batteria.", intent);
    }

    /** On MIUI: explains why, then opens the autostart permission screen. */
    public static void askAutorizzazioneXiaomi(Activity activity, IesThemeInfo theme) {
        // Explicit component inside the MIUI security app. On devices without it, startActivity
        // throws ActivityNotFoundException, which showDialog catches and logs.
        Intent intent = new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        showDialog(activity, theme, "Autorizzazioni Xiaomi",
                "Abilitare l'avvio automatico dell'applicazione nelle impostazioni di sicurezza.", intent);
    }

    private static void showDialog(Activity activity, IesThemeInfo theme, String title, String message, Intent intent) {
        // setCancelable(false) leaves OK as the only way to close the dialog, so every dismissal
        // tries to open the settings screen.
        AlertDialog dialog = new AlertDialog.Builder(activity, theme.getDialogTheme())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (d, which) -> {
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // A missing settings screen is only logged; the dialog has already closed
                        // and nothing is retried.
                        Timber.tag(TAG).d("IMPOSTAZIONE NON DISPONIBILE %s", intent);
                    }
                })
                .show();
        theme.getDialogDivider(dialog, activity);
    }
}
