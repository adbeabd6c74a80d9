/*
 * Shows a panel of identification options (keypad, barcode, camera barcode, UHF, LF, NFC, GPS,
 * OCR) and sends any code they produce through processCode to the static caller. onCreate binds a
 * messenger service and onDestroy unbinds it. Taps send numbered requests to that service, and its
 * replies come back through onNewMessageReceived. LF, UHF and NFC reads show a progress dialog and
 * start a 15-second timeout that shows an error if no code arrives first. newInstance must run
 * before the fragment is shown, because the caller, theme and GPS flag are static fields shared by
 * every instance.
 */
package it.ies.support.components.identificazione;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import it.ies.support.Interface.IdentificazioneResponse;
import it.ies.support.R;
import it.ies.support.common.Common;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesSelectOption;
import it.ies.support.components.IesToast;
import it.ies.support.drawer.IesDrawerActivity;
import it.ies.support.services.IesMessengerManager;

import timber.log.Timber;

public class IdentificazioneFragment extends Fragment implements View.OnClickListener , IesMessengerManager.OnNewMessageResponse, NFCReciver {
    private static final String TAG = "IDENTIFICAZIONE_FRGM";
    /**
     * Set to true by startDialog and back to false by processCode. The timeout runnable alerts
     * only while it is still true, so a code that arrives in time suppresses the error.
     */
    private boolean testOnGoing;
    /**
     * Static, so each newInstance call replaces the receiver for every existing instance, and the
     * last call wins.
     */
    private static IdentificazioneResponse caller;
    private static boolean Prossimita;

    /**
     * Holds the dialog from the latest startDialog. processCode and the timeout runnable both
     * dismiss it.
     */
    private Dialog progressDialog;
    /**
     * Filled in onCreateView and compared in onClick to decide whether the camera-barcode request
     * carries NO_TASK.
     */
    private String packageName;

    /**
     * Created in onCreateView, so it is null before the view exists. onDestroyView removes any
     * pending runnable through it.
     */
    private Handler alertTimeout;
    private Runnable alertRunnable;

    private static IesThemeInfo themeInfo ;

    /**
     * Created and bound in onCreate and unbound in onDestroy. Every request and every reconnect
     * attempt goes through it.
     */
    IesMessengerManager iesMessengerManager;

    /**
     * The fragment needs caller and themeInfo, so they must be set here before it is shown; one
     * restored without them shows the bare layout and hands no code on.
     */
    public static IdentificazioneFragment newInstance(IesThemeInfo theme, IdentificazioneResponse caller,boolean ProssimitaEnable ) {
        IdentificazioneFragment fragment = new IdentificazioneFragment();
        // These assignments overwrite static state that any live instance also reads. The empty
        // Bundle carries none of these values across a restore.
        IdentificazioneFragment.themeInfo=theme ;
        IdentificazioneFragment.caller = caller ;
        IdentificazioneFragment.Prossimita=ProssimitaEnable ;
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding here rather than in onCreateView keeps the connection alive while the view is
        // destroyed and recreated, and it pairs with the unbind in onDestroy.
        loadService();
    }

    @Override
    public void onDestroy() {
        unLoadService();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops a pending timeout so the runnable, which uses getActivity and the progress dialog,
        // does not fire after the view is gone.
        if (this.alertTimeout != null) {
            this.alertTimeout.removeCallbacks(this.alertRunnable);
        }
        super.onDestroyView();
    }

    private void unLoadService() {
        iesMessengerManager.doUnbindService();
    }

    private void loadService() {
        iesMessengerManager = new IesMessengerManager(getActivity(), this);
        iesMessengerManager.doBindService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_identificazione, container, false);

        // Without an activity, a context or a theme (a fragment restored after the process was
        // killed), the view is returned with no listeners or visibility set.
        if (getActivity() == null || getContext() == null || themeInfo == null) {
            return v;
        }

        // onClick switches on each option's tag cast to String, so every option wired below needs
        // one of the tags handled there. A null tag makes that switch throw NullPointerException.
        IesSelectOption optionTastierino, optionOCR, optionBarCode, optionBarCodeCam, optionUHF, optionNFC, optionGPS, optionLF;

        optionTastierino = v.findViewById(R.id.optionTastierino);
        optionBarCode = v.findViewById(R.id.optionBarCode);
        optionBarCodeCam = v.findViewById(R.id.optionBarCodeCam);
        optionUHF = v.findViewById(R.id.optionUHF);
        optionNFC = v.findViewById(R.id.optionNFC);
        optionGPS = v.findViewById(R.id.optionGPS);
        optionLF = v.findViewById(R.id.optionLF);
        optionOCR = v.findViewById(R.id.optionOCR);

        optionOCR.setOnButtonClickListener(this);

