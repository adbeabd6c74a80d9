/*
 * Checks, renames and revokes this device's license against a remote licensing service. The
 * constructor loads the user's stored credentials from a preferences file. The public entry points
 * build a JSON payload of app, device and environment data and send it through getInputStream as
 * an authenticated HTTPS POST. A successful check parses the reply into a JsonLicenseResponse and
 * caches the raw reply and device name in the same preferences. doPostInfo is meant to run after a
 * check: it keeps the credentials only when the reply's message contains OK, and the no-argument
 * calls then use them.
 */
package it.ies.support.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.ies.support.R;
import it.ies.support.common.Common;
import it.ies.support.utils.InfoUtils;
import it.ies.support.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

public class Checker {

    private static final String TAG = "LICENSE CHECKER";
    // The context to report to
    private final Context context;
    // License data set automatically on construction.
    private final String description; // The device Description
    /**
     * Preferences file named by R.string.user_data; every method reads or writes it, under the
     * keys IES_USER, IES_PASSWORD, IES_DEVICENAME, IES_LICENZA and CODICE_UNIVOCO.
     */
    private final SharedPreferences settings;
    // credentials
    private String User;
    /**
     * Not final: doPostInfo replaces both credentials, so later doCheck() and doNewNameSetting()
     * calls send the accepted values.
     */
    private String Password;

    /**
     * Credentials are read once here, defaulting to empty strings; with either one empty,
     * doCheck() and doNewNameSetting() return null without any network call.
     */
    public Checker(Context ctx) {
        context = ctx;
        description = InfoUtils.getDescription();
        settings = context.getSharedPreferences(ctx.getString(R.string.user_data), 0);
        User = settings.getString("IES_USER", "");
        Password = settings.getString("IES_PASSWORD", "");

    }

    public JsonLicenseResponse doCheck() {
        JsonLicenseResponse jresponse = null;

        Timber.tag(TAG).d("USER: %s", User);
        Timber.tag(TAG).d("PASSWORD: %s", Password.isEmpty() ? "" : "***");

        // A null NewName keeps the regular licensing path and the stored device name.
        if (!User.isEmpty() && !Password.isEmpty())
            jresponse = doCheck(User, Password, null);

        return jresponse;
    }

    public boolean doPostInfo(JsonLicenseResponse jsonResponse) {
        return doPostInfo(jsonResponse, User, Password);
    }

    /**
     * Only stores the name locally, with no network call; the next doCheck reads it back as the
     * devicename to send.
     */
    public void doPostNameInfo( String NewName )
    {
        SharedPreferences.Editor ed = settings.edit();
        ed.putString("IES_DEVICENAME", NewName);
        ed.apply();
    }

    /**
     * jsonResponse and its messaggio are dereferenced, so both must be non-null. The check is a
     * substring test: for example, a messaggio of "OK" is accepted and "ERROR" is rejected, unless
     * the USE_FAKE_LOGIN resource flag is true, which accepts any reply.
     */
    public boolean doPostInfo(JsonLicenseResponse jsonResponse, String user, String password) {

        boolean result;

        Timber.tag(TAG).d("RESPONSE MSG %s", jsonResponse.messaggio);
        Timber.tag(TAG).d("EXPIRATION %s", jsonResponse.expirationDate);
        Timber.tag(TAG).d("EXTRA DATA %s", jsonResponse.extraData);
        Timber.tag(TAG).d("DEVICE NAME %s", jsonResponse.devicename);
        if (jsonResponse.messaggio.contains("OK") || context.getResources().getBoolean(R.bool.USE_FAKE_LOGIN)) {
            Timber.tag(TAG).d("SERVICE %s", jsonResponse.GetServiceUrl());
            Timber.tag(TAG).d("NAMESPACE %s", jsonResponse.GetServiceNameSpace());

            SharedPreferences.Editor ed = settings.edit();
            ed.putString("IES_USER", user);
            ed.putString("IES_PASSWORD", password);
            // The name from the server replaces any locally set name; in Android, putString with
            // null removes the key, so later reads fall back to the device description.
            ed.putString("IES_DEVICENAME", jsonResponse.devicename);
            ed.apply();
            User = user;
            Password = password;
            result = true;

        } else {
            result = false;
        }
        return result;
    }

    /**
     * Same guard as doCheck(), but the non-null NewName sends the request to the naming endpoint
     * and puts NewName in the payload as devicename.
     */
    public JsonLicenseResponse doNewNameSetting( String NewName ) {

        JsonLicenseResponse jresponse = null;

        Timber.tag(TAG).d("USER: %s", User);
        Timber.tag(TAG).d("PASSWORD: %s", Password.isEmpty() ? "" : "***");

        if (!User.isEmpty() && !Password.isEmpty())
            jresponse = doCheck(User, Password,NewName);

        return jresponse;
    }



