/*
 * Static helpers shared across the app: converting dates between the server's JSON text, SQLite
 * text and the displayed form, building SQL literals and checking the schema of an open
 * SQLiteDatabase, checking numbers and text, probing connectivity and latency, and testing device
 * capabilities from the device description and Build fields. No method keeps state. The date
 * helpers create a new SimpleDateFormat on each call, since that class is not thread-safe.
 */
package it.ies.support.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import it.ies.support.utils.InfoUtils;
import timber.log.Timber;

public class Common {

    private static final String TAG = "COMMON";

    /** MDB server JSON date-time: yyyy-MM-dd'T'HH:mm:ss (local time), also read with fraction or zone. */
    private static final String JSON_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";
    /** MDB server JSON date: yyyy-MM-dd. */
    private static final String JSON_DATE = "yyyy-MM-dd";
    /** SQLite text date-time (DataType 4): yyyy-MM-dd HH:mm:ss, as substr(col,1,4)||substr(col,6,2)||substr(col,9,2) reads it. */
    private static final String SQL_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /** Date shown to the user: dd/MM/yyyy HH:mm:ss. */
    private static final String SHOWN_DATE = "dd/MM/yyyy HH:mm:ss";

    /**
     * Plain holder for an app's package name, version name and version code.
     */
    public static class Info_App {
        public String packageName;
        public String versionName;
        public int versionCode;
    }

    /** Milliseconds spent resolving the host (dns) and opening a connection to it (cnt). */
    public static class Ping {
        /**
         * Each value stays 0 when its step was never reached.
         */
        public long dns;
        public long cnt;
    }

    /**
     * Plain holder for an outcome code and a container code.
     */
    public static class Esito_Ricerca_Magazzino {
        public int esito;
        public String cod_contenitore;
    }

    // region date

    private static Date parse(String value, String... patterns) {
        if (value == null) return null;
        for (String pattern : patterns) {
            try {
                // The fixed locale keeps parsing independent of the device language; the time zone
                // is still the device default.
                return new SimpleDateFormat(pattern, Locale.ITALY).parse(value);
            } catch (ParseException ignored) {
            }
        }
        Timber.tag(TAG).d("DATA NON RICONOSCIUTA %s", value);
        return null;
    }

