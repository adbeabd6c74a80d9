/*
 * Serializable data holders nested as static classes, with no logic beyond default field values,
 * two constructors and the ordering of Bluetooth devices. Dati_Device owns one Stato_Device in
 * status plus a list of File_Allegati, and Set_Comandi owns a list of Comandi. Lettura,
 * BTDevice_Ampliata and File_Allegati stand alone. Common keeps shared static instances of these
 * types and formats Stato_Device into a text report.
 */
package it.ies.mdbdroid.customizations.Classes;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Classes {
    public static class Lettura implements Serializable {
        public Date Data_Lettura;
        public String causale;
        public String[] dato_letto;
        public String peso;
        public String peso_totale;
    }

    /**
     * status starts null, and Common.Get_Configurazione checks for that before reading it.
     * Elenco_File starts as an empty list, so callers can add attachments without creating the
     * list first.
     */
    public static class Dati_Device implements Serializable {
        public boolean verifica_PIN06 = false;
        public Stato_Device status;
        public String Note;
        public List<File_Allegati> Elenco_File = new ArrayList<>();
    }

    /**
     * String fields start at "-" or "" and the RFID Integer fields at -1, so a status that was
     * never filled holds those values instead of null. The PIN ints start at 0 and CanBus at
     * false, as Java defaults.
     */
    public static class Stato_Device implements Serializable {
        //Impostazioni
        public String DeviceName = "-";
        public String Software = "-";
        public String Hardware = "-";
        public boolean CanBus;

        public String IMEI= "-";
        public String ConsoleApp = "";
        public int PIN02;
        public int PIN03;
        public int PIN04;
        public int PIN05;
        public int PIN06;
        public int PIN14;
        public int PIN15;
        public int PIN16;
        public int PIN17;
        public int PIN18;
        public int PIN24;

        public String RFID_Abilitato = "";
        public String RFID_Risposto = "";
        public String RFID_Device = "";
        public String RFID_LF_Abilitato = "";
        public String RFID_LF_Risposto = "";
        public Integer RFID_DefaultPower = -1;
        public Integer RFID_nDecoder = -1;
        public Integer RFID_nAnt = -1;
        /**
         * Starts as an empty array rather than null, so a loop over it runs zero times instead of
         * throwing.
         */
        public String[] RFID_swr = {};

        public String Profile = "";
        public String input = "";
        public String output = "";

        public String Analog_input_0 = "";
        public String Analog_input_1 = "";
        public String Analog_input_2 = "";
        public String Analog_input_3 = "";
        public String Main_Power_Voltage = "";
        public String Internal_Battery_Voltage = "";
        public String GSM_Registration = "";
        public String Phone_activity_status = "";
        public String provider = "";
        public String GSM_Strength = "";
        public String GSM_Area_Code = "";
        public String GSM_Cell_ID = "";

        public String UTC_TIME = "";
        public String POSITION_VALIDITY = "";
        public String LAT = "";
        public String LAT_DIRECTION = "";
        public String LONG = "";
        public String LONG_DIRECTION = "";
        public String SPEED_KNOT = "";
        public String HEADING = "";
        public String DATE = "";
        public String PDOP = "";
    }


    public static class Set_Comandi implements Serializable {

        public String title;
        public String description;
        public List<Comandi> elenco_comandi = new ArrayList<>();
    }

    public static class Comandi implements Serializable {
        public String Comando;
        public String Posizione;
        public boolean Eseguito;
        public boolean Inviato;
        public boolean Ricevuto_Risposta;

        /**
         * Sets all three flags to false, which matches Java's defaults for boolean fields, so a
         * new command reads as not sent, not executed and with no reply.
         */
        public Comandi() {
            Eseguito = false;
            Inviato = false;
            Ricevuto_Risposta = false;
        }
    }

    /**
     * Comparable with the order reversed, so Collections.sort or a sorted collection puts the
     * strongest signal first. potenza_rssi must be non-null on both objects, or compareTo throws
     * NullPointerException.
     */
    public static class BTDevice_Ampliata implements Serializable, Comparable<BTDevice_Ampliata> {
        public Integer potenza_rssi;
        public BluetoothDevice Device_BT;
        public boolean paired;

        // ordine decrescente per potenza del segnale
        @Override
        public int compareTo(BTDevice_Ampliata o) {
            // Compares the other object's value with this one, which inverts natural order. For
            // example, with this at -70 and o at -40, (-40).compareTo(-70) is positive, so this
            // device sorts after o.
            return o.potenza_rssi.compareTo(this.potenza_rssi);
        }
    }

    public static class File_Allegati implements Serializable {
        public String nome_file;
        public byte[] bytes;
        public Bitmap bm;

        /**
         * The empty constructor leaves nome_file, bytes and bm null until a caller assigns them.
         */
        public File_Allegati() {


        }
    }
}
