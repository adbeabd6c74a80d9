/*
 * Reads NMEA data from a serial GPS on USB and feeds it to an NmeaParser, optionally alongside an
 * NTRIP client. The constructor registers a receiver for the permission reply and for attach and
 * detach events. attachToDevice or that receiver opens the device, and openConnection then picks
 * bulk endpoints, sets the baud rate, starts the reader thread from run and, if enabled, the NTRIP
 * client. The reader rebuilds sentences from USB packets and keeps the last non-null parser result
 * in lastGGA for getLastGGA. Connection, endpoints, parser and caller are static and shared by all
 * instances; closeConnection drops the connection, stops NTRIP and sends the caller a null
 * position.
 */
package it.ies.mdbdroid.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.location.LocationManager;
import android.widget.Toast;

import it.ies.support.components.IesToast;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;

import timber.log.Timber;

public class UsbGps {
    private static final String TAG = "MDB_USB_GPS";
    /**
     * Sent by the PendingIntent in attachToDevice and matched by the receiver filter, so both must
     * use this same string.
     */
    private static final String ACTION_USB_PERMISSION = "org.broeuschmeul.android.gps.usb.provider.driver.USBGpsManager.USB_PERMISSION";
    private static final int REQTYPE_HOST_TO_DEVICE = 0x40;
    private static final int SET_BAUD_RATE_REQUEST = 3;
    /**
     * Id of the CDC control interface found in openConnection, used as the request index of the
     * CDC branch in setBaudrate.
     */
    private static int mControlIndex;
    private static boolean isCdcDriver;
    static int USB_SUBCLASS_ACM = 2;
    /**
     * One client shared by all instances; initNTRIP stops the old one before making a new one.
     */
    static NTRIPClient ntrip;
    private static UsbEndpoint endpointIn;
    private static UsbEndpoint endpointOut;
    private static UsbManager usbManager;
    private static Context context;
    private static FusedReceiver caller;
    private static NmeaParser parser;
    private static UsbDevice usbDevice;
    private static boolean connectionEnabled;
    private static UsbDeviceConnection connection;
    private static int gpsProductId = 24577;
    private static int gpsVendorId = 1027;
    /**
     * Returned by getLastGGA until the reader gets a non-null result from the parser.
     */
    private static String lastGGA = "$GPGGA,085223.70,4604.9898182,N,01107.3151907,E,1,00,1.0,-49.121,M,49.121,M,0.0,*55";
    private boolean ntripEnable = false;
    private String ntripIp = "";
    private int ntripPort = 2101;
    private String ntripMount = "IMAX3";
    private String ntripUser = "";
    private String ntripPwd = "";
    private int gpsBaudrate = 38400;

    /**
     * Parser and USB manager are static, so a new instance replaces those of earlier ones; the
     * instance keeps the baud rate and NTRIP settings that openConnection and initNTRIP read.
     */
    public UsbGps(Context context, FusedReceiver caller, int gpsBaudrate, boolean ntripEnable, String ntripIp, int ntripPort, String ntripMount, String ntripUser, String ntripPwd, String mockLocationProvider) {
        this.context = context;
        this.caller = caller;
        this.gpsBaudrate = gpsBaudrate;
        this.ntripEnable = ntripEnable;
        this.ntripIp = ntripIp;
        this.ntripPort = ntripPort;
        this.ntripMount = ntripMount;
        this.ntripUser = ntripUser;
        this.ntripPwd = ntripPwd;

        UsbGps.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        parser = new NmeaParser(context, caller, locationManager, mockLocationProvider);
        addPermission();
    }

