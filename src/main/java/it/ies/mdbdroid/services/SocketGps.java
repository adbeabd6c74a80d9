/*
 * Keeps a TCP link to a device that streams text lines, hands each line starting with "$" to an
 * NmeaParser, and reconnects on its own. Every field is static, so all instances share one socket,
 * stream pair, parser and settings, and each constructor replaces them before calling
 * initConnection. initConnection opens the link on a new thread and reads byte by byte. When
 * opening fails, the stream ends or an error other than a closed socket occurs, scheduleReinit
 * retries 10 s later. closeConnection clears the link and gives the caller a null position, if a
 * caller is set.
 */
package it.ies.mdbdroid.services;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.widget.Toast;

import it.ies.mdbdroid.customizations.Classes.Common;
import it.ies.support.components.IesToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class SocketGps {
    private static final String TAG = "MDB_SOCKET_GPS";
    private static Context context;
    private static FusedReceiver caller;
    /**
     * Set true at the start of openConnection, before the socket exists, so another initConnection
     * thread started meanwhile returns at once; cleared on any failure and by closeConnection.
     */
    private static boolean connectionEnabled;
    private static NmeaParser parser;
    private static Socket socket;
    private static DataOutputStream outputStream;
    private static DataInputStream inputStream;
    private static String serverName;
    private static Integer port;
    private static String mockLocationProvider;
    /**
     * Time of the last SendPFAL whose write returned true; while null, the read loop keeps sending
     * the query commands. Cleared by closeConnection and sendDisgnostica.
     */
    private static Date Partenza;

    public SocketGps(Context context, FusedReceiver caller, String serverName, Integer port) {
        this.context = context;
        SocketGps.caller = caller;
        setServerName(serverName);
        setPort(port);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        parser = new NmeaParser(caller, locationManager);
        initConnection();
    }

    /**
     * Unlike the other constructor, this one leaves caller as it was and sets the mock provider,
     * whose non-null value makes openConnection and closeConnection turn it on and off.
     */
    public SocketGps(Context context, String serverName, Integer port, String mockLocationProvider) {
        this.context = context;
        setServerName(serverName);
        setPort(port);
        this.mockLocationProvider = mockLocationProvider;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        parser = new NmeaParser(context, locationManager, mockLocationProvider);
        initConnection();
    }

    /**
     * Existing socket and streams are kept and only missing ones are made, so a call after
     * closeConnection, which nulls all three, builds a fresh link; new Socket blocks until
     * connected and throws on failure, landing in the catch with connectionEnabled false.
     */
    private static void openConnection(String serverName, Integer port) {
        try {
            if (mockLocationProvider != null) {
                parser.enableMockLocationProvider();
            }

            connectionEnabled = true;

            if (socket == null)
                socket = new Socket(serverName, port);
            if (outputStream == null)
                outputStream = new DataOutputStream(socket.getOutputStream());
            if (inputStream == null)
                inputStream = new DataInputStream(socket.getInputStream());


            if (socket != null && outputStream != null && inputStream != null) {
                ((Activity) context).runOnUiThread(() -> {
                    IesToast.ShowIesToast(SocketGps.context, "Socket GPS connesso", Toast.LENGTH_SHORT).show();
                });
            } else {
                connectionEnabled = false;
            }
        } catch (Exception e) {
            connectionEnabled = false;
            if ("Socket closed".equals(e.getMessage())) {
                ((Activity) context).runOnUiThread(() -> {
                    IesToast.ShowIesToast(context, "Socket chiusa", Toast.LENGTH_SHORT).show();
                });
            } else {
                ((Activity) context).runOnUiThread(() -> {
                });
            }
            e.printStackTrace();
        }
    }

    private static void initConnection() {
        Thread connection = new Thread(() -> {
            // Value for SendSWR, flipped between 1 and 0 after every send.
            int i = 1;
            try {
                // se era attiva non fai nulla
                if (connectionEnabled)
                    return;

                openConnection(serverName, port);

                if (!connectionEnabled) {
                    scheduleReinit(); // si ripropone tra poco
                } else {
                    StringBuilder stringBuffer = new StringBuilder();
                    int data;
                    // read returns -1 only at end of stream, so leaving this loop means the peer
                    // closed the link, and a retry is scheduled.
                    while ((data = inputStream.read()) != -1) {
                        if (data == '\n') {
                            String text = stringBuffer.toString();
                            if (text.startsWith("$")) {
                                // The newline was consumed as the separator and is added back; a
                                // device sending CRLF leaves the '\r' in text, so "$A\r" reaches
                                // the parser as "$A\r\n".
                                parser.parseNmeaSentence(text + "\n", true);
                            }

                            stringBuffer = new StringBuilder();
                        } else {
                            stringBuffer.append((char) data);
                        }
                        // Checked after every byte read, not per line, so until a SendPFAL write
                        // succeeds the commands go out again for each byte; PFAL_Occupato skips
                        // this while writeToDevice is busy.
                        if (Partenza == null) {
                            if (!Common.PFAL_Occupato) {
                                SendPFAL();
                                SendSWR(i);
                                if (i == 1) i = 0;
                                else i = 1;
                            }
                        }
                    }
                    closeConnection();
                    scheduleReinit(); // si ripropone tra poco
                }

            } catch (Exception e) {
                connectionEnabled = false;
                closeConnection();
                // A "Socket closed" message ends retries, as when closeConnection closes the
                // socket under a blocked read; any other error retries in 10 s.
                if ("Socket closed".equals(e.getMessage())) {
                    ((Activity) context).runOnUiThread(() -> {
                        IesToast.ShowIesToast(context, "Socket chiusa", Toast.LENGTH_SHORT).show();
                    });
                } else {
                    scheduleReinit(); // si ripropone tra poco

                    ((Activity) context).runOnUiThread(() -> {
                    });
                }

            }

        });
        connection.start();
    }

    private static void scheduleReinit() {
        // A new Timer, with its own thread, is made for each retry; after 10000 ms it starts a
        // fresh initConnection thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                initConnection();
            }
        }, 10000);
    }

    /**
     * Also returns true when not connected, since nothing is written and nothing throws, so
     * SendPFAL still sets Partenza; only an exception from the stream gives false.
     */
    public static boolean writeToDevice(String cmd) {
        Common.PFAL_Occupato = true;
        try {
            if (connectionEnabled && outputStream != null) {
                outputStream.writeBytes(cmd);
                outputStream.flush();
            }
        } catch (Exception e) {
            Common.PFAL_Occupato = false;
            Timber.tag(TAG).d(e);
            return false;
        }

        Common.PFAL_Occupato = false;
        return true;
    }

    public static void closeConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
            socket = null;
            outputStream = null;
            inputStream = null;

            // Cleared so the next connection sends the query commands again.
            Partenza = null;
        }
        connectionEnabled = false;
        if (mockLocationProvider != null) {
            parser.disableMockLocationProvider();
        }

        if (caller != null)
            caller.newFusedPosition(null);
    }

    public Context getContext() {
        return context;
    }

    private static void setServerName(String serverName) {
        SocketGps.serverName = serverName;
    }

    private static void setPort(Integer port) {
        SocketGps.port = port;
    }

    public static void SendPFAL() {
        if (writeToDevice("$PFAL,MSG.Info.ServerLogin\r\n$PFAL,MSG.Info.ConsoleApp\r\n$PFAL,MSG.Info.RFID\r\n")) {
            Partenza = new Date();
        }
    }

    public static void SendSWR(Integer val) {
        // For val 1 this writes "$PFAL,Sys.Action=RFID*:swr,1\r\n"; the result is ignored.
        writeToDevice(String.format("$PFAL,Sys.Action=RFID*:swr,%d\r\n", val));
    }

    public static void sendDisgnostica() {
        // Clearing Partenza makes the read loop send SendPFAL and SendSWR again on the next byte
        // received.
        Partenza = null;
    }
}
