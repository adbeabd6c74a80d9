/*
 * Fetches lookup tables and helpdesk ticket lists from a remote service reached through the MDB's
 * instance field, and turns the JSON replies into model objects. Each method builds a small JSON
 * request, takes the first emission of the service's Rx stream and waits on it with blockingGet,
 * so the calling thread waits for the network. The response body is closed by try-with-resources.
 * Lists are read from the reply's "Data" array, and single records from the whole reply object,
 * with one Gson shared by every method. Failures are only logged: list methods then return an
 * empty list, and record methods return a default object or null.
 */
package it.ies.mdbdroid.customizations;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Single;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.MDBGeoHelper;
import it.ies.mdbdroid.customizations.Classes.Common;
import it.ies.mdbdroid.customizations.Classes.Helpdesk;
import it.ies.mdbdroid.customizations.taski.Comuni;
import it.ies.mdbdroid.customizations.taski.Vie;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class HelpDeskClass {

    /**
     * Tag used for every Timber log line in this class; the same fixed message is logged for every
     * failure, so the log does not tell which call failed.
     */
    private static final String TAG = "ContentValues";

    /**
     * Supplies the remote calls through its instance field; it is set once in the constructor and
     * shared by all methods.
     */
    private final MDB caller;
    /**
     * Built once with the Date adapter, so every Date field in any parsed model goes through
     * DateDeserializer.
     */
    private final Gson gson;
    /**
     * Kept after create(); Gson copies the builder's settings when create() runs, so adapters
     * registered here later would not reach gson.
     */
    GsonBuilder gsonBuilder;

    /**
     * @param c Current MDB object
     */
    public HelpDeskClass(MDB c) {
        gsonBuilder = new GsonBuilder();
        // Must be registered before create() below, or the built Gson would parse dates with its
        // default handling instead.
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gson = gsonBuilder.create();
        caller = c;
    }

    /**
     * Returns the active maintenance categories; the request filter is sent as the text
     * {"filter":"attivo=1"}. On any failure the empty list created first is returned.
     */
    public List<Helpdesk.Categorie> getManutenzione_Categorie() {
        List<Helpdesk.Categorie> categorie = new ArrayList<>();
        try {
            JsonObject filter = new JsonObject();
            filter.addProperty("filter", "attivo=1");
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("magazzino_anagrafica_manutenzioni", filter.toString()).firstOrError();
            // firstOrError turns an empty stream into an error, and blockingGet rethrows it here,
            // so it ends in the outer catch and the empty list is returned.
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    // string() reads the whole body in one pass. A reply that is not a JSON
                    // object, or that lacks "Data", throws a JSONException, which reaches the
                    // outer catch rather than the IOException catch.
                    JSONObject obj = new JSONObject(resp.string());
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds Categorie objects rather than untyped maps.
                    Type listType = new TypeToken<ArrayList<Helpdesk.Categorie>>() {
                    }.getType();
                    // The org.json array is written back to text so that Gson, with its Date
                    // adapter, can map it; fields missing in the JSON keep their Java defaults.
                    categorie = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return categorie;
    }

    /**
     * Same flow as the maintenance categories, but reads hd_disservizio_categorie and keeps rows
     * with enabled=1.
     */
    public List<Helpdesk.Categorie> getAnomalia_Categorie() {
        List<Helpdesk.Categorie> categorie = new ArrayList<>();
        try {
            JsonObject filter = new JsonObject();
            filter.addProperty("filter", "enabled=1");
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("hd_disservizio_categorie", filter.toString()).firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<ArrayList<Helpdesk.Categorie>>() {
                    }.getType();
                    categorie = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return categorie;
    }


    /**
     * No filter is applied: an empty string is sent instead of a JSON object, so every row of
     * $TipoMateriale is requested.
     */
    public List<Common.TipoMateriale> getTipoMateriale() {
        List<Common.TipoMateriale> tipoMateriali = new ArrayList<>();
        try {
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("$TipoMateriale", "").firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<ArrayList<Common.TipoMateriale>>() {
                    }.getType();
                    tipoMateriali = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return tipoMateriali;
    }

    /**
     * Unfiltered read of TIPI_CONTENITORE_DETAIL, passing an empty filter string.
     */
    public List<Common.tipi_contenitore_detail> getTipologieContenitoreDetail() {
        List<Common.tipi_contenitore_detail> tipiContenitoreDetail = new ArrayList<>();
        try {
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("TIPI_CONTENITORE_DETAIL", "").firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<ArrayList<Common.tipi_contenitore_detail>>() {
                    }.getType();
                    tipiContenitoreDetail = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return tipiContenitoreDetail;
    }

    /**
     * Streets, optionally narrowed to one municipality code. For a null or empty code no filter
     * property is added, so the request is the empty object {}.
     */
    public List<Vie> getVie(String codComune) {
        List<Vie> listaVie = new ArrayList<>();
        try {
            JsonObject filter = new JsonObject();
            if ((codComune != null) && !codComune.isEmpty()) {
                // quotes are doubled so the value stays inside the string literal
                filter.addProperty("filter", String.format("CodeComune='%s'", codComune.replace("'", "''")));
            }
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("$Vie", filter.toString()).firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<ArrayList<Vie>>() {
                    }.getType();
                    listaVie = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return listaVie;
    }

    /**
     * Unfiltered read of $comuni, returning an empty list on any failure.
     */
    public List<Comuni> getComuni() {
        List<Comuni> listaComuni = new ArrayList<>();
        try {
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("$comuni", "").firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<ArrayList<Comuni>>() {
                    }.getType();
                    listaComuni = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return listaComuni;
    }

    /**
     * Unfiltered read of magazzino_categorie_manutenzioni.
     */
    public List<Common.magazzino_categorie_manutenzioni> getMagazzinoCategorieManutenzioni() {
        List<Common.magazzino_categorie_manutenzioni> magazzinoCategorieManutenzioni = new ArrayList<>();
        try {
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("magazzino_categorie_manutenzioni", "").firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<ArrayList<Common.magazzino_categorie_manutenzioni>>() {
                    }.getType();
                    magazzinoCategorieManutenzioni = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return magazzinoCategorieManutenzioni;
    }

    /**
     * Container types filtered to attivo=1, following the same request, blocking and parsing steps
     * as the other list readers.
     */
    public List<Common.tipi_contenitore> getTipologieContenitore() {
        List<Common.tipi_contenitore> tipiContenitore = new ArrayList<>();
        try {
            JsonObject filter = new JsonObject();
            filter.addProperty("filter", "attivo=1");
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("tipi_contenitore", filter.toString()).firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<ArrayList<Common.tipi_contenitore>>() {
                    }.getType();
                    tipiContenitore = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return tipiContenitore;
    }

    /**
     * This table marks usable rows with disabled=0, the inverse of the enabled=1 and attivo=1
     * flags used by the other tables.
     */
    public List<Helpdesk.Categorie> getAbbandono_Categorie() {
        List<Helpdesk.Categorie> categorie = new ArrayList<>();
        try {
            JsonObject filter = new JsonObject();
            filter.addProperty("filter", "disabled=0");
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("hd_abbandoni_categorie", filter.toString()).firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<ArrayList<Helpdesk.Categorie>>() {
                    }.getType();
                    categorie = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return categorie;
    }

    /**
     * Non-conformity categories, filtered to enabled=1.
     */
    public List<Helpdesk.Categorie> getNonConforme_Categorie() {
        List<Helpdesk.Categorie> categorie = new ArrayList<>();
        try {
            JsonObject filter = new JsonObject();
            filter.addProperty("filter", "enabled=1");
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTableData("hd_non_conformita_categorie", filter.toString()).firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<ArrayList<Helpdesk.Categorie>>() {
                    }.getType();
                    categorie = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return categorie;
    }

    /**
     * Requests the first page of up to 20 tickets, newest id first, found by a geometry search of
     * type distance_50 around sourceL. The coordinates are converted by MDBGeoHelper using
     * groupKey.
     */
    public List<Helpdesk.Ticket_Esistenti> getElenco_Posizione(Location sourceL, String groupKey, Integer idTipo) {
        JsonObject jsonObject = new JsonObject();
        List<Helpdesk.Ticket_Esistenti> elenco = new ArrayList<>();
        try {
            jsonObject.addProperty("skip", 0);
            jsonObject.addProperty("take", 20);
            // getTotal asks the service to count all matches; only the "Data" rows are read here,
            // so that count is dropped.
            jsonObject.addProperty("getTotal", 1);
            jsonObject.addProperty("sort", "id desc");
            jsonObject.addProperty("geometrySearchType", "distance_50");
            jsonObject.addProperty("geometrySearch", MDBGeoHelper.getDBCoordinates(sourceL, groupKey));
            JsonArray params = new JsonArray();
            params.add(idTipo);
            // The {0} placeholder is filled from the first element of filterParams. When idTipo is
            // null no filter property is sent, and the geometry search alone selects the tickets.
            if (idTipo != null) {
                jsonObject.addProperty("filter", "id_tipologia={0}");
            }
            jsonObject.add("filterParams", params);
            String filter = jsonObject.toString();
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getElencoHelpDesk(filter).firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<List<Helpdesk.Ticket_Esistenti>>() {
                    }.getType();
                    elenco = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return elenco;
    }

    /**
     * Lists the newest 20 tickets of one type. A contract takes precedence over a client: with
     * id_contratto "12", id_cliente "5" and type 3, the filter is "id_tipologia={0} and
     * id_contratto={1}" with filterParams [3,"12"], and the client is ignored.
     */
    public List<Helpdesk.Ticket_Esistenti> getElencoHelpDesk(String id_cliente, String id_contratto, int
            id_tipologia) {
        JsonObject jsonObject = new JsonObject();
        List<Helpdesk.Ticket_Esistenti> elenco = new ArrayList<>();
        try {
            jsonObject.addProperty("skip", 0);
            jsonObject.addProperty("take", 20);
            jsonObject.addProperty("getTotal", 1);
            jsonObject.addProperty("sort", "id desc");
            JsonArray params = new JsonArray();
            params.add(id_tipologia);
            if ((id_contratto != null) && !id_contratto.isEmpty()) {
                jsonObject.addProperty("filter", "id_tipologia={0} and id_contratto={1}");
                // The contract id is added as a JSON string, while the type is a number.
                params.add(id_contratto);
                jsonObject.add("filterParams", params);
            } else if ((id_cliente != null) && !id_cliente.isEmpty()) {
                jsonObject.addProperty("filter", "id_tipologia={0} and id_cliente={1}");
                params.add(id_cliente);
                jsonObject.add("filterParams", params);
            } else {
                // Used when both ids are null or empty; only the type placeholder is bound.
                jsonObject.addProperty("filter", "id_tipologia={0}");
                jsonObject.add("filterParams", params);
            }
            String filter = jsonObject.toString();
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getElencoHelpDesk(filter).firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    Type listType = new TypeToken<List<Helpdesk.Ticket_Esistenti>>() {
                    }.getType();
                    elenco = gson.fromJson(obj.getJSONArray("Data").toString(), listType);
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
        }
        return elenco;
    }

    /**
     * Sends {"cod_servizio": codServizio} and maps the reply to a service record. An I/O failure
     * returns the default-constructed record, while any other exception returns null, so callers
     * must handle both.
     */
    public Helpdesk.Anagrafica_Servizio_Dinamica AnagraficaServizi(String codServizio) {
        Helpdesk.Anagrafica_Servizio_Dinamica AnagraficaServizi = new Helpdesk.Anagrafica_Servizio_Dinamica();
        JSONObject params = new JSONObject();
        try {
            params.put("cod_servizio", codServizio);
            String body = params.toString();
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getAnagraficaServizio(body).firstOrError();
            try (ResponseBody resp = responseSingle.blockingGet()) {
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    // A reply without "titolo" is not parsed, so the default record is returned
                    // unchanged.
                    if (obj.has("titolo")) {
                        Type listType = new TypeToken<Helpdesk.Anagrafica_Servizio_Dinamica>() {
                        }.getType();
                        // Here the whole reply object is mapped, not a "Data" array.
                        AnagraficaServizi = gson.fromJson(obj.toString(), listType);
                    }
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
            return null;
        }
        return AnagraficaServizi;
    }

    /**
     * Looks up a container by code, which is passed straight to the service rather than in a JSON
     * body. A non-I/O exception, including one raised while fixing up the result, makes this
     * return null.
     */
    public Helpdesk.Anagrafica_Tipologia verificaMagazzino(String cod_contenitore) {
        ResponseBody resp;
        //TODO use rx
        Helpdesk.Anagrafica_Tipologia tipologia = new Helpdesk.Anagrafica_Tipologia();
        try {
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getTipologiaContenitore(cod_contenitore).firstOrError();
            try (ResponseBody resp2 = responseSingle.blockingGet()) {
                resp = resp2;
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    // Without a "magazzino" key the default Anagrafica_Tipologia is kept and then
                    // checked below.
                    if (obj.has("magazzino")) {
                        Type listType = new TypeToken<Helpdesk.Anagrafica_Tipologia>() {
                        }.getType();
                        tipologia = gson.fromJson(obj.toString(), listType);
                    }
                    // When the returned magazzino has id -1, it is swapped for a fresh
                    // Anagrafica_Magazzino. That record carries the requested code and id_tipo
                    // "-1", so the caller still gets back the code it asked about.
                    if (tipologia.magazzino.id == -1) {
                        tipologia.magazzino = new Helpdesk.Anagrafica_Magazzino();
                        tipologia.magazzino.cod_contenitore = cod_contenitore;
                        tipologia.magazzino.id_tipo = "-1";
                    }
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
            return null;
        }
        return tipologia;
    }

    /**
     * Uses the same getVerificaServizi call as verificaServizi, but the body key is id_contratto,
     * giving {"id_contratto": idcontratto}.
     */
    public Helpdesk.Anagrafica_Servizio getServiziContratto(String idcontratto) {
        ResponseBody resp;
        //TODO use rx
        Helpdesk.Anagrafica_Servizio AnagraficaServizi = new Helpdesk.Anagrafica_Servizio();
        JSONObject params = new JSONObject();
        try {
            params.put("id_contratto", idcontratto);
            String body = params.toString();
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getVerificaServizi(body).firstOrError();
            try (ResponseBody resp2 = responseSingle.blockingGet()) {
                resp = resp2;
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    // The reply is mapped only when it contains "servizi"; otherwise the default
                    // record is returned.
                    if (obj.has("servizi")) {
                        Type listType = new TypeToken<Helpdesk.Anagrafica_Servizio>() {
                        }.getType();
                        AnagraficaServizi = gson.fromJson(obj.toString(), listType);
                    }
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
            return null;
        }
        return AnagraficaServizi;
    }

    /**
     * Body {"cod_servizio": codServizio}. The result rules match getServiziContratto: a default
     * record when "servizi" is absent or I/O fails, and null on other exceptions.
     */
    public Helpdesk.Anagrafica_Servizio verificaServizi(String codServizio) {
        ResponseBody resp;
        //TODO use rx
        Helpdesk.Anagrafica_Servizio AnagraficaServizi = new Helpdesk.Anagrafica_Servizio();
        JSONObject params = new JSONObject();
        try {
            params.put("cod_servizio", codServizio);
            String body = params.toString();
            //noinspection ConstantConditions
            Single<ResponseBody> responseSingle = caller.instance.getVerificaServizi(body).firstOrError();
            try (ResponseBody resp2 = responseSingle.blockingGet()) {
                resp = resp2;
                if (resp != null) {
                    JSONObject obj = new JSONObject(resp.string());
                    if (obj.has("servizi")) {
                        Type listType = new TypeToken<Helpdesk.Anagrafica_Servizio>() {
                        }.getType();
                        AnagraficaServizi = gson.fromJson(obj.toString(), listType);
                    }
                }
            } catch (IOException e) {
                Timber.tag(TAG).d("ERROR IN JSON STUFF");
            }
        } catch (Exception e) {
            Timber.tag(TAG).d("ERROR IN JSON STUFF");
            return null;
        }
        return AnagraficaServizi;
    }


    /**
     * Static, so it can be created in the constructor without an outer instance. It reads each
     * Date element as a string and passes it to Common.DateFromJsonDate, so the accepted date
     * format is whatever that method parses.
     */
    public static class DateDeserializer implements JsonDeserializer<java.util.Date> {
        public java.util.Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return it.ies.support.common.Common.DateFromJsonDate(json.getAsString());
        }
    }

}