    private void addPermission() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(permissionAndDetachReceiver, filter);
    }

    /**
     * The first device in the list is used without checking product or vendor id. With permission
     * it is opened at once; otherwise permission is requested and the receiver opens it on reply.
     * Returns that device either way, or null when none is attached. While a connection is open,
     * its device is returned and nothing else is opened.
     */
    public UsbDevice attachToDevice() {
        Timber.tag(TAG).d("Checking all connected devices");
        UsbDevice gpsDevice = null;
        if (connection != null)
            return usbDevice;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // il primo dispositivo collegato viene usato come GPS
        for (UsbDevice device : deviceList.values()) {
            Timber.tag(TAG).d("Checking device: " + device.getProductId() + " " + device.getVendorId());
            Timber.tag(TAG).d("Found correct device");
            gpsDevice = device;
            usbDevice = gpsDevice;
            if (usbManager.hasPermission(gpsDevice)) {
                connection = usbManager.openDevice(usbDevice);
                openConnection();
                connectionEnabled = true;
            } else {
                // Request code 0 with FLAG_IMMUTABLE; the reply comes back as an
                // ACTION_USB_PERMISSION broadcast to permissionAndDetachReceiver.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                usbManager.requestPermission(gpsDevice, pi);
                // When the resposne arrives BroadcastReceiver above will be called

            }
            return gpsDevice;
        }

        return null;
    }

    /**
     * Returns -1 with no connection, otherwise the controlTransfer result. The CDC branch does not
     * use baudrate and sends the fixed 7-byte block; the other branch derives a divisor and an
     * index from a 48 MHz clock. Rates above 3500000 or below 184 throw
     * UnsupportedOperationException, which leaves openConnection before the reader starts.
     */
    private static int setBaudrate(int baudrate) {
        if (connection == null)
            return -1;
        int ret;
        if (isCdcDriver) {
            byte[] data = new byte[]{0, (byte) 0xc2, 1, 0, 0, 0, 8};
            ret = connection.controlTransfer(0x21, 0x20, 0, mControlIndex, data, 7, 5000);
        } else {
            int mDiv = 0;
            int mPrescaler = 0;

            int result;
            if (baudrate <= 3500000) {
                if (baudrate >= 2500000) {
                    mPrescaler = 0;
                    mDiv = 0;
                } else if (baudrate >= 1750000) {
                    mPrescaler = 0;
                    mDiv = 1;
                } else {
                    // For 38400: 48000000 / 38400 + 1 = 1251, so mPrescaler = (1251 >> 1) & 7 =
                    // 625 & 7 = 1 and mDiv = 1251 >> 4 = 78.
                    int frequency = 48000000;
                    mDiv = frequency / baudrate + 1;
                    mPrescaler = mDiv >> 1 & 7;
                    mDiv >>= 4;
                    // Reached when baudrate is 183 or less, e.g. 183 gives (262295 + 1) >> 4 =
                    // 16393.
                    if (mDiv > 16383) {
                        throw new UnsupportedOperationException("Baud rate to low");
                    }
                }

                // mPrescaler diventa l'indice della richiesta
                switch (mPrescaler) {
                    // Each 3-bit value sets the top bits of mDiv and leaves 0 or 1 as the index; 0
                    // goes to default, keeping mDiv with index 0. For 38400, case 1 makes mDiv 78
                    // | 0xC000 = 49230 with index 0.
                    case 1:
                        mDiv |= '\uc000';
                        mPrescaler = 0;
                        break;
                    case 2:
                        mDiv |= 32768;
                        mPrescaler = 0;
                        break;
                    case 3:
                        mPrescaler = 1;
                        break;
                    default:
                        break;
                    case 4:
                        mDiv |= 16384;
                        mPrescaler = 0;
                        break;
                    case 5:
                        mDiv |= 16384;
                        mPrescaler = 1;
                        break;
                    case 6:
                        mDiv |= 32768;
                        mPrescaler = 1;
                        break;
                    case 7:
                        mDiv |= '\uc000';
                        mPrescaler = 1;
                }

                // mDiv goes out as the value and mPrescaler as the index, with request 3 and a
                // 1000 ms timeout.
                result = connection.controlTransfer(0x40, 3, mDiv, mPrescaler, null, 0, 1000);
                return result;
            } else {
                throw new UnsupportedOperationException("Baud rate to high");
            }
        }

        return ret;
    }

    private final BroadcastReceiver permissionAndDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // Both this branch and the detach branch lock the receiver object, so opening and
                // closing here do not interleave.
                synchronized (this) {
                    // If we have permission then attach
                    if (usbDevice != null && connection == null && usbManager.hasPermission(usbDevice)) {
                        Timber.tag(TAG).d("We have permission, good!");
                        connection = usbManager.openDevice(usbDevice);
                        openConnection();
                        connectionEnabled = true;
                    }
                }
                // When a device is plugged in
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // connectionEnabled is set before attachToDevice; on failure the connection is
                // closed and the exception is logged.
                try {
                    connectionEnabled = true;
                    attachToDevice();
                } catch (Exception e) {
                    closeConnection();
                    Timber.tag(TAG).w(e, "Attach to device failed");
                }
                // When the device being used is unplugged
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Close connection
                synchronized (this) {
                    closeConnection();
                }
            }
        }
    };

    /**
     * Each interface is scanned from its last endpoint down; a bulk IN and bulk OUT pair on one
     * interface claims it and sets the static endpoints. The outer loop does not stop, so with
     * several such interfaces the last one wins. A comm/ACM interface also marks the device as CDC
     * for setBaudrate.
     */
    private void openConnection() {
        // Find endpoints
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface iface = usbDevice.getInterface(i);
            // Init for CDC driver
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && iface.getInterfaceSubclass() == USB_SUBCLASS_ACM) {
                mControlIndex = iface.getId();
                isCdcDriver = true;
                boolean force = true;
                if (!connection.claimInterface(iface, force)) {
                    Timber.tag(TAG).d("Could not claim control interface");
                }
            }
            UsbEndpoint epIn = null;
            UsbEndpoint epOut = null;
            for (int j = iface.getEndpointCount() - 1; j > -1; j--) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getDirection() == UsbConstants.USB_DIR_IN && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    epIn = ep;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    epOut = ep;
                }
                if (epIn != null && epOut != null) {
                    connection.claimInterface(iface, true);
                    endpointIn = epIn;
                    endpointOut = epOut;
                    break;
                }
            }
        }
        // Runs before the reader starts; an exception here skips both run and NTRIP.
        setBaudrate(gpsBaudrate);

        run();
        if (ntripEnable)
            initNTRIP();
    }

    /**
     * Loops on one UsbRequest over endpointIn until a wait fails or an exception occurs, and is
     * not restarted from here; a later attach or permission event opens the device again.
     */
    private static void run() {
        Thread bluetooth = new Thread(() -> {
            try {
                Object mPauseLock = new Object();

                ByteBuffer buffer = ByteBuffer.allocate(1024);
                UsbRequest inRequest = new UsbRequest();
                inRequest.initialize(connection, endpointIn);
                int offset = 0;
                byte[] mBuf = new byte[1024];
                byte[] mSeg = new byte[1024];

                while (true) {
                    byte[] buf;
                    synchronized (mPauseLock) {
                        buf = buffer.array();
                    }

                    ByteBuffer tmpBuf = ByteBuffer.wrap(buf, 0, buf.length);
                    // Queues the whole 1024-byte array; requestWait blocks until a request
                    // completes and returns null on failure.
                    inRequest.queue(tmpBuf, buf.length);
                    if (connection.requestWait() != null) {
                        // The buffer position after the wait is taken as the number of bytes
                        // received.
                        int nextReadPos = tmpBuf.position();
                        // Held bytes from the previous packet plus the new ones would pass 1024,
                        // so the held bytes are dropped.
                        if (nextReadPos + offset >= 1024) {
                            Arrays.fill(mBuf, (byte) 0);
                            offset = 0;
                        }
                        // il byte 0x01 viene scartato insieme al successivo
                        for (int z = 0; z < nextReadPos; z++) {
                            byte data = buf[z];
                            if (data == 0x01) {
                                z++;
                                // Lowering offset by 2 closes the gap: with 10 held bytes and a
                                // packet 0x01, x, 'A', the 'A' at z = 2 lands in mBuf[8 + 2] =
                                // mBuf[10].
                                offset -= 2;
                                if (offset < 0) {
                                    offset = 0;
                                }
                            } else {
                                mBuf[offset + z] = data;
                            }
                        }
                        //buf contiente i dati ricevuti dal GPS da 0 a tmpBuf.position()
                        Arrays.fill(buf, (byte) 0);
                        // offset now counts the bytes collected in mSeg.
                        offset = 0;
                        //mSeg contiene i dati bufferzzati dal GPS
                        for (int i = 0; i < 1024; i++) {
                            // se è diverso da 0 bufferrizza
                            if (mBuf[i] != 0) {
                                // Zero bytes are skipped, so mSeg holds the non-zero bytes of mBuf
                                // in order.
                                mSeg[offset] = mBuf[i];
                                offset++;
                            }
                            // se ha trovato l'ultimo carattere
                            if (mBuf[i] == 0x0a) {
                                // un \n non preceduto da \r viene scartato
                                if (i <= 0 || mBuf[i - 1] != 0x0d) {
                                    // Taking the '\n' back out of mSeg keeps the sentence open, so
                                    // the bytes that follow join the same line; at i = 0 there is
                                    // no previous byte, so a leading '\n' goes this way too.
                                    offset--;
                                    continue;
                                }
                                // se è una riga NMEA
                                if (mSeg[0] == 0x24) {
                                    // elabora la stringa NMEA
                                    String line = new String(mSeg, "UTF-8");
                                    String nmea_sentence = parser.parseNmeaSentence(line.replace("\0", ""), false);
                                    // se ritorna un GGA
                                    if (nmea_sentence != null)
                                        lastGGA = nmea_sentence;
                                }
                            } else {
                                // se la prossima sequenza inizia con $
                                if (((i + 1) >= 1024) || (mBuf[i + 1] != 0x24)) {
                                    continue;
                                }
                                //elabora la stringa come file NMEA
                                String line = new String(mSeg, "UTF-8");
                                String nmea_sentence = parser.parseNmeaSentence(line.replace("\0", ""), true);
                                // se ritorna un GGA
                                if (nmea_sentence != null)
                                    lastGGA = nmea_sentence;
                            }
                            // Reached after each parse and also after a CRLF line not starting
                            // with '$', which is thereby dropped.
                            Arrays.fill(mSeg, (byte) 0);
                            offset = 0;
                        }
                        Arrays.fill(mBuf, (byte) 0);
                        // An unfinished sentence is carried over: if the packet ends with
                        // "$GPGGA,12", those 9 bytes go to mBuf[0..8], and offset 9 places the
                        // next packet after them.
                        System.arraycopy(mSeg, 0, mBuf, 0, offset);
                    } else {

                        // A failed wait closes the link, shows the error toast and resets the
                        // caller, then leaves the loop so the thread ends.
                        closeConnection();
                        Timber.tag(TAG).d("Waiting for USB request failed");
                        toastrErroreUsb();
                        caller.resetFixType();
                        caller.newFusedPosition(null);
                        break;
                    }
                }

            } catch (Exception e) {
                // Any exception ends the thread after closeConnection, which also resets the
                // caller, and the error toast.
                closeConnection();
                Timber.tag(TAG).w("Run ending due to exception: " + e.getMessage(), e);
                toastrErroreUsb();
            }
        });
        bluetooth.start();
    }

    /**
     * context must be an Activity, since the toast is posted through its UI thread.
     */
    private static void toastrErroreUsb() {
        ((Activity) context).runOnUiThread(() -> IesToast.ShowIesToast(context, "Errore su periferica USB", Toast.LENGTH_SHORT).show());
    }


    /**
     * Does nothing unless connectionEnabled; a bulk transfer with a 100 ms timeout whose byte
     * count differs from lenght is only logged, not retried.
     */
    public static void writeToDevice(byte[] outBytes, int lenght) {
        if (connectionEnabled) {
            int result = connection.bulkTransfer(endpointOut, outBytes, lenght, 100);
            if (result != lenght) {
                Timber.tag(TAG).e("Error while trying to write data");
            }
        }
    }

    public static String getLastGGA() {
        return lastGGA;
    }

    private void initNTRIP() {
        if (ntrip != null) {
            ntrip.stopNTRIP();
        }
        // Passes this instance to the client along with the stored address, mount point and
        // credentials.
        ntrip = new NTRIPClient(context, ntripIp, ntripPort, ntripMount, ntripUser, ntripPwd, this);
        ntrip.run();
    }

    /**
     * caller is used without a null check, so a caller must have been set by the constructor;
     * endpoints and usbDevice are left as they are for the next attach.
     */
    public static void closeConnection() {

        connectionEnabled = false;
        if (connection != null) {
            connection.close();
            connection = null;
        }

        if (ntrip != null)
            ntrip.stopNTRIP();
        caller.resetFixType();
        caller.newFusedPosition(null);
    }

    public Context getContext() {
        return context;
    }

}