    /**
     * Sends json as the POST body with Basic authentication and 7-second connect and read
     * timeouts, then returns the body of an HTTP 200 reply. Each line is formatted as line, space,
     * newline, so a one-line body {"a":1} comes back as {"a":1} followed by a space and a newline.
     * Any other status gives an empty string, which callers read as no answer.
     */
    private String getInputStream(String urlPath, String username, String password, String json) throws IOException {

        URL url = new URL(urlPath);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

        // NO_WRAP keeps the encoded credentials on one header line; getBytes uses the platform
        // default charset.
        String basicAuth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        con.setRequestProperty("Authorization", basicAuth);
        con.setReadTimeout(7000);
        con.setConnectTimeout(7000);
        con.setRequestMethod("POST");
        con.setDoInput(true);
        con.setDoOutput(true);

        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept", "application/json");

        // The body must be written before getResponseCode, which completes the request and waits
        // for the reply.
        OutputStreamWriter writer = new OutputStreamWriter(con.getOutputStream());
        writer.write(json);
        writer.flush();

        StringBuilder sb = new StringBuilder();
        // Non-200 statuses only print the status message; the empty builder is returned.
        if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
            String line;
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            while ((line = br.readLine()) != null) {
                sb.append(String.format("%s %s", line, "\n"));
            }
            br.close();
        } else {
            System.out.println(con.getResponseMessage());
        }

