/*
 * Keeps a local SQLite copy of server-defined classes in step with a REST backend and pushes local
 * edits back to it. Construction sets up credentials and a NetworkManager. A load either restores
 * class metadata cached in SharedPreferences and reopens the cached database file, or chains
 * RxJava zip requests (classes, columns, documents, filters, document types, categories),
 * downloads a zipped database, unpacks it and opens it through a fresh MDBHelper. StartSyncSql
 * reads pending rows from MDBHelper, groups them per class into PUT/POST/DELETE list calls,
 * uploads attachments, counts successes and errors, then patches or reloads. classesTables,
 * lookUpTables, dbPath, mdbHelper and the sync counters are shared across these paths, and results
 * reach the MDBListener or, without one, toasts.
 */
package it.ies.mdbdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;

import it.ies.mdbdroid.api.NetworkManager;
import it.ies.mdbdroid.api.utils.UploadRequestBody;
import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.mdbdroid.api.utils.unzipper;
import it.ies.mdbdroid.customizations.Classes.AttivitaDetail;
import it.ies.mdbdroid.customizations.Classes.Eventi_Missioni_Detail;
import it.ies.mdbdroid.customizations.Classes.Helpdesk;
import it.ies.mdbdroid.managers.TableManager;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentCategories;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentTypes;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.mdbdroid.managers.dataobjects.DBTables;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

import timber.log.Timber;

public class MDB {

    private static final String TAG ="MDB";
    public final Context ctx;

    /**
     * Base URL handed to NetworkManager and also prefixed directly to the MDBDocuments upload
     * paths that bypass it.
     */
    private final String apiEndPoint;

    /**
     * Either passed in ready-made or built as Base64 of "user:secret"; sent as "Basic " plus this
     * value on direct uploads and returned by getMBDAuthorization.
     */
    private final String authToken;

    /**
     * Created by each constructor via NetworkManager.initInstance; every Rx request and the login
     * go through it, so it must exist before any load or sync.
     */
    public NetworkManager instance;

    public Customizations customizations;

    protected MDBListener listener;

    /**
     * dbPath is the working database that currentDB opens. originalDbPath is a byte copy of it
     * ("original.db" after finalizeLoad, "ghost_original.db" after initShortInfo) that originalDB
     * opens and that finalizePatch copies back over dbPath.
     */
    private String dbPath,originalDbPath;

    protected String storagePath;

    /**
     * Passed to jsonUtils.getDBCLassFromJSONObject while class definitions are parsed, so set it
     * before a load.
     */
    protected String geoRefSystem;

    private SQLiteDatabase currentDB;

    private SQLiteDatabase originalDB;

    /**
     * Remembered so that every fallback path can rerun InitSQL with the same list; getSqlLiteZip
     * also serializes it as the body of the database download request.
     */
    private List<DBStartingClass> initialClasses;

    private  final SharedPreferences sharedPref;

    /**
     * Raw login JSON, kept only when setUserInfo parsed it; saveMDBSettings stores it under
     * USER_INFO.
     */
    private String userInfoString;
    private JSONObject userInfo;

    /**
     * Empty string when logged out; filled by setUserInfo or askLogin and sent as the MDBToken
     * header on direct uploads.
     */
    private String userToken;

    private boolean userLogged;

    private JsonLicenseResponse licenseInfo;

    private MDBHelper mdbHelper;

    /**
     * Chooses between the TableManager route and the per-class route in InitSQL; the cached-load
     * paths also reuse it when they fall back.
     */
    private boolean isTableSql;

    protected List<DBDocumentTypes> documentTypes;
    protected List<DBDocumentCategories> documentsCategories;
    protected List<DBClass> startingDBClasses = new ArrayList<>();

    /**
     * Lookup table descriptors gathered while classes load; saveMDBSettings persists them under
     * LOOKUP_INFO and the offline loaders restore them from there.
     */
    List<DBTables> lookUpTables = new ArrayList<>();

    /**
     * Order matters: the extract* zip callbacks write each response back with
     * classesTables.get(counter), so the list must keep the same order between building the
     * requests and handling them.
     */
    protected List<DBClass> classesTables = new ArrayList<>();

    /**
     * Filled by extractLookupInfo, keyed by default-value query text; every new MDBHelper receives
     * it from finalizeLoad or initShortInfo.
     */
    private HashMap<String, List<MDBHelper.LookUpTable>> helperLookUpTables;

    /**
     * When renameSql is set and renameSqlName is non-empty, the first file unpacked from a zip is
     * renamed to renameSqlName and loaded from that path.
     */
    private boolean renameSql;

    private String renameSqlName;

    protected String devicaName;

    /**
     * Maps "ClassName_IdRefValue" keys taken from changedObjects to the id that
     * customizations.processPostSend returns; getPostDownloadInfo receives it after a sync.
     */
    private HashMap<String,String> newIdsHash = new HashMap<>();

    /**
     * Pending-item threshold that toastDoneSync hands to checkSyncStatus; at its default of 0,
     * checkSyncStatus returns at once, so no automatic sync starts.
     */
    private int syncTrigger =0;

    private boolean customActive;

    private int customType;

    /**
     * Reported as the second argument of onLoadingDoneWithError so the caller can tell whether the
     * local support tables were already cleared.
     */
    private boolean syncDone;

    private String latestError;

    /**
     * Reset at the start of each StartSyncSql and raised by processClassUpdate,
     * processUploadResponse and uploadFullFileInfo; errorsCount decides whether a sync ends as
     * success or error.
     */
    protected int errorsCount,goodCount;

    private CustomInfo customInfo;

    /**
     * Set once a class-based sync starts building requests and cleared on every exit path of
     * StartSyncSql, so a second call made meanwhile returns without sending anything.
     */
    private boolean syncInProgress=false;

    public List<DBClass> getStartingDBClasses(){
        return startingDBClasses;
    }

    /**
     * Passed to every Customizations instance that this class creates.
     */
    private String filtroRisorse;

    public List<DBClass> getDBClasses(){
        return classesTables;
    }

    /**
     * Username read from the license by checkIESFornitore; the constructors forward it to the
     * NetworkManager if it is already set.
     */
    private String iesFornitore;

    public List<DBClassElement> getSingleClassList(DBClass classInfo,SingleClassUpdateElement suce,DBClassFilters filters){
        return mdbHelper.getSingleClassList(classInfo,suce,filters);
    }

    public DBClassElement getSingleElement(DBClassElement dbce,DBClass classInfo){
        return mdbHelper.processCorrectValueInfo(dbce,classInfo);
    }

    public DBClassElement getSingleElementConsulta(DBClassElement dbce,DBClass classInfo){
        return mdbHelper.processCorrectValueInfoConsulta(dbce,classInfo);
    }

    public DBClassElement setElementDescription(DBClassElement dbce,DBClass classInfo){
        return mdbHelper.setElementDescription(dbce,classInfo);
    }

    /**
     * isNew is unboxed, so a null value throws NullPointerException before either helper call
     * runs.
     */
    public boolean saveDBClassElement(DBClassElement dbce,DBClass classInfo,Boolean isNew){
        if(isNew) {
            return mdbHelper.insertClassElement(dbce,classInfo);
        }
        return mdbHelper.saveClassElement(dbce,classInfo);
    }

    public boolean deleteDBClassElement(DBClassElement dbce,DBClass classInfo){
        return mdbHelper.deleteClassElement(dbce,classInfo);
    }

    public String getGeoRefSystem() {
        return geoRefSystem;
    }

    public void setGeoRefSystem(String geoRefSystem) {
        this.geoRefSystem = geoRefSystem;
    }

    /**
     * Asks the helper for each column's initial value and stores it on the same column objects,
     * then installs a new list holding those same objects.
     */
    public DBClass setInitValues(DBClass dbClass){
        List<DBClassColumns> dbColumns = dbClass.getObjectCols();
        List<DBClassColumns> dbcFinal = new ArrayList<>();
        for(DBClassColumns dbc : dbColumns){
            dbc.setInitValue(mdbHelper.getInitValue(dbc));
            dbcFinal.add(dbc);
        }
        dbClass.setObjectCols(dbcFinal);
        return dbClass;
    }

    public HashMap<String,Object> getElaboratedInitValue(DBClassElement dbElement,DBClass dbClass){
        return mdbHelper.getElaboratedInitValue(dbElement,dbClass);
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }

    /**
     * Expects the serialized form of an org.json object, where each level sits under
     * "nameValuePairs", e.g.
     * {"nameValuePairs":{"token":"t","user":{"nameValuePairs":{"Name":"N"}}}}. A missing key or
     * malformed text lands in the catch and resets to the logged-out state, as a null argument
     * does.
     */
    public void setUserInfo(String userInfoString) {
        if(userInfoString==null){
            this.userInfoString = null;
            userInfo=null;
            userLogged =false;
            userToken = "";
            return;
        }
        try {
            JSONObject results = new JSONObject(userInfoString);


            JSONObject objInfo = results.getJSONObject("nameValuePairs");
            // userInfo is assigned before the token is read, but a missing "token" still clears it
            // again in the catch block.
            userInfo = objInfo.getJSONObject("user").getJSONObject("nameValuePairs");
            userLogged = true;
            userToken = objInfo.getString("token");
            this.userInfoString = userInfoString;
            Timber.tag(TAG).d("USER LOGGED");


        } catch (JSONException e) {
            userInfo=null;
            userLogged =false;
            userToken = "";
            this.userInfoString = null;
            Timber.tag(TAG).d("NO_USER_INFO");
        }
    }

