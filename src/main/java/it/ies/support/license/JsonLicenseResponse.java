/*
 * Gson fills the plain public fields. The two helpers fall back to a default when a module or
 * setting is absent. Being Serializable lets it travel in a Bundle, as LicenseFragment's arguments
 * do.
 */
package it.ies.support.license;

import java.io.Serializable;
import java.util.Map;

/**
 * The licence server's reply, read by Gson. messaggio containing "OK" means accepted; the enabled
 * modules (e.g. "Generale", "Login") and the customer's settings (e.g. "URL_WS", "LOGIN_MODE")
 * come as JSON objects, expirationDate as yyyy-MM-dd.
 */
public class JsonLicenseResponse implements Serializable {

    public String messaggio;
    public String long_messagge;
    public String expirationDate;
    public String extraData;
    public String devicename;
    public String app_version;
    public String application;
    public String application_name;
    public String releaseAvailableVersion;
    public String serviceUrl;
    public String serviceNameSpace;
    public Map<String, Boolean> modules;
    public Map<String, String> customData;

    public boolean IsModuleEnable(String module, boolean defaultValue) {
        // A null map or a missing key returns defaultValue: IsModuleEnable("Login", true) with no
        // modules gives true.
        if (modules == null || !modules.containsKey(module)) return defaultValue;
        // A key present with a null value gives false, not the default.
        return Boolean.TRUE.equals(modules.get(module));
    }

    /** The customer's setting, "" when the licence has none. */
    public String GetCustomData(String key) {
        String value = customData == null ? null : customData.get(key);
        // A null map, a missing key and a null value all give "".
        return value == null ? "" : value;
    }

    public String GetServiceUrl() {
        return serviceUrl;
    }

    public String GetServiceNameSpace() {
        return serviceNameSpace;
    }
}
