package it.ies.mdbdroid.services;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.Locale;

import timber.log.Timber;

/**
 * Turns the NMEA sentences of an external receiver into Locations. Each GGA with a fix becomes a
 * position for the FusedReceiver and, when a mock provider is named, for that LocationManager test
 * provider. Other sentences are ignored.
 */
public class NmeaParser {

    private static final String TAG = "MDB_NMEA_PARSER";
    private FusedReceiver caller;
    private final LocationManager locationManager;
    private String mockLocationProvider; // se assegnato le posizioni vanno al mock di LocationManager

    public NmeaParser(FusedReceiver caller, LocationManager locationManager) {
        this.caller = caller;
        this.locationManager = locationManager;
    }

    public NmeaParser(Context context, LocationManager locationManager, String mockLocationProvider) {
        this.locationManager = locationManager;
        this.mockLocationProvider = mockLocationProvider;
    }

    public NmeaParser(Context context, FusedReceiver caller, LocationManager locationManager, String mockLocationProvider) {
        this(context, locationManager, mockLocationProvider);
        this.caller = caller;
    }

    /**
     * Parses one sentence ("$..*hh", line end optional). With verificaChecksum a sentence whose
     * checksum is missing or wrong is dropped. Returns the GGA sentence (without line end) when it
     * gave a position, else null.
     */
    public String parseNmeaSentence(String nmea, boolean verificaChecksum) {
        String sentence = nmea.trim();
        if (!sentence.startsWith("$")) return null;
        int asterisco = sentence.indexOf('*');
        if (verificaChecksum && !checksumValido(sentence, asterisco)) {
            Timber.tag(TAG).d("Checksum errato: %s", sentence);
            return null;
        }
        String[] campi = sentence.substring(1, asterisco >= 0 ? asterisco : sentence.length()).split(",", -1);
        // GPGGA, GNGGA, GLGGA...: il talker non conta
        if (campi[0].length() != 5 || !campi[0].endsWith("GGA")) return null;
        try {
            return parseGGA(campi) ? sentence : null;
        } catch (NumberFormatException e) {
            Timber.tag(TAG).d("GGA non valido: %s", sentence);
            return null;
        }
    }

    private static boolean checksumValido(String sentence, int asterisco) {
        if (asterisco < 0 || asterisco + 3 > sentence.length()) return false;
        int checksum = 0;
        for (int i = 1; i < asterisco; i++) checksum ^= sentence.charAt(i);
        return String.format(Locale.ROOT, "%02X", checksum).equalsIgnoreCase(sentence.substring(asterisco + 1, asterisco + 3));
    }

    // campi: 1 ora, 2-3 latitudine, 4-5 longitudine, 6 qualita' fix, 7 satelliti, 8 HDOP, 9 altitudine
    private boolean parseGGA(String[] campi) {
        if (campi.length < 10) return false;
        int qualita = campi[6].isEmpty() ? 0 : Integer.parseInt(campi[6]);
        // qualita' 0 = nessun fix
        if (qualita == 0 || campi[2].isEmpty() || campi[4].isEmpty()) return false;

        Location location = new Location(mockLocationProvider != null ? mockLocationProvider : LocationManager.GPS_PROVIDER);
        location.setLatitude(gradi(campi[2], campi[3], "S"));
        location.setLongitude(gradi(campi[4], campi[5], "W"));
        if (!campi[9].isEmpty()) location.setAltitude(Double.parseDouble(campi[9]));
        float hdop = campi[8].isEmpty() ? 1 : Float.parseFloat(campi[8]);
        location.setAccuracy(hdop * erroreMetri(qualita));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", campi[7].isEmpty() ? 0 : Integer.parseInt(campi[7]));
        extras.putInt("fixType", qualita);
        location.setExtras(extras);

        if (caller != null) caller.newFusedPosition(location);
        if (mockLocationProvider != null) {
            try {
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
                return 5f;
        }
    }

    // ddmm.mmmm (dddmm.mmmm per la longitudine) in gradi decimali, negativi a sud e a ovest
    private static double gradi(String valore, String emisfero, String negativo) {
        int punto = valore.indexOf('.');
        int finegradi = (punto < 0 ? valore.length() : punto) - 2;
        double gradi = Double.parseDouble(valore.substring(0, finegradi)) + Double.parseDouble(valore.substring(finegradi)) / 60;
        return negativo.equals(emisfero) ? -gradi : gradi;
    }

    public void enableMockLocationProvider() {
        try {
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
            locationManager.setTestProviderEnabled(mockLocationProvider, false);
            locationManager.removeTestProvider(mockLocationProvider);
        } catch (SecurityException | IllegalArgumentException e) {
            Timber.tag(TAG).w(e);
        }
    }
}
