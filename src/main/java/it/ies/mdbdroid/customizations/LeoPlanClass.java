/*
 * Calls LeoPlan endpoints through caller.instance. Each method builds a JSON request body with
 * org.json, blocks the calling thread on firstOrError().blockingGet() until one response arrives,
 * then maps the body with a Gson instance whose DateDeserializer handles Date fields. Every
 * failure, whether network, HTTP body, JSON shape or number format, is caught and only logged.
 * List methods then return the list they held before the failure, usually empty, while
 * getAllRisorse and the two save methods return null. Of all the methods, only getPianificazioni
 * reads its CustomInfo argument.
 */
package it.ies.mdbdroid.customizations;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import it.ies.mdbdroid.CustomInfo;
import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.customizations.leoplan.PianificazioniInfo;
import it.ies.mdbdroid.customizations.leoplan.PlanIndisponibilita;
import it.ies.mdbdroid.customizations.leoplan.PlanRisorse;
import it.ies.mdbdroid.customizations.leoplan.PlanTipoAnomalie;
import it.ies.support.common.Common;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * Questa classe viene utilizzata per gestire le chiamate JSON alle API LeoPlan.
 *
 */

@SuppressWarnings({"WeakerAccess", "unused"})

public class LeoPlanClass {
    // Source of the API proxy, instance, used by every request method.
    private final MDB caller;
    // Field initializers run before the constructor body, so the builder already exists when the
    // constructor registers the date adapter on it.
    GsonBuilder gsonBuilder = new GsonBuilder();

    private final Gson gson;

    // The Date adapter must be registered before create(), because adapters added after a Gson is
    // built do not affect it.
    public LeoPlanClass(MDB chiamante) {
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gson = gsonBuilder.create();
        caller = chiamante;
    }

    // Sends an empty object "{}" as the body and maps the whole response into one PlanRisorse. It
    // returns null if the call or the mapping fails. responseBody.string() reads the body once, so
    // it is called only once.
    public PlanRisorse getAllRisorse(CustomInfo o) {
        PlanRisorse elenco_risorse = null;
        JSONObject myObject = new JSONObject();
        try {
            String json = myObject.toString();
            ResponseBody responseBody1 = caller.instance.getLeoPlanListRisorseScheda(json).firstOrError().blockingGet();
            elenco_risorse = gson.fromJson(responseBody1.string(), PlanRisorse.class);
        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
        }

        return elenco_risorse;
    }

    // region Leoplan
    public List<PianificazioniInfo> getPianificazioni(CustomInfo o) {
        List<PianificazioniInfo> elenco_pianificate = new ArrayList<>();
        JSONObject myObject = new JSONObject();
        // Only the start date of the CustomInfo is used for this request.
        Date data = o.getStartDate();
        try {
            // Sends the date in the form produced by Date_ToJsonFormat with its flag false, plus
            // an empty id_anomalie array, so no anomaly ids are sent.
            myObject.put("data", Common.Date_ToJsonFormat(data, false));
            myObject.put("id_anomalie", new JSONArray());
            String json = myObject.toString();
            ResponseBody responseBody2 = caller.instance.getLeoPlanListPianificate(json).firstOrError().blockingGet();
            JSONObject j1 = new JSONObject(responseBody2.string());
            // The response must be an object with a "days" array. If the key is missing,
            // JSONException is thrown, caught below, and the empty list is returned.
            JSONArray a1 = j1.getJSONArray("days");
            // The anonymous TypeToken subclass keeps the generic element type that erasure would
            // otherwise drop, so Gson builds PianificazioniInfo objects instead of maps.
            Type tipoLista = new TypeToken<ArrayList<PianificazioniInfo>>() {
            }.getType();
            // The array is turned back into text so that Gson, with its Date adapter, does the
            // actual object mapping.
            elenco_pianificate = gson.fromJson(a1.toString(), tipoLista);

        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
        }

        return elenco_pianificate;
    }

    public List<PlanTipoAnomalie> getTipiAnomalieMezzi(CustomInfo o) {
        List<PlanTipoAnomalie> tipiAnomalie = new ArrayList<>();
        JSONObject myObject = new JSONObject();

        try {
            String json = myObject.toString();
            // The first argument names the table to read. The response wraps the rows in a "Data"
            // array.
            ResponseBody responseBody1 = caller.instance.getTableData("p_anagraficamezzi_tipi_indisponibilita", json).firstOrError().blockingGet();
            JSONObject j1 = new JSONObject(responseBody1.string());

            JSONArray a1 = j1.getJSONArray("Data");
            Type tipoLista = new TypeToken<ArrayList<PlanTipoAnomalie>>() {
            }.getType();
            tipiAnomalie = gson.fromJson(a1.toString(), tipoLista);

        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
        }

        return tipiAnomalie;
    }

