/*
 * Wraps one OkHttp client and one Retrofit proxy of MDBAPI, so every server call shares the same
 * base URL, timeouts and header interceptor. Each public method turns its arguments into the form
 * the proxy takes, mostly by wrapping a JSON string with json(), and returns the proxy's
 * Observable unchanged. Uploads with attachments skip the proxy and go through postMultipart,
 * which still uses the same client and so the same interceptor. The MDBToken and IESFornitore
 * values are mutable fields that the interceptor reads on every request, so a setter affects every
 * later call made through this instance.
 */
package it.ies.mdbdroid.api;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Client Retrofit delle API MDB (MDBAPI): URL di base, intestazioni Basic, MDBToken e IESFornitore, timeout.
 * Le risposte arrivano sui thread di OkHttp, non su quello chiamante.
 */
public class NetworkManager {
    /**
     * Content type of every body built by json() and of the empty error body in postMultipart.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Content type given to every attached file part, whatever the file holds.
     */
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");

    /**
     * Shared instance; initInstance replaces it and clearInstance drops it, both under the class
     * lock.
     */
    private static NetworkManager instance;

    private final String baseUrl;
    private final String authToken;
    private final OkHttpClient client;
    private final MDBAPI api;
    /**
     * Not final because setMBDToken can change it after construction; the interceptor reads the
     * current value on each request.
     */
    private String mbdToken;
    /**
     * Starts null, so no IESFornitore header is sent until setIESFornitore is called with a
     * non-empty value.
     */
    private String iesFornitore;

