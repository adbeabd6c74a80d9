/*
 * Manages a list of phone numbers and email addresses stored in shared preferences under
 * "SMS_FORWARD_NUMBERS_LIST" as one semicolon-separated string. onCreate shows the device's
 * Bluetooth name and model, binds IesMessengerManager for the activity's lifetime (its callbacks
 * are left empty) and builds the list through compileInfo. The bottom buttons open an input
 * dialog, and processCode appends validated entries. Tapping a list item asks for confirmation,
 * after which deleteNumber removes it. Each change rewrites the whole string with commit() and
 * then calls compileInfo again, so the displayed list is always rebuilt from storage.
 */
package it.ies.appmanager;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.ies.appmanager.adapters.SmsAdapter;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesBottomButtons;
import it.ies.support.components.IesToast;
import it.ies.support.services.IesMessengerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class SMSActivity extends AppCompatActivity implements View.OnClickListener, IesMessengerManager.OnNewMessageResponse, AdapterView.OnItemClickListener {
    /**
     * Replaced on every compileInfo call; onItemClick reads the tapped entry from it.
     */
    private SmsAdapter appAdapter;
    private IesMessengerManager iesMessengerManager;
    /**
     * Reassigned before each read or write of the stored list.
     */
    private SharedPreferences sharedPref;
    private IesThemeInfo theme;
    private ListView smsList;

    @Override
    public void onDestroy() {
        try {
            // Unbinding errors are swallowed so destruction always reaches super.onDestroy().
            if (iesMessengerManager != null) iesMessengerManager.doUnbindService();
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Timber.tag("SWITCH_ACTIVITY").d("RESUME");
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // Without a support action bar, setup stops here: the service is not bound and smsList
        // stays null.
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);

        iesMessengerManager = new IesMessengerManager(this, this);
        iesMessengerManager.doBindService();

        setTitle("Gestione Modulo Inoltro SMS");

        final TextView deviceName = findViewById(R.id.textDeviceName);
        final TextView deviceModel = findViewById(R.id.textDeviceModel);

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // From API 31, reading the adapter name needs BLUETOOTH_CONNECT, so without that grant a
        // permission message is shown instead; a device without Bluetooth gets an empty name.
        if (Build.VERSION.SDK_INT >= 31 && ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            deviceName.setText(getString(R.string.Autorizzazioni_BT));
        } else {
            deviceName.setText(bluetoothAdapter != null ? bluetoothAdapter.getName() : "");
        }

        deviceModel.setText("Modello " + Build.MODEL);

        smsList = findViewById(R.id.smsList);

        // insertCode checks only for "ADD_NUMBER"; any other tag, including "ADD_MAIL", titles the
        // dialog for a mail.
        final HashMap<String, String> buttons = new HashMap<String, String>(){{
            put("ADD_NUMBER", "Aggiungi Numero");
            put("ADD_MAIL", "Aggiungi Mail");
        }};

        final IesBottomButtons bottomButtons = findViewById(R.id.bottomButtons);
        bottomButtons.addButtons(buttons, this);

        // Shared by every dialog here for its style and its divider.
        theme = new IesThemeInfo(R.style.IesDialogTheme, R.color.MessageBox, -1, -1 , "");

        compileInfo();
    }

    private void compileInfo() {
        sharedPref = getSharedPreferences(getString(R.string.user_data), MODE_MULTI_PROCESS);

        final String numberListString = sharedPref.getString("SMS_FORWARD_NUMBERS_LIST", "");
        final String[] numberList = numberListString.split(";");

        List<String> numberListSorted = new ArrayList<>();
        for (String number : numberList) {
            if (!number.isEmpty()) numberListSorted.add(number);
        }

        // A new adapter with a fresh list is created on every call, so the view always mirrors the
        // stored string.
        appAdapter = new SmsAdapter(SMSActivity.this, R.layout.single_tap_item, numberListSorted);
        smsList.setAdapter(appAdapter);
        smsList.setOnItemClickListener(this);
    }

    private void askForElimina(String number) {
        final AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                .setTitle("Elimina Voce")
                .setMessage("Sei sicuro di voler eliminare questa voce?")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Ok", (dialog1, id) -> deleteNumber(number)).show();

        theme.getDialogDivider(dialog, this);
    }

    private void deleteNumber(String number) {
        sharedPref = getSharedPreferences(getString(R.string.user_data), MODE_MULTI_PROCESS);

        final String numberListString = sharedPref.getString("SMS_FORWARD_NUMBERS_LIST", "");
        final String[] numberList = numberListString.split(";");

        StringBuilder numeriFinali = new StringBuilder();
        for (String numero : numberList) {
            // Every entry equal to number is dropped, so duplicates are all removed; the rest keep
            // a trailing ";" each, e.g. deleting "2" from "1;2;3" stores "1;3;".
            if (numero.equals(number)) continue;
            numeriFinali.append(String.format("%s;", numero));
        }

        // commit() writes synchronously, so the compileInfo call that follows reads the updated
        // value.
        sharedPref.edit().putString("SMS_FORWARD_NUMBERS_LIST", numeriFinali.toString()).commit();
        compileInfo();
    }

    @Override
    public void onServiceConnected() {}

    @Override
    public void onServiceDisconnected() {}

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        // The button's tag must be a String; it selects the dialog type in insertCode.
        insertCode((String) view.getTag());
    }

    @Override
    public void onNewMessageReceived(int what, Bundle data) {}

    private void showAlert(String message, String title) {
        // A dialog cannot be shown once the activity is finishing, so a toast carries the message
        // instead.
        if (!isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(this, theme.getDialogTheme())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();

            theme.getDialogDivider(dialog, this);
        } else {
            IesToast.ShowIesToast(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public void insertCode(String type) {
        final String choose = type.equals("ADD_NUMBER") ? "numero" : "mail";
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, theme.getDialogTheme());

        // Set up the input
        final EditText input = new EditText(this);
        input.setLines(4);
        input.setMaxLines(5);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        input.setPadding(10, 10, 10, 10);
        input.setGravity(Gravity.CENTER);
        input.setBackground(ContextCompat.getDrawable(this, R.drawable.bordi_neri));

        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        input.setLayoutParams(params);

        container.addView(input);

        builder.setTitle(String.format("Inserisci %s", choose));
        builder.setView(container);

        // The input is read at the moment of confirmation, not when the dialog is built.
        builder.setPositiveButton("Conferma", (dialog, which) -> processCode(input.getText().toString()));

        final AlertDialog dialog = builder.show();

        theme.getDialogDivider(dialog, SMSActivity.this);
        // getButton returns the button only after show(), which is why the button is disabled
        // here; it stays disabled until the text is non-empty.
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setEnabled(false); // set button un-clickable

        // Specify the type of input expected;
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        // Showing the keyboard is posted so it runs after the focus change has settled.
        input.setOnFocusChangeListener((view, hasFocus) -> input.post(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }));

        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                positive.setEnabled(!s.toString().isEmpty());
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Requesting focus fires the focus listener above, which opens the keyboard.
        input.requestFocus();
    }

    private void processCode(String code) {
        // The whole input must match either Patterns.EMAIL_ADDRESS or Patterns.PHONE; duplicates
        // of entries already stored are not checked.
        if (isEmailValid(code) || isValidPhoneNumber(code)) {
            sharedPref = getSharedPreferences(getString(R.string.user_data), MODE_MULTI_PROCESS);

            final String numberListString = sharedPref.getString("SMS_FORWARD_NUMBERS_LIST", "");
            final String[] numberList = numberListString.split(";");

            StringBuilder numeriFinali = new StringBuilder();
            for (String numero : numberList) {
                if (numero.isEmpty()) continue;
                numeriFinali.append(String.format("%s;", numero));
            }

            numeriFinali.append(String.format("%s", code));

            sharedPref.edit().putString("SMS_FORWARD_NUMBERS_LIST", numeriFinali.toString()).commit();
            compileInfo();
        } else {
            showAlert("Inserire una mail o un numero di telefono valido", "Errore");
        }
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    boolean isValidPhoneNumber(CharSequence target) {
        return Patterns.PHONE.matcher(target).matches();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter item at position i is the stored entry string; it is removed only after the
        // user confirms.
        askForElimina(appAdapter.getItem(i));
    }
}
