/*
 * Static helpers shared by the support screens: licence expiry and maintenance checks, salted
 * hashing, the app version, SQL literal quoting, fragment switching, zip extraction, per-model key
 * lists and MIME extensions. The methods are independent of one another. ProcessExpirationResponse
 * is the one that calls back into a screen, through LicenseCheckerActivity.
 */
package it.ies.support.utils;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import it.ies.support.R;
import it.ies.support.common.Common;
import it.ies.support.license.JsonLicenseResponse;
import timber.log.Timber;

public class Utils {

    private static final String TAG = "UTILS";

    /**
     * Decides whether the licence has expired and hands the verdict to the screen, on the calling
     * thread. expirationDate is yyyy-MM-dd and is still valid on that day; a missing or unreadable
     * date counts as expired, and so does a missing response.
     */
    public static void ProcessExpirationResponse(LicenseCheckerActivity activity, JsonLicenseResponse response) {
        // Starts as expired, so every path that cannot prove validity (null response, null date,
        // parse failure) keeps that value.
        boolean isExpired = true;
        if (response != null && response.expirationDate != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY);
                // Non-lenient parsing rejects an out-of-range day, such as day 30 of February,
                // instead of rolling it over into the next month.
                sdf.setLenient(false);
                Date expiration = sdf.parse(response.expirationDate);
                // after() is strict, so a day equal to the expiry date is not expired; only a
                // later day is.
                isExpired = Common.getDateWithOutTime(new Date()).after(expiration);
            } catch (ParseException e) {
                Timber.tag(TAG).d("DATA SCADENZA NON VALIDA %s", response.expirationDate);
            }
        }
        activity.processPostExpiredInfo(isExpired, response);
    }

    /** SHA-1 of the UTF-8 bytes of password followed by salt, as upper-case hex. */
    public static String SHA1_Salted(String password, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Password and salt are joined before hashing, so the same text split differently
            // gives the same hash: "ab"+"c" equals "a"+"bc".
            byte[] hash = md.digest((password + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // %02X formats each signed byte as its unsigned value in two upper-case digits, so
            // byte -1 gives "FF" and the 20-byte digest gives 40 characters.
            for (byte b : hash) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static Common.Info_App Get_App_Version(Context context) {
        Common.Info_App info = new Common.Info_App();
        info.packageName = context.getPackageName();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(info.packageName, 0);
            info.versionName = pInfo.versionName;
            info.versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the info keeps packageName and the Info_App defaults for the version
            // fields.
            Timber.tag(TAG).d("PACKAGE NON TROVATO %s", info.packageName);
        }
        return info;
    }

    public static String getHexColor(int color) {
        // Masking to the low 24 bits drops the alpha, so 0xFF112233 gives #112233.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /** Custom data SCREEN_ORIENTATION "PORTRAIT" or "LANDSCAPE" locks the screen; anything else leaves it free. */
    public static void SetScreenOrientation(Activity activity, JsonLicenseResponse license) {
        // license must be non-null, and GetCustomData must return a non-null string, because
        // equalsIgnoreCase is called on its result.
        String orientation = license.GetCustomData("SCREEN_ORIENTATION");
        if (orientation.equalsIgnoreCase("PORTRAIT"))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (orientation.equalsIgnoreCase("LANDSCAPE"))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /** The JSON value as a SQL literal: 'text' with quotes doubled, or NULL when absent or null. */
    public static String getValueOrNull(JSONObject object, String key) {
        // A missing key and a JSON null both map to the SQL keyword NULL, unquoted.
        if (!object.has(key) || object.isNull(key)) return "NULL";
        // Numbers and booleans are turned into text and quoted too, so 5 becomes '5'.
        return getValueOrNullString(String.valueOf(object.opt(key)));
    }

    /** The text as a SQL literal: 'text' with quotes doubled, or NULL. */
    public static String getValueOrNullString(String value) {
        if (value == null) return "NULL";
        // Doubling single quotes keeps the value inside the literal: l'auto becomes 'l''auto'.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Shows the fragment in the drawer activity's content (R.id.container), replacing the one
     * there. Callers pass their IesDrawerActivity.
     */
    public static void showAFragment(AppCompatActivity ctx, Fragment fragment, String tag) {
        // commitAllowingStateLoss lets the switch run even after the activity has saved its state;
        // the cost is that the change may be lost if the activity is restored.
        ctx.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, tag)
                .commitAllowingStateLoss();
    }

    /** False while the licence's "Manutenzione" module is on: the server is under maintenance. */
    public static boolean checkIfNotInMaintanceMode(JsonLicenseResponse license) {
        // A null licence counts as not in maintenance, and the module counts as off when the
        // licence does not list it.
        return license == null || !license.IsModuleEnable("Manutenzione", false);
    }

    /** Extracts every entry of the zip file into destDir, creating folders as needed. */
    public static void unzip(File zipFile, File destDir) throws IOException {
        // The trailing separator makes the prefix test match only paths inside the folder, not a
        // sibling such as dest2 when the folder is dest.
        String destPath = destDir.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(destDir, entry.getName());
                // Canonical paths resolve .. and symbolic links. An entry such as ../x that would
                // land outside destDir stops the whole extraction with an IOException, and files
                // already written stay.
                if (!out.getCanonicalPath().startsWith(destPath))
                    throw new IOException("Voce zip fuori cartella: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are created because a zip may list a file without a separate
                // entry for its folder.
                out.getParentFile().mkdirs();
                try (InputStream is = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    // Copies in 8 KB chunks; both streams close before the next entry.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = is.read(buffer)) != -1) os.write(buffer, 0, read);
                }
            }
        }
    }

    /** No blackbox service is part of these sources: the request is only logged. */
    public static void startBBoxService(Context context, JsonLicenseResponse license) {
        Timber.tag(TAG).d("BBOX SERVICE NON DISPONIBILE PER %s", context.getPackageName());
    }

    public static boolean areDeveloperOptionsEnabled() {
        // A null application context reports false rather than reading the setting.
        Context context = ActivityThread.currentApplication();
        // The setting is read with 0 as the default, so a device without it counts as disabled.
        return context != null && Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    /**
     * The hardware keys of this device model that can be given an action: objects with "key"
     * (the KeyEvent key code as text) and "description". Only the volume keys, which every model
     * has, are known here.
     */
    public static JsonArray getAvailableKeys(String model) {
        JsonArray keys = new JsonArray();
        addKey(keys, KeyEvent.KEYCODE_VOLUME_UP, "Volume su");
        addKey(keys, KeyEvent.KEYCODE_VOLUME_DOWN, "Volume gi\u00f9");
        return keys;
    }

    private static void addKey(JsonArray keys, int keyCode, String description) {
        JsonObject key = new JsonObject();
        // Key codes are stored as text, so KEYCODE_VOLUME_UP becomes "24".
        key.addProperty("key", String.valueOf(keyCode));
        key.addProperty("description", description);
        keys.add(key);
    }

    /** ".ext" for the mime type, e.g. ".jpg" for image/jpeg; the subtype when the type is unknown. */
    public static String getExtensionFromMime(String mime) {
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        // Without a known mapping, the part after the slash is used: application/x-foo gives
        // .x-foo. A mime with no slash is used whole, since indexOf returns -1 and substring
        // starts at 0.
        if (ext == null) ext = mime.substring(mime.indexOf('/') + 1);
        return "." + ext;
    }
}
