/*
 * Each incoming line goes through parseNmeaSentence. It first tracks reply framing in risposta,
 * then checks the checksum, splits the fields and dispatches on the three-letter sentence type.
 * GGA produces a Location; the other types only update the shared status object returned by
 * stato(). The mock provider must be registered with enableMockLocationProvider before positions
 * are pushed to it, and removed with disableMockLocationProvider afterwards.
 */
package it.ies.mdbdroid.services;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import it.ies.mdbdroid.customizations.Classes.Classes;
import it.ies.mdbdroid.customizations.Classes.Common;

import java.util.Locale;

import timber.log.Timber;

/**
 * Turns the NMEA sentences of an external receiver into Locations. Each GGA with a fix becomes a
 * position for the FusedReceiver and, when a mock provider is named, for that LocationManager test
 * provider. The black box's state, Common.Device.status (created when null), is filled from RMC
 * (time, validity, position, speed, heading, date), GSA (PDOP), the box's $GPGSM in GSM status mode
 * and $GPIOP, and from its reply to $PFAL,MSG.Info.ServerLogin (DeviceName, Software, Hardware,
 * IMEI). A reply ("$<cmd>", its lines, "$SUCCESS" or "$ERROR", "$<end>") has no checksum; the lines
 * of the other replies are ignored, as are other sentences.
 */
public class NmeaParser {

    private static final String TAG = "MDB_NMEA_PARSER";
    /**
     * Receives every position. It stays null with the three-argument constructor, where positions
     * go only to the mock provider.
     */
    private FusedReceiver caller;
    private final LocationManager locationManager;
    private String mockLocationProvider; // se assegnato le posizioni vanno al mock di LocationManager
    private String risposta; // il comando $PFAL di cui arriva la risposta, tra "$<cmd>" e "$<end>"

    /**
     * Without a mock provider, positions go only to caller and are tagged with the GPS provider
     * name.
     */
    public NmeaParser(FusedReceiver caller, LocationManager locationManager) {
        this.caller = caller;
        this.locationManager = locationManager;
    }

    public NmeaParser(Context context, LocationManager locationManager, String mockLocationProvider) {
        this.locationManager = locationManager;
        this.mockLocationProvider = mockLocationProvider;
    }

    /**
     * caller is set after delegating, so positions go to both the caller and the mock provider.
     */
    public NmeaParser(Context context, FusedReceiver caller, LocationManager locationManager, String mockLocationProvider) {
        this(context, locationManager, mockLocationProvider);
        this.caller = caller;
    }

    /**
     * Parses one sentence ("$..*hh", line end optional) or one line of a reply of the box. With
     * verificaChecksum a sentence whose checksum is missing or wrong is dropped. Returns the GGA
     * sentence (without line end) when it gave a position, else null.
     */
    public String parseNmeaSentence(String nmea, boolean verificaChecksum) {
        // trim removes the line end and spaces, so the checksum and field positions are computed
        // on the bare sentence.
        String sentence = nmea.trim();
        if (!sentence.startsWith("$")) return null;
        int asterisco = sentence.indexOf('*');
        // Reply framing is checked before the checksum because "$<cmd>" carries none. substring(2,
        // length-1) drops "$<" and ">", so "$<MSG.Info.ServerLogin>" sets risposta to
        // "MSG.Info.ServerLogin" and "$<end>" clears it.
        if (sentence.startsWith("$<")) {
            risposta = sentence.equals("$<end>") ? null : sentence.substring(2, sentence.length() - 1);
            return null;
        }
        // Inside a reply, every line without '*' is treated as a reply line, including "$SUCCESS"
        // and "$ERROR", which parseRisposta skips because they have no '='. Sentences that carry a
        // checksum fall through and are parsed normally.
        if (risposta != null && asterisco < 0) {
            parseRisposta(sentence.substring(1));
            return null;
        }
        // When verificaChecksum is off, a missing '*' is tolerated and the fields run to the end
        // of the line.
        if (verificaChecksum && !checksumValido(sentence, asterisco)) {
            Timber.tag(TAG).d("Checksum errato: %s", sentence);
            return null;
        }
        // The limit -1 keeps trailing empty fields, so the length checks below count every
        // comma-separated position, empty or not.
        String[] campi = sentence.substring(1, asterisco >= 0 ? asterisco : sentence.length()).split(",", -1);
        // GPGGA, GNGGA, GLGGA...: il talker non conta
        if (campi[0].length() != 5) return null;
        switch (campi[0].substring(2)) {
            case "GGA":
                try {
                    // Only GGA parses numbers, so only this branch needs the catch; the other
                    // handlers just copy strings.
                    return parseGGA(campi) ? sentence : null;
                } catch (NumberFormatException e) {
                    Timber.tag(TAG).d("GGA non valido: %s", sentence);
                    return null;
                }
            case "RMC":
                parseRMC(campi);
                break;
            case "GSA": // 15 PDOP
                // With the type at index 0, field 15 follows the mode, the fix type and the twelve
                // satellite slots.
                if (campi.length > 15) stato().PDOP = campi[15];
                break;
            case "GSM":
                parseGSM(campi);
                break;
            case "IOP":
                parseIOP(campi);
                break;
        }
        return null;
    }

