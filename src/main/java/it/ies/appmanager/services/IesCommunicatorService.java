/*
 * Bound service that turns Messenger requests into reads on the device's reader driver and sends
 * results back. onCreate picks the first active model's driver and passes this service to it as
 * the barcode and UHF listener. IncomingHandler checks each request with canRead, which tests
 * driver support, the enabled setting and the licence. It then stores the requester in
 * barcodeClient, uhfClient or lfClient and starts the read. The driver callbacks later send the
 * result to that stored Messenger. A newer request for the same reader replaces the stored client,
 * so only the latest requester gets results.
 */
package it.ies.appmanager.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.google.gson.Gson;

import it.ies.appmanager.R;
import it.ies.appmanager.hardware.A7310;
import it.ies.appmanager.hardware.BarcodeReader;
import it.ies.appmanager.hardware.C5000;
import it.ies.appmanager.hardware.C6;
import it.ies.appmanager.hardware.C71;
import it.ies.appmanager.hardware.HardwareDevice;
import it.ies.appmanager.hardware.UHFReader;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.services.IesMessengerManager;
import it.ies.support.utils.Utils;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The peripherals service the apps bind through IesMessengerManager. Clients register (1) and
 * unregister (2) their reply Messenger; each request is answered at the replyTo it carries:
 * hardware barcode (3 -> 44 "value"), UHF (6 -> 46 "epc", "power"), LF (10 -> 50 "epc"), OCR
 * through OCRActivity (21 -> 22 "value") and the stored accounts (60 -> 60 "users": user,
 * password). Readings go through the driver of this device model, only while the reader's
 * LETTORE_<T>_ENABLED is on and the licence stored in LICENSE_INFO is valid.
 */
public class IesCommunicatorService extends Service implements BarcodeReader.OnNewBarcodeResponse, UHFReader.OnNewUHFResponse {

    private static final String TAG = "IES_COMMUNICATOR_SERVICE";
    private static final int MSG_REGISTER_CLIENT = 1;
    private static final int MSG_UNREGISTER_CLIENT = 2;

