/*
 * Client side of a Messenger link to a service in another package. It binds, registers a reply
 * Messenger, sends numbered requests, and passes each reply's what code and Bundle to an
 * OnNewMessageResponse listener. doBindService must run first, and SendMessage only reaches the
 * service once onServiceConnected has set mService. doUnbindService sends an unregister message
 * before unbinding. While mService is null, SendMessage shows a toast and tries to launch the
 * other app instead of sending.
 */
package it.ies.support.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import timber.log.Timber;

public class IesMessengerManager {

    /**
     * Codes 1 and 2 are used only inside this class for registering and unregistering. Callers
     * pass the public codes to SendMessage or compare them against msg.what in replies.
     */
    private static final int MSG_REGISTER_CLIENT = 1;
    private static final int MSG_UNREGISTER_CLIENT = 2;
    public static final int MSG_READ_HW_BARCODE = 3;
    public static final int MSG_READ_CAM_BARCODE = 4;
    public static final int MSG_READ_ANY_BARCODE = 5;

    public static final int MSG_READ_UHF = 6;
    public static final int GET_MODES = 7;
    public static final int MSG_WRITE_UHF = 8;
    public static final int MSG_START_PRINTING =  9;
    public static final int MSG_READ_LF = 10;
    public static final int MSG_RELOAD_CONF = 11;
    public static final int MSG_READ_NFC = 12;
    public static final int MSG_READ_UHF_CONTINUES = 13;
    public static final int MSG_STOP_UHF_CONTINUES = 14;
    public static final int MSG_KEY_PRESSED = 15;
    public static final int MSG_STOP_ALARM = 16;
    public static final int MSG_GET_ALARM_TIME = 17;
    public static final int MSG_SEND_CONTRATTO = 18;
    public static final int MSG_GET_CONTRATTI = 19;
    public static final int MSG_GET_CONTRATTI_RESULT = 20;
    public static final int MSG_READ_OCR_CAM = 21;
    public static final int MSG_GET_OCR_CAM = 22;
    public static final int MSG_BLE_READ = 23;
    public static final int MSG_BLE_GET = 24;
    public static final int MSG_BLE_CLOSE = 25;
    public static final int MSG_CLOSE_UHF = 26;

    public static final int MSG_CAM_BARCODE_RESULT = 44;
    public static final int MSG_UHF_RESULT = 46;
    public static final int MSG_GET_MODES_RESULT = 47;
    public static final int MSG_WRITE_UHF_RESULT = 48;
    public static final int MSG_PRINTING_RESULT = 49;
    public static final int MSG_LF_RESULT = 50;
    public static final int MSG_NFC_RESULT = 51;
    public static final int MSG_KEY_PRESSED_RESULT = 52;
    public static final int MSG_ALARM_TIME_RESULT = 53;
    public static final int MSG_GPS_ESTERNO = 54;
    public static final int MSG_WRITE_EPC_HEADER_128 = 55;
    public static final int MSG_WRITE_EPC_HEADER_96 = 56;
    public static final int MSG_SET_ID_MISSIONE_SCHEDA_ESEGUITO = 57;
    public static final int MSG_GET_ID_MISSIONE_SCHEDA_ESEGUITO = 58;
    public static final int MSG_GET_ID_BLACKBOX = 59;
    public static final int MSG_GET_LOGIN = 60;
    public static final int MSG_GET_LICENSE = 61;
    /**
     * Has the same value 44 as MSG_CAM_BARCODE_RESULT, so a switch on msg.what cannot hold both as
     * separate cases.
     */
    public static final int MSG_ANY_BARCODE_RESULT = 44;

    private static final String TAG = "IES_MESSENGER_SERVICE";

    /**
     * Null until the service connects and again after it disconnects; isConnected and SendMessage
     * both test it.
     */
    private Messenger mService = null;
    /**
     * Set as replyTo on every outgoing message, so the service's replies arrive in
     * IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private final OnNewMessageResponse mListener;
    /**
     * Records that bindService was called, so doUnbindService unbinds at most once per bind.
     */
    private boolean mIsBound;
    private final Context ctx;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            Timber.tag(IesMessengerManager.TAG).d("ATTACHED");

