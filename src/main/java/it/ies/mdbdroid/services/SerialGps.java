/*
 * Reads NMEA data from a serial port through SerialHelper and feeds complete sentences to an
 * NmeaParser. Depending on the constructor used, the parser reports to a FusedReceiver or drives a
 * mock LocationManager provider. All connection state is static, so writeToDevice, closeConnection
 * and the $PFAL commands use the port, parser and receiver of the most recently constructed
 * instance. After the port opens, incoming data triggers a $PFAL command block and an SWR command
 * until Partenza records that the block was sent.
 */
package it.ies.mdbdroid.services;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.widget.Toast;

import it.ies.mdbdroid.customizations.Classes.Common;
import it.ies.support.components.IesToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.Date;

import timber.log.Timber;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;


public class SerialGps {

    private static final String TAG = "MDB_SERIAL_GPS";
    private static FusedReceiver caller;
    private static SerialHelper serialHelper;
    private static NmeaParser parser;
    private static Context context;
    private static String mockLocationProvider; // se assegnato attiva il mock di LocationManager
    private static boolean connectionEnabled;
    private int gpsBaudrate;
    /**
     * Default device path, replaced by both constructors.
     */
    private String gpsDevice="/dev/ttyUSB0";

    /**
     * Null means the $PFAL block still has to be sent; set when SendPFAL writes it, and cleared by
     * closeConnection and sendDisgnostica.
     */
    private static Date Partenza;

    public Context getContext() {
        return context;
    }

    public SerialGps(Context ctx, FusedReceiver rcv, String device, int baudRate) {

        context=ctx;
        caller=rcv;
        gpsBaudrate=baudRate;
        gpsDevice= device;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        parser = new NmeaParser(rcv, locationManager);
        openConnection();
    }

    /**
     * This variant sets no receiver and has the parser publish through the given mock provider.
     */
    public SerialGps(Context ctx, String device, int baudRate, String mockProvider) {

        context = ctx;
        gpsBaudrate = baudRate;
        gpsDevice= device;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        parser = new NmeaParser(ctx, locationManager, mockProvider);
        mockLocationProvider = mockProvider;
        openConnection();
    }

    private void openConnection() {

        // attiva il mock del locationProvider
        if (mockLocationProvider != null) {
            // The mock provider is enabled before the port opens, whether or not the open
            // succeeds.
            parser.enableMockLocationProvider();
        }


        serialHelper = new SerialHelper(gpsDevice, gpsBaudrate) {

            // Per-helper toggle: each automatic SWR send alternates between 1 and 0, starting with
            // 1.
            boolean nAntenna = true;
            String pending = "";

            @Override
            protected void onDataReceived(final ComBean comBean) {


                String str = new String(comBean.bRec, StandardCharsets.UTF_8);
                try {

                    // The split drops CRLF, so it is added back before parsing. Only fragments
                    // starting with '$' are parsed. The last piece has no CRLF yet and is kept
                    // for the next read.
                    String[] nmeaSentences = (pending + str).split("\r\n", -1);
                    // Example: with pending "" and a read of "$GPGGA,1\r\n$GPR", the split yields
                    // "$GPGGA,1" and "$GPR"; the first is parsed and "$GPR" waits. Because of
                    // limit -1, data ending in CRLF leaves an empty pending.
                    pending = nmeaSentences[nmeaSentences.length - 1];
                    for (int i = 0; i < nmeaSentences.length - 1; i++) {
                        String sentence = nmeaSentences[i];
                        if (sentence.startsWith("$")) {
                            parser.parseNmeaSentence(sentence + "\r\n", true);

                        }
                    }
                // Runs after every read until SendPFAL succeeds, and is skipped while another
                // write holds Common.PFAL_Occupato; SWR is sent on the same read as the block.
                if(Partenza==null && !Common.PFAL_Occupato) {
                    SendPFAL();
                    SendSWR(nAntenna?1:0);
                    nAntenna = !nAntenna;
                }

                } catch (Exception e) {
                }
            }


        }
        ;
        try {
            serialHelper.open();
            // On any of the listed exceptions the flag is false, and writeToDevice then writes
            // nothing.
            connectionEnabled = true;
        } catch (IOException | SecurityException | InvalidParameterException e) {

            connectionEnabled = false;

        }
    }

    private static void run() {
        Thread loop = new Thread(() -> {
                });
        loop.start();
    }

    private static void toastrErroreSeriale() {
        ((Activity) context).runOnUiThread(() ->
                IesToast.ShowIesToast(context, "Errore su periferica USB",
                        Toast.LENGTH_SHORT).show());
    }


    public static boolean writeToDevice(String msg) {

        // The shared Common.PFAL_Occupato flag is raised for the duration of the write, so the
        // receive handler does not start its own $PFAL sends meanwhile; it is lowered on both the
        // success and the exception path.
        Common.PFAL_Occupato=true;
        try {
            // When the port is not open nothing is sent, yet the method still returns true.
            if (connectionEnabled) {
                serialHelper.startSend();

                serialHelper.sendTxt(msg);

                serialHelper.stopSend();
            }
        } catch (Exception e) {
            Common.PFAL_Occupato=false;
            Timber.tag(TAG).d(e);
            return false;
        }
        Common.PFAL_Occupato=false;
        return true;
    }

    public static void closeConnection() {
        if (mockLocationProvider != null) {
            parser.disableMockLocationProvider(); // disattiva mock LocationProvider
        }
        connectionEnabled=false;
        Partenza=null;
        // Requires a prior constructor call, since serialHelper is only assigned in
        // openConnection.
        serialHelper.close();
        // The receiver is sent a null position once the port is closed.
        if (caller != null) caller.newFusedPosition(null);
    }



    public void SendPFAL() {

        // Partenza is set only when writeToDevice returns true; otherwise the next read tries
        // again.
        if(writeToDevice("$PFAL,MSG.Info.ServerLogin\r\n$PFAL,MSG.Info.ConsoleApp\r\n$PFAL,MSG.Info.RFID\r\n")){
                Partenza=new Date();
        }



    }

    public static void SendSWR(Integer val){

        // val is written with %d, giving for example "swr,1" in the command.
        writeToDevice(String.format("$PFAL,Sys.Action=RFID*:swr,%d\r\n", val));
    }

    public static void sendDisgnostica(){
        // Clearing Partenza makes the next received data send the $PFAL block and an SWR again.
        Partenza=null;  //Forza il riavvio logica invio PFAL
    }

}