        optionLF.setOnButtonClickListener(this);
        optionTastierino.setOnButtonClickListener(this);
        optionBarCode.setOnButtonClickListener(this);
        optionBarCodeCam.setOnButtonClickListener(this);
        optionUHF.setOnButtonClickListener(this);
        optionNFC.setOnButtonClickListener(this);
        optionGPS.setOnButtonClickListener(this);

        packageName = getActivity().getApplicationContext().getPackageName();

        // Only these three options and the GPS and NFC options below get their visibility from
        // runtime checks. Keypad, camera barcode and OCR keep the visibility set in the layout.
        optionUHF.setVisibility(Common.Has_HUF_Reader() ? View.VISIBLE : View.GONE);
        optionBarCode.setVisibility(Common.Has_Optical_Barcode_Reader() ? View.VISIBLE : View.GONE);
        optionLF.setVisibility(Common.Has_LF_Reader() ? View.VISIBLE : View.GONE);

        // se prossimita abilitata mostra GPS
        if (Prossimita)
            optionGPS.setVisibility(View.VISIBLE);
        else
            optionGPS.setVisibility(View.GONE);

        // se NFC abilitato mostra pulsante
        if (isNFCActive(getActivity()))
            optionNFC.setVisibility(View.VISIBLE);
        else
            optionNFC.setVisibility(View.GONE);


        // The Handler binds to the looper of the thread running onCreateView. The runnable still
        // posts through runOnUiThread before touching dialogs.
        this.alertTimeout = new Handler();
        this.alertRunnable = () -> {
            Timber.tag(TAG).d("STOP ALL %s", testOnGoing);
            getActivity().runOnUiThread(() -> {
                if (testOnGoing) {
                    progressDialog.dismiss();
                    showAlert("Non é stato possibile effetturare la lettura", "Errore di lettura");
                }
            });

        };
        return v;
    }

    /**
     * Shows a dialog while the fragment is visible and a long toast otherwise. Any exception while
     * building either one is logged and swallowed.
     */
    private void showAlert(String Message, String title) {
        if (getActivity() == null || getContext() == null)
            return;
        try {
            if (isVisible()) {
                AlertDialog dialog= new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme())

                        .setTitle(title)
                        .setMessage(Message)
                        .setPositiveButton("OK", null)
                        .show();
                themeInfo.getDialogDivider(dialog,getActivity());
            } else
                IesToast.ShowIesToast(getActivity(),Message,  Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Timber.tag(TAG).d("Erro in toast generationation");
        }
    }

    @Override
    public void onClick(View v) {
        switch (((String) v.getTag())) {
            // LF and UHF open the progress dialog and timeout before sending, and their result
            // comes back in onNewMessageReceived.
            case "LF":
                startDialog();
                Bundle datalf = new Bundle();
                iesMessengerManager.SendMessage(10, datalf);
                break;
            case "BARCODE":
                // BARCODE, BARCODECAM and OCR send without a progress dialog, so no timeout guards
                // them.
                iesMessengerManager.SendMessage(3, null);
                break;
            case "BARCODECAM":
                // When the host package matches, the request carries NO_TASK=1. Any other host
                // sends it with no bundle.
                if (packageName.equals("it.ies.appmanager")) {
                    Bundle dataCam = new Bundle();
                    dataCam.putInt("NO_TASK", 1);
                    Timber.tag(TAG).d("GOTONOTASK");
                    iesMessengerManager.SendMessage(4, dataCam);
                } else {
                    iesMessengerManager.SendMessage(4, null);
                }
                break;
            case "UHF":
                startDialog();
                Bundle data = new Bundle();
                // Sends a fixed UHF_POWER of 100 with the request.
                data.putInt("UHF_POWER", 100);
                iesMessengerManager.SendMessage(6, data);
                break;
            case "TASTIERINO":
                insertCode();
                break;
            case "NFC":
                readNFC();
                break;
            case "GPS":
                // GPS goes straight to the caller and skips processCode, so it neither dismisses a
                // dialog nor clears testOnGoing.
                caller.PosizioneGPS() ;
                break ;
            case "OCR":
                iesMessengerManager.SendMessage(21, null);
                break ;
        }
    }

    private void startDialog() {
        // The flag is set before the dialog opens, and any earlier pending timeout is removed.
        // Starting a second read at t=10 s therefore alerts at t=25 s, not at the first read's
        // t=15 s.
        testOnGoing = true;
        if (this.alertTimeout != null) {
            this.alertTimeout.removeCallbacks(this.alertRunnable);
        }
        progressDialog = ProgressDialog.show(getActivity(), "", "Lettura in corso", true);
        startDialogTimeout();
    }


    private void startDialogTimeout() {
        // The delay is 15000 ms. A read started at t=0 with no code by t=15 s gets its dialog
        // dismissed and the read-error alert.
        this.alertTimeout.postDelayed(this.alertRunnable, 15000);
    }

    private void readNFC() {
        if (getActivity() == null || getContext() == null)
            return;
        // Registers this fragment with the host activity, which later calls newNFCScanned. A host
        // that is not an IesDrawerActivity throws ClassCastException here.
        startDialog();
        ((IesDrawerActivity) getActivity()).setNFCCaller(this);
    }

    private void stopNfc() {
        IesToast.ShowIesToast(getActivity(), "Nessun tag NFC letto", Toast.LENGTH_LONG);
    }


    private void getTagInfo() {
        if (getActivity() == null || getContext() == null)
            return;
        Intent intent = getActivity().getIntent();
        if (intent == null) {
            return;
        }
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tagFromIntent == null)
            return;
        Timber.tag(TAG).d("NEW_TAG_MESSAGE_RECIVED");

        byte[] tagId = tagFromIntent.getId();
        StringBuilder result = new StringBuilder();
        for (byte aTagId : tagId) {
            result.append(Integer.toHexString(aTagId & 0xFF)).append(" ");
        }
        processCode(result.toString());
    }


    public void insertCode(){

        if (getActivity() == null || getContext() == null)
            return;

        // Builds a keypad dialog whose confirm button stays disabled until the text box holds at
        // least one character.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme());
        EditText editText = new EditText(getActivity());
        editText.setLines(4);
        editText.setMaxLines(5);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
        // AllCaps upper-cases letters as they are entered, so processCode receives typed codes in
        // upper case.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        editText.setPadding(10, 10, 10, 10);
        editText.setGravity(Gravity.CENTER);
        editText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bordi_neri));

