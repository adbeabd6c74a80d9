/*
 * Edits what one tap of one key does, in the user_data preferences, with every key built from the
 * prefix "<KEY_TAKED>_<KEY_TAP>". initData reads all five values into the views and runs again
 * after each change, so the screen always shows what was stored. onClick writes the vibration
 * switch directly. It sends the app and sound rows to a pick list through choose, and the action
 * and spoken-text rows to a free-text dialog through textDialog.
 */
package it.ies.appmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.appmanager.components.IesSlide;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;

import java.util.ArrayList;
import java.util.List;

/**
 * What one tap of one key does (extras KEY_TAKED = key code, KEY_TAP = SHORT|LONG), stored under
 * "<code>_<TAP>_*" for AccessibilityFunctionPlugin: the app to start (_APP) with its action
 * (_ACTION, handed to the app as COME_FROM=ACTION_<action>), vibration (_VIBRO = YES), sound
 * (_SUONO = 1..3 or "testo") and the text spoken (_TESTO_SUONO).
 */
public class AzioneTastiActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Parallel to SUONI_DESCRIZIONE: item i is shown and value i is stored. For example, picking
     * "Suono 2" stores "2" and picking "Nessuno" stores "NONE".
     */
    private static final String[] SUONI = {"NONE", "1", "2", "3", "testo"};
    private static final String[] SUONI_DESCRIZIONE = {"Nessuno", "Suono 1", "Suono 2", "Suono 3", "Testo"};

    private SharedPreferences sharedPref;
    private String prefix;
    private IesMore moreApp, moreAzione, moreSuono, moreTesto;
    private IesSlide slideVibro;
    private IesThemeInfo theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_azione_tasti);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String tap = getIntent().getStringExtra("KEY_TAP");
        // For example, KEY_TAKED "K1" with KEY_TAP "LONG" gives the prefix "K1_LONG", so the
        // chosen app is stored under "K1_LONG_APP".
        prefix = String.format("%s_%s", getIntent().getStringExtra("KEY_TAKED"), tap);
        // Any tap other than "SHORT" is titled as a long tap.
        setTitle(tap.equals("SHORT") ? "Tap Singolo" : "Tap Lungo");
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        // Dialog theme for choose and textDialog, also used to style their divider.
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        moreApp = findViewById(R.id.moreApp);
        moreAzione = findViewById(R.id.moreAzione);
        slideVibro = findViewById(R.id.slideVibro);
        moreSuono = findViewById(R.id.moreSuono);
        moreTesto = findViewById(R.id.moreTesto);
        moreApp.setOnClickListener(this);
        moreAzione.setOnClickListener(this);
        slideVibro.setOnClickListener(this);
        moreSuono.setOnClickListener(this);
        moreTesto.setOnClickListener(this);
        initData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initData() {
        // Unset values show as "NONE", except the spoken text, which shows its default.
        moreApp.setDescription(sharedPref.getString(prefix + "_APP", "NONE"));
        moreAzione.setDescription(sharedPref.getString(prefix + "_ACTION", "NONE"));
        // Only the exact string "YES" turns the switch on; "NO" and unset both read as off.
        slideVibro.setSlideStatus(sharedPref.getString(prefix + "_VIBRO", "NONE").equals("YES"));
        moreSuono.setDescription(sharedPref.getString(prefix + "_SUONO", "NONE"));
        moreTesto.setDescription(sharedPref.getString(prefix + "_TESTO_SUONO", "Operazione Eseguita"));
    }

    @Override
    public void onClick(View v) {
        if (v == slideVibro) {
            // Stores the switch's state after the click.
            sharedPref.edit().putString(prefix + "_VIBRO", slideVibro.isChecked() ? "YES" : "NO").apply();
        } else if (v == moreApp) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<String> apps = new ArrayList<>();
            apps.add("NONE");
            // After a leading "NONE", every launcher activity's package is added, so an app with
            // several launcher activities appears more than once.
            for (ResolveInfo info : getPackageManager().queryIntentActivities(launcher, 0))
                apps.add(info.activityInfo.packageName);
            // The same array serves as items and values, so the shown package name is what gets
            // stored.
            choose("Applicazione", apps.toArray(new String[0]), apps.toArray(new String[0]), "_APP");
        } else if (v == moreAzione) {
            // The dialog shows "APRI" when no action is stored yet.
            textDialog("Azione", "_ACTION", "APRI");
        } else if (v == moreSuono) {
            choose("Suono", SUONI_DESCRIZIONE, SUONI, "_SUONO");
        } else {
            // Every other clicked view, which here is moreTesto, edits the spoken text.
            textDialog("Testo da leggere", "_TESTO_SUONO", "Operazione Eseguita");
        }
    }

    private void choose(String title, String[] items, String[] values, String suffix) {
        AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle(title)
                .setItems(items, (d, which) -> {
                    sharedPref.edit().putString(prefix + suffix, values[which]).apply();
                    // an app with no action yet is simply opened
                    if (suffix.equals("_APP") && !sharedPref.contains(prefix + "_ACTION"))
                        sharedPref.edit().putString(prefix + "_ACTION", "APRI").apply();
                    // Redraws the rows from the stored values.
                    initData();
                }).show();
        // The divider is styled after show, once the dialog exists.
        theme.getDialogDivider(dialog, this);
    }

    private void textDialog(String title, String suffix, String defaultValue) {
        final EditText input = new EditText(this);
        // Prefilled with the stored value, or with defaultValue if nothing is stored.
        input.setText(sharedPref.getString(prefix + suffix, defaultValue));
        AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle(title)
                .setView(input)
                .setPositiveButton("OK", (d, which) -> {
                    // The text is stored as typed, even when empty; "Annulla" leaves the stored
                    // value unchanged.
                    sharedPref.edit().putString(prefix + suffix, String.valueOf(input.getText())).apply();
                    initData();
                })
                .setNegativeButton("Annulla", null).show();
        theme.getDialogDivider(dialog, this);
    }
}