    /**
     * Creates the shared status object on first use. Every parser instance, and anything else
     * reading Common.Device.status, works on that same object.
     */
    private static Classes.Stato_Device stato() {
        if (Common.Device.status == null) Common.Device.status = new Classes.Stato_Device();
        return Common.Device.status;
    }

    // campi: 1 ora UTC, 2 validita' (A/V), 3-4 latitudine, 5-6 longitudine, 7 velocita' in nodi, 8 direzione, 9 data
    private static void parseRMC(String[] campi) {
        // A sentence cut short leaves the previous values in place.
        if (campi.length < 10) return;
        Classes.Stato_Device stato = stato();
        stato.UTC_TIME = campi[1];
        stato.POSITION_VALIDITY = campi[2];
        stato.LAT = campi[3];
        stato.LAT_DIRECTION = campi[4];
        stato.LONG = campi[5];
        stato.LONG_DIRECTION = campi[6];
        stato.SPEED_KNOT = campi[7];
        stato.HEADING = campi[8];
        stato.DATE = campi[9];
    }

    // $GPGSM della scatola, modo 0 (stato GSM): 2 registrazione, 3 stato, 4 "operatore", 5 campo (0-31), 6 area, 7 cella
    private static void parseGSM(String[] campi) {
        // Only mode 0 has the GSM status layout; other modes are ignored.
        if (campi.length < 8 || !campi[1].equals("0")) return;
        Classes.Stato_Device stato = stato();
        stato.GSM_Registration = campi[2];
        stato.Phone_activity_status = campi[3];
        // The operator arrives in quotes, so "\"abc\"" is stored as "abc".
        stato.provider = campi[4].replace("\"", "");
        stato.GSM_Strength = campi[5];
        stato.GSM_Area_Code = campi[6];
        stato.GSM_Cell_ID = campi[7];
    }

    // $GPIOP della scatola: 1 ingressi, 2 uscite (bit), 3-6 ingressi analogici 0-3, 7 alimentazione, 8 batteria (V)
    private static void parseIOP(String[] campi) {
        if (campi.length < 9) return;
        Classes.Stato_Device stato = stato();
        stato.input = campi[1];
        stato.output = campi[2];
        stato.Analog_input_0 = campi[3];
        stato.Analog_input_1 = campi[4];
        stato.Analog_input_2 = campi[5];
        stato.Analog_input_3 = campi[6];
        stato.Main_Power_Voltage = campi[7];
        stato.Internal_Battery_Voltage = campi[8];
    }

    // una riga "Chiave=valore" della risposta a MSG.Info.ServerLogin
    private void parseRisposta(String riga) {
        int uguale = riga.indexOf('=');
        // Only "Key=value" lines of the ServerLogin reply are stored, and keys other than the four
        // below are dropped.
        if (!"MSG.Info.ServerLogin".equals(risposta) || uguale < 0) return;
        String valore = riga.substring(uguale + 1);
        Classes.Stato_Device stato = stato();
        switch (riga.substring(0, uguale)) {
            case "DeviceName":
                stato.DeviceName = valore;
                break;
            case "Software":
                stato.Software = valore;
                break;
            case "Hardware":
                stato.Hardware = valore;
                break;
            case "IMEI":
                stato.IMEI = valore;
                break;
        }
    }

    /**
     * XORs every char between '$' and '*', formats the result as two uppercase hex digits and
     * compares them, ignoring case, with the two chars after '*'. For example, "$A*41" passes
     * because 'A' is 0x41. At least two chars must follow '*'; any extra chars are ignored.
     */
    private static boolean checksumValido(String sentence, int asterisco) {
        if (asterisco < 0 || asterisco + 3 > sentence.length()) return false;
        int checksum = 0;
        for (int i = 1; i < asterisco; i++) checksum ^= sentence.charAt(i);
        return String.format(Locale.ROOT, "%02X", checksum).equalsIgnoreCase(sentence.substring(asterisco + 1, asterisco + 3));
    }