// Contenitore con margini per il campo di testo
        FrameLayout frameLayout = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        editText.setLayoutParams(params);
        frameLayout.addView(editText);

        builder.setTitle("Inserisci codice");
        builder.setView(frameLayout);

        // Passes the raw text, untrimmed, so leading or trailing spaces reach the caller.
        builder.setPositiveButton("Conferma", (dialog, pos) -> processCode(editText.getText().toString()));
        AlertDialog dialog = builder.show();

        themeInfo.getDialogDivider(dialog,getActivity());


// Disabilita tasto conferma se testo vuoto
        dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);


        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The keyboard request is posted so it runs after focus settles. The requestFocus at the
        // end triggers this listener.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
// Keyboard on
            editText.post(() -> {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks only for emptiness, so text made only of spaces still enables confirm.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!s.toString().isEmpty());
            }
        });
        editText.requestFocus();


    }


    @Override
    public void onNewMessageReceived(int messageId, Bundle data) {
        Timber.tag(TAG).d("NEW_MESSAGE_RECIVED %s", messageId);
        // Message 46 logs the power and forwards "epc", 50 forwards "epc", and 44 forwards
        // "value". Message 22 forwards "value" trimmed, and only when the key exists and is
        // non-null. All other ids are ignored.
        switch (messageId) {
            case 46:
                String epc = data.getString("epc");
                double power = data.getDouble("power");
                Timber.tag(TAG).d("UHF RsEADED " + epc + " power " + power);
                processCode(epc);
                break;
            case 50:
                String code = data.getString("epc");
                processCode(code);
                break;
            case 44:
                String code2 = data.getString("value");
                processCode(code2);
                break;
            case 22:
                if (data.containsKey("value")) {
                    String tagRead = data.getString("value");
                    if (tagRead != null)
                        processCode(tagRead.trim());
                }
                break;
        }
    }

    @Override
    public void onServiceConnected() {
    }

    @Override
    public void onServiceDisconnected() {
        // Every 500 ms it checks the connection, rebinds and schedules itself again. The loop
        // stops at the first check that finds isConnected true.
        new Handler().postDelayed(() -> {
            Timber.tag(TAG).i("TRY RECONNECT TO SERVICES");
            if (!iesMessengerManager.isConnected()) {
                iesMessengerManager.doBindService();
                onServiceDisconnected();
            }
        }, 500);
    }

    private void processCode(String codeReaded) {
        // Clearing testOnGoing leaves any pending timeout runnable scheduled but silent. A code at
        // t=5 s means the t=15 s run finds the flag false and shows nothing.
        if (progressDialog != null)
            progressDialog.dismiss();
        testOnGoing = false;
        Timber.tag(TAG).d("CODE READED %s", codeReaded);
        // A fragment restored after the process was killed has no caller to hand the code to.
        if (caller != null)
            caller.processReadCode(codeReaded);
    }

    public static boolean isNFCActive(Context context) {
        // Returns true only when the device has an NFC adapter and it is switched on. A device
        // without NFC gets a null adapter and false.
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            return true;
        }
        return false;
    }

    @Override
    public void newNFCScanned(String serial) {
        // The activity supplies the serial already formatted, and it is forwarded unchanged.
        processCode(serial);
    }
}