    private static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.ITALY).format(date);
    }

    /** Reads yyyy-MM-dd'T'HH:mm:ss (trailing fraction/zone ignored, local time), or yyyy-MM-dd; null if neither. */
    public static Date DateFromJsonDate(String value) {
        return parse(value, JSON_DATE_TIME, JSON_DATE);
    }

    /** Reads yyyy-MM-dd'T'HH:mm:ss[.SSS]XXX (offset or Z honoured), else as DateFromJsonDate. */
    public static Date DateFromJsonDateWithTimeZone(String value) {
        // The fraction pattern comes first for the same prefix reason. XXX reads offsets such as
        // +02:00 or Z, so the instant is exact; a text without a zone falls back to local time.
        Date date = parse(value, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX");
        return date != null ? date : DateFromJsonDate(value);
    }

    /** withTime: yyyy-MM-dd'T'HH:mm:ss, else yyyy-MM-dd; null for a null date. */
    public static String Date_ToJsonFormat(Date date, boolean withTime) {
        return format(date, withTime ? JSON_DATE_TIME : JSON_DATE);
    }

    /** Reads the SQLite text yyyy-MM-dd HH:mm:ss (or yyyy-MM-dd'T'HH:mm:ss, or yyyy-MM-dd); null if none fits. */
    public static Date Get_Date_FromSql(String value) {
        // The SQLite form is tried first; the other two patterns accept values stored in the
        // server's format.
        return parse(value, SQL_DATE_TIME, JSON_DATE_TIME, JSON_DATE);
    }

    /** SQLite text yyyy-MM-dd HH:mm:ss. */
    public static String get_TimeSQL(Date date) {
        return format(date, SQL_DATE_TIME);
    }

    /** Now as SQLite text yyyy-MM-dd HH:mm:ss. */
    public static String getCurrentTime_SQL() {
        return get_TimeSQL(new Date());
    }

    /** dd/MM/yyyy HH:mm:ss for display; "" for a null date. */
    public static String StringFromDate(Date date) {
        // A null date gives "" here, unlike the other formatters, which return null.
        return date == null ? "" : format(date, SHOWN_DATE);
    }

    /** Today as yyyyMMdd, comparable as an integer with SQL substr(d,1,4)||substr(d,6,2)||substr(d,9,2). */
    public static String TimeStampWithoutTime_Stringa() {
        return format(new Date(), "yyyyMMdd");
    }

    /**
     * Returns midnight of the same day in the device's time zone; null stays null.
     */
    public static Date getDateWithOutTime(Date date) {
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Calendar carries over month and year boundaries, and days may be negative. A null date
     * throws.
     */
    public static Date addDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** Whole days between the two dates, whichever comes first. */
    public static long Giorni_Differenza(Date a, Date b) {
        // Integer division truncates, so dates 47 h apart give 1. Both dates must be non-null.
        return Math.abs(a.getTime() - b.getTime()) / (24L * 60 * 60 * 1000);
    }

    /** Whole seconds between the two dates, whichever comes first. */
    public static long Secondi_Differenza(Date a, Date b) {
        // Truncates, so 1999 ms apart gives 1.
        return Math.abs(a.getTime() - b.getTime()) / 1000;
    }

    // endregion

    // region sql

    /** The text in single quotes as a SQL literal, NULL for null. Quotes are not doubled (callers join lists with "','"). */
    public static String GetNULL_str_SQL(String value) {
        // "abc" becomes 'abc', ready to place directly in the SQL text.
        return value == null ? "NULL" : "'" + value + "'";
    }

    /** '%text%' for a LIKE, NULL for null. */
    public static String GetNULL_str_SQL_Like(String value) {
        // "abc" becomes '%abc%', matching any text that contains it.
        return value == null ? "NULL" : "'%" + value + "%'";
    }

    /** True when the database is open and has every one of the tables. */
    public static boolean isTableExists(List<String> tables, SQLiteDatabase db) {
        // A null db gives false before any query, and an empty list gives true.
        if (db == null) return false;
        for (String table : tables) {
            // The name is bound as a parameter, and try-with-resources closes each cursor even on
            // the early return.
            try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
                if (!c.moveToFirst()) return false;
            }
        }
        return true;
    }

    public static boolean isColumnExists(String table, String column, SQLiteDatabase db) {
        if (db == null) return false;
        try (Cursor c = db.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name=? COLLATE NOCASE", new String[]{table, column})) {
            return c.moveToFirst();
        }
    }

    public static boolean isIndexExists(String table, String index, SQLiteDatabase db) {
        if (db == null) return false;
        // The index must belong to the given table, not just exist under that name.
        try (Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' AND tbl_name=? AND name=?", new String[]{table, index})) {
            return c.moveToFirst();
        }
    }

    // endregion

    public static boolean tryParseInt(String value) {
        // null and values outside the int range also give false, because parseInt throws
        // NumberFormatException for them.
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean tryParseFloat(String value) {
        try {
            Float.parseFloat(value);
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    /** The text cut to len characters, with "..." when it was longer. */
    public static String Taglia_Testo(String text, int len) {
        // The result can be len+3 chars long: "abcdef" with 3 gives "abc...". null returns null,
        // and a negative len throws.
        if (text == null || text.length() <= len) return text;
        return text.substring(0, len) + "...";
    }

    public static Spanned fromHtml(String html) {
        // From API 24 the flags overload is used; older versions only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /** An active network that is connected, or with orConnecting also one still connecting. */
    public static boolean isNetworkAvailableSimple(Context context, boolean orConnecting) {
        // A missing service or no active network gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm == null ? null : cm.getActiveNetworkInfo();
        if (netInfo == null) return false;
        return orConnecting ? netInfo.isConnectedOrConnecting() : netInfo.isConnected();
    }

    /** Times the DNS lookup and the TCP connection to the URL's host (3 s limit); a failed step keeps the time it took. */
    public static Ping ping(URL url, Context context) {
        Ping ping = new Ping();
        long start = System.currentTimeMillis();
        try {
            InetAddress address = InetAddress.getByName(url.getHost());
            ping.dns = System.currentTimeMillis() - start;
            // Without an explicit port, the scheme's default is used, for example 443 for https.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            // start is reset here so cnt measures only the connection and not the lookup.
            start = System.currentTimeMillis();
            // The socket is closed right after connecting, because only the time is needed.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), 3000);
            }
            ping.cnt = System.currentTimeMillis() - start;
        } catch (IOException e) {
            Timber.tag(TAG).d("PING FALLITO %s", e.getMessage());
            // If dns is still 0, the lookup failed, so the elapsed time goes to dns; otherwise it
            // goes to cnt.
            if (ping.dns == 0) ping.dns = System.currentTimeMillis() - start;
            else ping.cnt = System.currentTimeMillis() - start;
        }
        return ping;
    }

    // region device

    /** UHF readers: C5000 and C6 (hdhe) and C71 (rscja). */
    public static boolean Has_HUF_Reader() {
        return isDevice("alps ax6737_65_n") || isDevice("Handheld-Wireless C6") || Is_C71();
    }

    /** 125 kHz LF readers: C5000 and C6 (Lf125KManager). */
    public static boolean Has_LF_Reader() {
        return isDevice("alps ax6737_65_n") || isDevice("Handheld-Wireless C6");
    }

    /** Built-in barcode engines: C5000, C6, C71 and A7310. */
    public static boolean Has_Optical_Barcode_Reader() {
        return isDevice("alps ax6737_65_n") || isDevice("Handheld-Wireless C6") || Is_C71() || isDevice("alps h901");
    }

    /**
     * Matches the whole description ignoring case, not a prefix, so a description with extra text
     * does not match.
     */
    private static boolean isDevice(String description) {
        return InfoUtils.getDescription().equalsIgnoreCase(description);
    }

    public static boolean Is_C71() {
        // The ROOT locale keeps upper-casing independent of the device language, and a null MODEL
        // gives false.
        return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ROOT).startsWith("C71");
    }

    /** The first C71, before the Android 11 model (whose barcode library is "C71_A11"). */
    public static boolean Is_C71_1() {
        // R is API 30, so this is true only on the matching model running API 29 or lower.
        return Is_C71() && Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    public static boolean isMiUi() {
        // Calling equalsIgnoreCase on the literal makes a null MANUFACTURER give false instead of
        // throwing.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    // endregion
}