    // campi: 1 ora, 2-3 latitudine, 4-5 longitudine, 6 qualita' fix, 7 satelliti, 8 HDOP, 9 altitudine
    private boolean parseGGA(String[] campi) {
        // Altitude sits at index 9, so shorter sentences give no position.
        if (campi.length < 10) return false;
        // An empty quality field counts as no fix.
        int qualita = campi[6].isEmpty() ? 0 : Integer.parseInt(campi[6]);
        // qualita' 0 = nessun fix
        if (qualita == 0 || campi[2].isEmpty() || campi[4].isEmpty()) return false;

        // The Location carries the mock provider's name when one is set, so the test provider
        // accepts it.
        Location location = new Location(mockLocationProvider != null ? mockLocationProvider : LocationManager.GPS_PROVIDER);
        location.setLatitude(gradi(campi[2], campi[3], "S"));
        location.setLongitude(gradi(campi[4], campi[5], "W"));
        // Altitude is optional; without it the Location has no altitude.
        if (!campi[9].isEmpty()) location.setAltitude(Double.parseDouble(campi[9]));
        // Accuracy in metres is HDOP times the per-fix error. HDOP 0.8 with RTK fixed (4) gives
        // 0.016 m; HDOP 1.2 with quality 1 gives 6 m. An empty HDOP counts as 1.
        float hdop = campi[8].isEmpty() ? 1 : Float.parseFloat(campi[8]);
        location.setAccuracy(hdop * erroreMetri(qualita));
        // Both wall-clock time and elapsed realtime are set, because setTestProviderLocation
        // rejects an incomplete Location with IllegalArgumentException.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        // An empty satellite count is stored as 0.
        extras.putInt("satellites", campi[7].isEmpty() ? 0 : Integer.parseInt(campi[7]));
        extras.putInt("fixType", qualita);
        location.setExtras(extras);

        if (caller != null) caller.newFusedPosition(location);
        if (mockLocationProvider != null) {
            try {
                // A rejection here is only logged; true is still returned because the caller
                // already received the position.
                locationManager.setTestProviderLocation(mockLocationProvider, location);
            } catch (SecurityException | IllegalArgumentException e) {
                Timber.tag(TAG).w(e);
            }
        }
        return true;
    }

    // errore stimato per unita' di HDOP secondo il tipo di fix: 4 RTK fisso, 5 RTK float, 2 DGPS
    private static float erroreMetri(int qualita) {
        switch (qualita) {
            case 4:
                return 0.02f;
            case 5:
                return 0.5f;
            case 2:
                return 1f;
            default:
                // Any other quality, such as 1, 3 or 6, uses 5 m per HDOP unit.
                return 5f;
        }
    }

    // ddmm.mmmm (dddmm.mmmm per la longitudine) in gradi decimali, negativi a sud e a ovest
    private static double gradi(String valore, String emisfero, String negativo) {
        // The degrees end two chars before the decimal point, which handles both the 2-digit
        // latitude and the 3-digit longitude. "4807.038" gives 48 + 07.038/60 = 48.1173, and
        // "01131.000" gives 11 + 31/60 = 11.5167.
        int punto = valore.indexOf('.');
        int finegradi = (punto < 0 ? valore.length() : punto) - 2;
        double gradi = Double.parseDouble(valore.substring(0, finegradi)) + Double.parseDouble(valore.substring(finegradi)) / 60;
        // Only an exact "S" or "W" makes the value negative; any other hemisphere letter, or an
        // empty one, leaves it positive.
        return negativo.equals(emisfero) ? -gradi : gradi;
    }

    public void enableMockLocationProvider() {
        try {
            // Declares no network, satellite or cell requirement and no monetary cost, with
            // altitude, speed and bearing supported; then enables the provider so
            // setTestProviderLocation accepts positions.
            locationManager.addTestProvider(mockLocationProvider, false, false, false, false, true, true, true,
                    Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
            locationManager.setTestProviderEnabled(mockLocationProvider, true);
        } catch (SecurityException | IllegalArgumentException e) {
            // l'app non e' selezionata come app di posizione fittizia
            Timber.tag(TAG).w(e);
        }
    }

    public void disableMockLocationProvider() {
        try {
            // Disables the provider before removing it, reversing the order of
            // enableMockLocationProvider.
            locationManager.setTestProviderEnabled(mockLocationProvider, false);
            locationManager.removeTestProvider(mockLocationProvider);
        } catch (SecurityException | IllegalArgumentException e) {
            Timber.tag(TAG).w(e);
        }
    }
}
