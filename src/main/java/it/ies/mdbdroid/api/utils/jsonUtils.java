/*
 * Converts JSON returned by the server into model objects and lists, mostly by handing the text to
 * Gson with a TypeToken for the list type. Columns are built with the DBClassColumns constructor
 * instead, and lookup values come from a pipe-separated string.
 */
package it.ies.mdbdroid.api.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.customizations.Segnalazione;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentCategories;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentTypes;
import it.ies.mdbdroid.managers.dataobjects.DBTables;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversione delle risposte JSON del server MDB negli oggetti dati
 */
public class jsonUtils {

    /**
     * Shared Gson path for the list types; it never returns null, giving an empty list when Gson
     * yields none.
     */
    private static <T> List<T> fromJSONArray(JSONArray array, Type type) {
        List<T> list = new Gson().fromJson(array.toString(), type);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Classe dal JSON di MDBClasses/{classe}; con fullLoad è una classe di partenza (mostrata nell'elenco).
     */
    public static DBClass getDBCLassFromJSONObject(JSONObject jso, boolean fullLoad, String geoRef) {
        // Works on a copy made by reparsing, so the caller's object is left unchanged.
        JSONObject copy = new JSONObject();
        try {
            copy = new JSONObject(jso.toString());
            // LookupTables is removed before Gson maps the remaining keys onto DBClass.
            copy.remove("LookupTables");
            copy.put("StartingClass", fullLoad);
            // With org.json, putting a null value removes the key, so a null geoRef leaves GeoRef
            // absent.
            copy.put("GeoRef", geoRef);
        } catch (JSONException e) {
            // On a JSON error the stack trace is printed, and Gson still maps whatever the copy
            // holds at that point.
            e.printStackTrace();
        }
        return new Gson().fromJson(copy.toString(), DBClass.class);
    }

    public static List<DBTables> getDBTablesArrayFromJSONArray(JSONArray array) {
        return fromJSONArray(array, new TypeToken<ArrayList<DBTables>>() {}.getType());
    }

    public static List<DBClassColumns> getDBClassColumnsFromJSONArray(JSONArray array) {
        List<DBClassColumns> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject col = array.optJSONObject(i);
            // Entries that are not objects are skipped rather than failing the whole list.
            if (col != null) list.add(new DBClassColumns(col));
        }
        return list;
    }

    public static List<DBClassDocuments> getDBClassDocumentsFromJSONArray(JSONArray array) {
        return fromJSONArray(array, new TypeToken<ArrayList<DBClassDocuments>>() {}.getType());
    }

    public static List<DBClassFilters> getDBClassFiltersFromJSONArray(JSONArray array) {
        return fromJSONArray(array, new TypeToken<ArrayList<DBClassFilters>>() {}.getType());
    }

    public static List<DBDocumentTypes> getDBDocumentTypesFromJSONArray(JSONArray array) {
        return fromJSONArray(array, new TypeToken<ArrayList<DBDocumentTypes>>() {}.getType());
    }

    public static List<DBDocumentCategories> getDBDocumentCategoriesFromJSONArray(JSONArray array) {
        return fromJSONArray(array, new TypeToken<ArrayList<DBDocumentCategories>>() {}.getType());
    }

    public static List<Segnalazione> getSegnalazioniFromJSONArray(JSONArray array) {
        return fromJSONArray(array, new TypeToken<ArrayList<Segnalazione>>() {}.getType());
    }

    /**
     * Lookup dal testo "codice|descrizione|codice|descrizione...".
     */
    public static List<MDBHelper.LookUpTable> getMDBLookupTableFromCSV(String csv) {
        List<MDBHelper.LookUpTable> list = new ArrayList<>();
        if (csv == null || csv.isEmpty()) return list;
        // The limit -1 keeps trailing empty fields. Values are read in pairs, and an odd last
        // field is dropped. Example: "A|Alpha|B|" gives (A, Alpha) and (B, ""), while "A|Alpha|B"
        // gives only (A, Alpha).
        String[] data = csv.split("\\|", -1);
        for (int i = 0; i + 1 < data.length; i += 2) {
            list.add(new MDBHelper.LookUpTable(data[i], data[i + 1]));
        }
        return list;
    }

    public static List<String> getStringArrayFromJSONArray(JSONArray array) {
        List<String> list = new ArrayList<>();
        // optString never throws, and numbers become their text, so [3,7] yields "3" and "7".
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    /**
     * Valori dell'array uniti da ":" (es. [3,7] diventa "3:7").
     */
    public static String getStringValuesFromJSONArray(JSONArray array) {
        return String.join(":", getStringArrayFromJSONArray(array));
    }
}
