/*
 * Declares the Retrofit endpoints a client uses to talk to the MDB web service: tables, classes,
 * documents, security, maps and several domain modules. Each method maps to one HTTP request whose
 * path is resolved against the base URL of the Retrofit instance that implements it. Calling a
 * method only builds a cold Observable; the request is sent when it is subscribed, and again for
 * each new subscription. Most methods emit the raw ResponseBody, so the caller parses it and must
 * close it. The methods that return Response<ResponseBody> also expose the status code and
 * headers. Request bodies arrive as ready-made RequestBody objects, so callers serialize the
 * parameters themselves.
 */
package it.ies.mdbdroid.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Definisce le API di MDB
 */
public interface MDBAPI {

    /**
     * Path values are URL-encoded because encoded is not set, so a table name "a/b" becomes the
     * single segment a%2Fb. A null value makes Retrofit throw when the call is built, before
     * anything is sent.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBTables/{tableName}/Columns")
    Observable<ResponseBody> getTableColumns(
            @Path("tableName") String tableName
    );

    /**
     * With a plain ResponseBody result, a non-2xx reply reaches the subscriber as an HttpException
     * through onError, not as an emission.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{tableClass}")
    Observable<ResponseBody> getTableClass(
            @Path("tableClass") String tableClass
    );

    /**
     * The path has no leading slash, so Retrofit appends it to the base URL's own path instead of
     * replacing it.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBTables")
    Observable<ResponseBody> getTablesInfo();

    /**
     * Reads table data with POST, sending the query parameters in the body exactly as the caller
     * built them.
     */
    @Headers({"Content-Type: application/json"})
    @POST("MDBTables/{tableName}/Data")
    Observable<ResponseBody> getTableData(
            @Path("tableName") String tableName,
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("MDBTables/{tableName}")
    Observable<ResponseBody> insertTableRow(
            @Path("tableName") String tableName,
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @GET("MDBTables/{tableName}/DocumentCategories")
    Observable<ResponseBody> getTableDocumentCategories(
            @Path("tableName") String tableName
    );

    @Multipart
    @POST("MDBDocuments/UploadFile/{documentId}")
    Observable<ResponseBody> uploadFile(
            @Path("documentId") String documentId,
            @Part("file\"; filename=\"pp.png\" ") RequestBody file
    );

    @Headers({"Content-Type: application/json"})
    @POST("MDBDocuments")
    Observable<ResponseBody> postNewDocument(
            @Body RequestBody params
    );

    /**
     * The token is sent in the query string as mdbtoken and is URL-encoded by Retrofit, unlike
     * taskInsertEsito, which sends it as a header.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBSecurity/TokenResidualLife")
    Observable<ResponseBody> getTokenResidualLife(
            @Query("mdbtoken") String token
    );

    @Headers({"Content-Type: application/json"})
    @GET("MDBDocuments/{documentID}")
    Observable<ResponseBody> getDocument(
            @Path("documentID") String documentID
    );

    @Headers({"Content-Type: application/json"})
    @GET("MDBDocuments/Categories")
    Observable<ResponseBody> getDocumentCategories();

    @Headers({"Content-Type: application/json"})
    @GET("MDBDocuments/Types")
    Observable<ResponseBody> getDocumentTypes();

    @Headers({"Content-Type: application/json"})
    @POST("MDBDocuments/DocumentByTableRecordKeys")
    Observable<ResponseBody> getDocumentByTableRecordKeys(
            @Body RequestBody params
    );

    /**
     * Two path values fill consecutive segments, so tableCode "T1" and objectID "42" give
     * MDBDocuments/T1/42.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBDocuments/{tableCode}/{objectID}")
    Observable<ResponseBody> getDocumentByTable(
            @Path("tableCode") String tableCode,
            @Path("objectID") String objectID
    );

    /**
     * The argument named tableName fills the {classCode} segment. Because the result is wrapped in
     * Response, an HTTP error code arrives as a normal emission, and the caller has to check
     * isSuccessful itself.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{classCode}/Columns")
    Observable<Response<ResponseBody>> getClassColumns(
            @Path("classCode") String tableName
    );

    /**
     * The columns value is inserted as one encoded segment, so a list containing slashes does not
     * split into several segments.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBLookup/{classTable}/AllData/{columns}")
    Observable<ResponseBody> getClassLookups(
            @Path("classTable") String classCode,
            @Path("columns") String columns
    );

    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{classCode}/Filters")
    Observable<ResponseBody> getClassFilters(
            @Path("classCode") String classCode
    );

    /**
     * This is the class counterpart of getTableData: a POST with a filter body. The argument named
     * tableCode fills {classCode}.
     */
    @Headers({"Content-Type: application/json"})
    @POST("MDBClasses/{classCode}/Data")
    Observable<ResponseBody> getClasessListInfo(
            @Path("classCode") String tableCode,
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{classCode}/{id}")
    Observable<ResponseBody> getClassSingleObject(
            @Path("classCode") String classCode,
            @Path("id") String id
    );

    /**
     * Like getClassColumns, this is wrapped in Response, so error statuses are emitted rather than
     * raised.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBClasses/{classCode}/Documents")
    Observable<Response<ResponseBody>> getClassDocuments(
            @Path("classCode") String classCode
    );

    /**
     * The insert, update and delete list calls share this path and differ only in HTTP method:
     * POST, PUT and DELETE.
     */
    @Headers({"Content-Type: application/json"})
    @POST("MDBClasses/{classCode}/list")
    Observable<ResponseBody> insertClassList(
            @Path("classCode") String classCode,
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @PUT("MDBClasses/{classCode}/list")
    Observable<ResponseBody> updateClassList(
            @Path("classCode") String classCode,
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @HTTP(method = "DELETE", path = "MDBClasses/{classCode}/list", hasBody = true)
    Observable<ResponseBody> deleteClassList(
            @Path("classCode") String classCode,
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("MDBClasses/{classCode}")
    Observable<ResponseBody> insertClassRow(
            @Path("classCode") String classCode,
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @PUT("MDBClasses/{classCode}")
    Observable<ResponseBody> updateClassRow(
            @Path("classCode") String classCode,
            @Body RequestBody params
    );

    /**
     * This uses the same DELETE-with-body form as deleteClassList, for a single row instead of a
     * list.
     */
    @Headers({"Content-Type: application/json"})
    @HTTP(method = "DELETE", path = "MDBClasses/{classCode}", hasBody = true)
    Observable<ResponseBody> deleteClassRow(
            @Path("classCode") String classCode,
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @GET("Shared/Map/OWS/")
    Observable<ResponseBody> getWmsLegends(
            @Query("map") String map,
            @Query("version") String version,
            @Query("service") String service,
            @Query("request") String request,
            @Query("layer") String layer,
            @Query("layertitle") String layertitle,
            @Query("itemfontfamily") String itemfontfamily
    );

    /**
     * The configuration key is fixed in the path, so this call always reads the same setting.
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBConfig/Configs/qgis_projects_folder")
    Observable<ResponseBody> getMapConfigs();

    @Headers({"Content-Type: application/json"})
    @GET("Shared/Map/OWS/")
    Observable<ResponseBody> getProjectSettings(
            @Query("map") String map,
            @Query("version") String version,
            @Query("service") String service,
            @Query("request") String request
    );

    @Headers({"Content-Type: application/json"})
    @GET("Shared/Map/Maps")
    Observable<ResponseBody> getQgisProjects();

    /**
     * No token header or query parameter is attached here; the credentials travel only in the
     * body.
     */
    @Headers({"Content-Type: application/json"})
    @POST("MDBSecurity/Login")
    Observable<ResponseBody> askLogin(
            @Body RequestBody params
    );

    /**
     * Prende l'elenco di tutti i servizi associati
     * all'utente che ha effettuato il login
     */
    @Headers({"Content-Type: application/json"})
    @GET("MDBServices/EnabledServiceAndClasses")
    Observable<ResponseBody> getEnabledServiceAndClasses(
    );

    /**
     * The int path value is written as decimal text, so 1 yields DBW/Cerd/DatiIniziali/1.
     */
    @Headers({"Content-Type: application/json"})
    @GET("DBW/Cerd/DatiIniziali/{completo}")
    Observable<ResponseBody> Cerd_Dati_iniziali(
            @Path("completo") int complete
    );

    @Headers({"Content-Type: application/json"})
    @POST("DBW/Cerd/Limiti")
    Observable<ResponseBody> getLimitiCerd(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("DBW/Cerd/Upload")
    Observable<ResponseBody> Upload_Dati_Cerd(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("MDBTables/LocalDB")
    Observable<ResponseBody> getLocalDB(
            @Body RequestBody params
    );

    /**
     * Unlike getLocalDB, the result is wrapped in Response, so the status and headers reach the
     * caller even when the code is not 2xx.
     */
    @Headers({"Content-Type: application/json"})
    @POST("MDBTables/LocalDBPatch")
    Observable<Response<ResponseBody>> getLocalDBPatch(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("Taski/Ottimizza")
    Observable<ResponseBody> getOttimizzazionePunti(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("Shared/GestioneTerritorio/Aree/Data")
    Observable<ResponseBody> getTaskiDatiAree(
            @Body RequestBody params
    );

    /**
     * The two ids fill the path in order, mission ids first and then the sheet id, e.g. "5" and
     * "9" give Taski/DatiMissioniCompleti/5/9.
     */
    @Headers({"Content-Type: application/json"})
    @GET("Taski/DatiMissioniCompleti/{idMissioni}/{idSchedaEseguito}")
    Observable<ResponseBody> getTaskiObiettivo(
            @Path("idMissioni") String idMissioni,
            @Path("idSchedaEseguito") String idSchedaEseguito
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Missioni/EsitiAttivita")
    Observable<ResponseBody> taskInsertEsito(
            @Header("MDBToken")String mdbToken,
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @GET("Taski/Templates")
    Observable<ResponseBody> getTaskiTemplates(
    );

    @Headers({"Content-Type: application/json"})
    @GET("Taski/DatiGenerali")
    Observable<ResponseBody> getTaskiDatiGenerali(
    );

    @Headers({"Content-Type: application/json"})
    @POST("Taski/DatiMissioni")
    Observable<ResponseBody> getTaskiDatiMissioni(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("Taski/SchedeAperte")
    Observable<ResponseBody> getTaskiDatiSchedeEseguito(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/AssegnazioneRisorse/ManageCondivisi")
    Observable<ResponseBody> ManageCondivisi(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Missioni/EsitiAttivitaMultipli")
    Observable<ResponseBody> taskiInsertEsitiMultipli(
            @Body RequestBody params
    );

    /**
     * This posts to the same module as taskiInsertEsitiMultipli but on the Batch path; checkBatch
     * posts to a separate status endpoint.
     */
    @Headers({"Content-Type: application/json"})
    @POST("LEO/Missioni/EsitiAttivitaMultipliBatch")
    Observable<ResponseBody> taskiInsertEsitiMultipliBatch(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("Shared/Batch/Status")
    Observable<ResponseBody> checkBatch(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Missioni/Pianificazione/SchedeGiornoSettimana")
    Observable<ResponseBody> getLeoPlanListPianificate(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Missioni/Pianificazione/RisorseScheda")
    Observable<ResponseBody> getLeoPlanListRisorseScheda(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/Mezzi/Indisponibilita")
    Observable<ResponseBody> saveLeoPlanAnomaliaMezzo(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/Operatori/Indisponibilita")
    Observable<ResponseBody> saveLeoPlanAnomaliaOperatore(
            @Body RequestBody params
    );

    /**
     * The body is declared before the path value. Retrofit binds arguments by annotation, not by
     * position, so this order matters only to callers.
     */
    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/Mezzi/Indisponibilita/Data/{documentId}")
    Observable<ResponseBody> getIndisponibilitaMezziList(
            @Body RequestBody params,
            @Path("documentId") String documentId
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/Operatori/Indisponibilita/Data/{documentId}")
    Observable<ResponseBody> getIndisponibilitaOperatoriList(
            @Body RequestBody params,
            @Path("documentId") String documentId
    );

    /**
     * Check-in and check-out post to sibling paths under LEO/Risorse, each with a caller-built
     * body.
     */
    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/CheckIn")
    Observable<ResponseBody> leoCheckIn(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Risorse/CheckOut")
    Observable<ResponseBody> leoCheckOut(
            @Body RequestBody params
    );

    /**
     * A GET with no parameters, so the request is always the same URL plus the static header.
     */
    @Headers({"Content-Type: application/json"})
    @GET("DBW/Palm/FileAnagrafica")
    Observable<ResponseBody> getFileAnagrafica(
    );

    @Headers({"Content-Type: application/json"})
    @GET("LEO/Segnalazioni/Stati")
    Observable<ResponseBody> getSegnalazioneStati(
    );

    @Headers({"Content-Type: application/json"})
    @GET("LEO/Segnalazioni/Tipi_Origine")
    Observable<ResponseBody> getTipiOrigine(
    );

    @Headers({"Content-Type: application/json"})
    @GET("LEO/Segnalazioni/Tipi_Segnalazione")
    Observable<ResponseBody> getTipiSegnalazione(
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Segnalazioni")
    Observable<ResponseBody> insertSegnalazione(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @PUT("LEO/Segnalazioni")
    Observable<ResponseBody> updateSegnalazione(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @HTTP(method = "DELETE", path = "LEO/Segnalazioni", hasBody = true)
    Observable<ResponseBody> deleteSegnalazione(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("LEO/Rendicontazione/MissioniSchedeEseguiteEventi")
    Observable<ResponseBody> postMissioniSchedeEseguiteEventi(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("DBW/HelpDesk/Elenco")
    Observable<ResponseBody> getElencoHelpDesk(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("DBW/HelpDesk/ServiziAssociazioni")
    Observable<ResponseBody> getServizi(
            @Body RequestBody params
    );

    @Headers({"Content-Type: application/json"})
    @POST("DBW/HelpDesk/AnagraficaServizio")
    Observable<ResponseBody> getAnagraficaServizio(
            @Body RequestBody params
    );

    /**
     * The code to verify is sent in the POST body instead of the path, so characters such as
     * slashes need no path encoding.
     */
    @Headers({"Content-Type: application/json"})
    @POST("DBW/Magazzino/VerificaCodice")
    Observable<ResponseBody> getVerificaCodice(
            @Body RequestBody params
    );

    /**
     * The container code becomes a single encoded path segment; a null value fails when the call
     * is built.
     */
    @Headers({"Content-Type: application/json"})
    @GET("DBW/Magazzino/Tipologia/{codContenitore}")
    Observable<ResponseBody> getTipologiaContenitore(
            @Path("codContenitore") String codContenitore
    );

    /**
     * This goes to the same OWS endpoint as getWmsLegends. The bbox is passed as one string and is
     * query-encoded by Retrofit without any check of its format.
     */
    @Headers({"Content-Type: application/json"})
    @GET("Shared/Map/OWS/")
    Observable<ResponseBody> getWmsFeatures(
            @Query("map") String map,
            @Query("version") String version,
            @Query("service") String service,
            @Query("request") String request,
            @Query("srsname") String srsname,
            @Query("typeName") String typeName,
            @Query("bbox") String bbox
    );
}