    private NetworkManager(String baseUrl, String authToken, String mbdToken, int timeoutSeconds) {
        // Retrofit requires a base URL ending in "/", and postMultipart appends relative paths to
        // it directly. For example, a base ending in "/mdb" becomes ".../mdb/", so
        // "LEO/Missioni/EsitiAttivita" resolves to ".../mdb/LEO/Missioni/EsitiAttivita".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.authToken = authToken;
        this.mbdToken = mbdToken;
        // The same timeout, in seconds, applies separately to connecting, reading and writing; the
        // interceptor below runs for Retrofit calls and postMultipart alike.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    // Starts from the outgoing request, so headers set by the caller survive
                    // unless replaced below; header() replaces a value rather than adding a second
                    // one.
                    Request.Builder request = chain.request().newBuilder();
                    // Authorization is always overwritten with the Basic value when an auth token
                    // exists; a null or empty token sends no Authorization header.
                    if (this.authToken != null && !this.authToken.isEmpty())
                        request.header("Authorization", "Basic " + this.authToken);
                    // An MDBToken already on the request wins over the stored one, which is how
                    // postMultipart can send a token given per call.
                    if (this.mbdToken != null && !this.mbdToken.isEmpty() && chain.request().header("MDBToken") == null)
                        request.header("MDBToken", this.mbdToken);
                    if (this.iesFornitore != null && !this.iesFornitore.isEmpty())
                        request.header("IESFornitore", this.iesFornitore);
                    return chain.proceed(request.build());
                })
                .build();
        // createAsync makes each call go through enqueue instead of blocking the subscribing
        // thread.
        this.api = new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .build()
                .create(MDBAPI.class);
    }

    /**
     * Crea (o ricrea con i nuovi parametri) l'istanza condivisa.
     */
    public static synchronized NetworkManager initInstance(String baseUrl, String authToken, String mbdToken, int timeoutSeconds) {
        // Every call builds a new client and proxy, even with identical parameters; the
        // IESFornitore set on the previous instance is not carried over.
        instance = new NetworkManager(baseUrl, authToken, mbdToken, timeoutSeconds);
        return instance;
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public void setIESFornitore(String iesFornitore) {
        this.iesFornitore = iesFornitore;
    }

    public void setMBDToken(String mbdToken) {
        this.mbdToken = mbdToken;
    }

    public String getMBDToken() {
        return mbdToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    private static RequestBody json(String body) {
        // A null body becomes an empty string, so every JSON method accepts null and still sends a
        // body with the JSON content type.
        return RequestBody.create(JSON, body == null ? "" : body);
    }

    /**
     * POST multipart con la parte "json" e un "file" per ogni allegato, sulle intestazioni del client.
     */
    private Observable<ResponseBody> postMultipart(String path, String jsonBody, List<File> files, String headerName, String headerValue) {
        // fromCallable defers building and executing the request until subscription, and
        // subscribeOn(io) keeps the blocking execute() off the subscribing thread; each
        // subscription sends a new request.
        return Observable.fromCallable(() -> {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("json", jsonBody);
            if (files != null) {
                // Every file goes in a part named "file", with its own name as filename; the file
                // contents are read when the body is written, not here.
                for (File f : files) body.addFormDataPart("file", f.getName(), RequestBody.create(OCTET, f));
            }
            Request.Builder request = new Request.Builder().url(baseUrl + path).post(body.build());
            // The extra header is set only when both name and value are non-null; an MDBToken set
            // here is kept by the interceptor in place of the stored token.
            if (headerName != null && headerValue != null) request.header(headerName, headerValue);
            okhttp3.Response response = client.newCall(request.build()).execute();
            // A non-2xx status closes the response and reports an HttpException with the same code
            // but an empty body, so the server's error text does not reach the subscriber.
            if (!response.isSuccessful()) {
                response.close();
                throw new retrofit2.HttpException(Response.error(response.code(), ResponseBody.create(JSON, "")));
            }
            // On success the open body is emitted; the subscriber must read or close it to release
            // the connection.
            return response.body();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * This and the methods below forward to the MDBAPI proxy; those taking a String body wrap it
     * with json(), so a null body is sent empty.
     */
    public Observable<ResponseBody> askLogin(String body) {
        return api.askLogin(json(body));
    }

    public Observable<ResponseBody> GetTableClass(String tableClass) {
        return api.getTableClass(tableClass);
    }

    /**
     * Unlike most methods, this emits the whole Retrofit Response, so the caller sees the status
     * code and a non-2xx reply does not arrive as an error.
     */
    public Observable<Response<ResponseBody>> GetClassColumns(String classCode) {
        return api.getClassColumns(classCode);
    }

    public Observable<Response<ResponseBody>> GetClassDocuments(String classCode) {
        return api.getClassDocuments(classCode);
    }

    public Observable<ResponseBody> GetClassFilters(String classCode) {
        return api.getClassFilters(classCode);
    }

    public Observable<ResponseBody> getDocumentTypes() {
        return api.getDocumentTypes();
    }

    public Observable<ResponseBody> getDocumentCategories() {
        return api.getDocumentCategories();
    }

    public Observable<ResponseBody> getClassLookups(String table, String column) {
        return api.getClassLookups(table, column);
    }

    public Observable<ResponseBody> getLocalDB(String body) {
        return api.getLocalDB(json(body));
    }

    /**
     * Returns the full Response like GetClassColumns, letting the caller inspect the status and
     * headers.
     */
    public Observable<Response<ResponseBody>> getLocalDBPatch(String body) {
        return api.getLocalDBPatch(json(body));
    }

    public Observable<ResponseBody> updateClassList(String classCode, String body) {
        return api.updateClassList(classCode, json(body));
    }

    public Observable<ResponseBody> insertClassList(String classCode, String body) {
        return api.insertClassList(classCode, json(body));
    }

    public Observable<ResponseBody> deleteClassList(String classCode, String body) {
        return api.deleteClassList(classCode, json(body));
    }

    public Observable<ResponseBody> updateClassRow(String classCode, String body) {
        return api.updateClassRow(classCode, json(body));
    }

    public Observable<ResponseBody> insertClassRow(String classCode, String body) {
        return api.insertClassRow(classCode, json(body));
    }

    public Observable<ResponseBody> insertTableRow(String tableName, String body) {
        return api.insertTableRow(tableName, json(body));
    }

    public Observable<ResponseBody> getClassSingleObject(String classCode, String id) {
        return api.getClassSingleObject(classCode, id);
    }

    public Observable<ResponseBody> getTableDocumentCategories(String tableName) {
        return api.getTableDocumentCategories(tableName);
    }

    public Observable<ResponseBody> getTableData(String tableName, String body) {
        return api.getTableData(tableName, json(body));
    }

    public Observable<ResponseBody> getClasessListInfo(String classCode, String body) {
        return api.getClasessListInfo(classCode, json(body));
    }

    public Observable<ResponseBody> getDocument(String documentId) {
        return api.getDocument(documentId);
    }

    public Observable<ResponseBody> getDocumentByTable(String tableCode, String objectId) {
        return api.getDocumentByTable(tableCode, objectId);
    }

    public Observable<ResponseBody> getDocumentByTableRecordKeys(String body) {
        return api.getDocumentByTableRecordKeys(json(body));
    }

    public Observable<ResponseBody> getProjectSettings(String map, String version, String service, String request) {
        return api.getProjectSettings(map, version, service, request);
    }

    public Observable<ResponseBody> getWmsLegends(String map, String version, String service, String request, String layer, String layertitle, String itemfontfamily) {
        return api.getWmsLegends(map, version, service, request, layer, layertitle, itemfontfamily);
    }

    public Observable<ResponseBody> getQgisProjects() {
        return api.getQgisProjects();
    }

    public Observable<ResponseBody> getEnabledServiceAndClasses() {
        return api.getEnabledServiceAndClasses();
    }

    public Observable<ResponseBody> getWmsFeatures(String map, String version, String service, String request, String srsname, String typeName, String bbox) {
        return api.getWmsFeatures(map, version, service, request, srsname, typeName, bbox);
    }

    public Observable<ResponseBody> getTokenResidualLife(String token) {
        return api.getTokenResidualLife(token);
    }

    public Observable<ResponseBody> insertSegnalazione(String body) {
        return api.insertSegnalazione(json(body));
    }

    public Observable<ResponseBody> getTipiSegnalazione() {
        return api.getTipiSegnalazione();
    }

    // Taski

    public Observable<ResponseBody> getTaskiDatiMissioni(String body) {
        return api.getTaskiDatiMissioni(json(body));
    }

    public Observable<ResponseBody> getTaskiDatiGenerali() {
        return api.getTaskiDatiGenerali();
    }

    public Observable<ResponseBody> getTaskiTemplates() {
        return api.getTaskiTemplates();
    }

    public Observable<ResponseBody> getTaskiDatiAree(String body) {
        return api.getTaskiDatiAree(json(body));
    }

    public Observable<ResponseBody> getTaskiDatiSchedeEseguito(String body) {
        return api.getTaskiDatiSchedeEseguito(json(body));
    }

    public Observable<ResponseBody> getOttimizzazionePunti(String body) {
        return api.getOttimizzazionePunti(json(body));
    }

    /**
     * The numeric ids are passed to the proxy as their decimal text; for example, 12 and 5 become
     * "12" and "5".
     */
    public Observable<ResponseBody> downloadTaskiObiettivo(int idMissione, int idSchedaEseguito) {
        return api.getTaskiObiettivo(String.valueOf(idMissione), String.valueOf(idSchedaEseguito));
    }

    /**
     * Esito di un'attività: JSON semplice senza allegati, altrimenti multipart con i file.
     */
    public Observable<ResponseBody> taskInsertEsito(String token, String body, List<File> files, int urlInserimento) {
        // Without attachments, the token goes to the proxy's JSON call. With at least one file,
        // the same body becomes the "json" part of a multipart POST, and the token is sent as the
        // MDBToken header, overriding the stored one.
        if (files == null || files.isEmpty()) return api.taskInsertEsito(token, json(body));
        return postMultipart("LEO/Missioni/EsitiAttivita", body, files, "MDBToken", token);
    }

    public Observable<ResponseBody> taskiInsertEsitiMultipliBatch(String body) {
        return api.taskiInsertEsitiMultipliBatch(json(body));
    }

    public Observable<ResponseBody> checkBatch(String body) {
        return api.checkBatch(json(body));
    }

    public Observable<ResponseBody> postMissioniSchedeEseguiteEventi(String body) {
        return api.postMissioniSchedeEseguiteEventi(json(body));
    }

    public Observable<ResponseBody> ManageCondivisi(String body) {
        return api.ManageCondivisi(json(body));
    }

    public Observable<ResponseBody> leoCheckIn(String body) {
        return api.leoCheckIn(json(body));
    }

    public Observable<ResponseBody> leoCheckOut(String body) {
        return api.leoCheckOut(json(body));
    }

    public Observable<ResponseBody> getFileAnagrafica() {
        return api.getFileAnagrafica();
    }

    public Observable<ResponseBody> getVerificaCodice(String body) {
        return api.getVerificaCodice(json(body));
    }

    // HelpDesk

    public Observable<ResponseBody> getElencoHelpDesk(String body) {
        return api.getElencoHelpDesk(json(body));
    }

    public Observable<ResponseBody> getAnagraficaServizio(String body) {
        return api.getAnagraficaServizio(json(body));
    }

    public Observable<ResponseBody> getTipologiaContenitore(String codContenitore) {
        return api.getTipologiaContenitore(codContenitore);
    }

    public Observable<ResponseBody> getVerificaServizi(String body) {
        return api.getServizi(json(body));
    }

    /**
     * Nuovo ticket HelpDesk della tipologia indicata con i suoi allegati; l'utente registrato manda il
     * suo MDBToken, chi non lo è la sua email.
     */
    private Observable<ResponseBody> helpDeskInsert(String tipologia, String body, List<File> files, int urlInserimento, String emailOrToken, boolean isNew) {
        // Example: tipologia "Anomalia" and urlInserimento 3 post to "DBW/HelpDesk/Anomalia/3".
        // With isNew the value goes in an Email header; otherwise it goes in MDBToken, which the
        // interceptor then leaves in place of the stored token.
        return postMultipart(String.format("DBW/HelpDesk/%s/%d", tipologia, urlInserimento), body, files, isNew ? "Email" : "MDBToken", emailOrToken);
    }

    public Observable<ResponseBody> HelpDeskInsertEsito(String body, List<File> files, int urlInserimento, String emailOrToken, boolean isNew) {
        // The four public variants differ only in the tipologia segment of the path.
        return helpDeskInsert("Abbandono", body, files, urlInserimento, emailOrToken, isNew);
    }

    public Observable<ResponseBody> HelpDeskInsertEsito_NC(String body, List<File> files, int urlInserimento, String emailOrToken, boolean isNew) {
        return helpDeskInsert("NonConformita", body, files, urlInserimento, emailOrToken, isNew);
    }

    public Observable<ResponseBody> HelpDeskInsertEsito_Anomalia(String body, List<File> files, int urlInserimento, String emailOrToken, boolean isNew) {
        return helpDeskInsert("Anomalia", body, files, urlInserimento, emailOrToken, isNew);
    }

    public Observable<ResponseBody> HelpDeskInsertEsito_Manutenzione(String body, List<File> files, int urlInserimento, String emailOrToken, boolean isNew) {
        return helpDeskInsert("Manutenzione", body, files, urlInserimento, emailOrToken, isNew);
    }

    // LeoPlan

    public Observable<ResponseBody> getLeoPlanListRisorseScheda(String body) {
        return api.getLeoPlanListRisorseScheda(json(body));
    }

    public Observable<ResponseBody> getLeoPlanListPianificate(String body) {
        return api.getLeoPlanListPianificate(json(body));
    }

    public Observable<ResponseBody> saveLeoPlanAnomaliaMezzo(String body) {
        return api.saveLeoPlanAnomaliaMezzo(json(body));
    }

    public Observable<ResponseBody> saveLeoPlanAnomaliaOperatore(String body) {
        return api.saveLeoPlanAnomaliaOperatore(json(body));
    }

    public Observable<ResponseBody> getIndisponibilitaMezziList(String body, Integer idMezzo) {
        // String.valueOf on an Integer gives its decimal text, and gives "null" when the id is
        // null.
        return api.getIndisponibilitaMezziList(json(body), String.valueOf(idMezzo));
    }

    public Observable<ResponseBody> getIndisponibilitaOperatoriList(String body, Integer idOperatore) {
        return api.getIndisponibilitaOperatoriList(json(body), String.valueOf(idOperatore));
    }
}
