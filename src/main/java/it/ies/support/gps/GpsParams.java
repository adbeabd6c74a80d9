/*
 * Takes a snapshot of the external GPS and RTK settings from a SharedPreferences when built.
 * Getters and setters touch only the fields, and nothing here writes back. The values form two
 * groups. One is the receiver link: a type, then either a serial device and baud rate or a socket
 * address and port. The other is the RTK correction source: a type, address, port, mount point,
 * user and password.
 */
package it.ies.support.gps;

import android.content.SharedPreferences;

/**
 * The external GPS settings (GPS_ESTERNO* keys of the user_data preferences), read once when built.
 * The setters change only this copy: whoever changes a setting also writes the preference.
 */
public class GpsParams {

    /**
     * Set from GPS_ESTERNO; false when the key is absent.
     */
    private boolean gpsEnabled;
    private boolean gpsMockLocation;
    private String gpsTipo;
    private int gpsBaudRate;
    private String gpsDevice;
    private String gpsSocketIp;
    private int gpsSocketPort;
    private boolean rtkEnabled;
    private String rtkTipo;
    private String rtkIp;
    private int rtkPort;
    private String rtkMountPoint;
    private String rtkUser;
    private String rtkPwd;

    // I valori di default sono quelli mostrati dalle schermate GPS e RTK
    public GpsParams(SharedPreferences prefs) {
        // Each key is read with a typed getter. A value stored under the same key with another
        // type makes SharedPreferences throw ClassCastException here.
        gpsEnabled = prefs.getBoolean("GPS_ESTERNO", false);
        gpsMockLocation = prefs.getBoolean("GPS_ESTERNO_MOCK_LOCATION", false);
        // The connection type defaults to "USB".
        gpsTipo = prefs.getString("GPS_ESTERNO_TIPO", "USB");
        // Baud rate and device path go with the serial connection type.
        gpsBaudRate = prefs.getInt("GPS_ESTERNO_BAUDRATE", 115200);
        gpsDevice = prefs.getString("GPS_ESTERNO_DEVICE", "/dev/ttyUSB0");
        // Address and port go with the socket connection type.
        gpsSocketIp = prefs.getString("GPS_ESTERNO_SOCKET_IP", "10.0.0.1");
        gpsSocketPort = prefs.getInt("GPS_ESTERNO_SOCKET_PORT", 2947);
        rtkEnabled = prefs.getBoolean("GPS_ESTERNO_RTK", false);
        // The RTK type is stored as the display string itself.
        rtkTipo = prefs.getString("GPS_ESTERNO_RTK_TIPO", "NTRIP (online)");
        // The address, mount point, user and password start empty until someone stores them.
        rtkIp = prefs.getString("GPS_ESTERNO_RTK_IP", "");
        // The port defaults to 2101 when absent.
        rtkPort = prefs.getInt("GPS_ESTERNO_RTK_PORT", 2101);
        rtkMountPoint = prefs.getString("GPS_ESTERNO_RTK_MOUNT", "");
        rtkUser = prefs.getString("GPS_ESTERNO_RTK_USER", "");
        rtkPwd = prefs.getString("GPS_ESTERNO_RTK_PWD", "");
    }

    /**
     * Getters return the value read at construction or the last one set; other instances over the
     * same preferences do not see setter changes.
     */
    public boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public boolean getGpsMockLocation() {
        return gpsMockLocation;
    }

    public void setGpsMockLocation(boolean gpsMockLocation) {
        this.gpsMockLocation = gpsMockLocation;
    }

    public String getGpsTipo() {
        return gpsTipo;
    }

    public void setGpsTipo(String gpsTipo) {
        this.gpsTipo = gpsTipo;
    }

    public int getGpsBaudRate() {
        return gpsBaudRate;
    }

    public void setGpsBaudRate(int gpsBaudRate) {
        this.gpsBaudRate = gpsBaudRate;
    }

    public String getGpsDevice() {
        return gpsDevice;
    }

    public void setGpsDevice(String gpsDevice) {
        this.gpsDevice = gpsDevice;
    }

    public String getGpsSocketIp() {
        return gpsSocketIp;
    }

    public void setGpsSocketIp(String gpsSocketIp) {
        this.gpsSocketIp = gpsSocketIp;
    }

    public int getGpsSocketPort() {
        return gpsSocketPort;
    }

    public void setGpsSocketPort(int gpsSocketPort) {
        this.gpsSocketPort = gpsSocketPort;
    }

    public boolean getRtkEnabled() {
        return rtkEnabled;
    }

    public void setRtkEnabled(boolean rtkEnabled) {
        this.rtkEnabled = rtkEnabled;
    }

    public String getRtkTipo() {
        return rtkTipo;
    }

    public void setRtkTipo(String rtkTipo) {
        this.rtkTipo = rtkTipo;
    }

    public String getRtkIp() {
        return rtkIp;
    }

    public void setRtkIp(String rtkIp) {
        this.rtkIp = rtkIp;
    }

    public int getRtkPort() {
        return rtkPort;
    }

    public void setRtkPort(int rtkPort) {
        this.rtkPort = rtkPort;
    }

    public String getRtkMountPoint() {
        return rtkMountPoint;
    }

    public void setRtkMountPoint(String rtkMountPoint) {
        this.rtkMountPoint = rtkMountPoint;
    }

    public String getRtkUser() {
        return rtkUser;
    }

    public void setRtkUser(String rtkUser) {
        this.rtkUser = rtkUser;
    }

    public String getRtkPwd() {
        return rtkPwd;
    }

    public void setRtkPwd(String rtkPwd) {
        this.rtkPwd = rtkPwd;
    }
}