        return sb.toString();
    }

    /**
     * Builds the same payload as doCheck but posts it to the revoke path. The reply is only
     * logged; neither preferences nor fields change. An IOException is logged and swallowed, so
     * callers cannot tell whether the revoke succeeded.
     */
    public void doUnCheck(String user, String passwd) {

        // When no name has been stored, the device description is used as the default.
        String name = settings.getString("IES_DEVICENAME", InfoUtils.getDescription());
        // Caricamento del nome del pacchetto e versione dell'app
        Common.Info_App dati = Utils.Get_App_Version(context);
        // Calcolo SHA1 della password con salt
        String password = Utils.SHA1_Salted(passwd, context.getString(R.string.hash_salt));

        String OsVer = android.os.Build.VERSION.RELEASE;

        try {

            String path = String.format("%s%s",
                    context.getString(R.string.json_licensing_endpoint),
                    context.getString(R.string.json_licensing_revoke));
            String jsonUsername = context.getString(R.string.json_licensing_username);
            String jsonPassword = context.getString(R.string.json_licensing_password);

            Timber.tag(TAG).d("USE JSON LICENSE REVOKE%s", path);

            Map<String, String> postData = new HashMap<>();
            postData.put("user", user); // IL NOME UTENTE CON LA QUALE SI FA IL LOGIN NELL'APP
            postData.put("pwd", password);  // LA PASSWORD CON LA QUALE SI FA IL LOGIN NELL'APP salted
            postData.put("devicedesc", description); // LA DESCRIZIONE DEL DISPOSITIVO
            postData.put("appname", dati.packageName); // IL NOME DEL PACCHETTO DELL'APPLICAZIONE
            postData.put("release", dati.versionName); // IL NUMERO VERSIONE DELL'APPLICAZIONE
            postData.put("imei", InfoUtils.getDeviceID(context)); // IL CODICE UNIVOCO DEL DISPOSITIVO
            postData.put("buildNumber", String.valueOf(dati.versionCode));

            // Multi-line environment summary: package, version name and code, Android release,
            // radio version, kernel version, and the build's user@host.
            String Env_Data = String.format("%s %s (Build %s)\n\nVersione Android\n%s\n\nVersione banda base\n%s\n\nVersione Kernel\n%s\n%s@%s",dati.packageName,dati.versionName,dati.versionCode,
                    android.os.Build.VERSION.RELEASE, android.os.Build.getRadioVersion(), System.getProperty("os.version"), android.os.Build.USER,android.os.Build.HOST);
            postData.put("EnvironmentData",Env_Data);

            // A stored empty name falls back to the description, so devicename is always sent.
            if (!name.isEmpty())
                postData.put("devicename", name);
            else
                postData.put("devicename", description);

            postData.put("OSversion", OsVer);

            // Gson writes the map as a flat JSON object of string fields; the service credentials
            // come from resources, not from the user.
            String result = getInputStream(path, jsonUsername, jsonPassword, new GsonBuilder().create().toJson(postData, Map.class));

            Timber.tag(TAG).d("JSON RESPONSE %s", result);

        } catch (IOException e) {

            Timber.tag(TAG).d("JSON ERROR %s", e.getMessage());

        }
    }

    /**
     * Returns null when the reply is empty (non-200), when Gson yields null, or when an
     * IOException occurs; only IOException is caught. On success, the parsed reply is cached and
     * returned with missing app fields filled in.
     */
    public JsonLicenseResponse doCheck(String user, String passwd, String NewName) {

        JsonLicenseResponse jsonResponse = null;

        // Lettura variabili
        String name = settings.getString("IES_DEVICENAME", InfoUtils.getDescription());

        // A caller-supplied name takes precedence over the stored one.
        if( NewName != null )
            name = NewName;

        // Calcolo SHA1 della password con salt
        String password = Utils.SHA1_Salted(passwd, context.getString(R.string.hash_salt));

        String OsVer = android.os.Build.VERSION.RELEASE;

        // Caricamento del nome del pacchetto e versione dell'app
        Common.Info_App dati = Utils.Get_App_Version(context);

        try {
            String resultJson = "";

            String path = String.format(
                    "%s%s",
                    context.getString(R.string.json_licensing_endpoint),
                    context.getString(R.string.json_licensing_server));


            String jsonUsername = context.getString(R.string.json_licensing_username);
            String jsonPassword = context.getString(R.string.json_licensing_password);

            // A rename goes to the naming endpoint instead of the licensing one; the payload stays
            // the same.
            if( NewName != null )
            {
                path = String.format(
                        "%s%s",
                        context.getString(R.string.json_licensing_endpoint),
                        context.getString(R.string.json_licensing_naming_server));

            }

            Timber.tag(TAG).d("USE JSON LICENSE%s", path);

            Map<String, String> postData = new HashMap<>();
            postData.put("user", user); // IL NOME UTENTE CON LA QUALE SI FA IL LOGIN NELL'APP
            postData.put("pwd", password);  // LA PASSWORD CON LA QUALE SI FA IL LOGIN NELL'APP salted
            postData.put("devicedesc", description); // LA DESCRIZIONE DEL DISPOSITIVO
            postData.put("appname", dati.packageName); // IL NOME DEL PACCHETTO DELL'APPLICAZIONE
            postData.put("release", dati.versionName); // IL NUMERO VERSIONE DELL'APPLICAZIONE
            postData.put("imei", InfoUtils.getDeviceID(context)); // IL CODICE UNIVOCO DEL DISPOSITIVO
            postData.put("buildNumber", String.valueOf(dati.versionCode));

            String Env_Data = String.format("%s %s (Build %s)\n\nVersione Android\n%s\n\nVersione banda base\n%s\n\nVersione Kernel\n%s\n%s@%s",dati.packageName,dati.versionName,dati.versionCode,
                    android.os.Build.VERSION.RELEASE, android.os.Build.getRadioVersion(), System.getProperty("os.version"), android.os.Build.USER,android.os.Build.HOST);
            postData.put("EnvironmentData",Env_Data);

            if (!name.isEmpty())
                postData.put("devicename", name);
            else
                postData.put("devicename", description);

            postData.put("OSversion", OsVer);

            resultJson = getInputStream(path, jsonUsername, jsonPassword, new GsonBuilder().create().toJson(postData, Map.class));

            // An empty result also means nothing is cached, so previously stored license data
            // stays in place.
            if (resultJson.isEmpty())
                return null;

            Timber.tag(TAG).d("JSON RESPONSE %s", resultJson);

            Gson gson = new Gson();
            jsonResponse = gson.fromJson(resultJson, JsonLicenseResponse.class);

            if (jsonResponse == null)
                return null;

            // Missing version or package in the reply are filled from the running app, so these
            // fields are never null for callers.
            if (jsonResponse.app_version == null)
                jsonResponse.app_version = dati.versionName;
            if (jsonResponse.application == null)
                jsonResponse.application = dati.packageName;

            SharedPreferences.Editor ed = settings.edit();
            // The raw reply, not the parsed object, is cached under IES_LICENZA.
            ed.putString("IES_LICENZA", resultJson);
            ed.putString("CODICE_UNIVOCO", InfoUtils.getDeviceID(context));
            ed.putString("IES_DEVICENAME", jsonResponse.devicename);
            ed.apply();

            Timber.tag(TAG).d("JSON RESPONSE CLASS %s", jsonResponse.messaggio);

        } catch (IOException e) {

            Timber.tag(TAG).d("JSON ERROR %s", e.getMessage());

        }

        return jsonResponse;
    }

}