    // Same flow as getTipiAnomalieMezzi, but it reads the operator table instead of the vehicle
    // table.
    public List<PlanTipoAnomalie> getTipiAnomalieOperatori(CustomInfo o) {
        List<PlanTipoAnomalie> tipiAnomalie = new ArrayList<>();
        JSONObject myObject = new JSONObject();

        try {
            String json = myObject.toString();
            ResponseBody responseBody1 = caller.instance.getTableData("operatori_tipi_indisponibilita", json).firstOrError().blockingGet();
            JSONObject j1 = new JSONObject(responseBody1.string());

            JSONArray a1 = j1.getJSONArray("Data");
            Type tipoLista = new TypeToken<ArrayList<PlanTipoAnomalie>>() {
            }.getType();
            tipiAnomalie = gson.fromJson(a1.toString(), tipoLista);

        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
        }

        return tipiAnomalie;
    }

    // The caller supplies the complete request body. The response must be bare integer text. For
    // example, "42" gives 42, while " 42" or "\"42\"" makes Integer.valueOf throw
    // NumberFormatException, and the method returns null.
    public Integer saveLeoPlanAnomaliaMezzo(CustomInfo o, JSONObject myObject) {
        Integer result = null;
        try {
            String json = myObject.toString();
            ResponseBody responseBody1 = caller.instance.saveLeoPlanAnomaliaMezzo(json).firstOrError().blockingGet();
            result = Integer.valueOf(responseBody1.string());

        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
        }

        return result;
    }

    // Same contract as saveLeoPlanAnomaliaMezzo, sent to the operator endpoint.
    public Integer saveLeoPlanAnomaliaOperatore(CustomInfo o, JSONObject myObject) {
        Integer result = null;
        try {
            String json = myObject.toString();
            ResponseBody responseBody1 = caller.instance.saveLeoPlanAnomaliaOperatore(json).firstOrError().blockingGet();
            result = Integer.valueOf(responseBody1.string());

        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
        }

        return result;
    }

    public List<PlanIndisponibilita> getIndisponibilitaMezziList(CustomInfo o, Integer id_mezzo) {

        List<PlanIndisponibilita> res = new ArrayList<>();
        JSONObject myObject = new JSONObject();

        try {
            // With a non-null key and an int value, put does not fail in practice, so the empty
            // catch only satisfies the checked exception.
            myObject.put("take", 15);
        } catch (JSONException e) {

        }

        try {
            String json = myObject.toString();
            // id_mezzo travels as a separate argument next to the body. Unlike the "days" and
            // "Data" wrappers above, this response must be a top-level JSON array.
            ResponseBody responseBody1 = caller.instance.getIndisponibilitaMezziList(json, id_mezzo).firstOrError().blockingGet();
            JSONArray j1 = new JSONArray(responseBody1.string());
            Type tipoLista = new TypeToken<ArrayList<PlanIndisponibilita>>() {
            }.getType();
            res = gson.fromJson(j1.toString(), tipoLista);

        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
        }

        return res;
    }

    // Mirrors getIndisponibilitaMezziList, but takes an operator id and calls the operator
    // endpoint. It also asks for 15 items.
    public List<PlanIndisponibilita> getIndisponibilitaOperatoriList(CustomInfo o, Integer id_operatore) {

        List<PlanIndisponibilita> res = new ArrayList<>();
        JSONObject myObject = new JSONObject();

        try {
            myObject.put("take", 15);
        } catch (JSONException ignored) {

        }

        try {
            String json = myObject.toString();
            ResponseBody responseBody1 = caller.instance.getIndisponibilitaOperatoriList(json, id_operatore).firstOrError().blockingGet();
            JSONArray j1 = new JSONArray(responseBody1.string());
            Type tipoLista = new TypeToken<ArrayList<PlanIndisponibilita>>() {
            }.getType();
            res = gson.fromJson(j1.toString(), tipoLista);

        } catch (Exception e) {
            Log.d(TAG, "ERROR IN JSON STUFF");
        }

        return res;
    }

    // endregion

    public class DateDeserializer implements JsonDeserializer<Date> {

        /**
         * Parses "yyyy-MM-dd'T'HH:mm:ss" text into a Date. A new formatter is built for every
         * call, so no SimpleDateFormat, which is not thread-safe, is shared between parses.
         * parse(String) ignores trailing text, so a value with fractional seconds or an offset
         * still parses, with that suffix dropped.
         */
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            String date = json.getAsString();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            // Text without an offset is read as Rome local time, including daylight saving, rather
            // than the device's default zone.
            formatter.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            try {
                return formatter.parse(date);
            } catch (ParseException exp) {
                System.err.println(exp.getMessage());

            }
            // A string that does not match, such as a date without a time part, yields null for
            // that field instead of failing the whole Gson mapping.
            return null;
        }
    }
}
