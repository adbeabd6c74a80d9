/*
 * Chooses and owns the active GPS source from stored GpsParams. initGpsConfig closes whatever
 * receivers exist. When an external GPS is enabled without mock location, it then opens at most
 * one serial COM, USB or socket receiver; otherwise it opens the fused receiver. parseGPS applies
 * remote "KEY:value" settings, persists them and rebuilds the receiver only if something changed.
 * Every receiver reports to the Context cast to FusedReceiver, so the Context passed in must
 * implement it.
 */
package it.ies.mdbdroid.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.Toast;

import it.ies.support.R;
import it.ies.support.components.IesToast;
import it.ies.support.gps.GPSTracker;
import it.ies.support.gps.GpsParams;

import java.util.List;

public class GpsManager {
    private static final String TAG = "MDB_GPS_MANAGER";
    private GpsParams gpsParams;
    private Context context;

    public GpsManager(Context context) {
        this.context = context;
        // Parameters are loaded once here from the preferences file named by R.string.user_data;
        // later changes come through parseGPS, which updates this object directly.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.user_data), Context.MODE_PRIVATE);
        gpsParams = new GpsParams(prefs);
    }

    /**
     * Fields are not cleared when a source is closed, so a non-null reference here does not mean
     * that source is active.
     */
    public FusedGps ricevitoregpsFused = null;
    public GPSTracker ricevitoregpsSerial = null;
    public UsbGps ricevitoregpsExternal = null;
    public SerialGps ricevitoregpsCom = null;//Dispositivi GPS COM
    public SocketGps ricevitoregpsSocket=null;


    /**
     * Must be called after construction to start any receiver; the constructor only loads
     * parameters.
     */
    public void initGpsConfig() {

        // Every existing source is shut down first, through the static closeConnection of the
        // external classes and the stop methods of the tracker and fused receivers, before a new
        // one is opened.
        if (ricevitoregpsExternal != null) {
            UsbGps.closeConnection();
        }
        if(ricevitoregpsCom!=null){
            SerialGps.closeConnection();
        }
        if (ricevitoregpsSocket!=null){
            SocketGps.closeConnection();
        }
        if (ricevitoregpsSerial != null) {
            ricevitoregpsSerial.stopUsingGPS();
        }
        if (ricevitoregpsFused != null) {
            ricevitoregpsFused.stopLocationRequest();
        }
        // Mock location forces the fused path even with an external GPS enabled, matching
        // getGpsEnabled.
        if (gpsParams != null && gpsParams.getGpsEnabled() &&
                !gpsParams.getGpsMockLocation() ) {      //Con mock location attiva si usa il ricevitore fused

            // The stored type is matched against the gps_tipo string array by index: 1 builds
            // SerialGps, 0 builds UsbGps and 2 builds SocketGps. Any other value only shows a
            // toast and leaves no source open.
            if(gpsParams.getGpsTipo().equals(context.getResources().getStringArray(R.array.gps_tipo)[1])) {
                ricevitoregpsCom = new SerialGps(context,(FusedReceiver)context,gpsParams.getGpsDevice(),gpsParams.getGpsBaudRate());
            }
            else if (gpsParams.getGpsTipo().equals(context.getResources().getStringArray(R.array.gps_tipo)[0])) {
                    //Connessione USB
                    ricevitoregpsExternal = new UsbGps(context,
                            (FusedReceiver) context,
                            gpsParams.getGpsBaudRate(),
                            gpsParams.getRtkEnabled() && gpsParams.getRtkTipo().startsWith("NTRIP"),
                            gpsParams.getRtkIp(),
                            gpsParams.getRtkPort(),
                            gpsParams.getRtkMountPoint(),
                            gpsParams.getRtkUser(),
                            gpsParams.getRtkPwd(),
                            null
                    );
                    // The NTRIP flag passed above is true only when RTK is enabled and the RTK
                    // type starts with "NTRIP". Unlike the COM and socket branches, the USB source
                    // gets an extra attachToDevice call after it is built.
                    ricevitoregpsExternal.attachToDevice();

            }

            else if (gpsParams.getGpsTipo().equals(context.getResources().getStringArray(R.array.gps_tipo)[2])) {
                //Connessione IP
                ricevitoregpsSocket = new SocketGps(context, (FusedReceiver) context,
                        gpsParams.getGpsSocketIp(),
                        Integer.valueOf(gpsParams.getGpsSocketPort())

                );
            } else {
                // No receiver field is assigned on this path, so no position source runs until the
                // settings change.
                IesToast.ShowIesToast(context.getApplicationContext(), "Dispositivo GPS non supportato", Toast.LENGTH_LONG).show();
            }
        } else {
            // The fused receiver starts its location request in its own constructor, so this line
            // alone begins updates when location permission is held.
            ricevitoregpsFused = new FusedGps(context, (FusedReceiver) context);
        }
    }