    private final ArrayList<Messenger> clients = new ArrayList<>();
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * These hold the most recent requester for each reader type. They stay null until a request of
     * that type passes canRead.
     */
    private Messenger barcodeClient, uhfClient, lfClient;
    private HardwareDevice device;
    private SharedPreferences sharedPref;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the same user_data file from which the licence and the LETTORE_<T>_ENABLED
        // switches are read.
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_MULTI_PROCESS);
        // Models are checked in a fixed order, and the first active one wins. If none is active,
        // device stays null, so every reader request fails canRead. OCR and login requests still
        // work.
        if (C5000.isActive()) device = new C5000(this);
        else if (C6.isActive()) device = new C6(this);
        else if (C71.isActive()) device = new C71(this);
        else if (A7310.isActive()) device = new A7310(this);
        // The service is passed as both listeners, so driver results come back through
        // onNewMessageReceived and onNewLfMessageRecevied.
        if (device != null)
            device.initDevice(this, this);
        Timber.tag(TAG).d("DEVICE %s", device);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    class IncomingHandler extends Handler {
        IncomingHandler() {
            // The handler is bound to the main looper, so requests, the client fields and the
            // Toast in canRead are all handled on the main thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Timber.tag(TAG).d("REQUEST %s FROM %s", msg.what, msg.arg1);
            if (msg.what == MSG_REGISTER_CLIENT) {
                clients.add(msg.replyTo);
                return;
            }
            if (msg.what == MSG_UNREGISTER_CLIENT) {
                clients.remove(msg.replyTo);
                return;
            }
            Messenger client = msg.replyTo;
            // A message without a Bundle gets an empty one, so later reads such as UHF_POWER fall
            // back to their defaults.
            Bundle data = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
            switch (msg.what) {
                case IesMessengerManager.MSG_READ_HW_BARCODE:
                    if (canRead("BARCODE", device instanceof BarcodeReader)) {
                        // The requester is stored before the read starts, so the result can be
                        // routed even if the driver calls back at once.
                        barcodeClient = client;
                        ((BarcodeReader) device).readBarcode();
                    }
                    break;
                case IesMessengerManager.MSG_READ_UHF:
                    if (canRead("UHF", device instanceof C5000 || device instanceof C6 || device instanceof C71)) {
                        uhfClient = client;
                        // Only C71 takes a power value: UHF_POWER from the request, or -1 when
                        // absent. C5000 and C6 read with their own setting.
                        if (device instanceof C71) ((C71) device).readUHF(false, data.getInt("UHF_POWER", -1), false);
                        else if (device instanceof C5000) ((C5000) device).readUHF(false);
                        else ((C6) device).readUHF();
                    }
                    break;
                case IesMessengerManager.MSG_READ_LF:
                    if (canRead("LF", device instanceof C5000 || device instanceof C6)) {
                        lfClient = client;
                        if (device instanceof C5000) ((C5000) device).readLF();
                        else ((C6) device).readLF();
                    }
                    break;
                case IesMessengerManager.MSG_READ_OCR_CAM:
                    if (canRead("OCR", true))
                        readOcr(client);
                    break;
                case IesMessengerManager.MSG_GET_LOGIN:
                    sendAccounts(client);
                    break;
            }
        }
    }

    /** The reader is on this device, enabled in the settings and covered by a valid licence. */
    private boolean canRead(String type, boolean onDevice) {
        // The default is true, so a missing key counts as enabled. Only an explicit false turns a
        // reader off.
        boolean enabled = sharedPref.getBoolean(String.format("LETTORE_%s_ENABLED", type), true);
        // Any failed condition blocks the read, and the user sees a Toast naming the reader type.
        // The requesting client gets no reply.
        if (!onDevice || !enabled || !isLicenseValid()) {
            Timber.tag(TAG).d("LETTORE %s NON DISPONIBILE", type);
            Toast.makeText(this, String.format("Lettore %s non abilitato", type), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /** As IesSettingActivity requires: module General/Generale, not expired, "OK" from the server. */
    private boolean isLicenseValid() {
        // A missing LICENSE_INFO gives an empty string, which Gson turns into null, so the check
        // returns false.
        JsonLicenseResponse license = new Gson().fromJson(sharedPref.getString("LICENSE_INFO", ""), JsonLicenseResponse.class);
        if (license == null)
            return false;
        // A one-element array lets the lambda set the result. valid stays false unless the
        // callback runs before the return.
        final boolean[] valid = {false};
        Utils.ProcessExpirationResponse((isExpired, response) -> valid[0] = !isExpired
                && (response.IsModuleEnable("General", false) || response.IsModuleEnable("Generale", false))
                && response.messaggio != null && response.messaggio.contains("OK"), license);
        return valid[0];
    }

    private void readOcr(final Messenger client) {
        // OCRActivity is addressed by class name inside this app's package.
        Intent ocr = new Intent().setClassName(this, "it.ies.support.barcode.OCRActivity");
        // Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK.
        ocr.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The result is sent to this client when OCRActivity reports back through the receiver. It
        // is read from the OCR_READING key of the result bundle.
        ocr.putExtra("OCR_READING", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                reply(client, IesMessengerManager.MSG_GET_OCR_CAM, "value", resultData.getString("OCR_READING"));
            }
        });
        startActivity(ocr);
    }

    private void sendAccounts(Messenger client) {
        AccountManager accountManager = AccountManager.get(this);
        ArrayList<Bundle> users = new ArrayList<>();
        // Each account of this type becomes a bundle with its name and stored password. No
        // accounts gives an empty list, which is still sent.
        for (Account account : accountManager.getAccountsByType("it.ies.authenticator")) {
            Bundle user = new Bundle();
            user.putString("user", account.name);
            user.putString("password", accountManager.getPassword(account));
            users.add(user);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("users", users);
        send(client, IesMessengerManager.MSG_GET_LOGIN, bundle);
    }

    private void reply(Messenger client, int what, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        send(client, what, bundle);
    }

    private void send(Messenger client, int what, Bundle bundle) {
        // A result with no requester is dropped, for example a reading that arrives before any
        // request of that type.
        if (client == null)
            return;
        try {
            client.send(Message.obtain(null, what, bundle));
        } catch (RemoteException e) {
            Timber.tag(TAG).e("CLIENT GONE %s", e.getMessage());
        }
    }

    @Override
    public void onNewMessageReceived(String barcode) {
        // Hardware barcodes are answered with MSG_ANY_BARCODE_RESULT under "value".
        reply(barcodeClient, IesMessengerManager.MSG_ANY_BARCODE_RESULT, "value", barcode);
    }

    @Override
    public void onNewMessageReceived(String epc, double rssi, boolean continues) {
        Bundle bundle = new Bundle();
        bundle.putString("epc", epc);
        // The RSSI is sent under the key "power". The continues flag is not passed on.
        bundle.putDouble("power", rssi);
        send(uhfClient, IesMessengerManager.MSG_UHF_RESULT, bundle);
    }

    @Override
    public void onNewLfMessageRecevied(String code) {
        reply(lfClient, IesMessengerManager.MSG_LF_RESULT, "epc", code);
    }

    @Override
    public void onNewWriteReceived(int result) {
        // no client in src asks for a UHF write
    }
}
