/*
 * Edits one reader type's settings in the user_data preferences, with each control's preference
 * key kept in its view tag. TYPE decides which controls appear: beep for UHF and BARCODE, power
 * for UHF and LF, and the barcode library only for BARCODE when Common.Is_C71() holds. onClick
 * writes a switch's state straight away, or opens a single-choice dialog for power or library.
 * initData redraws every control from the stored values.
 */
package it.ies.appmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import it.ies.appmanager.components.IesSlide;
import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesMore;

import java.util.Arrays;

import timber.log.Timber;

/**
 * Settings of one reader (extra TYPE: UHF, LF, NFC, PHOTO, BARCODE, OCR, BLE): its enable switch
 * LETTORE_<TYPE>_ENABLED and what the drivers read: the beep (LETTORE_<TYPE>_BEEP_ENABLED), the
 * power (UHF_MAX_POWER, LF_MAX_POWER) and, on a C71, the barcode engine (BARCODE_LIB).
 */
public class LettoreActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "LETTORE_ACTIVITY";
    /**
     * Power percentages. They are shown as text, stored as int and shown back with a percent sign.
     */
    private static final String[] POTENZE = {"25", "50", "75", "100"};
    /**
     * Barcode library choices, stored as the text picked.
     */
    private static final String[] BARCODE_LIB = {"AUTO", "C71", "C71_A11"};

    private SharedPreferences sharedPref;
    private String type;
    private IesSlide slideEnabled, slideBeep;
    private IesMore morePower, moreBarcodeLib;
    private IesThemeInfo theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lettore);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Every key below is built from this value.
        type = getIntent().getStringExtra("TYPE");
        setTitle(String.format("Lettore %s", type));
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1, "");

        slideEnabled = findViewById(R.id.slideEnabled);
        slideBeep = findViewById(R.id.slideBeep);
        morePower = findViewById(R.id.morePower);
        moreBarcodeLib = findViewById(R.id.moreBarcodeLib);

        // For example, TYPE "UHF" gives LETTORE_UHF_ENABLED, LETTORE_UHF_BEEP_ENABLED and
        // UHF_MAX_POWER. BARCODE_LIB is one key shared by every type.
        slideEnabled.setTag(String.format("LETTORE_%s_ENABLED", type));
        slideBeep.setTag(String.format("LETTORE_%s_BEEP_ENABLED", type));
        morePower.setTag(String.format("%s_MAX_POWER", type));
        moreBarcodeLib.setTag("BARCODE_LIB");

        // Hidden controls still get tags, listeners and values, but cannot be clicked.
        slideBeep.setVisibility(type.equals("UHF") || type.equals("BARCODE") ? View.VISIBLE : View.GONE);
        morePower.setVisibility(type.equals("UHF") || type.equals("LF") ? View.VISIBLE : View.GONE);
        moreBarcodeLib.setVisibility(type.equals("BARCODE") && Common.Is_C71() ? View.VISIBLE : View.GONE);

        slideEnabled.setOnClickListener(this);
        slideBeep.setOnClickListener(this);
        morePower.setOnClickListener(this);
        moreBarcodeLib.setOnClickListener(this);
        initData();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initData() {
        // Unset switches read as on.
        slideEnabled.setSlideStatus(sharedPref.getBoolean((String) slideEnabled.getTag(), true));
        slideBeep.setSlideStatus(sharedPref.getBoolean((String) slideBeep.getTag(), true));
        // "%%" prints a literal percent sign; for example a stored 75 shows "75%", and an unset
        // value shows "100%".
        morePower.setDescription(String.format("%s%%", sharedPref.getInt((String) morePower.getTag(), 100)));
        moreBarcodeLib.setDescription(sharedPref.getString("BARCODE_LIB", "AUTO"));
    }

    @Override
    public void onClick(View v) {
        final String tag = (String) v.getTag();
        // Both switches go through here, and the tag picks the key, so enable and beep share one
        // path.
        if (v instanceof IesSlide) {
            Timber.tag(TAG).d("SET %s %s", tag, ((IesSlide) v).isChecked());
            sharedPref.edit().putBoolean(tag, ((IesSlide) v).isChecked()).apply();
        } else if (v == morePower) {
            // The stored power's index in POTENZE picks the checked item. For example, 75 gives
            // index 2, while a value not in the list gives -1 and leaves nothing checked.
            int current = Arrays.asList(POTENZE).indexOf(String.valueOf(sharedPref.getInt(tag, 100)));
            AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                    .setTitle("Potenza")
                    .setSingleChoiceItems(POTENZE, current, (d, which) -> {
                        // Stores the picked percentage, redraws and closes the dialog on the first
                        // tap, with no OK button.
                        sharedPref.edit().putInt(tag, Integer.parseInt(POTENZE[which])).apply();
                        initData();
                        d.dismiss();
                    }).show();
            theme.getDialogDivider(dialog, this);
        } else {
            // An unset key counts as "AUTO", index 0; a stored name not in BARCODE_LIB gives -1
            // and checks nothing.
            int current = Arrays.asList(BARCODE_LIB).indexOf(sharedPref.getString(tag, "AUTO"));
            AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                    .setTitle("Libreria barcode")
                    .setSingleChoiceItems(BARCODE_LIB, current, (d, which) -> {
                        // Stores the library name as picked, then redraws and closes.
                        sharedPref.edit().putString(tag, BARCODE_LIB[which]).apply();
                        initData();
                        d.dismiss();
                    }).show();
            theme.getDialogDivider(dialog, this);
        }
    }
}