    // Aggiorna i parametri GPS dai valori "CHIAVE:valore" ricevuti; se cambiati li salva e riconfigura il ricevitore
    public void parseGPS(List<String> data) {
        if (gpsParams == null) return;
        // Working copies start from the current values, so keys absent from data keep their stored
        // settings.
        boolean gpsEnabled = gpsParams.getGpsEnabled();
        boolean gpsMockLocation = gpsParams.getGpsMockLocation();
        String gpsTipo = gpsParams.getGpsTipo();
        int gpsBaudRate = gpsParams.getGpsBaudRate();
        String gpsDevice = gpsParams.getGpsDevice();
        String gpsSocketIp = gpsParams.getGpsSocketIp();
        int gpsSocketPort = gpsParams.getGpsSocketPort();
        boolean rtkEnabled = gpsParams.getRtkEnabled();
        String rtkTipo = gpsParams.getRtkTipo();
        String rtkIp = gpsParams.getRtkIp();
        int rtkPort = gpsParams.getRtkPort();
        String rtkMountPoint = gpsParams.getRtkMountPoint();
        String rtkUser = gpsParams.getRtkUser();
        String rtkPwd = gpsParams.getRtkPwd();
        for (String item : data) {
            // Only the text between the first and second colon is used as the value; for example
            // "GPS_ESTERNO_BAUDRATE:9600" gives "9600", while a value containing a colon is cut at
            // it.
            String[] chunk = item.split(":");
            // Skips items with no colon, and items like "KEY:" whose empty value split drops,
            // leaving one element.
            if (chunk.length <= 1) continue;
            // Unknown keys match no case and are ignored.
            switch (chunk[0]) {
                case "GPS_ESTERNO":
                    gpsEnabled = Boolean.parseBoolean(chunk[1]);
                    break;
                case "GPS_ESTERNO_TIPO":
                    gpsTipo = chunk[1];
                    break;
                case "GPS_ESTERNO_BAUDRATE":
                    // A non-numeric value throws NumberFormatException out of parseGPS before
                    // anything is saved, so one bad item aborts the whole update.
                    gpsBaudRate = Integer.parseInt(chunk[1]);
                    break;
                case "GPS_ESTERNO_DEVICE":
                    gpsDevice = chunk[1];
                    break;
                case "GPS_ESTERNO_MOCK_LOCATION":
                    gpsMockLocation = Boolean.parseBoolean(chunk[1]);
                    break;
                case "GPS_ESTERNO_RTK":
                    rtkEnabled = Boolean.parseBoolean(chunk[1]);
                    break;
                case "GPS_ESTERNO_RTK_IP":
                    rtkIp = chunk[1];
                    break;
                case "GPS_ESTERNO_SOCKET_IP":
                    gpsSocketIp = chunk[1];
                    break;
                case "GPS_ESTERNO_RTK_PORT":
                    rtkPort = Integer.parseInt(chunk[1]);
                    break;
                case "GPS_ESTERNO_SOCKET_PORT":
                    gpsSocketPort= Integer.parseInt(chunk[1]);
                    break;
                case "GPS_ESTERNO_RTK_MOUNT":
                    rtkMountPoint = chunk[1];
                    break;
                case "GPS_ESTERNO_RTK_USER":
                    rtkUser = chunk[1];
                    break;
                case "GPS_ESTERNO_RTK_PWD":
                    rtkPwd = chunk[1];
                    break;
                case "GPS_ESTERNO_RTK_TIPO":
                    rtkTipo = chunk[1];
            }
        }

        // Nothing is saved or restarted when every value equals the stored one, so resending the
        // same settings does not reconnect the GPS.
        if (gpsParams.getGpsEnabled() == gpsEnabled && gpsParams.getGpsMockLocation() == gpsMockLocation
                && gpsParams.getGpsTipo().equals(gpsTipo)
                && gpsParams.getGpsBaudRate() == gpsBaudRate
                && gpsParams.getGpsDevice().equals(gpsDevice)
                && gpsParams.getGpsSocketIp().equals(gpsSocketIp)
                && gpsParams.getGpsSocketPort() == gpsSocketPort
                && gpsParams.getRtkEnabled() == rtkEnabled

                && gpsParams.getRtkTipo().equals(rtkTipo)
                && gpsParams.getRtkIp().equals(rtkIp)
                && gpsParams.getRtkPort() == rtkPort
                && gpsParams.getRtkMountPoint().equals(rtkMountPoint)
                && gpsParams.getRtkUser().equals(rtkUser)
                && gpsParams.getRtkPwd().equals(rtkPwd)) return;


        // Updating the in-memory params first means initGpsConfig, which reads gpsParams, sees the
        // new values without reloading preferences.
        gpsParams.setGpsEnabled(gpsEnabled);
        gpsParams.setGpsMockLocation(gpsMockLocation);
        gpsParams.setGpsTipo(gpsTipo);
        gpsParams.setGpsBaudRate(gpsBaudRate);
        gpsParams.setGpsDevice(gpsDevice);
        gpsParams.setGpsSocketIp(gpsSocketIp);
        gpsParams.setGpsSocketPort(gpsSocketPort);

        gpsParams.setRtkEnabled(rtkEnabled);
        gpsParams.setRtkTipo(rtkTipo);
        gpsParams.setRtkIp(rtkIp);
        gpsParams.setRtkPort(rtkPort);
        gpsParams.setRtkMountPoint(rtkMountPoint);
        gpsParams.setRtkUser(rtkUser);
        gpsParams.setRtkPwd(rtkPwd);

        // Each value is committed synchronously under the same key as its incoming item, so the
        // settings persist before the receiver is rebuilt.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.user_data), Context.MODE_PRIVATE);
        prefs.edit().putBoolean("GPS_ESTERNO", gpsEnabled).commit();
        prefs.edit().putBoolean("GPS_ESTERNO_MOCK_LOCATION", gpsMockLocation).commit();
        prefs.edit().putString("GPS_ESTERNO_TIPO", gpsTipo).commit();
        prefs.edit().putInt("GPS_ESTERNO_BAUDRATE", gpsBaudRate).commit();
        prefs.edit().putString("GPS_ESTERNO_DEVICE", gpsDevice).commit();
        prefs.edit().putString("GPS_ESTERNO_SOCKET_IP", gpsSocketIp).commit();
        prefs.edit().putInt("GPS_ESTERNO_SOCKET_PORT", gpsSocketPort).commit();
        prefs.edit().putBoolean("GPS_ESTERNO_RTK", rtkEnabled).commit();
        prefs.edit().putString("GPS_ESTERNO_RTK_TIPO", rtkTipo).commit();
        prefs.edit().putString("GPS_ESTERNO_RTK_IP", rtkIp).commit();
        prefs.edit().putInt("GPS_ESTERNO_RTK_PORT", rtkPort).commit();
        prefs.edit().putString("GPS_ESTERNO_RTK_MOUNT", rtkMountPoint).commit();
        prefs.edit().putString("GPS_ESTERNO_RTK_USER", rtkUser).commit();
        prefs.edit().putString("GPS_ESTERNO_RTK_PWD", rtkPwd).commit();

        // Reconfigure last, once params and preferences both hold the new values.
        initGpsConfig();
    }

    public boolean getGpsEnabled() {
        if (gpsParams == null) return false;

        // With mock location on the fused receiver is used, so the external GPS counts as off.
        return gpsParams.getGpsEnabled() && !gpsParams.getGpsMockLocation();
    }

    /**
     * Both getters read only the fused receiver; they return null until initGpsConfig has created
     * one, and with an external source active they still reflect any earlier fused instance.
     */
    public Location getLatestPrecisePosition() {
        if (ricevitoregpsFused != null) {
            return ricevitoregpsFused.getLatestPrecisePosition();  //Restituisce l'ultima posizione precisa
        }
        return null;
    }

    public Location getLatestPosition() {
        if (ricevitoregpsFused != null) return ricevitoregpsFused.getLatestPosition();
        return null;
    }

}