            // The listener is told about the connection before the register message is sent.
            IesMessengerManager.this.mListener.onServiceConnected();
            try {
                Bundle bundle = new Bundle();
                bundle.putString("value", ctx.getPackageName());
                // The client's package name travels in the Bundle under "value", and replyTo lets
                // the service answer this client.
                Message msg = Message.obtain(null, MSG_REGISTER_CLIENT, hashCode(), 0, bundle);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                Timber.tag(IesMessengerManager.TAG).e(e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing mService makes isConnected false and sends SendMessage down its restart
            // path until a new connection arrives.
            mService = null;
            mListener.onServiceDisconnected();
            Timber.tag(IesMessengerManager.TAG).d("DISCONNESSO");
        }
    };

    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that builds the manager, and that thread must have one.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Timber.tag(IesMessengerManager.TAG).d("NEW_MESSAGE_RECIVED %s", msg.toString());
            // msg.obj is cast to Bundle, so a reply whose obj is another type fails here; a null
            // obj reaches the listener as null.
            mListener.onNewMessageReceived(msg.what, (Bundle) msg.obj);
        }
    }

    public boolean isConnected()
    {
        return mService != null;
    }

    /**
     * Construction does not bind; doBindService must be called before anything can be sent.
     */
    public IesMessengerManager(Context ctx, OnNewMessageResponse listener)
    {
        this.mListener = listener;
        this.ctx = ctx;
    }

    public void doBindService() {
        Intent in = new Intent();
        in.setComponent(new ComponentName("it.ies.appmanager", "it.ies.appmanager.services.IesCommunicatorService"));

        // The service is started as well as bound, so it keeps running apart from this binding.
        // Flags 0 means the bind itself does not create the service.
        ctx.startService(in);
        this.ctx.bindService(in, this.mConnection, 0);
        // Set regardless of what bindService returns, since that result is not checked.
        this.mIsBound = true;
        Timber.tag(IesMessengerManager.TAG).d("BINDING!");
    }

    public void doUnbindService()
    {
        if (this.mIsBound) {

            // Unregister is sent only while connected, but unbinding happens either way.
            if (this.mService != null) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("value", this.ctx.getPackageName());
                    Message msg = Message.obtain(null, MSG_UNREGISTER_CLIENT, hashCode(), 0, bundle);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Unbinding comes after the unregister send, so the message goes out while the
            // connection still exists.
            this.ctx.unbindService(this.mConnection);
            this.mIsBound = false;
            Timber.tag(IesMessengerManager.TAG).d("UNBINDING");
        }
    }

    public void SendMessage(int msg_id, Object msg_value)
    {
        // With no connection the message is dropped, not queued, and the caller must send again
        // after onServiceConnected.
        if (mService == null)
        {
            Toast.makeText(ctx, "Servizio periferiche spento, riavvio in corso...", Toast.LENGTH_LONG).show();
            try {
                // Tries to open the other app's launch activity so it can bring the service back.
                // A null intent means the app has no launch entry, and the method just returns.
                Intent launchIntent = ctx.getPackageManager().getLaunchIntentForPackage("it.ies.appmanager");
                if (launchIntent == null) {
                    return;
                }
                launchIntent.putExtra("COME_FROM", "BOOT");
                ctx.startActivity(launchIntent);
            }catch (Exception ex){
                Toast.makeText(ctx, "Attenzione IES app manager non installato",
                        Toast.LENGTH_LONG).show();
            }


            return;
        }
        Timber.tag(IesMessengerManager.TAG).d("Sending Message");
        // msg_value becomes msg.obj. For a service in another process it must be Parcelable, or
        // the send fails.
        Message msg = Message.obtain(null, msg_id, hashCode(), 0, msg_value);
        msg.replyTo = mMessenger;
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            Timber.tag(IesMessengerManager.TAG).e("ERROR SENDING MESSAGE %s", e.getMessage());
        }
    }

    /**
     * Callbacks to the manager's owner: each reply's code and Bundle, plus connect and disconnect
     * events.
     */
    public interface OnNewMessageResponse
    {
        void onNewMessageReceived(int msg_id, Bundle msg_value);
        void onServiceConnected();
        void onServiceDisconnected();
    }
}