    /**
     * Reads "Name" straight from userInfo, which setUserInfo fills with the inner user map and
     * askLogin with the "user" object of the login response; any failure yields "".
     */
    public String getFullName(){
        if(!userLogged) return "";
        try {
            return userInfo.getString("Name");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getEmail(){
        if(!userLogged) return "";
        try {
            return userInfo.getString("EMail");
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void setLicenseInfo(JsonLicenseResponse licenseInfo) {
        this.licenseInfo = licenseInfo;
        checkIESFornitore();
    }

    public JsonLicenseResponse getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * USERNAME_MDBAPI takes precedence; the IESFornitore custom value is used only when the first
     * is null or empty. If both are empty, the previous value stays in place.
     */
    private  void checkIESFornitore(){
        if(licenseInfo==null){
            Log.d("MDB","checkIESFornitore FAIL");
            return;
        }
        String username=licenseInfo.GetCustomData("USERNAME_MDBAPI");
        if(username==null || username.equals("")){
            username = licenseInfo.GetCustomData("IESFornitore");
        }
        if(username==null || username.equals("")){
            return;
        }
        iesFornitore = username;
        if(instance!=null){
            instance.setIESFornitore(username);
        }
    }

    /**
     * Streams the server document into the public Downloads folder under fileName and passes the
     * file to listener.openFile, or null when the name is refused or the request fails. The
     * listener must be set, since both callbacks call it without a check.
     */
    public void downloadDocumento(int idDocumento, String fileName) {
        if (isNetworkAvailable()) {

            instance.getDocument(String.valueOf(idDocumento))
                    .subscribe(response -> {
                        Timber.tag("TAG").d("DOCUMENT_DOWNLOADED");

                        // The name is checked inside the callback, after the download has already
                        // been requested.
                        File dest = fileInDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                        if (dest == null) {
                            listener.openFile(null);
                            return;
                        }

                        // writeAll copies the whole response body to disk before the sink is
                        // closed and the file is handed on.
                        BufferedSink bufferedSink = Okio.buffer(Okio.sink(dest));
                        bufferedSink.writeAll(response.source());
                        bufferedSink.close();
                        listener.openFile(dest);
                    }, err -> {
                        listener.openFile(null);
                        Timber.tag("TAG").d("DOCUMENT_DOWNLOADED_ERROR %s", err.getMessage());
                    });
        } else {
            // isNetworkAvailable also fails in maintenance mode, so this offline toast appears
            // then as well.
            IesToast.ShowIesToast(ctx, ctx.getString(R.string.OperazioneNonDisponibile_Offline), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries three sources in order: an existing file of the same name in Downloads, then the local
     * file named by the document's full path, then a network download. The first one found is
     * opened, so an older copy in Downloads hides any newer server version.
     */
    public void downloadDocument(DBClassDocuments document) {
        if (document == null) {
            IesToast.ShowIesToast(ctx, ctx.getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
        } else {
            File dest = fileInDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), document.getFileName());
            if (dest == null) {
                IesToast.ShowIesToast(ctx, ctx.getString(R.string.OperazioneFallita), Toast.LENGTH_LONG).show();
                return;
            }
            if (dest.exists()) {
                listener.openFile(dest);
                return;
            }

            if (document.getFullPath() != null && !document.getFullPath().isEmpty()) {
                final String path = Objects.requireNonNull(Uri.parse(document.getFullPath()).getPath());
                File fileNew = new File(path);
                if (fileNew.exists()) {
                    listener.openFile(fileNew);
                    return;
                }
            }


            if (isNetworkAvailable()) {

                instance.getDocument(String.valueOf(document.getId()))
                        .subscribe(response -> {
                            Timber.tag("TAG").d("DOCUMENT_DOWNLOADED");

                            // The destination is resolved again inside the callback, with the same
                            // containment check as before.
                            File dest2 = fileInDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), document.getFileName());
                            if (dest2 == null) {
                                listener.openFile(null);
                                return;
                            }

                            BufferedSink bufferedSink = Okio.buffer(Okio.sink(dest2));
                            bufferedSink.writeAll(response.source());
                            bufferedSink.close();
                            listener.openFile(dest2);
                        }, err -> {
                            listener.openFile(null);
                            Timber.tag("TAG").d("DOCUMENT_DOWNLOADED_ERROR %s", err.getMessage());
                        });
            } else {
                IesToast.ShowIesToast(ctx, ctx.getString(R.string.OperazioneNonDisponibile_Offline), Toast.LENGTH_LONG).show();
            }
        }
    }

    public void showLongToast(String message){
        IesToast.ShowIesToast(ctx, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the canonical target only when it lies strictly inside dir once both paths are
     * resolved. For example "a.pdf" becomes Downloads/a.pdf and is accepted, while "../a.pdf"
     * resolves outside and yields null. Resolution errors also yield null.
     */
    private static File fileInDirectory(File dir, String name) {
        if (name == null) return null;
        try {
            File base = dir.getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // Appending the separator means a sibling folder whose name merely starts with the
            // base name does not pass the check.
            if (target.getPath().startsWith(base.getPath() + File.separator)) {
                return target;
            }
        } catch (IOException e) {
            Timber.tag(TAG).d("INVALID_FILE_NAME %s", e.getMessage());
        }
        return null;
    }

    /**
     * Uses a ready-made Basic credential. A timeout of 0 becomes 300 seconds. setUserInfo runs
     * before the NetworkManager is built, so the user token saved from an earlier session is
     * passed along.
     */
    public MDB(Context ctx,String apiEndPoint,String authToken,String userInfo,int timeoutSeconds){
        int useTimeout = timeoutSeconds;
        if (timeoutSeconds==0){
            useTimeout = 300;
        }
        this.ctx = ctx;
        this.apiEndPoint = apiEndPoint;
        this.authToken  = authToken;
        setUserInfo(userInfo);
        // initInstance receives userToken, which setUserInfo has already set to a token or to the
        // empty string.
        this.instance =  NetworkManager.initInstance(this.apiEndPoint,this.authToken,this.userToken,useTimeout);
        if(iesFornitore!=null){
            instance.setIESFornitore(iesFornitore);
        }
        this.listener = null;

        // storagePath starts as the app's private files folder; later downloads reset it to the
        // parent folder of the saved zip.
        this.storagePath   = ctx.getFilesDir().getAbsolutePath();
        sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Builds the Basic credential from userName and secret, e.g. "u" and "p" give Base64 of the
     * UTF-8 bytes of "u:p".
     */
    public MDB(Context ctx,String apiEndPoint,String userName,String secret,String userInfo,String devicaName,int timeoutSeconds){
        String authToken = String.format("%s:%s",userName,secret);
        int useTimeout = timeoutSeconds;
        if (timeoutSeconds==0){
            useTimeout = 300;
        }
        // Base64.DEFAULT ends its output with a line break; trim removes it so the value can go
        // into a header unchanged.
        authToken = Base64.encodeToString(authToken.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT).trim();
        this.ctx = ctx;
        this.apiEndPoint = apiEndPoint;
        this.authToken  = authToken;
        setUserInfo(userInfo);

        this.instance =  NetworkManager.initInstance(this.apiEndPoint,this.authToken,this.userToken,useTimeout);
        if(iesFornitore!=null){
            instance.setIESFornitore(iesFornitore);
        }
        this.listener = null;
        this.devicaName = devicaName;

        this.storagePath   = ctx.getFilesDir().getAbsolutePath();
        sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Same setup as the previous constructor, plus the resource filter that is later passed to
     * each Customizations instance.
     */
    public MDB(Context ctx,String apiEndPoint,String userName,String secret,String userInfo,String devicaName,int timeoutSeconds, String stringFiltroRisorse){
        String authToken = String.format("%s:%s",userName,secret);
        int useTimeout = timeoutSeconds;
        if (timeoutSeconds==0){
            useTimeout = 300;
        }
        authToken = Base64.encodeToString(authToken.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT).trim();
        this.ctx= ctx;
        this.apiEndPoint = apiEndPoint;
        this.authToken  = authToken;
        setUserInfo(userInfo);
        this.instance =  NetworkManager.initInstance(this.apiEndPoint,this.authToken,this.userToken,useTimeout);
        if(iesFornitore!=null){
            instance.setIESFornitore(iesFornitore);
        }
        this.listener = null;

        this.devicaName = devicaName;
        this.storagePath = ctx.getFilesDir().getAbsolutePath();
        sharedPref = ctx.getSharedPreferences(
                ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        filtroRisorse = stringFiltroRisorse;
    }

    /**
     * True only with an active, connected network and a license that Utils does not report as in
     * maintenance mode.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null
                && netInfo.isConnected()
                && Utils.checkIfNotInMaintanceMode(licenseInfo);
    }

    /**
     * Creates one table per class, named after getNomeTabella, with an autoincrement unique_id
     * followed by one column per class column. Type 2 maps to REAL, types 1 and 9 to INTEGER, and
     * anything else to TEXT; for example a column "Qty" of type 1 adds ", Qty INTEGER". Because of
     * IF NOT EXISTS, an existing table keeps its old columns.
     */
    protected void initSqlTables(String filePath){
        SQLiteDatabase myNewDB = SQLiteDatabase.openDatabase(filePath,null,SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        for(DBClass dbc : classesTables){
            String strCreateTable="";
            StringBuilder create = new StringBuilder();
            String tabName = dbc.getNomeTabella();
            for(DBClassColumns dbcc : dbc.getObjectCols()) {
                switch (dbcc.getDataType()) {
                    case 2:
                        create.append(String.format(", %s REAL", dbcc.getName()));
                        break;
                    case 1:
                    case 9:
                        // Each fragment starts with a comma because it follows unique_id inside
                        // the column list.
                        create.append(String.format(", %s INTEGER", dbcc.getName()));
                        break;
                    default:
                        create.append(String.format(", %s TEXT", dbcc.getName()));
                        break;
                }

            }

            strCreateTable = String.format("CREATE TABLE IF NOT EXISTS %s (unique_id INTEGER PRIMARY KEY AUTOINCREMENT %s)", tabName, create);
            myNewDB.execSQL(strCreateTable);
        }
        myNewDB.close();
    }

    public void cleanInitClasses() {
        startingDBClasses = new ArrayList<>();
        lookUpTables = new ArrayList<>();
        classesTables = new ArrayList<>();
    }


    /**
     * Starts a full sync on a new thread once pending work reaches numSync. Pending work counts
     * sync objects plus eventi, so with numSync 5, three objects and two eventi make 5 and trigger
     * it. Nothing happens when numSync is 0 or negative, or offline.
     */
    public void checkSyncStatus(int numSync, CustomInfo customInfo, int photoQuality, int widthProfile, int heightProfile){
        if(numSync <=0 )return;
        if(!isNetworkAvailable())return;
        int localSync = 0;
        localSync += mdbHelper.getObjectToSync();
        localSync += mdbHelper.getEventi().size();
        if((localSync)>=numSync){
            new Thread(() -> {
                try {
                    StartSyncSql(customInfo, photoQuality,  widthProfile,  heightProfile);
                } catch (JSONException e) {
                    // A JSONException from the sync is rethrown unchecked on the worker thread.
                    throw new RuntimeException(e);
                }
            }).start();
        }
    }

    public void setLatestSync(String latestSyncString){
        if(this.mdbHelper!=null)this.mdbHelper.setLatestSync(latestSyncString);
    }

    public Date getLatestSync(){
        if(this.mdbHelper==null)return null;
        return this.mdbHelper.getLatestSync();
    }

    public String getLatestSyncResult(){
        if(this.mdbHelper==null)return null;
        return this.mdbHelper.getLatestSyncResult();
    }

    public SQLiteDatabase getCurrentDB(){return currentDB;}

    /**
     * Tries the cached state first: DB_PATH, CLASSES_INFO and LOOKUP_INFO must all be present. It
     * then reloads without a full reset and asks the server for a patch. Any exception, including
     * the forced one when the cached class JSON parses to null, falls back to a full InitSQL.
     */
    public void sliceOrInitSQL(List<DBStartingClass> initialClasses,boolean isTableSql){
        this.isTableSql = isTableSql;
        final String dbPathOffline = sharedPref.getString("DB_PATH",null);
        final String allClassesString = sharedPref.getString("CLASSES_INFO",null);
        final String lookUpString = sharedPref.getString("LOOKUP_INFO",null);
        this.initialClasses = initialClasses;
        if( dbPathOffline!=null && allClassesString != null && lookUpString!= null) {
            try {
                Gson gson = new Gson();

                Type classesType = new TypeToken<ArrayList<DBClass>>(){}.getType();
                Type lookTableType = new TypeToken<ArrayList<DBTables>>(){}.getType();

                classesTables = gson.fromJson(allClassesString, classesType);

                if(classesTables == null){
                    // Throwing here sends a null class list into the same fallback as a parse
                    // error.
                    throw     new EmptyStackException();
                }


                // Duplicate class codes are collapsed before the database is opened.
                cleanClassTables();
                lookUpTables = gson.fromJson(lookUpString,lookTableType);

                finalizeLoad(dbPathOffline,false);
                PatchSql();
                Timber.tag(TAG).d("ALL_LOADED_OFFLINE");
            }catch (Exception e){
                Timber.tag(TAG).d("Wrong Sql lite or Josn %s",e.getMessage());
                InitSQL(this.initialClasses,this.isTableSql);
            }
        }else{
            InitSQL(initialClasses,this.isTableSql);
        }
    }

    /**
     * apply writes asynchronously, so a read right after it still sees the new value in memory.
     */
    public void saveCustomInfo(String value,String key){
        sharedPref.edit().putString(key,value).apply();
    }

    public String getCustomInfo(String key){
        return sharedPref.getString(key,"");
    }

    public void clearCustomInfo(String key){
        sharedPref.edit().putString(key,"").apply();
    }

    public void updateAttachSyncTable(String headers,String body){
        mdbHelper.updateAttachSyncTable(headers,body);
    }

    public void putJsonSyncInfo(String type,String url,String body){
        mdbHelper.putJsonSyncInfo(type,url,body);
    }

    public void setSyncTriggerValue(int value){
        syncTrigger = value;
    }

    public void removeSyncInfo(AttachObject attachObject){
        mdbHelper.removeSyncInfo(attachObject);
    }

    public void setLookUpTables(HashMap<String, List<MDBHelper.LookUpTable>> topSystemsLookUp) {
        if(mdbHelper!=null) {
            mdbHelper.setLookUpTables(topSystemsLookUp);
        }
    }

    /**
     * Builds the JSON for one element, including a column when it is exportable, of type 8, or a
     * key. String values are converted by column type: type 1 "42" becomes the number 42, and type
     * 9 expects a Boolean object. Columns with a null value, or whose cast or parse fails, are
     * left out after a log line.
     */
    public JsonObject getClassJsonObject(DBClassElement dbce,DBClass dbc){
        JsonObject finalInfo = new JsonObject();
        HashMap<String, Object> values = dbce.getColumnsValue();
        List<DBClassColumns> dbColumns = dbc.getObjectCols();
        for(DBClassColumns defaultCol : dbColumns){
            String colName = defaultCol.getName();
            // The column is looked up again by name through GetCols, so its flags come from the
            // class definition held under that name.
            DBClassColumns dbcc = dbc.GetCols(colName);
            //Check export needed, if no but is a blob than is needed
            if(dbcc.isExportable()||dbcc.getDataType()==8||dbcc.isKey()){
                final int colType = dbcc.getDataType();
                Object colValue = values.get(colName);
                if (colValue!=null) {
                    try {
                        switch (colType) {
                            case 1:
                                Integer v = Integer.parseInt((String) colValue);
                                finalInfo.addProperty(colName, v);
                                break;
                            case 2:
                                Double dValue = Double.parseDouble((String) colValue);
                                finalInfo.addProperty(colName, dValue);
                                break;
                            case 4:
                            case 5:
                            case 6:
                                // Date types 4, 5 and 6 swap the space for "T" and are dropped
                                // when shorter than 18 characters, e.g. a 10-character date-only
                                // value is skipped. Longer values are re-encoded through Common's
                                // JSON date helpers.
                                String finalDate = ((String) colValue).replace(" ", "T");
                                if (finalDate.length()<18){
                                    finalDate=null;
                                }
                                if(finalDate!=null) {
                                    String dateCorrectString = Common.Date_ToJsonFormat(Common.DateFromJsonDate(finalDate),true);
                                    finalInfo.addProperty(colName, dateCorrectString);
                                }
                                break;
                            case 9:
                                Boolean bValue = (Boolean) colValue;
                                finalInfo.addProperty(colName, bValue);
                                break;
                            default:
                                //Default return string value.
                                finalInfo.addProperty(colName, (String) colValue);
                                break;

                        }}
                    catch (Exception e){
                        Timber.tag(TAG).d("ERROR IN JSON CREATION FOR COL%s",colName);
                    }
                }
            }
        }
        return finalInfo;
    }


    /**
     * The Customizations object is built and prepared before customActive and customType are set,
     * so the sync paths treat the instance as customized only after this returns.
     */
    public void InitCustomClassList(int customizationType,CustomInfo customInfo){
        this.customInfo = customInfo;
        this.customizations = new Customizations(this,filtroRisorse);
        this.customizations.prepareClassListInit(customizationType,customInfo);
        this.customActive = true;
        this.customType = customizationType;
    }

    public void InitEmptyClassList(){
        this.customizations = new Customizations(this,filtroRisorse);
        this.customActive = true;
    }

    public String getStoragePtah(){
        return storagePath;
    }

    /**
     * Besides setting the rename target, this sets doNotErase, which turns off eraseOldDBS and
     * eraseAllDBS for the rest of this instance's life.
     */
    public void InitSQL(List<DBStartingClass> initialClasses,boolean tableSql,String renameDb){
        this.doNotErase = true;
        this.renameSqlName = renameDb;
        this.renameSql = true;
        InitSQL(initialClasses,tableSql);
    }

    public void setMDBListener(MDBListener listener){
       this.listener = listener;
    }

    private boolean loginInProgress;

    /**
     * Only one login runs at a time; calls made while one is pending return at once.
     */
    public void askLogin(final String login, final String password,boolean checkLdap){

        if(loginInProgress)return;
        loginInProgress=true;
        JsonObject jsonobj = new JsonObject();
        jsonobj.addProperty("username",login);
        jsonobj.addProperty("password",password);

        instance.askLogin(jsonobj.toString()).subscribe( response -> {
            JSONObject results = new JSONObject(response.string());
            // A successful response must contain both user and token; the token becomes the
            // MDBToken header for later calls and of the uploads.
            if(results.has("user")&&results.has("token")){
                this.userInfo = results.getJSONObject("user"); userLogged = true;
                String token = results.getString("token"); userToken = token;
                // The token is also pushed into NetworkManager; userInfoString is not changed
                // here, so saveMDBSettings keeps storing the previous raw user info.
                instance.setMBDToken(token);
                if (listener!=null){
                    if(checkLdap){
                        listener.onLDAPCheck(true,password);
                    }else {
                        listener.onLoadingDone("LOGIN");
                    }
                }else{
                    toastDoneSync();
                }
                Timber.tag(TAG).d("ASK PASSWORD RESULT%s",response);
                loginInProgress=false;
                return;
            }
            // Exceptions thrown in this success handler reach the error handler below, so a
            // refused login with checkLdap reports onLDAPCheck(false) twice and then
            // onLoadingDoneWithError after 500 ms.
            if(checkLdap){
                listener.onLDAPCheck(false,"");
            }
            loginInProgress=false;
            // The server message is read from either "Message" or "message"; without either, a
            // generic not-authorized text is used.
            if(results.has("Message")){
                String message = results.getString("Message");
                throw new Exception(String.format("Errore in fase di login: %s",message));
            }else if(results.has("message")){
                String message = results.getString("message");
                throw new Exception(String.format("Errore in fase di login: %s",message));
            }
            throw new Exception(String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione",login));
        }, err -> {
            // Network and parse failures, as well as the exceptions thrown above, end here; the
            // listener hears after a 500 ms delay, and without a listener an error toast is shown.
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_LOGIN %s",err.getMessage());
            err.printStackTrace();
            if (this.listener!=null) {
                if(checkLdap){
                    listener.onLDAPCheck(false,null);
                }
                Runnable r = (() -> listener.onLoadingDoneWithError(err, null));
                it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
            }else {
                toastErrorSync();
            }
            loginInProgress=false;
        });
    }



    /**
     * Reads the three cached keys and hands them to LoadOrInitCustomValues, so the cached DB_PATH
     * also becomes the rename target of any fresh download.
     */
    public void LoadOrInitSql(List<DBStartingClass> initialClasses,boolean tableSql){
        isTableSql = tableSql;
        LoadOrInitSql(initialClasses);
    }
    public void LoadOrInitSql(List<DBStartingClass> initialClasses){
        final String dbPathOffline = sharedPref.getString("DB_PATH",null);
        final String allClassesString = sharedPref.getString("CLASSES_INFO",null);
        final String lookUpString = sharedPref.getString("LOOKUP_INFO",null);
        LoadOrInitCustomValues(initialClasses,dbPathOffline,allClassesString,lookUpString);
    }

    /**
     * Stores the current app versionName under PREV_VERSION, then returns false on a first run,
     * when no version was stored before. Otherwise it checks a fixed database file in storagePath.
     * A failure to read the version skips the update but still returns by the checks below.
     */
    public boolean CheckSqlExists(){

        SharedPreferences userDetails = ctx.getSharedPreferences(ctx.getString(it.ies.support.R.string.user_data), Context.MODE_PRIVATE);
        String userPrevVersion = userDetails.getString("PREV_VERSION", null);
        try {
            String curVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            if (userPrevVersion == null || !userPrevVersion.equals(curVersion)) {
                userDetails.edit().putString("PREV_VERSION", curVersion).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (userPrevVersion == null) {
            return false;
        }

        String pathOffline = this.storagePath + "/taskievo.db";

        File dbFileOffline = new File(pathOffline);
        if (!dbFileOffline.exists()) {
            return false;
        }

        return  true;

    }

    /**
     * Like sliceOrInitSQL, but the database path is supplied by the caller, must exist on disk,
     * and becomes renameSqlName so a fresh download lands on the same path. On success it reports
     * done without asking for a patch.
     */
    public void LoadOrInitCustomValues(List<DBStartingClass> initialClasses,String dbPathCustom,String allClassesString,String lookUpString){
        this.renameSqlName = dbPathCustom;
        this.renameSql=true;
        this.initialClasses = initialClasses;
        File dbFile = null;
        if(dbPathCustom!=null){
            dbFile = new File(dbPathCustom);}
        // dbFile is non-null here because dbPathCustom was checked first in the same condition.
        if( dbPathCustom!=null && allClassesString != null && lookUpString!= null && dbFile.exists()) {
            try {
                Gson gson = new Gson();

                Type classesType = new TypeToken<ArrayList<DBClass>>(){}.getType();
                Type lookTableType = new TypeToken<ArrayList<DBTables>>(){}.getType();

                classesTables = gson.fromJson(allClassesString, classesType);
                cleanClassTables();
                lookUpTables = gson.fromJson(lookUpString,lookTableType);

                finalizeLoad(dbPathCustom,false);
                if (this.listener!=null){
                    this.listener.onLoadingDone("");
                }else{
                    toastDoneSync();
                }
                Timber.tag(TAG).d("ALL_LOADED_OFFLINE");
            }catch (Exception e){
                Timber.tag(TAG).d("Wrong Sql lite or Josn %s",e.getMessage());
                InitSQL(this.initialClasses,this.isTableSql);
            }
        }else{
            InitSQL(initialClasses,this.isTableSql);
        }
    }

    public void LoadCustomClassList(int customizationType){
        this.customizations = new Customizations(this,filtroRisorse);
        this.customizations.prepareClassList(customizationType);
        this.customActive = true;
        this.customType = customizationType;
    }

    public void LoadOrInitCustomClassList(int customizationType,CustomInfo customInfo,boolean waitForV,boolean needInit){
        this.customInfo = customInfo;
        this.customizations = new Customizations(this,filtroRisorse);
        this.customizations.prepareClassListLoadOrInit(customizationType,customInfo,waitForV,needInit);
        this.customActive = true;
        this.customType = customizationType;
    }

    public void eraseAllCustom(int typeErasing){
        if(this.customizations != null){
            this.customizations.eraseAllCustom(typeErasing);
        }
    }

    /**
     * Keeps one class per code and the last duplicate wins, so two entries with code "A" leave
     * only the later one. The rebuilt list takes HashMap iteration order, which then drives the
     * index matching in the extract* methods.
     */
    void cleanClassTables(){
        HashMap<String,DBClass> cleaner = new HashMap<>();
        for(DBClass dbc:this.classesTables){
            cleaner.put(dbc.getCode(),dbc);
        }
        this.classesTables.clear();
        this.classesTables.addAll(cleaner.values());
    }

    /**
     * Per-class requests are built first, and attachments are uploaded synchronously while
     * building, so this blocks and should run off the main thread. All responses are then combined
     * in one zip, whose outcome depends on errorsCount. Customization type 802 takes its own route
     * through Customizations and returns early.
     */
    public void StartSyncSql(CustomInfo customInfo,int photoQuality,int widthProfile,int heightProfile) throws JSONException {
        syncDone = false;
        errorsCount = 0;
        goodCount = 0;
        this.customInfo = customInfo;
        List<Observable<?>> requestsObservables = new ArrayList<>();
        // These three helper reads happen even when a sync is already running and the next check
        // returns.
        List<Eventi_Missioni_Detail> eventiGrouped = mdbHelper.getEventi();
        List<SyncObject> syncObjectList = mdbHelper.getSyncObjects();
        List<AttachObject> attacmentsObject = mdbHelper.getAttacmentsObject();
        if (syncInProgress) return;
        int base = 0;
        syncInProgress = true;
        if(this.listener !=null ) listener.onProgressPercentUpdate(5);
        base += syncObjectList.size();
        // Eventi go first; syncTaski runs even if they failed, but only the first failure is
        // reported. A "Sincronizzazione in corso" error from syncTaski is not treated as a
        // failure, and the post-send step runs only when nothing failed.
        if(customizationsOn() && this.customType==802) {
            Exception upErr = null;
            if (eventiGrouped.size() > 0)
                upErr = customizations.SyncEventi(eventiGrouped);
            boolean failed = false;
            if(upErr!=null){
                failed = true;
                Exception eventiErr = upErr;
                Timber.tag(TAG).e("SOMETHING_GOES_WRONG LOADING %s",eventiErr.getMessage());
                eventiErr.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(eventiErr);

                if (this.listener!=null) {
                    Runnable r = (() -> listener.onLoadingDoneWithError(eventiErr, syncDone));
                    it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
                }
            }

            Exception syncErr = customizations.syncTaski(customInfo,0,0,0,0);
            if(!failed && syncErr!=null && !syncErr.getMessage().equals("Sincronizzazione in corso")) {
                failed = true;
                Timber.tag(TAG).e("SOMETHING_GOES_WRONG LOADING %s",syncErr.getMessage());
                syncErr.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(syncErr);
                if (this.listener!=null) {
                    it.ies.mdbdroid.components.Utils.runDelayed(() -> listener.onLoadingDoneWithError(syncErr,syncDone),500);
                }
            }
            if(!failed){
                processPostSendCustomization();
            }
            syncInProgress = false;
            return;
        }

        if(this.listener !=null ) listener.onProgressPercentUpdate(10);

        List<String> changedObjects = new ArrayList<>();
        //Check sync elements:
        HashMap<String, JsonArray> changeObjects = new HashMap<>();
        HashMap<String, JsonArray> newObjects = new HashMap<>();
        HashMap<String, JsonObject> deletedObjects = new HashMap<>();
        // Rows are grouped per class: new rows go to POST arrays, changed rows to PUT arrays,
        // deleted ids into {"oggetti":[...]}. For example, two edits in class A and one delete in
        // class B give one PUT for A with two objects and one DELETE for B.
        for(SyncObject elementToSync : syncObjectList){
            DBClass dbClass = null;
            for(DBClass dbc : classesTables){
                if(dbc.getCode().equalsIgnoreCase(elementToSync.getClassName())){
                    dbClass = dbc;
                    break;
                }
            }
            // A row whose class is not loaded ends the sync at once, with no request sent and no
            // listener callback.
            if(dbClass==null) {
                syncInProgress = false;
                return;
            }

            JsonObject obj = mdbHelper.getSyncObjectJson(dbClass,elementToSync);
            // One entry per sync row in row order; processClassUpdate reads it by response
            // position.
            changedObjects.add(elementToSync.getClassName()+"_"+elementToSync.getIdRefValue());
            if(!elementToSync.isDeleted()){
                if(elementToSync.isNew()){
                    // For this customization each new row is posted on its own through the
                    // customization's JSON.
                    if(this.customActive&&this.customType==Customizations.SEGNALAZIONI) {
                        String jsonObj = customizations.getCorrectJsonObject(obj,dbClass,elementToSync,exchangedIsMissioneSchedaEseguito);
                        mdbHelper.putJsonSyncInfo("POST","LEO/Segnalazioni",jsonObj);
                        Observable<ResponseBody> obj2change = instance.insertSegnalazione(jsonObj);
                        requestsObservables.add(obj2change);
                    }else{
                        JsonArray current = newObjects.get(elementToSync.getClassName());
                        if(current==null){
                            current = new JsonArray();
                            current.add(obj);
                            newObjects.put(elementToSync.getClassName(),current);
                        }else{
                            current.add(obj);
                            newObjects.put(elementToSync.getClassName(),current);
                        }
                    }
                }else {
                    JsonArray current = changeObjects.get(elementToSync.getClassName());
                    if (current == null) {
                        current = new JsonArray();
                        current.add(obj);
                        changeObjects.put(elementToSync.getClassName(), current);
                    } else {
                        current.add(obj);
                        changeObjects.put(elementToSync.getClassName(), current);
                    }
                }
            }else{
                JsonObject current = deletedObjects.get(elementToSync.getClassName());
                if(current==null){
                    current = new JsonObject();
                    JsonArray array = new JsonArray();
                    array.add(elementToSync.getObjectId());
                    current.add("oggetti",array);
                    deletedObjects.put(elementToSync.getClassName(),current);
                }else{
                   JsonArray array = current.getAsJsonArray("oggetti");
                   array.add(elementToSync.getObjectId());
                   deletedObjects.put(elementToSync.getClassName(),current);
                }
            }
        }
        if(this.listener !=null ) listener.onProgressPercentUpdate(15);

        if(changeObjects.size()>0){
            for(Map.Entry<String, JsonArray> entry : changeObjects.entrySet()) {
                String className = entry.getKey();
                JsonArray changeJson = entry.getValue();
                // Each request is also written to the JSON history before it is sent.
                mdbHelper.putJsonSyncInfo("PUT",String.format("MDBClasses/%s/list",className),changeJson.toString());
                Observable<ResponseBody> obj2change = instance.updateClassList(className,changeJson.toString());
                requestsObservables.add(obj2change);
            }
        }
        if(this.listener !=null ) listener.onProgressPercentUpdate(20);
        if(newObjects.size()>0){
            for(Map.Entry<String, JsonArray> entry : newObjects.entrySet()) {
                String className = entry.getKey();
                JsonArray newObjectsJson = entry.getValue();
                mdbHelper.putJsonSyncInfo("POST",String.format("MDBClasses/%s/list",className),newObjectsJson.toString());
                Observable<ResponseBody> obj2change = instance.insertClassList(className,newObjectsJson.toString());
                requestsObservables.add(obj2change);
            }
        }
        if(this.listener !=null ) listener.onProgressPercentUpdate(25);
        if(deletedObjects.size()>0){
            for(Map.Entry<String, JsonObject> entry : deletedObjects.entrySet()) {
                String className = entry.getKey();
                JsonObject deletedObjectsJson = entry.getValue();
                mdbHelper.putJsonSyncInfo("DELETE",String.format("MDBClasses/%s/list",className),deletedObjectsJson.toString());
                Observable<ResponseBody> obj2change = instance.deleteClassList(className,deletedObjectsJson.toString());
                requestsObservables.add(obj2change);
            }
        }
        if(this.listener !=null ) listener.onProgressPercentUpdate(30);
        // Number of class requests; zip results from this index on are upload results rather than
        // class responses.
        int safe = requestsObservables.size();
        if(this.listener !=null ) listener.onProgressUpdate(base);

        // Attachments are uploaded right here with blocking calls, each counting its own success
        // or error. The "DONE" placeholders only keep count, and the zip skips them because they
        // are Strings.
        if(canAddAttachToRequest()) {
            //Check attachment elements
            for (AttachObject tmpAtt : attacmentsObject) {
                DBClass classToUse = null;
                for (DBClass dbc : classesTables) {
                    // The last class whose code contains the attachment's class name is used; it
                    // stays null when none matches.
                    if (dbc.getCode().contains(tmpAtt.getClassName())) classToUse = dbc;
                }
                JsonObject info = mdbHelper.getAttachObjectJson(classToUse, tmpAtt);
                mdbHelper.putJsonSyncInfo("POST", "MDBDocuments", info.toString());
                uploadFullFileInfo(tmpAtt, info, base);
                base += 1;
                if (this.listener != null) listener.onProgressUpdate(base);
                requestsObservables.add(Observable.just("DONE"));
            }
        }else{
            // Without inline uploads, the id map starts empty for this run and is filled from the
            // responses.
            newIdsHash = new HashMap<>();
        }

        // Observable.zip over an empty list completes without emitting, so a placeholder keeps the
        // success handler reachable when nothing needs sending.
        if(requestsObservables.size()==0){
            requestsObservables.add(Observable.just("EMPTY"));
        }
        if(this.listener !=null ) listener.onProgressPercentUpdate(35);
        // Runs once every request has answered and classifies each response body by position; any
        // single request error skips this and goes to the error handler instead.
        Observable<String> retrieve = Observable.zip(requestsObservables, objects -> {
            int counter = 0;
            for (Object resp : objects) {
                if(!(resp instanceof String)) {
                    String msg = ((ResponseBody) resp).string();
                    Timber.tag(TAG).d("PARSING OBJECT %d, msg %s", counter, msg);
                    if (counter >= safe) {
                        processUploadResponse(safe, msg);
                        counter += 1;
                        continue;
                    }
                    processClassUpdate(changedObjects, counter, msg);
                    counter += 1;
                }
            }
            Timber.tag(TAG).d("ALL ELEMENT UPDATED OR INSERTED");
            syncInProgress = false;
            return "DONE";
        });
        if(this.listener !=null ) listener.onProgressPercentUpdate(40);

        // Without the segnalazioni customization, class documents, filters, document types and
        // categories are fetched again after sending.
        if(mustPatchDb()){
            retrieve = retrieve.concatMap(it -> extractClassesDocuments(it))
                    .concatMap(it -> extractClassesFilters(it))
                    .concatMap(it -> extractDocumentTypes(it))
                    .concatMap(it -> extractDocumentCategories(it));
        }

        int finalBase = base;
        retrieve.subscribe(result -> {
            // Any counted error turns the run into an error report with the good and bad totals
            // and the last error as cause; support tables are kept, so the rows are retried next
            // time.
            if(errorsCount>0){
                if (this.listener!=null) {
                    this.listener.onProgressPercentUpdate(100);
                    Runnable r = (() ->   listener.onLoadingDoneWithError(new Exception(String.format("La sincronizzazione non è andata a buon fine, sono stati aggiornati correttamente %s elementi, mentre %s elementi, hanno dato errore. ",goodCount,errorsCount),new Throwable(String.format("%s",latestError))), null));
                    it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
                }
            }else {
                if(this.listener != null) this.listener.onProgressPercentUpdate(70);
                // With segnalazioni the support tables are cleared without updating the sync info,
                // and processPostDownloadInfo clears them fully after the follow-up requests
                // succeed.
                if(customizationsOn()&&canPostAddAttachToRequest()){
                    mdbHelper.eraseSupportTables(false);
                }else{
                    mdbHelper.eraseSupportTables(true);
                    this.syncDone = true;
                }
                if(this.listener != null) this.listener.onProgressPercentUpdate(80);
                if(customizationsOn()){
                    if(canPostAddAttachToRequest()){
                        processPostDownloadInfo(customizations.getPostDownloadInfo(attacmentsObject,mdbHelper,instance,newIdsHash,finalBase));
                    }else{
                        processPostSendCustomization();
                    }
                }else {
                    // Without customizations the server is asked for a database patch after a
                    // successful send.
                    PatchSql();
                }
                this.listener.onProgressPercentUpdate(95);
                // onLoadingDone is delayed 500 ms while the 100% update is sent at once, so the
                // listener sees 100% first.
                Runnable r = (() -> listener.onLoadingDone(""));
                it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
                this.listener.onProgressPercentUpdate(100);
            }
        }, err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG LOADING %s",err.getMessage());
            err.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(err);
            if (this.listener!=null) {

                Runnable r = (() -> listener.onLoadingDoneWithError(err, syncDone));
                it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
            }
            syncInProgress = false;
        });
    }

    /**
     * A response may be a single object or an array of them. Without customizations, an object
     * with a top-level value of -1 counts as an error, e.g.
     * {"Id":-1,"Message":"x"}, and its Message becomes latestError. A parse failure counts one
     * error for the whole response.
     */
    private void processClassUpdate(List<String> changedObjects, Integer counter, String msg) {
        try {
            JSONArray jsonArr = new JSONArray();
            if (msg.startsWith("[")) {
                jsonArr = new JSONArray(msg);
            } else {
                jsonArr.put(new JSONObject(msg));
            }
            for (int innerCounter = 0; innerCounter < jsonArr.length(); innerCounter++) {
                JSONObject jso = jsonArr.getJSONObject(innerCounter);
                if (customizationsOn()){
                    String jsoId = checkCustomizationProcedure(jso);
                    String originalId = changedObjects.get(counter);
                    newIdsHash.put(originalId, jsoId);
                }else {
                    Timber.tag(TAG).d("RESPONSE %s", jso.toString());
                    if (hasMinusOneValue(jso)) {
                        try {
                            latestError = jso.getString("Message");
                            Timber.tag(TAG).e("ERROR_INFO %s", latestError);
                        } catch (Exception e) {
                            latestError = "";
                        }
                        errorsCount += 1;

                    } else {
                        goodCount += 1;
                    }
                }
            }
        }catch (Exception e){
            Timber.tag(TAG).e("Error parssing msg %s",msg);
            Timber.tag(TAG).e(e.getMessage());
            errorsCount+=1;
            latestError = e.getMessage();
        }
    }

    /**
     * Compares the string form of each top-level value, so both -1 and "-1" match, e.g.
     * {"Id":5,"Code":-1} returns true. Nested objects are compared as whole strings, so a -1
     * inside them does not match.
     */
    private static boolean hasMinusOneValue(JSONObject jso) {
        Iterator<String> keys = jso.keys();
        while (keys.hasNext()) {
            if ("-1".equals(String.valueOf(jso.opt(keys.next())))) return true;
        }
        return false;
    }

    /**
     * The body must parse as an integer id; "123" counts as good, while "0", a negative number or
     * non-numeric text count as an error and become latestError. The caller passes the first
     * upload index, so the log shows that index for every upload.
     */
    private void processUploadResponse(Integer counter, String msg) {
        try {
            Timber.tag(TAG).d("TRY INT OBJECT %d, msg %s", counter, msg);
            int tmpId = Integer.parseInt(msg);
            if (tmpId > 0) {
                Timber.tag(TAG).d("ATTACH_ID %s", tmpId);
                goodCount += 1;
            } else {
                Timber.tag(TAG).e("ERROR TRY INT OBJECT %d, msg %s", counter, msg);
                errorsCount += 1;
                latestError = msg;
            }
        } catch (Exception e) {
            Timber.tag(TAG).e("ERROR_CATCH TRY INT OBJECT %d, msg %s", counter, msg);
            Timber.tag(TAG).e(e.getMessage());
            errorsCount += 1;
            latestError = e.getMessage();
        }
    }

    /**
     * Zips the customization's follow-up requests, collecting their bodies. Success then depends
     * on errorsCount from the earlier phase rather than on these bodies. An empty list goes
     * straight to the post-send step.
     */
    private void processPostDownloadInfo(List<Observable<?>> postDownloadInfo){
        Timber.tag(TAG).d("POST_DOWNLOAD_SIZE %s",postDownloadInfo.size());
        if(postDownloadInfo.size()>0){
            Observable<List<String>> returnOfCust = Observable.zip(postDownloadInfo, objects -> {
                Timber.tag(TAG).d("POST_DOWNLOAD_SIZE_DONE");
                List<String> resultOfSync = new ArrayList<>();
                for(Object endObj : objects){
                    if(endObj instanceof ResponseBody) {
                        String jsoId = ((ResponseBody) endObj).string();
                        resultOfSync.add(jsoId);
                    }
                }
                return resultOfSync;
            });
            returnOfCust.subscribe(
                    resultsEnd -> {

                        // Errors counted during the send phase leave the support tables in place
                        // and report failure.
                        if(errorsCount>0){
                            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_POST_DOWNLOAD_COUNT%s",errorsCount);
                            ACRA.getErrorReporter().handleSilentException(new Exception("SOMETHING_GOES_WRONG_POST_DOWNLOAD_COUNT"));
                            this.syncDone = true;
                            if (listener!=null) {
                                Runnable r = (() -> listener.onLoadingDoneWithError(new Exception("SOMETHING_GOES_WRONG_POST_DOWNLOAD_COUNT"),syncDone));
                                it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
                            }else {
                                toastErrorSync();
                            }
                        }else{
                            Timber.tag(TAG).d("ERASO TUTTO");
                            mdbHelper.eraseSupportTables(true);
                            this.syncDone = true;
                            processPostSendCustomization();
                        }
                    },
                    err -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_POST_DOWNLOAD %s",err.getMessage());
                        err.printStackTrace();
                        ACRA.getErrorReporter().handleSilentException(err);
                        this.syncDone = true;
                        if (this.listener!=null) {

                            Runnable r = (() -> listener.onLoadingDoneWithError(err,syncDone));
                            it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
                        }else {
                            toastErrorSync();
                        }
                    }

            );

        }else{
            processPostSendCustomization();
        }

    }

    /**
     * Blocks the calling thread until the upload finishes. The "json" part carries the document
     * metadata and the "file" part the file, with progress reported as startAttach plus the
     * written fraction, e.g. startAttach 3 with 512 of 1024 bytes gives 3.5. Any non-200 reply or
     * exception counts one error and keeps the sync row.
     */
    void uploadFullFileInfo(AttachObject attachObject, JsonObject info, int startAttach){
        try {


            File source = attachObject.getFileData();

            OkHttpClient client = new OkHttpClient().newBuilder()
                    .connectTimeout(300, TimeUnit.SECONDS)
                    .readTimeout(300, TimeUnit.SECONDS)
                    .writeTimeout(300, TimeUnit.SECONDS)
                    .build();
            RequestBody raw = RequestBody.create(MediaType.parse("application/octet-stream"), source);
            UploadRequestBody.Listener listen = (written, total) -> {
                    double base = startAttach;
                    double value = base+(written*1.0/total);
                    if (MDB.this.listener!=null)listener.onProgressUpdate(value);
            };
            UploadRequestBody requestFile = new UploadRequestBody(raw,listen);

            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("json", info.toString())
                    .addFormDataPart("file", source.getAbsolutePath(),requestFile)
                    .build();
            Request request = new Request.Builder()
                    .url(this.apiEndPoint+"/MDBDocuments/UploadAndCreate")
                    .method("POST", body)
                    .addHeader("Authorization","Basic "+authToken)
                    .header("MDBToken",userToken)
                    .addHeader("Content-Type", " multipart/form-data")
                    .build();

            Response response = client.newCall(request).execute();
            if(response.code()!=200){
                throw  new Exception(String.format("Errore upload file: %d",response.code()));
            }
            if(response.body()!=null){
                Timber.tag(TAG).e("UPLOADED FILE CORRECTLY %s",response.body().string());
            }
            // The sync row is removed only after a 200 reply, so a failed upload is tried again on
            // the next sync.
            removeSyncInfo(attachObject);
            goodCount += 1;


        }catch (Exception e){
            errorsCount += 1;
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_UPLOAD_DOWNLOAD_CREATION_FULL");
            ACRA.getErrorReporter().handleSilentException(e);
        }
    }

    /**
     * Pairs document ids with attachments by position and uploads each file to UploadFile/{id}.
     * Lists of different sizes are rejected before any upload. The first non-200 reply stops the
     * loop and reports, so files already sent stay sent.
     */
    private void uploadFiles(List<String> attatchedId,List<AttachObject> attacmentsObject){
        if(attatchedId.size()!=attacmentsObject.size()){
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_UPLOAD_DOWNLOAD ");
            ACRA.getErrorReporter().handleSilentException(new Exception("DIFF SIZE"));
            this.syncDone = true;
            if (this.listener!=null) {
                Runnable r = (() -> listener.onLoadingDoneWithError(new Exception("DIFF SIZE"),syncDone));
                it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
            }else {
                toastErrorSync();
            }
            return;
        }
        try {
            int counter = 0;
            for(AttachObject attachObject : attacmentsObject){
                String docId = attatchedId.get(counter);

                File source = attachObject.getFileData();

                OkHttpClient client = new OkHttpClient().newBuilder()
                        .connectTimeout(300, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .writeTimeout(300, TimeUnit.SECONDS)
                        .build();

                MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("file", source.getAbsolutePath(),
                                RequestBody.create(MediaType.parse("application/octet-stream"),
                                        source))
                        .build();
                Request request = new Request.Builder().url(this.apiEndPoint+"/MDBDocuments/UploadFile/"+docId)
                        .method("POST", body)
                        .addHeader("Authorization","Basic "+authToken)
                        .header("MDBToken",userToken)
                        .addHeader("Content-Type", " multipart/form-data")
                    .build();
                Response response = client.newCall(request).execute();
                if(response.code()!=200){
                    throw  new Exception("Risposta server diversa da 200");
                }
                counter+=1;
            }
            // Support tables are cleared only after every file was accepted.
            mdbHelper.eraseSupportTables(true);
            this.syncDone = true;
            processPostSendCustomization();

        }catch (Exception e){
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_UPLOAD_DOWNLOAD_CREATION ");
            ACRA.getErrorReporter().handleSilentException(e);
            this.syncDone = true;
            if (this.listener!=null) {
                Runnable r = (() -> listener.onLoadingDoneWithError(e,syncDone));
                it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
            }else {
                toastErrorSync();
            }
        }
    }

    public void toastErrorSync() {
        IesToast.ShowIesToast(ctx,"Errore durante la sincronizzazione automatica",Toast.LENGTH_LONG).show();
    }

    /**
     * customActive must be set as well, because customType keeps its default until a customization
     * is loaded.
     */
    private boolean canPostAddAttachToRequest(){
        return (this.customActive&&this.customType==Customizations.SEGNALAZIONI);
    }

    /**
     * For segnalazioni it reports done, drops the current class tables from the database, resets
     * the in-memory lists and loads the class list again; other types do nothing here.
     */
    private void processPostSendCustomization(){
        if(this.customType==Customizations.SEGNALAZIONI) {
            if (this.listener!=null)this.listener.onLoadingDone("");
            eraseClassesTables(startingDBClasses);
            startingDBClasses = new ArrayList<>();
            lookUpTables = new ArrayList<>();
            classesTables = new ArrayList<>();
            LoadCustomClassList(Customizations.SEGNALAZIONI);
        }
    }

    /**
     * Returns the id produced by the segnalazioni post-send handling, or "" for every other
     * customization.
     */
    private String checkCustomizationProcedure(JSONObject jso){
        if(this.customType==Customizations.SEGNALAZIONI){
            return customizations.processPostSend(jso);
        }
        return "";
    }

    private boolean customizationsOn(){
        return(this.customActive);
    }

    /**
     * canAddAttachToRequest and mustPatchDb share one rule: true unless the segnalazioni
     * customization is active.
     */
    private boolean canAddAttachToRequest() {
        return(!this.customActive||this.customType!=Customizations.SEGNALAZIONI);
    }

    private boolean mustPatchDb(){
        return(!this.customActive||this.customType!=Customizations.SEGNALAZIONI);
    }


    /**
     * Sends the database file name as a quoted JSON string, e.g. a dbPath ending in "/a.db" sends
     * "\"a.db\"". A 204 reply means no change; a body is saved as DBPatch.zip and applied; a reply
     * without a body triggers a full reload; a request error still reports done.
     */
    private void PatchSql(){
        String[] dbPathEnd = dbPath.split("/");
        String dbPathExtracted = dbPathEnd[dbPathEnd.length-1];
        Observable<retrofit2.Response<ResponseBody>> patchSql = getSqlLitePatch("\""+dbPathExtracted+"\"");
        patchSql.subscribe(result->{
            if(result.code()==204){
                Timber.tag(TAG).e("NOTHING NEW TO PATCH");
                if (this.listener!=null)this.listener.onLoadingDone("");
                else{
                    toastDoneSync();
                }
                return;
            }
            if(result.body()!=null){
                File zipDestination = new File(ctx.getFilesDir(), "DBPatch.zip");

                BufferedSink bufferedSink = Okio.buffer(Okio.sink(zipDestination));
                bufferedSink.writeAll(result.body().source());
                bufferedSink.close();
                // postProcessPatch unzips from storagePath, so it must point at the folder that
                // holds the zip.
                storagePath = zipDestination.getParent();
                Timber.tag(TAG).e("SQLITE PATCH DOWNLOADED %s",zipDestination.getAbsolutePath());
                postProcessPatch();
            }else{
                InitSQL(this.initialClasses,this.isTableSql);
            }
        }, err ->{
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_PATCH %s",err.getMessage());
            err.printStackTrace();
            if (this.listener!=null) this.listener.onLoadingDone("");
        });
    }

    /**
     * Loads class metadata only and opens empty working databases through initShortInfo, without
     * downloading any data.
     */
    public void loadClassesInfo(List<DBStartingClass> initialClasses){
        startingDBClasses = new ArrayList<>();
        lookUpTables = new ArrayList<>();
        classesTables = new ArrayList<>();
        this.initialClasses = initialClasses;

        Observable<String> retrieve = extractInitClasses(initialClasses,true);
        retrieve = retrieve.concatMap(it -> extractClassesColumns(it));

        retrieve = retrieve.concatMap(it -> extractClassesDocuments(it));
        retrieve = retrieve.concatMap(it -> extractClassesFilters(it));
        retrieve = retrieve.concatMap(it -> extractDocumentTypes(it));
        retrieve = retrieve.concatMap(it-> extractDocumentCategories(it));

        retrieve.subscribe(result->{
            initShortInfo();

            if (this.listener!=null)this.listener.onLoadingDone("");
            else{
                toastDoneSync();
            }


        }, err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_LoadClassesInfo((HttpException)err).cause %s", err.getMessage());
            try {
                // The cast fails for errors that are not HTTP errors; the catch then logs just the
                // message.
                String RequestUrl = ((HttpException) err).response().raw().request().toString();
                String body = ((HttpException) err).response().raw().request().body()==null ?"":((HttpException) err).response().raw().request().body().toString();
                Timber.tag(TAG).e("Request: %s, Body: %s",RequestUrl,body);
            } catch (Exception e) {
                Timber.tag(TAG).e(err.getMessage());
            }

            err.printStackTrace();
            if (this.listener!=null) {

                Runnable r = (() -> listener.onLoadingDoneWithError(err,syncDone));
                it.ies.mdbdroid.components.Utils.runDelayed(r, 500);

            }

        });
    }

    /**
     * Opens ghost.db and ghost_original.db and creates the support tables in order, each step
     * running only if the previous one succeeded. startingDBClasses becomes the same list object
     * as classesTables. licenseInfo must be set first, since its SRID is read.
     */
    private void initShortInfo(){
        storagePath   = ctx.getFilesDir().getAbsolutePath();
        dbPath   = storagePath+"/ghost.db";
        originalDbPath = storagePath+"/ghost_original.db";
        this.currentDB = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        this.originalDB = SQLiteDatabase.openDatabase(originalDbPath,null,SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        this.mdbHelper = new MDBHelper(this.currentDB,this.originalDB,this.ctx);

        boolean goodInit = mdbHelper.createStatusTables();
        if(goodInit){
            goodInit = mdbHelper.createAttachmentTables();
        }
        if(goodInit){
            goodInit = mdbHelper.createHistoryTables();
        }

        if(goodInit){
            goodInit = mdbHelper.createHistoryJsonTables();
        }

        if(this.classesTables==null)this.classesTables=new ArrayList<>();
        this.startingDBClasses = this.classesTables;
        if(this.helperLookUpTables!=null) {
            mdbHelper.setLookUpTables(this.helperLookUpTables);
        }
        mdbHelper.setSRID(licenseInfo.GetCustomData("SRID"));
    }

    /**
     * Blocks until the server answers. "Data" holds alternating key and value separated by "|",
     * e.g. "1|A|2|B" gives (1,A) and (2,B). On an odd item count, the last key raises an index
     * error that is caught, keeping the pairs already read.
     */
    public List<MDBHelper.LookUpTable> getLookupInfo(String TableName, String column){
        List<MDBHelper.LookUpTable> toReturn = new ArrayList();
        ResponseBody body = instance.getClassLookups(TableName,column).firstOrError().blockingGet();
        try {
            JSONObject jso = new JSONObject(body.string());
            String tmpList = jso.getString("Data");
            String dataCSV[] = tmpList.split("\\|");
            for (int counter = 0; counter < dataCSV.length; counter += 2) {
                String key = dataCSV[counter];
                String value = dataCSV[counter + 1];
                toReturn.add(new MDBHelper.LookUpTable(key, value));
            }
        }catch (Exception e){
            Timber.tag(TAG).e(e.getMessage());
        }
        return toReturn;
    }

    /**
     * Like the other blocking wrappers below, this waits for the first emission and returns the
     * body text, or null when the body cannot be read.
     */
    public String updateClassRow(String className,String json){
        ResponseBody body = instance.updateClassRow(className,json).firstOrError().blockingGet();
        String res;
        try{
            res = body.string();
        }catch (Exception e){
            res = null;
        }
        return res;
    }

    public String insertTableRow(String tableName, String json){
        ResponseBody body = instance.insertTableRow(tableName,json).firstOrError().blockingGet();
        String res;
        try{
            res = body.string();
        }catch (Exception e){
            res = null;
        }
        return res;
    }

    public String insertClassRow(String ClassName, String json){
        ResponseBody body = instance.insertClassRow(ClassName,json).firstOrError().blockingGet();
        String res;
        try{
            res = body.string();
        }catch (Exception e){
            res = null;
        }
        return res;
    }

    public JSONObject getClassSingleObject(String ClassName, String Id){
        ResponseBody body = instance.getClassSingleObject(ClassName,Id).firstOrError().blockingGet();
        try {
            JSONObject jso = new JSONObject(body.string());
            return jso;
        }catch (Exception e){
            Timber.tag(TAG).e(e.getMessage());
            return null;
        }
    }

    public JSONArray getTableDocumentCategories(String tablename){
        ResponseBody body = instance.getTableDocumentCategories(tablename).firstOrError().blockingGet();
        JSONArray docCats = null;
        try{
            docCats = new JSONArray(body.string());
        }catch (Exception e){
            Timber.tag(TAG).d(e.toString());
        }
        return docCats;
    }

    /**
     * Asks for the first 1000 rows; the filter and its parameters are sent only when values is
     * non-null, so condition alone is ignored. Returns null when "Data" is missing or the body
     * cannot be parsed.
     */
    public JSONArray getTableFilterInfo(String tableName,String condition,List<String> values){
        JsonObject obj2change = new JsonObject();


        JsonArray dataObj = new JsonArray();
        if(values!=null)
            for(String var: values){
                dataObj.add(var);
            }


        obj2change.addProperty("skip", 0);
        obj2change.addProperty("take", 1000);
        if(values!=null) {
            obj2change.addProperty("filter", condition);
            obj2change.add("filterParams", dataObj);
        }
        ResponseBody body = instance.getTableData(tableName,obj2change.toString()).firstOrError().blockingGet();
        try {
            JSONObject jso = new JSONObject(body.string());
            JSONArray docs = jso.getJSONArray("Data");
            return docs;
        }catch (Exception e){
            Timber.tag(TAG).e(e.getMessage());
            return null;
        }
    }

    /**
     * Each optional part is added only when its list is non-null; lookups become objects
     * {"column": name}. A reply without "Data" throws with the server's "Message", and any failure
     * returns null.
     */
    public JSONArray getClassFilterInfo(String className,String condition,List<String> values,List<String> filterKeys,List<String> lookupsColumns){
        JsonObject obj2change = new JsonObject();
        JsonArray dataObj = new JsonArray();
        JsonArray dataObj2 = new JsonArray();
        JsonArray dataObj3 = new JsonArray();



        obj2change.addProperty("skip", 0);
        obj2change.addProperty("take", 1000);
        if(values!=null) {
            for (String var : values) {
                dataObj.add(var);
            }
            obj2change.addProperty("filter", condition);
            obj2change.add("filterParams", dataObj);
        }

        if(filterKeys!=null) {
            for (String var : filterKeys) {
                dataObj2.add(var);
            }
            obj2change.add("filterKeys", dataObj2);
        }

        if(lookupsColumns!=null) {

            for (String var : lookupsColumns) {
                JsonObject tmp = new JsonObject();
                tmp.addProperty("column", var);
                dataObj3.add(tmp);
            }
            obj2change.add("lookups", dataObj3);
        }
        ResponseBody body = instance.getClasessListInfo(className,obj2change.toString()).firstOrError().blockingGet();
        try {
            JSONObject jso = new JSONObject(body.string());
            if (!jso.has("Data")){
                throw  new Exception(jso.getString("Message"));
            }
            JSONArray docs = jso.getJSONArray("Data");
            return docs;
        }catch (Exception e){
            Timber.tag(TAG).d(e.toString());
            return null;
        }

    }

    /**
     * Returns the "Documents" array, or null when the reply lacks it or cannot be parsed.
     */
    public JSONArray getDocumentByTable(String tableName,String idRecord){
        ResponseBody documents_response = instance.getDocumentByTable(tableName,idRecord).firstOrError().blockingGet();
        try {
            JSONObject jso = new JSONObject(documents_response.string());
            if (!jso.has("Documents")){
                throw  new Exception(jso.getString("Message"));
            }
            JSONArray docs = jso.getJSONArray("Documents");
            return docs;
        }catch (Exception e){
            Timber.tag(TAG).d(e.toString());
            return null;
        }
    }

    public JSONArray getDocumentByTableRecordKeys(JSONObject obj){

        ResponseBody documents_response = instance.getDocumentByTableRecordKeys(obj.toString()).firstOrError().blockingGet();
        try {
            JSONObject jso = new JSONObject(documents_response.string());
            if (!jso.has("Documents")){
                throw  new Exception(jso.getString("Message"));
            }
            JSONArray docs = jso.getJSONArray("Documents");
            return docs;
        }catch (Exception e){
            Timber.tag(TAG).d(e.toString());
            return null;
        }
    }

    /**
     * The table route delegates the whole download to TableManager and, for one specific app
     * package name, also fetches blackbox data. The class route resets the metadata lists, chains
     * the metadata requests and downloads DB.zip. Both end in postProcessInit; the listener must
     * be set, because progress is reported to it without a check.
     */
    public void InitSQL(List<DBStartingClass> initialClasses,boolean isTableSql){
        Observable<String> retrieve;
        if (isTableSql) {
            this.isTableSql = isTableSql;
            TableManager tm = new TableManager(this.ctx);
            tm.setInitialClasses(initialClasses);
            tm.setListener(this.listener);
            tm.setApiManager(this.instance);
            retrieve = tm.extractSqlInfo();
            if(ctx.getPackageName().equals("it.ies.taskievo")){
                retrieve = retrieve.concatMap(it -> getMezziBlackbox(it));
            }
        }else {
            startingDBClasses = new ArrayList<>();
            lookUpTables = new ArrayList<>();
            classesTables = new ArrayList<>();
            this.initialClasses = initialClasses;

            retrieve = extractInitClasses(initialClasses, true);
            retrieve = retrieve.concatMap(it -> extractClassesColumns(it));
            retrieve = retrieve.concatMap(it -> extractClassesDocuments(it));
            retrieve = retrieve.concatMap(it -> extractClassesFilters(it));
            retrieve = retrieve.concatMap(it -> extractDocumentTypes(it));
            retrieve = retrieve.concatMap(it -> extractDocumentCategories(it));
            retrieve = retrieve.concatMap(it -> getSqlLiteZip(it));
        }
        listener.onProgressPercentUpdate(10);
        retrieve.subscribe(result->{
            postProcessInit();
        }, err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_InitSQL((HttpException)err).cause %s", err.getMessage());
            try {
                String RequestUrl = ((HttpException) err).response().raw().request().toString();
                String body = ((HttpException) err).response().raw().request().body()==null ?"":((HttpException) err).response().raw().request().body().toString();
                Timber.tag(TAG).e("Request: %s, Body: %s",RequestUrl,body);
            } catch (Exception e) {
               Timber.tag(TAG).e(err);
            }

            err.printStackTrace();
            if (this.listener!=null) {

                Runnable r = (() -> listener.onLoadingDoneWithError(err,syncDone));
                it.ies.mdbdroid.components.Utils.runDelayed(r, 500);

            }

        });
    }

    /**
     * Fetches classes (parsed with fullLoad false), columns, document types and categories without
     * documents, filters or a database download. Success does nothing further, and classesTables
     * is not reset first.
     */
    public void LoadSQL(List<DBStartingClass> t){
        Observable<String> retrieve = extractInitClasses(t,false);
        retrieve = retrieve.concatMap(it -> extractClassesColumns(it));
        retrieve = retrieve.concatMap(it-> extractDocumentTypes(it));
        retrieve = retrieve.concatMap(it-> extractDocumentCategories(it));
        listener.onProgressPercentUpdate(10);
        retrieve.subscribe(result->{

        }, err -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_InitSQL((HttpException)err).cause %s", err.getMessage());
            try {
                String RequestUrl = ((HttpException) err).response().raw().request().toString();
                String body = ((HttpException) err).response().raw().request().body()==null ?"":((HttpException) err).response().raw().request().body().toString();
                Timber.tag(TAG).e("Request: %s, Body: %s",RequestUrl,body);
            } catch (Exception e) {
                Timber.tag(TAG).e(err);
            }

            err.printStackTrace();
            if (this.listener!=null) {
                Runnable r = (() -> listener.onLoadingDoneWithError(err,syncDone));
                it.ies.mdbdroid.components.Utils.runDelayed(r, 500);
            }
        });
    }

    /**
     * Only the first file in the patch zip is used; when a rename target is set it is moved there
     * first. The listener hears done after the patch whether it applied or fell back to a reload.
     */
    private void postProcessPatch(){
        List<String> unpacked = unzipper.unpackZip(storagePath,"/DBPatch.zip");

        File dbUnziped;
        if(unpacked.size()>0){
            if(this.renameSql && this.renameSqlName != null && !this.renameSqlName.equals("")){
                File unziped = new File(unpacked.get(0));
                dbUnziped = new File(this.renameSqlName);
                if(unziped.exists()){
                    boolean success = unziped.renameTo(dbUnziped);
                    if(!success){
                        Timber.tag(TAG).d("Rename fallito %s",unziped.getName());
                    }
                    finalizePatch(this.renameSqlName);
                }else{
                   finalizePatch(unpacked.get(0));
                }

            }else{
                finalizePatch(unpacked.get(0));
            }

        }

        if(this.listener!=null) listener.onLoadingDone("");
        else{
            toastDoneSync();
        }
    }

    /**
     * Maps the stored PHOTO_QUALITY to a pixel size: MEDIUM 800, HIGH 1024, LOW or anything else
     * 640. With a helper and pending items it may start an automatic sync; without a helper it
     * only shows a success toast, and with a helper but nothing pending it shows nothing.
     */
    public void toastDoneSync() {
        SharedPreferences userDetails = ctx.getSharedPreferences(ctx.getString(it.ies.support.R.string.user_data), Context.MODE_PRIVATE);
        final String photoQuality = userDetails.getString("PHOTO_QUALITY", "LOW");
        int photoQualityUsed = 640;
        switch (photoQuality) {
            case "MEDIUM":
                photoQualityUsed = 800;
                break;
            case "HIGH":
                photoQualityUsed = 1024;
                break;
            case "LOW":
            default:
                photoQualityUsed = 640;
                break;
        }

        if (mdbHelper != null) {
            int localSync = 0;
            localSync += mdbHelper.getObjectToSync();
            localSync += mdbHelper.getEventi().size();
            if(localSync>0){
                checkSyncStatus(syncTrigger,customInfo,photoQualityUsed,0,0);
            }
        } else {
            IesToast.ShowIesToast(ctx, "Dati inviati correttamente", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Unzips DB.zip, optionally renames the first file, and fully loads it. The listener is told
     * done before any blackbox data is written.
     */
    private void postProcessInit(){
        this.listener.onProgressPercentUpdate(50);
        List<String> unpacked = unzipper.unpackZip(storagePath,"/DB.zip");
        File dbUnziped;
        if(unpacked.size()>0) {
            if (this.renameSql && this.renameSqlName != null && !this.renameSqlName.equals("")) {
                File unziped = new File(unpacked.get(0));
                dbUnziped = new File(this.renameSqlName);
                this.listener.onProgressPercentUpdate(60);
                if (unziped.exists()) {
                    boolean success = unziped.renameTo(dbUnziped);
                    if(!success){
                        Timber.tag(TAG).d("Rename fallito %s",unziped.getName());
                    }

                    finalizeLoad(this.renameSqlName,true);

                } else {
                    finalizeLoad(unpacked.get(0),true);
                }
            } else {
                finalizeLoad(unpacked.get(0),true);
            }
        }
        if(this.listener!=null) listener.onLoadingDone("");
        else{
            toastDoneSync();
        }
        if(blackboxList!=null){
            // Adds the blackbox column when missing, then writes every fetched pair in one UPDATE.
            // For example, a single entry for id 7 with value X gives "UPDATE p_anagraficamezzi
            // SET blackbox = CASE WHEN id=7 THEN 'X' ELSE blackbox END".
            if(Common.isTableExists(Collections.singletonList("p_anagraficamezzi"),this.getCurrentDB())){
                if(!Common.isColumnExists("p_anagraficamezzi","blackbox",this.getCurrentDB())){
                    this.getCurrentDB().execSQL("ALTER TABLE p_anagraficamezzi add blackbox VARCHAR(255)");
                }


                String query = "UPDATE p_anagraficamezzi SET blackbox = CASE";
                for(Helpdesk.Blackbox blackbox:blackboxList){
                    // quotes are doubled so the value stays a single SQL string literal
                    String value = blackbox.getBlackbox() == null ? null : blackbox.getBlackbox().replace("'", "''");
                    query+=String.format(" WHEN id=%d THEN '%s'",blackbox.getIdMezzo(),value);
                }
                query+=" ELSE blackbox END";
                this.getCurrentDB().execSQL(query);
            }
        }
        this.listener.onProgressPercentUpdate(100);
    }

    /**
     * Same flow as postProcessInit but for DBsupport.zip and without the blackbox step.
     */
    private void postProcessSupportInit(){
        this.listener.onProgressPercentUpdate(50);
        List<String> unpacked = unzipper.unpackZip(storagePath,"/DBsupport.zip");
        File dbUnziped;
        if(unpacked.size()>0) {
            if (this.renameSql && this.renameSqlName != null && !this.renameSqlName.equals("")) {
                File unziped = new File(unpacked.get(0));
                dbUnziped = new File(this.renameSqlName);
                this.listener.onProgressPercentUpdate(60);
                if (unziped.exists()) {
                    boolean success = unziped.renameTo(dbUnziped);
                    if(!success){
                        Timber.tag(TAG).d("Rename fallito %s",unziped.getName());
                    }

                    finalizeLoad(this.renameSqlName,true);


                } else {
                    finalizeLoad(unpacked.get(0),true);

                }
            } else {
                finalizeLoad(unpacked.get(0),true);
            }
        }
        if(this.listener!=null) listener.onLoadingDone("");
        else{
            toastDoneSync();
        }
        this.listener.onProgressPercentUpdate(100);
    }


    public String getCurrentDBPath(){
        return this.dbPath;
    }

    /**
     * Lets the helper apply the unpacked patch; on success it copies originalDbPath over the
     * working file, reloads it with a full load and clears the support tables. On failure
     * everything is downloaded again.
     */
    private void finalizePatch(String dbPathNew){
        boolean isGood = this.mdbHelper.applyPatch(dbPathNew);
        Timber.tag(TAG).d("PATCH_APPLIED %s",isGood);
        if(isGood){
            File src = new File(originalDbPath);
            File dest = new File(this.dbPath);
            try {
                copy(src,dest);
            } catch (IOException e) {
                e.printStackTrace();
            }
            finalizeLoad(this.dbPath,true);
            eraseSupportTables(true);
        }else{
            //In caso di errore provare a scaricare tutto da zero
            InitSQL(this.initialClasses,this.isTableSql);
        }
    }

    public void eraseSupportTablesList(List<AttivitaDetail> toComplete){
        mdbHelper.eraseSupportTablesList(toComplete);
    }

    public void eraseSupportTablesElement(int idToDelete){
        mdbHelper.eraseSupportTablesElement(idToDelete);
    }

    public void eraseSupportTables(boolean updateInfo){
        mdbHelper.eraseSupportTables(updateInfo);
    }

    private void eraseClassesTables(List<DBClass> classesToDelete){
        mdbHelper.eraseClassesTables(classesToDelete);
    }

    /**
     * Does nothing when the file is missing, leaving the previous database open. Otherwise it
     * copies the file to original.db, closes both old handles, reopens them with a new MDBHelper,
     * creates the support tables and saves the settings. Only a full load stamps LATEST_SYNC and
     * deletes older files.
     */
    protected void finalizeLoad(String dbFilePath,boolean fullLoad){
        this.originalDbPath = storagePath+"/original.db";
        File src = new File(dbFilePath);
        File dest = new File(this.originalDbPath);
        if(!src.exists()){
            return;
        }
        try {
            // A failed copy is only printed; loading goes on with whatever original.db holds.
            copy(src,dest);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.dbPath = dbFilePath;

        // Old handles are closed before reopening so that no connection keeps pointing at a
        // replaced file.
        if(this.currentDB!=null) currentDB.close();
        if(this.originalDB!=null) originalDB.close();

        this.currentDB = SQLiteDatabase.openDatabase(dbPath,null,SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        this.originalDB = SQLiteDatabase.openDatabase(originalDbPath,null,SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        this.mdbHelper = new MDBHelper(this.currentDB,this.originalDB,this.ctx);

        mdbHelper.createStatusTables();
        mdbHelper.createAttachmentTables();
        mdbHelper.createHistoryTables();
        mdbHelper.createHistoryJsonTables();

        Cursor cursor = this.currentDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null);
        Timber.tag(TAG).d("list tables");
        while (cursor.moveToNext()){
            String name = cursor.getString(0);
            Timber.tag(TAG).d("TABLE: %s",name);
        }

        if(this.classesTables==null)this.classesTables=new ArrayList<>();
        // startingDBClasses is rebuilt from the helper's view of the opened database.
        this.startingDBClasses = mdbHelper.getStartingDBClasses(this.classesTables);

        if(this.helperLookUpTables!=null) {
            mdbHelper.setLookUpTables(this.helperLookUpTables);
        }
        mdbHelper.setSRID(licenseInfo.GetCustomData("SRID"));
        saveMDBSettings(fullLoad);
        if(fullLoad) eraseOldDBS();
    }


    protected void prepareEmptyDb(){
    }

    /**
     * Overwrites dst with src in 1 KB chunks; both streams close even if a read or write throws.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Deletes every file in storagePath except those whose path contains dbPath, ".zip" or
     * "original.db". For example, with dbPath ".../a.db" both "a.db" and "a.db-journal" are kept.
     * Nothing is deleted once doNotErase is set.
     */
    private void eraseOldDBS(){
        File pathFile = new File(storagePath);

        File[] contents = pathFile.listFiles();
        if(doNotErase)return;
        if (contents != null) {

            Timber.tag("Files").d("Size: %s",contents.length);
            for (File f : contents) {
                Timber.tag("Files").d("FileName:%s",f.getName());
                String ipotealDbPath = storagePath+"/"+f.getName();
                if(ipotealDbPath.contains(dbPath)||ipotealDbPath.contains(".zip")||ipotealDbPath.contains("original.db"))continue;
                Timber.tag(TAG).d("Deleteing %s",ipotealDbPath);
                boolean success = (new File(ipotealDbPath)).delete();
                if(!success) Timber.tag(TAG).d("Rimozione fallita %s",ipotealDbPath);
            }
        }
    }


    public void clearInstance(){
        NetworkManager.clearInstance();
    }

    private boolean doNotErase;

    /**
     * Deletes every file whose name contains ".db", journals and original.db included, unless
     * doNotErase is set.
     */
    public void eraseAllDBS(){
        File pathFile = new File(storagePath);

        File[] contents = pathFile.listFiles();
        if(doNotErase)return;
        if (contents != null) {

            Timber.tag("Files").d("Size: %s",contents.length);
            for (File f : contents) {
                Timber.tag("Files").d("FileName:%s",f.getName());
                String ipotealDbPath = storagePath+"/"+f.getName();
                if(ipotealDbPath.contains(".db")){
                    Timber.tag(TAG).d("Deleteing %s",ipotealDbPath);
                    boolean success = (new File(ipotealDbPath)).delete();
                    if(!success) Timber.tag(TAG).d("Rimozione fallita %s",ipotealDbPath);
                }

            }
        }
    }


    /**
     * These keys are what the offline loaders read back. commit writes synchronously; LATEST_SYNC
     * holds epoch seconds as an int and is written only on a full load.
     */
    private void saveMDBSettings(boolean fullLoad){
        SharedPreferences.Editor editor = sharedPref.edit();

        Gson gson = new Gson();
        String listClasses = gson.toJson(classesTables);
        String listLookUp = gson.toJson(lookUpTables);
        editor.putString("DB_PATH",dbPath);
        if(fullLoad)editor.putInt("LATEST_SYNC",(int) (System.currentTimeMillis()/1000l));
        editor.putString("CLASSES_INFO",listClasses);
        editor.putString("LOOKUP_INFO",listLookUp);
        editor.putString("USER_INFO",userInfoString);
        editor.commit();
    }

    public String getUserInfoFromSharedPref() {
        final String userInfo = sharedPref.getString("USER_INFO", null);
        return userInfo;
    }

    /**
     * One request whose body is the JSON of initialClasses. The reply is saved as DB.zip in the
     * files folder, and storagePath is pointed there so that postProcessInit can find it.
     */
    private Observable<String> getSqlLiteZip(String info){
        List<Observable<ResponseBody>> id2Zip = new ArrayList<>();
        Gson gson = new Gson();
        String listJson = gson.toJson(initialClasses);
        id2Zip.add(instance.getLocalDB(listJson));

        return Observable.zip(id2Zip, objects -> {
            File zipDestination = new File(this.ctx.getFilesDir(), "DB.zip");
            BufferedSink bufferedSink = Okio.buffer(Okio.sink(zipDestination));
            bufferedSink.writeAll(((ResponseBody)objects[0]).source());
            bufferedSink.close();
            storagePath = zipDestination.getParent();
            Timber.tag(TAG).d("SQLITE DOWNLOADED %s",zipDestination.getAbsolutePath());
            Timber.tag(TAG).d("SQLITE STORAGE %s",storagePath);
            return "DONE";
        });
    }

    private Observable<retrofit2.Response<ResponseBody>> getSqlLitePatch(String dbName){
        return instance.getLocalDBPatch(dbName);
    }

    /**
     * Pending total as used by checkSyncStatus: sync objects plus eventi, or 0 before a database
     * is loaded.
     */
    public int getObjectToSync(){
        if(mdbHelper==null)return 0;
        int localSync = 0;
        localSync += mdbHelper.getObjectToSync();
        localSync += mdbHelper.getEventi().size();
        return localSync;
    }

    public int getEventiToSync(){
        if(mdbHelper==null)return 0;
        int localSync = 0;
        localSync += mdbHelper.getEventi().size();
        return localSync;
    }

    public int getAttachToSync(){
        if(mdbHelper==null)return 0;
        int localSync = 0;
        localSync += mdbHelper.getAttachToSync();
        return localSync;
    }


    public int getSegnToSync(){
        if(mdbHelper==null)return 0;
        int localSync = 0;
        localSync += mdbHelper.getSegnToSync();
        return localSync;
    }

    /**
     * Returns an HTML report heading, followed by the helper's details once a database is loaded.
     */
    public String getSyncDescription(){
        if(mdbHelper!=null){
            return String.format("<h1><b>RESOCONTO SINCRONIZZAZIONE</b></h1>%s",mdbHelper.getSyncDetail());
        }
        return "<h1><b>RESOCONTO SINCRONIZZAZIONE</b></h1>";
    }

    /**
     * Sends one filter request per class and writes each reply back by position. Filters are kept
     * only when the license enables the "Filtri" module; otherwise every class gets an empty list.
     */
    private Observable<String> extractClassesFilters(String prevValue) {
        List requests = new ArrayList();

        for (DBClass dbc : classesTables) {

            requests.add(instance.GetClassFilters(dbc.getCode()));
        }
        // Observable.zip over an empty list completes without emitting; the placeholder keeps the
        // chain going when there are no classes.
        if(requests.size()==0){
            requests.add(Observable.just("EMPTY"));
        }

        return Observable.zip(requests, objects -> {
            Timber.tag(TAG).d("ALL CLASS FILTERS PROCESSED");
            for(int counter=0;counter<objects.length;counter++) {
                Object o = objects[counter];
                if (o instanceof String) continue;
                ResponseBody jso = (ResponseBody) o;
                JSONArray docInfo = new JSONArray(jso.string());
                List<DBClassFilters> docList = jsonUtils.getDBClassFiltersFromJSONArray(docInfo);
                if(licenseInfo.IsModuleEnable("Filtri",false)) {
                    classesTables.get(counter).setObjectFilters(docList);
                }else{
                    classesTables.get(counter).setObjectFilters(new ArrayList<>());
                }
                Timber.tag(TAG).d("OK");
            }
            return "DONE";
        });

    }

    /**
     * A single request whose list is stored here and assigned to every loaded class.
     */
    protected Observable<String> extractDocumentTypes(String prevValue) {
        List requests = new ArrayList();

        requests.add(instance.getDocumentTypes());

        return Observable.zip(requests, objects -> {
            Timber.tag(TAG).d("ALL DOCUMENT TYPES FILTERS PROCESSED");
            for(Object o : objects) {
                ResponseBody jso = (ResponseBody) o;
                JSONArray docInfo = new JSONArray(jso.string());
                List<DBDocumentTypes> docList = jsonUtils.getDBDocumentTypesFromJSONArray(docInfo);
                Timber.tag(TAG).d("OK");
                this.documentTypes = docList;
                for(int counter=0;counter<this.classesTables.size();counter++) {
                    classesTables.get(counter).setDocumentsTypes(docList);
                }
            }
            return "DONE";
        });

    }

    protected Observable<String> extractDocumentCategories(String prevValue) {
        List requests = new ArrayList();

        requests.add(instance.getDocumentCategories());

        return Observable.zip(requests, objects -> {
            Timber.tag(TAG).d("ALL DOCUMENT CATEGORIES PROCESSED");
            for(Object o : objects) {
                ResponseBody jso = (ResponseBody) o;
                JSONArray docInfo = new JSONArray(jso.string());
                List<DBDocumentCategories> docList = jsonUtils.getDBDocumentCategoriesFromJSONArray(docInfo);
                Timber.tag(TAG).d("OK");
                this.documentsCategories = docList;
                for(int counter=0;counter<this.classesTables.size();counter++) {
                    classesTables.get(counter).setDocumentsCategories(docList);
                }
            }
            return "DONE";
        });

    }


    /**
     * Sends one request per column with a non-empty default-value query and stores each reply
     * under that query text. Two columns with the same query share one key, so the later reply
     * wins. lookUpTables is replaced with one entry per such column.
     */
    protected Observable<String> extractLookupInfo(String prevValue) {
        helperLookUpTables = new HashMap<>();
        lookUpTables = new ArrayList<>();
        List requests = new ArrayList();
        List<DBTables> allLookupTables = new ArrayList<>();
        List<String> className = new ArrayList<>();

        for (DBClass dbc : classesTables) {
            for(DBClassColumns dbcc : dbc.getObjectCols()){
                if(dbcc.getDefaultValueQuery()!=null&&dbcc.getDefaultValueQuery().length()>0){
                    requests.add(instance.getClassLookups(dbc.getNomeTabella(),dbcc.getName()));
                    className.add(dbcc.getDefaultValueQuery());
                    helperLookUpTables.put(dbcc.getDefaultValueQuery(),new ArrayList<>());
                    allLookupTables.add(new DBTables(dbcc.getName()));
                }
            }
        }
        lookUpTables.addAll(allLookupTables);
        if(requests.size()==0){
            requests.add(Observable.just("EMPTY"));
        }
        return Observable.zip(requests, objects -> {
            Timber.tag(TAG).d("ALL CLASS LOOKUPS PROCESSED");
            for(int counter=0;counter<objects.length;counter++) {
                Object o = objects[counter];
                if (!(o instanceof String)) {
                    ResponseBody jso = (ResponseBody) o;
                    JSONObject jsoNew = new JSONObject(jso.string());
                    String csvString = jsoNew.getString("Data");
                    List<MDBHelper.LookUpTable> lookUpElements = jsonUtils.getMDBLookupTableFromCSV(csvString);
                    String classNameElement = className.get(counter);
                    helperLookUpTables.put(classNameElement,lookUpElements);
                }
            }

            return "DONE";
        });

    }


    /**
     * A reply may arrive either wrapped in a retrofit Response or as a bare body; either way its
     * "Documents" array becomes the documents of the class at the same position.
     */
    private Observable<String> extractClassesDocuments(String prevValue) {
        List requests = new ArrayList();

        for (DBClass dbc : classesTables) {
            requests.add(instance.GetClassDocuments(dbc.getCode()));
        }
        // Observable.zip over an empty list completes without emitting; the placeholder keeps the
        // chain going when there are no classes.
        if(requests.size()==0){
            requests.add(Observable.just("EMPTY"));
        }

        return Observable.zip(requests, objects -> {
            Timber.tag(TAG).d("ALL CLASS DOCUMENTS PROCESSED");
            for(int counter=0;counter<objects.length;counter++) {
                Object o = objects[counter];
                if (o instanceof String) continue;
                JSONObject jso;
                if ((o instanceof retrofit2.Response)) {
                    Object retO = ((retrofit2.Response) o).body();
                    jso = new JSONObject(((ResponseBody) retO).string());
                } else {
                    ResponseBody jsoBody = (ResponseBody) o;
                    jso = new JSONObject(jsoBody.string());
                }

                JSONArray docInfo = jso.getJSONArray("Documents");
                List<DBClassDocuments> docList = jsonUtils.getDBClassDocumentsFromJSONArray(docInfo);
                classesTables.get(counter).setObjectDocuments(docList);
                Timber.tag(TAG).d("OK");
            }
            return "DONE";
        });

    }

    private boolean isAFakeClass(DBClass dbc){
        return  dbc.getNomeTabella().contains("sg_segnalazioni");
    }

    /**
     * Each reply is expected wrapped in a retrofit Response; a null body leaves that class's
     * columns unchanged.
     */
    protected Observable<String> extractClassesColumns(String prevValue) {
        List requests = new ArrayList();

        for (DBClass dbc : classesTables) {
            requests.add(instance.GetClassColumns(dbc.getCode()));
        }

        if(requests.size()==0){
            requests.add(Observable.just("EMPTY"));
        }
        return Observable.zip(requests, objects -> {
            Timber.tag(TAG).d("ALL CLASS COLUMNS PROCESSED");
            for(int counter=0;counter<objects.length;counter++) {
                Object o = objects[counter];
                if (!(o instanceof String)) {
                    Object mDefaultObj = ((retrofit2.Response) o).body();
                    if (mDefaultObj != null) {
                        JSONArray jsaBody;
                        if (mDefaultObj instanceof ResponseBody) {
                            jsaBody = new JSONArray(((ResponseBody) mDefaultObj).string());
                        } else {
                            jsaBody = new JSONArray(mDefaultObj.toString());
                        }


                        List<DBClassColumns> colList = jsonUtils.getDBClassColumnsFromJSONArray(jsaBody);
                        classesTables.get(counter).setObjectCols(colList);
                        Timber.tag(TAG).d("OK");
                    }
                }
            }
            return "DONE";
        });

    }

    public boolean isHelperActive(){
        return this.mdbHelper != null;
    }

    /**
     * Requests each starting table's class definition and appends the parsed classes and their
     * lookup tables to the current lists. Empty bodies and parse errors are skipped after a log
     * line, so classesTables can end up shorter than initialClasses.
     */
    protected Observable<String> extractInitClasses(List<DBStartingClass> initialClasses,boolean fullLoad){

        List requests = new ArrayList();
        for(DBStartingClass className:initialClasses){
            requests.add(instance.GetTableClass(className.TableName));
        }

        if(requests.size()==0){
            requests.add(Observable.just("EMPTY"));
        }
        return Observable.zip(requests, objects -> {
            Timber.tag(TAG).d("ALL_DATA_PROCESSED");
            Log.println(Log.DEBUG,TAG,Thread.currentThread().getName());
            for(Object o : objects) {
                if(!(o instanceof String)) {
                    try {
                        ResponseBody response = (ResponseBody) o;
                        if (response != null) {
                            String json = response.string();
                            if (json.length() != 0) {
                                JSONObject jso = new JSONObject(json);
                                DBClass tmp = jsonUtils.getDBCLassFromJSONObject(jso, fullLoad, geoRefSystem);
                                classesTables.add(tmp);
                                List<DBTables> tmpLookUp = jsonUtils.getDBTablesArrayFromJSONArray(jso.getJSONArray("LookupTables"));
                                lookUpTables.addAll(tmpLookUp);
                            }
                        }
                    }catch (Exception e){
                        Timber.tag(TAG).d("ERRORE JSON %s",e.getMessage());
                    }
                }
            }

            return "DONE";
        });

    }

    /**
     * Returns -1 when no database is loaded or the table is missing.
     */
    public int getTableRowCount(String tableName){
        if(mdbHelper==null)return -1;
        if(!verificaTabelle(Collections.singletonList(tableName)))return -1;
        return mdbHelper.getTableRowCount(tableName);
    }


    public boolean verificaTabelle(List<String> tableNames){
        return mdbHelper.verificaTabelle(tableNames);
    }

    public boolean verificaCampi(String tableName,String fieldName){
        return mdbHelper.verificaCampi(tableName,fieldName);
    }

    public Cursor getQueryCursor(String query){
        return mdbHelper.getQueryCursor(query);
    }

    public Observable<ResponseBody> getProjectSettings(String idvei, String idmun, String idsistema, String idsistemascard){
        return instance.getProjectSettings(idvei,idmun,idsistema,idsistemascard);
    }

    public Observable<ResponseBody> getWmsLegends(String mappale,String classi,String server,String iduser,String ln,String wd,String ht){
        return instance.getWmsLegends(mappale,classi,server,iduser,ln,wd,ht);
    }

    public Observable<ResponseBody> getQgisProjects(){
        return instance.getQgisProjects();
    }

    public Observable<ResponseBody> getEnabledServiceAndClasses(){
        return instance.getEnabledServiceAndClasses();
    }

    public Observable<ResponseBody> getWmsFeatures(String codicipads,String maintable,String istypes,String owsserver,String mappale,String idutente,String idsistemascard){
        return instance.getWmsFeatures(codicipads,maintable,istypes,owsserver,mappale,idutente,idsistemascard);
    }

    public Observable<ResponseBody> getTokenResidualLife(String token){
        return instance.getTokenResidualLife(token);
    }

    public String getMBDAuthorization() {
        return authToken;
    }

    /**
     * Replaces the document list of every class whose code equals className; the comparison is
     * null-safe.
     */
    public void addDocumentsToClass(String className,List<DBClassDocuments> newDocuments){
        for(int count = 0;count<classesTables.size();count++){
            DBClass target = classesTables.get(count);
            if(Objects.equals(target.getCode(),className)){
                target.setObjectDocuments(newDocuments);
            }
        }
    }

    /**
     * Passed to Customizations.getCorrectJsonObject when segnalazioni rows are sent.
     */
    private Integer exchangedIsMissioneSchedaEseguito = null;

    public void setExchangedIdMissioneSchedaEseguito(Integer value){
        this.exchangedIsMissioneSchedaEseguito = value;
    }

    public Integer getExchangedIdMissioneSchedaEseguito(){
        return this.exchangedIsMissioneSchedaEseguito;
    }


    /**
     * Stays null until getMezziBlackbox parses a reply; postProcessInit writes it into the
     * database only when it is set.
     */
    private List<Helpdesk.Blackbox> blackboxList = null;

    /**
     * Asks for rows of mezzi_blackbox in the leoweb schema where datafine is null. A parse error
     * is logged and leaves the previous list in place, and the chain still emits "DONE".
     */
    protected Observable<String> getMezziBlackbox(String prevValue){
        List requests = new ArrayList();
        Gson gson = new Gson();

        JsonObject obj2change = new JsonObject();
        obj2change.addProperty("schema","leoweb");

        obj2change.addProperty("filter", "datafine IS NULL");
        requests.add(instance.getTableData("mezzi_blackbox",obj2change.toString()));
        return Observable.zip(requests, objects -> {


            if(objects!=null){
                for(Object o : objects) {
                    if(!(o instanceof String)) {
                        try {
                            ResponseBody response = (ResponseBody) o;
                            if (response != null) {
                                String json = response.string();
                                JSONObject jso = new JSONObject(json);
                                JSONArray data = jso.getJSONArray("Data");
                                Type blackBoxType = new TypeToken<ArrayList<Helpdesk.Blackbox>>(){}.getType();

                                blackboxList = gson.fromJson(data.toString(), blackBoxType);

                            }
                        }catch (Exception e){
                            Timber.tag(TAG).d("ERRORE JSON %s",e.getMessage());
                        }
                    }
                }
            }

            return "DONE";
        });

    }


    /**
     * Callbacks through which loads, syncs, logins and downloads report progress and results.
     * Without a listener, several paths fall back to toasts.
     */
    public interface MDBListener{
        void onLoadingDone(String type);
        void onLoadingDoneWithError(Throwable error,Boolean syncDone);
        void onProgressPercentUpdate(double percent);
        void onProgressUpdate(double progress);
        void onProgressUpdate(String info);
        void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> alErroriUpload, String resultString);
        void onLDAPCheck(Boolean ldapCheckPassed, String password);
        void openFile(File file);


    }
}
