/*
 * Connects the app's customization modules to the backend and to local SQLite stores. It chooses
 * which module to build and downloads reference and mission data into taskievo.db. It uploads
 * queued results, helpdesk reports and mission events, builds the segnalazioni class model in
 * segnalazioni.db, and sends check-in and check-out requests. Many remote steps first get a token
 * by posting the user's credentials to askLogin, then chain the real request inside that
 * subscription. All work goes through the shared MDB wrapper held in caller, which supplies the
 * current database, the network instance, the context and the listener that receives loading,
 * progress and error callbacks. Taski downloads run checkBachProcess then loadTaskiInfo, while
 * uploads run syncTaski then sendAllTaski, guarded by syncInProgress and ending in a reload or in
 * Load_Just_Esiti.
 */
package it.ies.mdbdroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Single;

import it.ies.mdbdroid.api.NetworkManager;
import it.ies.mdbdroid.api.utils.jsonUtils;
import it.ies.mdbdroid.components.Utils;
import it.ies.mdbdroid.components.login.LoginUserManager;
import it.ies.mdbdroid.customizations.Classes.AttivitaDetail;
import it.ies.mdbdroid.customizations.Classes.Eventi_Missioni_Detail;
import it.ies.mdbdroid.customizations.Classes.Helpdesk;
import it.ies.mdbdroid.customizations.HelpDeskClass;
import it.ies.mdbdroid.customizations.ICOFunzioni;
import it.ies.mdbdroid.customizations.LeoPlanClass;
import it.ies.mdbdroid.customizations.Segnalazione;
import it.ies.mdbdroid.customizations.TaskiClass;
import it.ies.mdbdroid.customizations.taski.AttivitaInfo;
import it.ies.mdbdroid.customizations.taski.CategorieInfo;
import it.ies.mdbdroid.customizations.taski.Categorie_Attivita;
import it.ies.mdbdroid.customizations.taski.Comuni;
import it.ies.mdbdroid.customizations.taski.DownloadFile;
import it.ies.mdbdroid.customizations.taski.ElencoPartenzaArrivo;
import it.ies.mdbdroid.customizations.taski.Enti;
import it.ies.mdbdroid.customizations.taski.EsitazioniInfo;
import it.ies.mdbdroid.customizations.taski.Eventi_Missione;
import it.ies.mdbdroid.customizations.taski.MezziInfo;
import it.ies.mdbdroid.customizations.taski.MissioneInfo;
import it.ies.mdbdroid.customizations.taski.MissioniSchedeEseguitoInfo;
import it.ies.mdbdroid.customizations.taski.MissioniSchedeRelazioni;
import it.ies.mdbdroid.customizations.taski.ObiettiviInfo;
import it.ies.mdbdroid.customizations.taski.OperatoriCategorie;
import it.ies.mdbdroid.customizations.taski.OperatoriCategorieAssegnate;
import it.ies.mdbdroid.customizations.taski.OperatoriInfo;
import it.ies.mdbdroid.customizations.taski.PackagesInfo;
import it.ies.mdbdroid.customizations.taski.SchedeInfo;
import it.ies.mdbdroid.customizations.taski.Stati;
import it.ies.mdbdroid.customizations.taski.TemplateEsitiInfo;
import it.ies.mdbdroid.customizations.taski.TemplateInfo;
import it.ies.mdbdroid.customizations.taski.TemplatePackageInfo;
import it.ies.mdbdroid.customizations.taski.TipiAree;
import it.ies.mdbdroid.customizations.taski.TipiAttivitaInfo;
import it.ies.mdbdroid.customizations.taski.TipiEsitiInfo;
import it.ies.mdbdroid.customizations.taski.TipiEsitiWf;
import it.ies.mdbdroid.customizations.taski.TipiMateriali;
import it.ies.mdbdroid.customizations.taski.TipiMotivazioniInfo;
import it.ies.mdbdroid.customizations.taski.TipiObiettiviInfo;
import it.ies.mdbdroid.customizations.taski.TipiSchede;
import it.ies.mdbdroid.customizations.taski.TipiSegnalazioniInfo;
import it.ies.mdbdroid.customizations.taski.TipiTurniInfo;
import it.ies.mdbdroid.customizations.taski.categorie_mezzi;
import it.ies.mdbdroid.customizations.taski.missioni_schede_risorse;
import it.ies.mdbdroid.customizations.taski.operatori_enti;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.mdbdroid.managers.dataobjects.DBTables;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;
import it.ies.support.models.CheckBody;
import it.ies.support.models.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.HttpException;

import timber.log.Timber;

/**
 * Holds one MDB wrapper and the module objects it builds on demand. taski, leoplan, HelpDeskClasse
 * and ICOClasse stay null until one of the prepareClassList methods receives the matching code, so
 * a module must be prepared before its field is used.
 */
public class Customizations {

    /**
     * Module codes passed to the prepareClassList methods and to eraseAllCustom. Each method
     * compares its argument with them by value, so an unknown code does nothing. SEGNALAZIONI,
     * HELPDESK and ICO below play the same role but are not final.
     */
    public static final int TASKI = 802;
    public static final int LEODRIVER = 803;
    public static final int LEOPLAN = 804;

    /**
     * The wrapper every method reaches through. It supplies the current SQLite database, the
     * network instance, the Android context, the storage path and the listener that receives
     * loading, progress and error callbacks.
     */
    private final MDB caller;

    /**
     * Set to true by syncTaski once its login succeeds, and cleared when the last upload block
     * finishes or fails. While it is true, a new syncTaski call returns an error instead of
     * starting a second upload over the same sync_status rows.
     */
    public boolean syncInProgress = false;
    /**
     * Resource filter code read only by Filtro_Operatore and Filtro_Mezzo. It must not be null,
     * because both methods call isEmpty on it.
     */
    private String filtroRisorse;

    /**
     * Segnalazione types from the server with closed ones removed. Filled by loadSegnalazioni or
     * restored from SEGNALAZIONI_JSON, and read by the icon and title passes.
     */
    private List<Segnalazione> segnalazioniList;
    /**
     * Starting classes for the types that name a tabella_riferimento. They are persisted as
     * COMPLEX_SEGANALAZIONI_JSON so that a later start can skip the download.
     */
    private List<DBStartingClass> complexSegnalazione;
    /**
     * Types without a tabella_riferimento; createFakeClassFromSimple turns each one into a
     * synthetic sg_segnalazioni_<id> class. Only loadSegnalazioni fills this list; the cached
     * start-up path does not.
     */
    private ArrayList<Segnalazione> simpleSegnalazioni;
    public static int SEGNALAZIONI = 801;
    private static final String TAG = "CUSTOMIZATIONS";
    public TaskiClass taski;
    public static int HELPDESK = 805;
    public HelpDeskClass HelpDeskClasse;

    public LeoPlanClass leoplan;
    public static int ICO = 806;
    public ICOFunzioni ICOClasse;
    /**
     * Service URL read from the license custom data key URL_WS. The upload paths ping it before
     * sending, and an empty value skips the ping. It must not be null, because isEmpty is called
     * on it.
     */
    private final String mdbapiUrl;

    //region ---------------------------------- GENERAL METHODS --------------------------------------------------------//
    public Customizations(MDB wrapper, String Filtro) {
        caller = wrapper;
        // The URL is read once here, so later changes to the license data are not seen by this
        // instance.
        mdbapiUrl = caller.getLicenseInfo().GetCustomData("URL_WS");
        filtroRisorse=Filtro;
    }

    /**
     * Builds the module for one code without loading anything, except SEGNALAZIONI, which starts
     * the full segnalazioni download. Each branch tests a distinct code, so at most one branch
     * runs.
     */
    public void prepareClassList(int customizations) {
        if (customizations == SEGNALAZIONI) {
            loadSegnalazioni();
        }

        if (customizations == TASKI) {
            taski = new TaskiClass(caller);
        }

        if (customizations == LEOPLAN) {
            leoplan = new LeoPlanClass(caller);
        }
        if (customizations == HELPDESK) {
            HelpDeskClasse=new HelpDeskClass(caller);
        }
        if (customizations == ICO) {
            ICOClasse=new ICOFunzioni(caller);
        }
    }

    /**
     * Start-up variant. SEGNALAZIONI reuses cached definitions when they are available, TASKI
     * opens the local store and chooses between reuse and download, and LEOPLAN only builds its
     * module. HELPDESK and ICO are not handled here, so their fields stay as they were.
     */
    public void prepareClassListLoadOrInit(int customizations, CustomInfo infos, boolean canUpdate, boolean retry) {
        if (customizations == SEGNALAZIONI) {
            loadOrInitSegnalazioni();
        }

        if (customizations == TASKI) {
            taski = new TaskiClass(caller);
            loadOrInitTaskiInfo(infos, canUpdate, retry);
        }

        if (customizations == LEOPLAN) {
            leoplan = new LeoPlanClass(caller);
        }

    }

    /**
     * Forces fresh data. SEGNALAZIONI downloads again, and TASKI goes straight to the batch check
     * and full reload without looking at local counts or connectivity.
     */
    public void prepareClassListInit(int customizations, CustomInfo infos) {
        if (customizations == SEGNALAZIONI) {
            loadSegnalazioni();
        }

        if (customizations == TASKI) {
            taski = new TaskiClass(caller);
            checkBachProcess(infos, "");
        }

        if (customizations == LEOPLAN) {
            leoplan = new LeoPlanClass(caller);
        }
    }

    //endregion

    //region ---------------------------------- TASKI --------------------------------------------------------//
    private void Sincronizza_Taski(CustomInfo infos, boolean isConnected){
        // Starts the batch check and reload only when isConnected is true. Otherwise it shows the
        // activate-connection toast, and the listener receives no callback.
        if(isConnected) checkBachProcess(infos, "");
        else IesToast.ShowIesToast(caller.ctx, caller.ctx.getString(R.string.alert_activate_connection), Toast.LENGTH_LONG).show();
    }
    /**
     * Opens taskievo.db and chooses between showing local data and downloading. A download starts
     * when AttivitaInfo is absent, or when no rows wait in sync_status and either AttivitaInfo is
     * empty or retry is set, provided canUpdate is true. Example: 40 attività, 0 pending rows and
     * retry false give onLoadingDone("") with no network call. 40 attività, 2 pending rows and
     * retry true also give no download.
     */
    private void loadOrInitTaskiInfo(CustomInfo infos, boolean canUpdate, boolean retry) {
        try {
            // Loads the taskievo.db store before the schema update and the counts, which all query
            // getCurrentDB.
            caller.finalizeLoad(caller.storagePath + "/taskievo.db", false);

            // Brings an existing store up to the current schema. Tables and columns are added
            // before the counts below read AttivitaInfo.
            addNewColumns();

            List<String> sqlCheck = Collections.singletonList("AttivitaInfo");
            // No AttivitaInfo table means nothing has been downloaded yet, so the only choice is a
            // full sync. Sincronizza_Taski starts it when canUpdate is true.
            if (!Common.isTableExists(sqlCheck, caller.getCurrentDB())) {
                Sincronizza_Taski(infos, canUpdate);
            } else {
                Cursor cursor = caller.getCurrentDB().rawQuery("SELECT Count(*) total FROM AttivitaInfo", null);
                cursor.moveToFirst();
                int counted = cursor.getInt(0);
                cursor.close();

                // sync_status holds the rows queued for upload; syncTaski reads the same table to
                // build its blocks.
                Cursor cursorSync = caller.getCurrentDB().rawQuery("SELECT Count(*)  FROM " + "sync_status", null);
                cursorSync.moveToFirst();
                int counted_sync = cursorSync.getInt(0);
                cursorSync.close();

                // Any queued row blocks the reload even when retry is set. With canUpdate false
                // this always ends in onLoadingDone.
                if (counted_sync == 0 && (counted < 1 || retry) && canUpdate) {
                    checkBachProcess(infos, "");
                } else if (caller.listener != null) caller.listener.onLoadingDone("");

            }
        } catch (Exception ex) {
            // Any failure while opening or counting ends here. With canUpdate true the user sees a
            // generic error and the listener is told that loading is done. Otherwise only the
            // connection toast appears and the listener gets no callback.
            Timber.tag(TAG).d("LOADING TASKI ERROR");
            if (canUpdate) {
                IesToast.ShowIesToast(caller.ctx, caller.ctx.getString(R.string.msg_error), Toast.LENGTH_LONG).show();
                caller.listener.onLoadingDone("");
            } else
                IesToast.ShowIesToast(caller.ctx, caller.ctx.getString(R.string.alert_activate_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs in with the user's credentials and waits for the token in the response. A response
     * without "token" reaches the error handler with an authorization message. Returns "" when the
     * credentials cannot be put into JSON.
     */
    public String Token(User user){
        // owner token
        JSONObject params = new JSONObject();
        final String[] Token = new String[1];
        try {
            params.put("username", user.Name);
            params.put("password", user.Password);
            // blockingSubscribe keeps the calling thread waiting until the login answers or fails,
            // so Token[0] can be read once it returns. The one-element array lets the lambda store
            // a value that the method reads afterwards. On a failed login or a missing token the
            // error handler runs and Token[0] stays null, so the caller receives null rather than
            // "".
            caller.instance.askLogin(params.toString())
                    .blockingSubscribe(tokenBody -> {
                        String tokenString = tokenBody.string();
                        JSONObject tokenJson = new JSONObject(tokenString);
                        if (tokenJson.has("token")) {
                            Token[0] = tokenJson.getString("token");
                        } else {
                            String format = String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", user.Name);
                            throw new Exception(format);
                        }
                    }, (e) -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", e.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                    });
        } catch (JSONException e) {
            return "";
        }

        return Token[0];
    }

    /**
     * Non-blocking counterpart of Token. It returns at once and sets the token on man only when
     * the login answer arrives, so code that runs right after this call cannot count on the token
     * being set yet.
     */
    public void setToken(User user, NetworkManager man){
        // owner token
        JSONObject params = new JSONObject();
        final String[] Token = new String[1];
        try {
            params.put("username", user.Name);
            params.put("password", user.Password);
            caller.instance.askLogin(params.toString())
                    .subscribe(tokenBody -> {
                        String tokenString = tokenBody.string();
                        JSONObject tokenJson = new JSONObject(tokenString);
                        if (tokenJson.has("token")) {
                            Token[0] = tokenJson.getString("token");
                            man.setMBDToken(Token[0]);
                        } else {
                            String format = String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", user.Name);
                            throw new Exception(format);

                        }
                    }, (e) -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", e.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                    });
        } catch (JSONException e) {
            // Only a failure to build the credential JSON lands here. It is logged, and neither
            // the listener nor man is touched.
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", e.getMessage());
        }

    }

    //region ---------------------------------- HELPDESK --------------------------------------------------------//
    public Exception syncHelpDesk(List<Helpdesk.Segnalazioni> ListAttivita, int urlInserimento, File file, String sl, Context con, User user, String email) {

        // Returns the exception that stopped the upload before any request, or null once the login
        // or send has been started; later failures reach the listener asynchronously. Each early
        // stop schedules a listener error and then throws a bare Exception, so the returned
        // exception carries no message.
        try{
            if (caller == null) {
                throw new Exception();
            }
            // An empty list is reported as a system error rather than treated as a successful
            // no-op.
            if (ListAttivita.isEmpty()) {
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(new Exception("Errore di sistema, sincronizzazione non effettuata"), null), 500);
                throw new Exception();
            }

            try {
                if (!mdbapiUrl.isEmpty()) {
                    Common.Ping ping = Common.ping(new URL(mdbapiUrl), caller.ctx);
                    // The upload is refused when the ping's cnt and dns values add up to more than
                    // 1000. Example: cnt 700 and dns 400 give 1100, so the listener gets the
                    // slow-connection message and nothing is sent. An empty mdbapiUrl skips this
                    // check.
                    if (ping.cnt + ping.dns > 1000) {
                        Utils.runDelayed(() -> {
                            String format = String.format("Connessione internet troppo lenta ( CNT %s, DNS %s)", ping.cnt, ping.dns);
                            caller.listener.onLoadingDoneWithError(new Exception(format), null);
                        }, 500);
                        throw new Exception();
                    }
                }
            } catch (MalformedURLException e) {
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(new Exception("URL di test ping in formato errato - verificare con produttore"), null), 500);
                throw new Exception();
            }

            try {
                // With a complete credential pair, the items are sent under a fresh token from
                // askLogin. An answer without a token throws inside the success lambda, and no
                // items are sent.
                if( user!= null && user.Name!=null && user.Password!=null) {
                    //Create JSON
                    JSONObject params = new JSONObject();
                    params.put("username", user.Name);
                    params.put("password", user.Password);
                    caller.instance.askLogin(params.toString())
                            .subscribe(tokenBody -> {
                                String tokenString = tokenBody.string();
                                JSONObject tokenJson = new JSONObject(tokenString);
                                if (tokenJson.has("token")) {
                                    String Token = tokenJson.getString("token");
                                    sendAllHelpDesk(ListAttivita, urlInserimento, file, sl, con, Token, "");
                                } else {
                                    String format = String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", user.Name);
                                    throw new Exception(format);
                                }
                            }, (e) -> {
                                Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", e.getMessage());
                                if (caller.listener != null)
                                    Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                            });
                } else {
                    // Without a full credential pair no login is attempted. A null token marks the
                    // items as new, and the e-mail address is passed in place of a token.
                    sendAllHelpDesk(ListAttivita, urlInserimento, file, sl, con, null, email);
                }
            } catch (Exception e) {
                // Catches JSON errors raised while building the login request and reports them to
                // the listener.
                Timber.tag(TAG).d("ERROR GETTING ATTIVITA ATTACH");
                if (caller.listener != null)
                    Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    /**
     * Turns each report into an upload JSON and one insert call chosen by its tipologia. It fires
     * all calls together and collects the items that the server answered with Code -1. It returns
     * an exception only for failures before the calls are subscribed, and null otherwise.
     */
    private Exception sendAllHelpDesk(List<Helpdesk.Segnalazioni> ListAttivita, int id_segnalazione, File file, String sl, Context con, String user_token, String Email){
        List<Observable<?>> calls = new ArrayList<>();

        try {
            if (caller == null) {
                throw new Exception();
            }

            List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> results2 = new ArrayList<>();
            List<Helpdesk.Segnalazioni> sentItems = new ArrayList<>();
            for (Helpdesk.Segnalazioni n : ListAttivita) {

                Helpdesk.Segnalazione_Upload_JSON sg= new Helpdesk.Segnalazione_Upload_JSON();
                sg.id_tipologia=n.getIdTipologia();
                // id_stato, id_fonte and id_modalita_segnalazione are fixed values for every item.
                // The remaining fields are copied from the report only when present.
                sg.id_stato=1;
                sg.id_fonte=5;
                sg.data_creazione=n.getDataInserimento();
                sg.id_modalita_segnalazione=106;

                // The position is converted with the sl reference passed in; without a position
                // the geometry field stays unset.
                if (n.getPosizione(sl) != null)
                    //geometry
                    sg.geometry= MDBGeoHelper.getDBCoordinates(n.getPosizione(sl), sl);


                sg.cod_comune=n.getCodeComune();
                sg.codevia=n.getCodeVia();
                sg.civico_intervento=n.getCivico_intervento();
                // Every item in one upload shares the scheda eseguito id that the wrapper holds at
                // call time.
                sg.id_missione_scheda_eseguito=caller.getExchangedIdMissioneSchedaEseguito();

                // synchro ids
                if(n.getIdContratto() != null && !n.getIdContratto().isEmpty() )
                {  //controllo se l'ID contratto e' avvalorato, l'ID contratto mi definisce l'ID cliente
                    sg.id_contratto=n.getIdContratto();
                }else if (n.getIdCliente() != null && !n.getIdCliente().isEmpty() )
                {  //controllo se l'ID cliente e' avvalorato, l'ID cliente mi definisce l'ID contratto
                    sg.id_cliente=n.getIdCliente();
                }
                // Only a positive condominio id is sent; null, zero and negative ids are left out,
                // as empty strings are for the fields below.
                if(n.getIdCondominio() != null && n.getIdCondominio()>0 )
                {
                    sg.id_condominio=n.getIdCondominio();
                }
                if(n.getID_Dispositivo() != null && !n.getID_Dispositivo().isEmpty() )
                {
                    sg.codice_dispositivo=n.getID_Dispositivo();
                }
                if(n.getNote() != null && !n.getNote().isEmpty() )
                {
                    sg.note=n.getNote();
                }

                // se è una segnalazione di monitoraggio passo gli ID per la gestione delle NC e Abbandoni
                if(n.getIdCategoria() != null&& n.getIdTipologia()==con.getResources().getInteger(R.integer.ID_NONCONFORME)){
                    // Non-conformity branch, reached only when a category is set. With a service
                    // id, the details travel as a one-element dataNonConformi list. Without one,
                    // the same details are serialised by Gson into the dataNonConformiManuale
                    // string. A report with a null category, or with a tipologia outside the four,
                    // gets no dati_tipologia.
                    sg.dati_tipologia=new Helpdesk.Classe_Tipologia();
                    sg.dati_tipologia.id_non_conformita_categoria=n.getIdCategoria();
                    if(n.getID_Servizio() != null){
                        sg.dati_tipologia.dataNonConformi=new ArrayList<>();
                        Helpdesk.Classe_Dati_Servizio data=new Helpdesk.Classe_Dati_Servizio();
                        data.id_servizio=n.getID_Servizio();
                        if(n.getCodice_Letto()!=null){data.cod_contenitore=n.getCodice_Letto();}
                        if(n.getTipoServizio()!=null && !n.getTipoServizio().isEmpty()){data.id_tiposervizio=n.getTipoServizio();}
                        sg.dati_tipologia.dataNonConformi.add(data);
                    }else{
                        //Creo stringa manuale
                        Helpdesk.Classe_Dati_Servizio data=new Helpdesk.Classe_Dati_Servizio();
                        if(n.getCodice_Letto()!=null){data.cod_contenitore=n.getCodice_Letto();}
                        if(n.getTipoServizio()!=null && !n.getTipoServizio().isEmpty()){data.id_tiposervizio=n.getTipoServizio();}
                        Gson gson =new Gson();
                        sg.dati_tipologia.dataNonConformiManuale=gson.toJson(data);
                    }
                }
                else if(n.getIdCategoria() != null && n.getIdTipologia()==con.getResources().getInteger(R.integer.ID_ABBANDONO)){
                    // The abandonment branch always sends a one-element dataAbbandono list, and
                    // fills id_servizio only when it is known.
                    sg.dati_tipologia=new Helpdesk.Classe_Tipologia();
                    sg.dati_tipologia.id_abbandono_categoria=n.getIdCategoria();
                    sg.dati_tipologia.dataAbbandono=new ArrayList<>();
                    Helpdesk.Classe_Dati_Servizio data=new Helpdesk.Classe_Dati_Servizio();
                    if(n.getID_Servizio()!=null)data.id_servizio=n.getID_Servizio();
                    if(n.getCodice_Letto()!=null){data.cod_contenitore=n.getCodice_Letto();}
                    if(n.getTipoServizio()!=null && !n.getTipoServizio().isEmpty()){data.id_tiposervizio=n.getTipoServizio();}
                    sg.dati_tipologia.dataAbbandono.add(data);
                }
                else if(n.getIdCategoria() != null && n.getIdTipologia()==con.getResources().getInteger(R.integer.ID_ANOMALIA)){
                    sg.dati_tipologia=new Helpdesk.Classe_Tipologia();
                    // Anomalies carry only the category id.
                    sg.dati_tipologia.id_disservizio_categoria=n.getIdCategoria();
                }
                else if(n.getIdCategoria() != null && n.getIdTipologia()==con.getResources().getInteger(R.integer.ID_MANUTENZIONE)){
                    sg.dati_tipologia=new Helpdesk.Classe_Tipologia();
                    // Maintenance puts its service, code and service-type fields directly on
                    // dati_tipologia instead of in a nested list.
                    sg.dati_tipologia.id_magazzino_anagrafica_manutenzione=n.getIdCategoria();
                    if(n.getID_Servizio()!=null)sg.dati_tipologia.id_servizio=n.getID_Servizio();
                    if(n.getCodice_Letto()!=null)sg.dati_tipologia.cod_contenitore=n.getCodice_Letto();
                    if(n.getTipoServizio()!=null && !n.getTipoServizio().isEmpty()){sg.dati_tipologia.id_tiposervizio=n.getTipoServizio();}
                }

                // Attachment names are resolved against the directory passed as file; whether
                // those files exist is not checked here.
                List<File> files = new ArrayList<>();
                for (String name_file : n.getFileAllegati()) {
                    files.add(new File(file, name_file));
                }

                String risultato = new Gson().toJson(sg);
                // isNew is true for a null or empty token. The endpoint then receives Email in the
                // token's place, together with the flag.
                boolean isNew = user_token == null || user_token.isEmpty();

                // The same four tipologie pick the endpoint. A report with any other tipologia
                // adds no call and is not sent.
                if(n.getIdTipologia()==con.getResources().getInteger(R.integer.ID_ABBANDONO)){
                    calls.add(caller.instance.HelpDeskInsertEsito(risultato, files, id_segnalazione, isNew ? Email : user_token, isNew));
                }else if(n.getIdTipologia()==con.getResources().getInteger(R.integer.ID_NONCONFORME))
                    calls.add(caller.instance.HelpDeskInsertEsito_NC(risultato, files, id_segnalazione, isNew ? Email : user_token, isNew));
                else if(n.getIdTipologia()==con.getResources().getInteger(R.integer.ID_ANOMALIA))
                    calls.add(caller.instance.HelpDeskInsertEsito_Anomalia(risultato, files, id_segnalazione, isNew ? Email : user_token, isNew));
                else if(n.getIdTipologia()==con.getResources().getInteger(R.integer.ID_MANUTENZIONE))
                    calls.add(caller.instance.HelpDeskInsertEsito_Manutenzione(risultato, files, id_segnalazione, isNew ? Email : user_token, isNew));
                // sentItems grows only when this item added a call, which keeps it index-aligned
                // with calls. Example: tipologie ABBANDONO, other and ANOMALIA give two calls and
                // sentItems [first, third], so the response at index 1 is credited to the third
                // report.
                if (calls.size() > sentItems.size()) sentItems.add(n);
            }

            // zip keeps the order of calls, so objects[index] is the answer for
            // sentItems.get(index), the item that built that call. An empty calls list is
            // reported to the listener as an error.
            if (calls.isEmpty()) {
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(new Exception("Errore di sistema, sincronizzazione non effettuata"), null), 500);
                return null;
            }
            Observable.zip(calls, (Object[] objects) -> {
                        ArrayList<String> elementsInserted = new ArrayList<>();
                        int index = -1;
                        for(Object response : objects) {
                            index++;
                            if(response!=null) {
                                String results = ((ResponseBody) response).string();

                                // An empty body stops reading the remaining responses, so errors
                                // in later responses are not collected.
                                if (results.isEmpty()) {
                                    break;
                                }

                                JSONObject result = new JSONObject(results);
                                String descerrore="";
                                // Only an explicit Code of -1 counts as a rejected report; a
                                // response without Code, or with any other code, is taken as
                                // accepted. Message, when present, becomes the error text for that
                                // report's id.
                                if (result.has("Code") && result.getInt("Code") == -1) {
                                    it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload aus = new it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload();
                                    aus.id = sentItems.get(index).getID();
                                    if (result.has("Message")) {
                                        descerrore = result.getString("Message");
                                        aus.desc_errore = descerrore;
                                    }
                                    results2.add(aus);
                                }
                            }
                        }

                        Timber.tag(TAG).d("HELPDESK.INSERTED");
                        return elementsInserted;
                    })
                    .subscribe(results -> {
                        // results2 is filled inside the zipper, which runs before this consumer.
                        // Its size here therefore decides between the plain success callback and
                        // the per-item error callback, and both use the HELPDESK_OK tag.
                        if (results2.isEmpty()) {
                            ((Activity) caller.ctx).runOnUiThread(() -> caller.listener.onLoadingDone("HELPDESK_OK"));

                        } else {
                            ((Activity) caller.ctx).runOnUiThread(() -> caller.listener.onSentWithMDBEndUserException(results2,"HELPDESK_OK"));
                        }
                    }, e -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", e.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                    });
        } catch (Exception e) {
            return e;

        }
        return null;
    }

    //endregion



    // region LEOPLAN
    public Exception SyncEventi(List<Eventi_Missioni_Detail> eventi_missioni){
        try{
            // Sends all events as one JSON array and waits on the calling thread for the first
            // response. The body must parse as a JSON array; anything else throws and is returned.
            // A null body is only logged, and the method returns null as it does on success.
            String body=new Gson().toJson(eventi_missioni);
            Single<ResponseBody> n = caller.instance.postMissioniSchedeEseguiteEventi(body).firstOrError();
            // try-with-resources closes the response body after it has been read.
            try (ResponseBody blockingGet = n.blockingGet()) {
                if (blockingGet != null) {
                    new JSONArray(blockingGet.string());
                }else{Timber.tag(TAG).d("ERROR IN SyncEventi, no body ");}
            } catch(Exception e){
                Timber.tag(TAG).d("ERROR IN SyncEventi ", e);
                return e;
            }
        }
        catch (Exception e) {
            return e;
        }
        return null;
    }


    //endregion

    //endregion

    //region ---------------------------------- OLD UPLOAD TASKI --------------------------------------------------------//

    public Exception syncTaski(CustomInfo infos, int UrlInserimento, int classFunction, int org, int dest) {
        // Uploads everything queued in sync_status in blocks and returns at once. The returned
        // exception covers only problems before the login: a sync already running, no user, or
        // database and JSON errors. Later results arrive through the listener.
        if(syncInProgress) {
            return new Exception("Sincronizzazione in corso");
        }

        try {

            List<List<AttivitaDetail>> ListAttivitaBlock = new ArrayList<>();
            List<Boolean> NotlastSend = new ArrayList<>();

            List<AttivitaDetail> ListAttivita = new ArrayList<>();
            User user = LoginUserManager.getCurrentUser();

            // No logged-in user means no credentials for askLogin, so nothing is read or sent.
            if (user == null) return new Exception("Nessun operatore abilitato all'invio delle informazioni");

            // classFunction 0 sends up to 1000 rows per block; any other value sends 10 rows per
            // block.
            int limit;
            //limit
            if (classFunction == 0) limit = 1000;
            else limit = 10;

            //Create JSON
            Cursor cursor = caller.getCurrentDB().rawQuery("SELECT element_id, description, custom_body FROM " + "sync_status", null);
            // A full block is closed before the next row is added, so every block holds exactly
            // limit rows except the last. Example: 25 rows with limit 10 give blocks of 10, 10 and
            // 5, with NotlastSend true, true and then false (the false is added below). 20 rows
            // give 10 and 10, never an empty trailing block.
            if (cursor.moveToFirst()) {
                do {
                    if (ListAttivita.size() >= limit) {
                        ListAttivitaBlock.add(ListAttivita);
                        NotlastSend.add(true);
                        ListAttivita = new ArrayList<>();
                    }

                    AttivitaDetail c = new AttivitaDetail();
                    c.setID(cursor.getInt(0));
                    c.setDescription(cursor.getString(1));
                    c.setBody(cursor.getString(2));
                    ListAttivita.add(c);
                } while (cursor.moveToNext());
            }
            cursor.close();

            // With nothing queued, the method goes straight to the batch check and reload, the
            // same path a finished upload takes.
            if (ListAttivitaBlock.isEmpty() && ListAttivita.isEmpty()) { //no records to send
                checkBachProcess(infos, "");
                return null;
            }

            // to query again when all have been sent
            NotlastSend.add(false);
            // The last block is always added here and is the only one flagged false. So when org
            // is 0, only its responses can start the reload in sendAllTaski.
            ListAttivitaBlock.add(ListAttivita);

            //Create JSON
            JSONObject params = new JSONObject();
            params.put("username", user.Name);
            params.put("password", user.Password);
            // All blocks share the token from this single login.
            caller.instance.askLogin(params.toString())
                    .subscribe(tokenBody -> {
                        final String token;
                        String tokenString = tokenBody.string();
                        JSONObject tokenJson = new JSONObject(tokenString);
                        if (tokenJson.has("token")) {
                            token = tokenJson.getString("token");
                        } else {
                            String format = String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", user.Name);
                            throw new Exception(format);
                        }

                        // The flag is raised only after a token is obtained, so a failed login
                        // leaves it false.
                        syncInProgress = true;
                        try {
                            for (int i = 0; i < ListAttivitaBlock.size(); i++) {

                                // infos is shared by all blocks. sendAllTaski copies getOnlyPush
                                // into a local before subscribing, so each block keeps the value
                                // set for it even though the next iteration overwrites infos.
                                infos.setOnlyPush(NotlastSend.get(i));

                                // lastSend tells sendAllTaski that this block's completion should
                                // clear syncInProgress and delete the file_ attachments.
                                boolean lastSend = i == ListAttivitaBlock.size() - 1; //if i send all sync by now, else not
                                boolean res = sendAllTaski(token, ListAttivitaBlock.get(i), infos, UrlInserimento, org, dest, lastSend);
                                // sendAllTaski returns false only for checks made before its
                                // requests start: no caller, an empty block, or a slow or
                                // malformed ping. A block that fails later does not stop this
                                // loop.
                                if (!res)
                                    throw new Exception("Operazione non possibile - Riprova fra qualche minuto");
                            }
                        } catch (Exception ex) {
                            // Any failure clears the flag and replaces the cause with a generic
                            // retry-later message.
                            syncInProgress = false;
                            throw new Exception("Operazione non possibile - Riprova fra qualche minuto");
                        }

                    }, (e) -> {
                        // Login failures also clear the flag, so a new syncTaski call can start.
                        syncInProgress = false;
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", e.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                    });

        } catch (Exception e) {
            return e;
        }
        return null;
    }

    /**
     * Sends one block and wires its cleanup. Plain rows become one taskInsertEsito call each, with
     * their file_ attachments. Rows described as tronchi are merged, without duplicates, into one
     * batch call placed after them. Returns false only when it cannot start, and true once the
     * calls are subscribed, whatever they later return.
     */
    private boolean sendAllTaski(String token, List<AttivitaDetail> ListAttivita, CustomInfo infos, int UrlInserimento, int org, int dest, boolean lastsend) {
        List<Observable<ResponseBody>> calls = new ArrayList<>();

        if (caller == null) {
            // Each early exit clears syncInProgress only for the last block, because earlier
            // blocks are followed by more calls from the same syncTaski loop.
            if (lastsend) syncInProgress = false;
            return false;
        }

        if (ListAttivita.isEmpty()) {
            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(new Exception("Errore di sistema, sincronizzazione non effettuata"), null), 500);
            if (lastsend) syncInProgress = false;
            return false;
        }

        try {
            // Same ping rule as the helpdesk upload: cnt plus dns above 1000 aborts this block.
            if (!mdbapiUrl.isEmpty()) {
                Common.Ping ping = Common.ping(new URL(mdbapiUrl), caller.ctx);
                if (ping.cnt + ping.dns > 1000) {
                    Utils.runDelayed(() -> {
                        String format = String.format("Connessione internet troppo lenta ( CNT %s, DNS %s)", ping.cnt, ping.dns);
                        caller.listener.onLoadingDoneWithError(new Exception(format), null);
                    }, 500);

                    if (lastsend) syncInProgress = false;
                    return false;

                }
            }
        } catch (MalformedURLException e) {
            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(new Exception("URL di test ping in formato errato - verificare con produttore"), null), 500);

            if (lastsend) syncInProgress = false;

            return false;
        }

        try {
            // The token is set on the shared network instance before any call below is built.
            caller.instance.setMBDToken(token);
            JsonArray grouped = new JsonArray();
            Gson gson = new Gson();

            for (AttivitaDetail elem : ListAttivita) {
                String body = elem.getBody();
                JsonObject JsonObj = gson.fromJson(body, JsonObject.class);
                // Every row body must contain CampiRegistrazione. Its keys containing file_ name
                // attachment files in the external files directory, and only files that exist are
                // attached.
                JsonObject jsonCamp = gson.fromJson(JsonObj.get("CampiRegistrazione"), JsonObject.class);
                Set<String> keys = jsonCamp.keySet();
                List<File> files = new ArrayList<>();
                for (String key : keys) {
                    if (key.contains("file_")) {
                        File Afile = new File(caller.ctx.getExternalFilesDir(null), key);
                        if (Afile.exists()) {
                            files.add(Afile);
                        }
                    }
                }

                // A tronchi row is compared as a whole JSON object against those already grouped.
                // Two rows with identical bodies are sent once, and rows that differ in any field
                // are both kept.
                if (elem.getDescription() != null && elem.getDescription().equals("tronchi")) {
                    JsonObject nextElem = gson.fromJson(elem.getBody(), JsonObject.class);
                    //ensure only one tronco
                    boolean found = false;
                    for (int i = 0; i < grouped.size(); i++) {
                        if(grouped.get(i).getAsJsonObject().equals(nextElem)){
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        grouped.add(nextElem);
                    }
                } else {
                    calls.add(caller.instance.taskInsertEsito(token, elem.getBody(), files, UrlInserimento));
                }


            }

            // The grouped batch call goes last, so its response is the final one emitted.
            if (!grouped.isEmpty()) {
                //send tronchi
                Timber.tag(TAG).d("UPLOAD%s", grouped.toString());
                calls.add(caller.instance.taskiInsertEsitiMultipliBatch(grouped.toString()));
            }


            // Counts the responses received so far; reaching calls.size() marks the block's last
            // response.
            final AtomicInteger global_obj = new AtomicInteger();
            // Read once here, so later changes to infos by the syncTaski loop do not affect this
            // block's responses.
            final boolean onlyPush = infos.getOnlyPush();
            // concatMap sends the calls one after another and emits responses in list order.
            Observable
                    .fromIterable(calls)
                    .concatMap(retBody -> retBody)
                    .subscribe(responseBody -> {
                        global_obj.getAndIncrement();
                        StringBuilder beResponse = new StringBuilder();
                        beResponse.append(String.format("%s", responseBody.string()));

                        // Outside push-only mode with org 0, every response starts a batch check
                        // and full reload. The response text is passed on as the params that
                        // onLoadingDone later receives, and the local cleanup below is skipped.
                        if (!onlyPush && org == 0) {
                            //query again
                            checkBachProcess(infos, beResponse.toString());
                        } else {

                            // The file_ attachments are deleted only after the last response of
                            // the last block, so files needed by earlier blocks are still on disk
                            // while those blocks send.
                            if (lastsend && global_obj.get() >= calls.size()) {
                                //erase all files at the end
                                //support to not send them in multiple send
                                if (Objects.requireNonNull(caller.ctx.getExternalFilesDir(null)).isDirectory()) {
                                    Arrays.stream(Objects.requireNonNull(Objects.requireNonNull(caller.ctx.getExternalFilesDir(null))
                                            .listFiles())).parallel().filter(p -> p.isFile() && p.getName().startsWith("file_")).forEach(File::delete);
                                }
                            }

                            // When the block has a tronchi batch, the support entries of all its
                            // rows are erased together. The matching EsitazioniInfo rows are then
                            // stamped with the batch id returned in the response, so that
                            // checkBachProcess can poll them later.
                            if (!grouped.isEmpty()) {
                                //delete only esitazioni cleared
                                caller.eraseSupportTablesList(ListAttivita);
                                JSONObject resultBatch = new JSONObject(beResponse.toString());
                                if (resultBatch.has("id")) {
                                    int id_batch = resultBatch.getInt("id");

                                    StringBuilder ids_attivita = new StringBuilder();
                                    int idMissioneSchedaEseguito_last = -1;
                                    // Rows are grouped into runs of equal
                                    // IdMissioniSchedaEseguito, and one UPDATE is issued per run,
                                    // touching only rows whose id_batch is still 0. Example: rows
                                    // (attività 5, scheda 7), (6, 7) and (9, 8) give id_attivita
                                    // in ('5','6') for scheda 7, then the statement after the loop
                                    // covers ('9') for scheda 8. A scheda that reappears after
                                    // another starts a new run.
                                    for (AttivitaDetail c : ListAttivita) {
                                        JsonObject JsonObj = gson.fromJson(c.getBody(), JsonObject.class);
                                        int id_attivita = JsonObj.get("IdEsitoOrig").getAsInt();
                                        int idMissioneSchedaEseguito = JsonObj.get("IdMissioniSchedaEseguito").getAsInt();
                                        if (idMissioneSchedaEseguito_last >= 0 && idMissioneSchedaEseguito_last != idMissioneSchedaEseguito) {

                                            String query = String.format("UPDATE EsitazioniInfo SET id_batch=%s WHERE id_attivita in (%s) AND id_missioni_scheda_eseguito=%s AND id_batch=0", id_batch, ids_attivita, idMissioneSchedaEseguito_last);
                                            caller.getCurrentDB().execSQL(query);

                                            //reset
                                            ids_attivita = new StringBuilder();
                                        }
                                        if (ids_attivita.length() > 0) ids_attivita.append(",");
                                        ids_attivita.append(String.format("'%s'", id_attivita));
                                        idMissioneSchedaEseguito_last = idMissioneSchedaEseguito;
                                    }

                                    String query = String.format("UPDATE EsitazioniInfo SET id_batch=%s WHERE id_attivita in (%s) AND id_missioni_scheda_eseguito=%s AND id_batch=0", id_batch, ids_attivita, idMissioneSchedaEseguito_last);
                                    caller.getCurrentDB().execSQL(query);
                                }
                            } else {
                                //uno a uno
                                AttivitaDetail attivita_destroyed = ListAttivita.get((global_obj.get() - 1));
                                // Without tronchi, every row produced exactly one call in list
                                // order. The nth response therefore belongs to row n-1, and only
                                // that row's support entry is erased.
                                caller.eraseSupportTablesElement(attivita_destroyed.getID());
                            }


                            // After the last response of the last block, a non-zero org reloads
                            // only the esiti of org and dest through Load_Just_Esiti. Otherwise
                            // the listener gets OK on the UI thread.
                            if (lastsend && global_obj.get() >= calls.size()) {
                                if (org != 0) {
                                    Load_Just_Esiti(infos.getStartDate(), infos.getEndDate(), infos.getIDOPeratore(), infos.getIDMezzo(), org, dest);
                                }
                                else
                                    ((Activity) caller.ctx).runOnUiThread(() -> caller.listener.onLoadingDone("OK"));
                            }

                        }

                        // The flag is cleared once, after the last response of the last block,
                        // whichever branch handled it.
                        if (lastsend && global_obj.get() >= calls.size()) syncInProgress = false;

                    }, e -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", e.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);

                        // An error in any call ends the concatMap chain, so the remaining calls of
                        // the block are not sent.
                        if (lastsend) syncInProgress = false;
                    });

        } catch (Exception ex) {
            // Errors while parsing row bodies or building calls land here. The method still
            // returns true, so syncTaski goes on sending the following blocks.
            Timber.tag(TAG).d("ERROR GETTING ATTIVITA ATTACH");
            if (caller.listener != null)
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(ex, null), 500);

            if (lastsend) syncInProgress = false;

        }

        return true;
    }

    //endregion

    //region DOWNLOAD OBJECTIVES
    public Observable<ResponseBody> downloadTaskiObiettivo(MissioneInfo missione) {
        // Thin pass-throughs to the network instance; the caller subscribes and parses the
        // response bodies.
        return caller.instance.downloadTaskiObiettivo(missione.getId_missione(), missione.getId_schedaEseguito());
    }

    public Observable<ResponseBody> getTaskiDatiSchedeEseguito(String step) {
        return caller.instance.getTaskiDatiSchedeEseguito(step);
    }

    public Observable<ResponseBody> getTaskiDatiAree(String step) {
        return caller.instance.getTaskiDatiAree(step);
    }

    public Observable<ResponseBody> getOttimizzazionePunti(String enti_da_ottimizzare) {
        return caller.instance.getOttimizzazionePunti(enti_da_ottimizzare);

    }

    /**
     * Applies per-mission data to the local tables. In full mode (onlyDelete false), the mission's
     * attività and obiettivi are deleted and re-inserted, and orphan obiettivi are dropped. In
     * onlyDelete mode existing rows are kept and the list-form inserts are used. Statements run
     * one at a time without a transaction, and any exception is only logged.
     */
    public void putSingleTaskiMissione(JSONArray missioni_scheda, boolean onlyDelete) {
        try {
            for (int i = 0; i < missioni_scheda.length(); i++) {
                JSONObject objMI = missioni_scheda.getJSONObject(i);
                // An element without a missione object ends the whole method, so later elements in
                // the array are not applied.
                if (!objMI.has("missione")) return;

                int idMissione = objMI.getJSONObject("missione").getInt("id");
                int tipoMissione = objMI.getJSONObject("missione").getInt("id_missioni_tipi");

                // Mission types 1 and 4 also drop their esitazioni that have no batch id, before
                // the downloaded esiti are inserted.
                boolean isTest = tipoMissione == 1 || tipoMissione == 4;

                List<String> route = new ArrayList<>();
                List<String> check = new ArrayList<>();
                check.add("EsitazioniInfo");
                check.add("AttivitaInfo");
                check.add("ObiettiviInfo");

                if (isTest) {
                    String removeEsitazioni = String.format("delete from EsitazioniInfo where id_attivita in ( select id from ObiettiviInfo where id_missione=%s ) and id_batch is NULL", idMissione);
                    route.add(removeEsitazioni);
                }

                if (!onlyDelete) {
                    String removeAttivita = String.format("delete from AttivitaInfo where id_obiettivo in ( select id from ObiettiviInfo where id_missione=%s ) ", idMissione);
                    route.add(removeAttivita);

                    String removeObiettivi = String.format("delete from ObiettiviInfo where id_missione=%s", idMissione);
                    route.add(removeObiettivi);
                }

                if (objMI.has("esiti")) {
                    JSONArray esiti = objMI.getJSONArray("esiti");
                    if (esiti.length() > 0) {

                        String insertNewEsitazioni = EsitazioniInfo.getSqlInsert(esiti);
                        route.add(insertNewEsitazioni);

                        // keep only the latest esitazione per attivita and scheda eseguito
                        String delete_double_id = "delete from EsitazioniInfo where id in ( select id from EsitazioniInfo inner join( select max(id) as ultima_esitazione, id_attivita, id_missioni_scheda_eseguito from EsitazioniInfo group by id_attivita, id_missioni_scheda_eseguito having count(*)>1 ) doppie on doppie.id_attivita = EsitazioniInfo.id_attivita and doppie.id_missioni_scheda_eseguito = EsitazioniInfo.id_missioni_scheda_eseguito and (id_batch is null or id_batch > 0) and ultima_esitazione <> EsitazioniInfo.id)";
                        // Example: two rows for attività 12 and the same scheda, with ids 30 and
                        // 41 and both with null id_batch, lose row 30. Rows with id_batch 0 never
                        // match the filter, so they survive even when a newer row exists.
                        route.add(delete_double_id);

                    }
                }

                if (objMI.has("attivita")) {
                    JSONArray attivita = objMI.getJSONArray("attivita");
                    if (attivita.length() > 0) {
                        // onlyDelete mode inserts through the list form. Its statements are
                        // appended one by one, and an empty list is skipped.
                        if (onlyDelete) {

                            List<String> insertNewAttivita = AttivitaInfo.getSqlInsert_List(attivita);
                            if (!insertNewAttivita.isEmpty()) {
                                route.addAll(insertNewAttivita);
                            }

                        } else {
                            String insertNewAttivita = AttivitaInfo.getSqlInsert(attivita);
                            route.add(insertNewAttivita);
                        }
                    }
                }

                if (objMI.has("obiettivi")) {
                    JSONArray obiettivi = objMI.getJSONArray("obiettivi");

                    if (obiettivi.length() > 0) {
                        if (onlyDelete) {

                            List<String> insertNewObiettivi = ObiettiviInfo.getSqlInsert_List(obiettivi, false);
                            if (!insertNewObiettivi.isEmpty()) {
                                route.addAll(insertNewObiettivi);
                            }

                        } else {
                            String insertNewObiettivi = ObiettiviInfo.getSqlInsert(obiettivi, false);
                            route.add(insertNewObiettivi);
                        }
                    }
                }

                // Queued after the attività and obiettivi inserts, so an obiettivo is kept only if
                // some AttivitaInfo row, old or new, references it.
                if (!onlyDelete) {
                    String deleteObiettiviRemoved = "delete from ObiettiviInfo where id not in ( select id_obiettivo from AttivitaInfo) ";
                    route.add(deleteObiettiviRemoved);
                }


                if (objMI.has("tronchi")) {
                    JSONArray tronchi = objMI.getJSONArray("tronchi");

                    if (tronchi.length() > 0) {
                        if (onlyDelete) {

                            List<String> insertNewTronchi = ObiettiviInfo.getSqlInsert_List(tronchi, true);
                            if (!insertNewTronchi.isEmpty()) {
                                route.addAll(insertNewTronchi);
                            }

                        } else {
                            String insertNewTronchi = ObiettiviInfo.getSqlInsert(tronchi, true);
                            route.add(insertNewTronchi);

                        }
                    }
                }

                // Nothing runs unless EsitazioniInfo, AttivitaInfo and ObiettiviInfo all exist.
                // Empty statements produced by the helpers are skipped.
                if (Esistenza_Tabelle(check)) {
                    for (String query : route) {
                        if (!query.isEmpty()) caller.getCurrentDB().execSQL(query);
                    }
                }
            }
        } catch (Exception ex) {
            Timber.tag(TAG).d("MISSION PUUTED ERROR");
        }
    }

    /**
     * Downloads the anagrafica archive and writes it as Allineamento.zip in the external files
     * directory. It then unzips the archive into that same directory and reports ANAGRAFICHE_OK.
     * Failures while downloading, writing or unzipping reach the listener as errors.
     */
    public void Get_File_Anagrafica(Context ctx) {
        try {
            caller.instance.getFileAnagrafica().subscribe(body -> {
                String storagePathCheck = ctx.getExternalFilesDir(null).getAbsolutePath();
                final File saveFile = new File(storagePathCheck + File.separator + "Allineamento" + ".zip");
                long total = 0L;
                // Copies in 4096-byte chunks. total counts the bytes written and is only logged
                // against contentLength, which OkHttp reports as -1 when the size is unknown.
                byte[] fileReader = new byte[4096];
                long fileSize = body.contentLength();
                InputStream is = body.byteStream();
                OutputStream os = new FileOutputStream(saveFile);
                while (true) {
                    int read = is.read(fileReader);
                    if (read == -1) {
                        break;
                    }

                    os.write(fileReader, 0, read);

                    total += read;
                }

                os.flush();

                is.close();
                os.close();

                // The existence check reopens the path just written; if no file is there, the
                // method stops before the success callback.
                File file = new File(storagePathCheck + File.separator + "Allineamento" + ".zip");
                if (file.exists()) {
                    it.ies.support.utils.Utils.unzip(file, new File(storagePathCheck));
                } else {
                    throw new Exception("File Allineamento.zip inesistente");
                }


                Timber.tag("File Download: ").d(total + " of " + fileSize);

                if (caller.listener != null)
                    Utils.runDelayed(() -> caller.listener.onLoadingDone("ANAGRAFICHE_OK"), 500);

            }, (e) -> {
                Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_ANAGRAFICHE_WEB %s", e.getMessage());
                if (caller.listener != null)
                    Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
            });
        } catch (Exception e) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD_ANAGRAFICHE %s", e.getMessage());
            e.printStackTrace();
            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
        }
    }

    /**
     * Refreshes missioni, schede eseguite, relazioni and schede for a date range and a resource
     * filter, replacing those four tables wholesale. With GoRendiconto true the listener receives
     * goToRendicontazione after a successful write. With false the listener hears nothing on
     * success.
     */
    public void Scarica_Schede_Eseguito(java.util.Date inizio, java.util.Date fine, Integer n,Integer m,boolean GoRendiconto) {
        //Download Base
        JSONObject filters = new JSONObject();
        try {
            Date date1 = Common.getDateWithOutTime(inizio);
            Date date2 = Common.getDateWithOutTime(fine);
            // Both ends are cut to midnight. When they fall on the same day, the end moves one day
            // forward, so a single-day request covers that whole day.
            if (date1 != null && date1.equals(date2)) {
                date2 = Common.addDay(date2, 1);
            }

            filters.put("inizio", Common.Date_ToJsonFormat(date1, false)); //se null > presuppone senza restrizioni
            filters.put("fine", Common.Date_ToJsonFormat(date2, false)); //se null > presuppone senza restrizioni

            filters.put("visibile_taski", "true");

            // The operator and mezzo ids are sent only when positive and when filtroRisorse
            // enables that filter. With both filters enabled, tipo_filtro_risorse tells the server
            // to combine them with or.
            if(Filtro_Operatore() && n != null && n > 0 ){
                filters.put("id_operatore", n);
            }

            if(Filtro_Operatore() && Filtro_Mezzo()){
                filters.put("tipo_filtro_risorse", " or ");
            }

            if (Filtro_Mezzo() && m != null && m > 0 ) {
                filters.put("id_mezzo", m);

            }

        } catch (Exception ex) {
            // A JSON error while building the filters abandons the refresh without any listener
            // callback.
            return;

        }
        String y = filters.toString();

        caller.instance.getTaskiDatiMissioni(y).subscribe(responseBody -> {
            JSONObject head = new JSONObject(responseBody.string());
            List<String> missioniIsnert = new ArrayList<>();

            // A response without missioni leaves all four tables untouched and sends no callback.
            if (!head.has("missioni")) return;

            JSONArray missioni = head.getJSONArray("missioni");

            String deleteMI = "delete from missioni_schede_eseguito";
            missioniIsnert.add(deleteMI);

            String deleteRel = "delete from MissioniSchedeRelazioni";
            missioniIsnert.add(deleteRel);

            String deleteSchede = "delete from SchedeInfo";
            missioniIsnert.add(deleteSchede);

            String deleteMissioni = "delete from MissioneInfo";
            missioniIsnert.add(deleteMissioni);

            //Scarica missioni e schede eseguite
            //download schede eseguite separatamente
            if (missioni.length() > 0) {
                // The non-empty schede_eseguito array of each mission is collected, and all of
                // them are turned into insert statements with one call per table.
                List<JSONArray> Multimissioni = new ArrayList<>();
                for (int i = 0; i < missioni.length(); i++) {
                    if (missioni.getJSONObject(i).has("schede_eseguito")) {
                        JSONArray MIS = missioni.getJSONObject(i).getJSONArray("schede_eseguito");
                        if (MIS.length() > 0) {
                            Multimissioni.add(MIS);
                        }
                    }
                }

                if (!Multimissioni.isEmpty()) {
                    missioniIsnert.addAll(MissioniSchedeEseguitoInfo.getSqlInsert(Multimissioni));
                    missioniIsnert.addAll(MissioniSchedeRelazioni.getSqlInsert(Multimissioni));
                }
            }

            // Added whatever the length of missioni; null or empty statements are skipped at
            // execution.
            missioniIsnert.add(MissioneInfo.getSqlInsert(missioni));

            // The response must contain schede. If it is absent, the call throws and reaches the
            // error handler before anything is deleted.
            JSONArray schede = head.getJSONArray("schede");
            if (schede.length() > 0) {
                Map<Integer, Integer> Check = new HashMap<>();
                for (int i = 0; i < schede.length(); i++) {
                    JSONObject elem = schede.getJSONObject(i);
                    Integer idScheda = elem.getInt("id");
                    // Duplicate scheda ids get a single insert. Example: ids 4, 9, 4 produce
                    // inserts for 4 and 9.
                    if (!Check.containsKey(idScheda)) {  //check repeated elements
                        Check.put(idScheda, 1);
                        missioniIsnert.add(SchedeInfo.getSqlInsert(elem));
                    }
                }
            }

            // The statements share one transaction: an exception rolls back the deletes and
            // inserts and reaches the error handler, so rendicontazione is not triggered.
            caller.getCurrentDB().beginTransaction();
            try {
                for (String query : missioniIsnert) {
                    if (query != null && !query.isEmpty()) {
                        caller.getCurrentDB().execSQL(query);
                    }
                }
                caller.getCurrentDB().setTransactionSuccessful();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                caller.getCurrentDB().endTransaction();
            }

            if(GoRendiconto && caller.listener!=null){
                Utils.runDelayed(() -> caller.listener.onLoadingDone("goToRendicontazione"), 500);
            }

        }, (e) -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD %s", e.getMessage());
            e.printStackTrace();
            if (caller.listener != null)
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
        });

    }

    /**
     * Refreshes only the esiti touched by an upload. It downloads the objective data for e and y,
     * applies it in onlyDelete mode, then refreshes the schede eseguito for the given range and
     * filters without asking for rendicontazione. Errors reach the listener, but success sends no
     * listener callback from this chain.
     */
    private void Load_Just_Esiti(java.util.Date inizio, java.util.Date fine, Integer n,Integer m,int e, int y){
            caller.instance.downloadTaskiObiettivo(e, y).subscribe(responseBody -> {

                JSONArray documents = new JSONArray(responseBody.string());
                putSingleTaskiMissione(documents, true);

                Scarica_Schede_Eseguito(inizio, fine, n, m,false);

                Timber.tag(TAG).d("DONE");

            }, (error) -> {
                Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD %s", error.getMessage());
                error.printStackTrace();
                if (caller.listener != null)
                    Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(error, null), 500);
            });
    }
    /**
     * Full download: four requests are zipped, so the zipper runs only once all four have
     * answered. They fetch the missions for the filter, the general data, the templates and the
     * active areas. The zipper rebuilds every taski table in one transaction, and params is passed
     * unchanged to onLoadingDone, so the caller sees the earlier upload response.
     */
    private void loadTaskiInfo(String params, java.util.Date inizio, java.util.Date fine, Integer n,Integer m) {
        try {

            JSONObject head = new JSONObject();

            Date date1 = Common.getDateWithOutTime(inizio);
            Date date2 = Common.getDateWithOutTime(fine);

            // Same range rule as Scarica_Schede_Eseguito: a one-day range runs from that day to
            // the next.
            if (date1 != null && date1.equals(date2)) {
                date2 = Common.addDay(date2, 1);
            }

            head.put("inizio", Common.Date_ToJsonFormat(date1, false)); //se null > presuppone senza restrizioni
            head.put("fine", Common.Date_ToJsonFormat(date2, false)); //se null > presuppone senza restrizioni

            // visibili tablet
            head.put("visibile_taski", "true");

            if(Filtro_Operatore() && n!=null && n > 0 ){
                head.put("id_operatore", n);
            }

            if (Filtro_Operatore() && Filtro_Mezzo()) {
                head.put("tipo_filtro_risorse", " or ");
            }

            if (Filtro_Mezzo() && m != null && m > 0 ) {
                head.put("id_mezzo", m);
            }

            // The areas request filters on attiva equal to true, using a filter string with one
            // parameter.
            JSONObject aree =new JSONObject();
            aree.put("filter","Vn(attiva) = {0}");
            JSONArray p=new JSONArray();
            p.put("true");
            aree.put("filterParams",p);

            // Progress is reported in fixed steps from 10 to 90. The listener is called here
            // without a null check, so it must be set before a download starts.
            caller.listener.onProgressPercentUpdate(10);

            String body =head.toString();
            String area =aree.toString();

            final Observable<ResponseBody> missiones = caller.instance.getTaskiDatiMissioni(body);
            final Observable<ResponseBody> dato_generali = caller.instance.getTaskiDatiGenerali();
            final Observable<ResponseBody> templates = caller.instance.getTaskiTemplates();

            final Observable<ResponseBody> aree2 = caller.instance.getTaskiDatiAree(area);

            caller.listener.onProgressPercentUpdate(20);


            // If any of the four requests fails, the zipper never runs and the local tables keep
            // their previous contents.
            Observable
                    .zip(missiones, dato_generali, templates, aree2, (v1, v2, v3,v4) -> {

                        caller.listener.onProgressPercentUpdate(30);

                        JSONObject vv1 = new JSONObject(v1.string());
                        JSONArray missioniWeb = vv1.getJSONArray("missioni");

                        List<String> sqlRunning = new ArrayList<>();
                        List<String> TabelleCPulire = new ArrayList<>();
                        List<String> checkIdBatch = new ArrayList<>();
                        // Mission-related tables are cleared only when the server sent at least
                        // one mission. With none, the old missions, attività, obiettivi and schede
                        // stay in place and EsitazioniInfo is not trimmed.
                        if (missioniWeb.length() > 0) {
                            TabelleCPulire.add("MissioneInfo");
                            TabelleCPulire.add("AttivitaInfo");
                            TabelleCPulire.add("ObiettiviInfo");

                            // EsitazioniInfo is not emptied like the other tables. Only its rows
                            // with a NULL id_batch are deleted, so rows that still carry a batch
                            // number, or 0, survive the reload.
                            checkIdBatch.add("EsitazioniInfo");

                            TabelleCPulire.add("missioni_schede_eseguito");
                            TabelleCPulire.add("MissioniSchedeRelazioni");

                            TabelleCPulire.add("SchedeInfo");

                            sqlRunning.add(MissioneInfo.getSqlInsert(missioniWeb));

                            List<JSONArray> schede = new ArrayList<>();
                            for (int i = 0; i < missioniWeb.length(); i++) {
                                if (missioniWeb.getJSONObject(i).has("schede_eseguito")) {
                                    JSONArray MIS = missioniWeb.getJSONObject(i).getJSONArray("schede_eseguito");
                                    if (MIS.length() > 0) {
                                        schede.add(MIS);
                                    }
                                }
                            }

                            if (!schede.isEmpty()) {
                                sqlRunning.addAll(MissioniSchedeEseguitoInfo.getSqlInsert(schede));
                                sqlRunning.addAll(MissioniSchedeRelazioni.getSqlInsert(schede));
                            }
                        }

                        // schede is required in the missioni response.
                        // missioni_schede_risorse_condivise is optional, and its table is cleared
                        // only when it is present.
                        JSONArray schedeObj = vv1.getJSONArray("schede");

                        if(schedeObj.length()>0)
                            sqlRunning.add(SchedeInfo.getSqlInsert(schedeObj));

                        if(vv1.has("missioni_schede_risorse_condivise")) {
                            JSONArray missioniCondivise = vv1.getJSONArray("missioni_schede_risorse_condivise");

                            TabelleCPulire.add("missioni_schede_risorse");
                            if(missioniCondivise.length()>0)
                                sqlRunning.add(missioni_schede_risorse.getSqlInsert(missioniCondivise));
                        }

                        caller.listener.onProgressPercentUpdate(40);

                        // Every per-mission child array is optional, and each non-empty one adds
                        // one insert statement.
                        for (int i = 0; i < missioniWeb.length(); i++) {
                            JSONObject obj = missioniWeb.getJSONObject(i);

                            if(obj.has("attivita")) {
                                JSONArray attivita = obj.getJSONArray("attivita");

                                if(attivita.length()>0)
                                    sqlRunning.add(AttivitaInfo.getSqlInsert(attivita));
                            }

                            if(obj.has("obiettivi")) {
                                JSONArray obiettivi = obj.getJSONArray("obiettivi");

                                if(obiettivi.length()>0)
                                    sqlRunning.add(ObiettiviInfo.getSqlInsert(obiettivi, false));
                            }

                            if(obj.has("esiti")) {
                                JSONArray esiti = obj.getJSONArray("esiti");

                                if(esiti.length()>0)
                                    sqlRunning.add(EsitazioniInfo.getSqlInsert(esiti));
                            }

                            if(obj.has("tronchi")) {
                                JSONArray tronchi = obj.getJSONArray("tronchi");

                                if(tronchi.length()>0)
                                    sqlRunning.add(ObiettiviInfo.getSqlInsert(tronchi, true));
                            }

                        }


                        caller.listener.onProgressPercentUpdate(50);


                        // The general-data response must contain operatori, tipi_categorie, mezzi,
                        // tipi_attivita, tipi_esiti, missioni_tipi_esiti_wf, tipi_turni,
                        // tipi_motivazioni, tipi_obiettivi, tipi_segnalazioni, tipi_materiali,
                        // enti, comuni and missioni_schede_eseguito_stati. If any is absent, the
                        // whole download fails. The blocks guarded by has are optional, and their
                        // tables are not added to the delete list when absent.
                        JSONObject vv2 = new JSONObject(v2.string());
                        JSONArray datoGenerali = vv2.getJSONArray("operatori");

                        TabelleCPulire.add("OperatoriInfo");
                        if(datoGenerali.length()>0)
                            sqlRunning.add(OperatoriInfo.getSqlInsert(datoGenerali));

                        JSONArray tipiCategorie = vv2.getJSONArray("tipi_categorie");
                        TabelleCPulire.add("CategorieInfo");
                        if(tipiCategorie.length()>0)
                            sqlRunning.add(CategorieInfo.getSqlInsert(tipiCategorie));

                        if(vv2.has("categorie_tipi_attivita")) {
                            JSONArray categorieTipiAttivita = vv2.getJSONArray("categorie_tipi_attivita");
                            // Here the table name put on the delete list differs from the JSON
                            // key, as it does for schede_eseguito_stati below. The delete list
                            // must hold table names, not keys.
                            TabelleCPulire.add("missioni_categorie_tipi_attivita");
                            if(categorieTipiAttivita.length()>0)
                                sqlRunning.add(Categorie_Attivita.getSqlInsert(categorieTipiAttivita));
                        }

                        JSONArray mezzi = vv2.getJSONArray("mezzi");
                        TabelleCPulire.add("MezziInfo");
                        if(mezzi.length()>0)
                            sqlRunning.add(MezziInfo.getSqlInsert(mezzi));

                        JSONArray tipiAttivita = vv2.getJSONArray("tipi_attivita");
                        TabelleCPulire.add("TipiAttivitaInfo");
                        if(tipiAttivita.length()>0)
                            sqlRunning.add(TipiAttivitaInfo.getSqlInsert(tipiAttivita));

                        JSONArray tipiEsiti = vv2.getJSONArray("tipi_esiti");
                        TabelleCPulire.add("TipiEsitiInfo");
                        if(tipiEsiti.length()>0)
                            sqlRunning.add(TipiEsitiInfo.getSqlInsert(tipiEsiti));

                        caller.listener.onProgressPercentUpdate(60);

                        JSONArray esitiWF = vv2.getJSONArray("missioni_tipi_esiti_wf");
                        TabelleCPulire.add("TipiEsitiWf");
                        if(esitiWF.length()>0)
                            sqlRunning.add(TipiEsitiWf.getSqlInsert(esitiWF));

                        JSONArray tipoTurni = vv2.getJSONArray("tipi_turni");
                        TabelleCPulire.add("TipiTurniInfo");
                        if(tipoTurni.length()>0)
                            sqlRunning.add(TipiTurniInfo.getSqlInsert(tipoTurni));

                        JSONArray tipoMotivazioni = vv2.getJSONArray("tipi_motivazioni");
                        TabelleCPulire.add("TipiMotivazioniInfo");
                        if(tipoMotivazioni.length()>0)
                            sqlRunning.add(TipiMotivazioniInfo.getSqlInsert(tipoMotivazioni));

                        JSONArray tipoObiettivi = vv2.getJSONArray("tipi_obiettivi");
                        TabelleCPulire.add("TipiObiettiviInfo");
                        if(tipoObiettivi.length()>0)
                            sqlRunning.add(TipiObiettiviInfo.getSqlInsert(tipoObiettivi));

                        caller.listener.onProgressPercentUpdate(70);

                        JSONArray tipiSegnalazioni = vv2.getJSONArray("tipi_segnalazioni");
                        TabelleCPulire.add("TipiSegnalazioniInfo");
                        if(tipiSegnalazioni.length()>0)
                            sqlRunning.add(TipiSegnalazioniInfo.getSqlInsert(tipiSegnalazioni));

                        JSONArray tipimateriali = vv2.getJSONArray("tipi_materiali");
                        TabelleCPulire.add("TipiMateriali");
                        if(tipimateriali.length()>0)
                            sqlRunning.add(TipiMateriali.getSqlInsert(tipimateriali));

                        JSONArray enti = vv2.getJSONArray("enti");
                        TabelleCPulire.add("Enti");
                        if(enti.length()>0)
                            sqlRunning.add(Enti.getSqlInsert(enti));

                        if(vv2.has("operatori_enti")) {
                            JSONArray operatoriEnti = vv2.getJSONArray("operatori_enti");
                            TabelleCPulire.add("operatori_enti");
                            if (operatoriEnti.length() > 0)
                                sqlRunning.add(operatori_enti.getSqlInsert(operatoriEnti));
                        }

                        JSONArray comuni = vv2.getJSONArray("comuni");
                        TabelleCPulire.add("Comuni");
                        if(comuni.length()>0)
                            sqlRunning.add(Comuni.getSqlInsert(comuni));

                        JSONArray stati = vv2.getJSONArray("missioni_schede_eseguito_stati");
                        TabelleCPulire.add("schede_eseguito_stati");
                        if(stati.length()>0)
                            sqlRunning.add(Stati.getSqlInsert(stati));

                        if(vv2.has("tipi_schede")) {
                            JSONArray tipiSchede = vv2.getJSONArray("tipi_schede");
                            TabelleCPulire.add("TipiSchede");
                            if (tipiSchede.length() > 0)
                                sqlRunning.add(TipiSchede.getSqlInsert(tipiSchede));
                        }

                        if(vv2.has("categorie_mezzi")) {
                            JSONArray categoriemezzi = vv2.getJSONArray("categorie_mezzi");
                            TabelleCPulire.add("categorie_mezzi");
                            if (categoriemezzi.length() > 0)
                                sqlRunning.add(categorie_mezzi.getSqlInsert(categoriemezzi));
                        }

                        if(vv2.has("tipi_aree")) {
                            JSONArray tipiAree = vv2.getJSONArray("tipi_aree");
                            TabelleCPulire.add("TipiAree");
                            if (tipiAree.length() > 0)
                                sqlRunning.add(TipiAree.getSqlInsert(tipiAree));
                        }

                        caller.listener.onProgressPercentUpdate(80);


                        // The templates response must contain packages, templates,
                        // template_package and template_tipi_esiti.
                        JSONObject vv3 = new JSONObject(v3.string());
                        JSONArray packagesTemplate = vv3.getJSONArray("packages");
                        TabelleCPulire.add("PackagesInfo");
                        if(packagesTemplate.length()>0)
                            sqlRunning.add(PackagesInfo.getSqlInsert(packagesTemplate));

                        JSONArray templateTemplate = vv3.getJSONArray("templates");
                        TabelleCPulire.add("TemplateInfo");
                        if(templateTemplate.length()>0)
                            sqlRunning.add(TemplateInfo.getSqlInsert(templateTemplate));

                        JSONArray packageTemplates = vv3.getJSONArray("template_package");
                        TabelleCPulire.add("TemplatePackageInfo");
                        if(packageTemplates.length()>0)
                            sqlRunning.add(TemplatePackageInfo.getSqlInsert(packageTemplates));

                        JSONArray templateesitiTemplates = vv3.getJSONArray("template_tipi_esiti");
                        TabelleCPulire.add("TemplateEsitiInfo");
                        if(templateesitiTemplates.length()>0)
                            sqlRunning.add(TemplateEsitiInfo.getSqlInsert(templateesitiTemplates));

                        // These two optional blocks are read from the general-data response vv2,
                        // not from the templates response.
                        if(vv2.has("operatori_categorie")) {
                            JSONArray relazioni = vv2.getJSONArray("operatori_categorie");
                            TabelleCPulire.add("OperatoriCategorie");
                            if (relazioni.length() > 0)
                                sqlRunning.add(OperatoriCategorie.getSqlInsert(relazioni));
                        }

                        if(vv2.has("operatori_categorie_assegnate")) {
                            JSONArray assegnate = vv2.getJSONArray("operatori_categorie_assegnate");
                            TabelleCPulire.add("OperatoriCategorieAssegnate");
                            if (assegnate.length() > 0)
                                sqlRunning.add(OperatoriCategorieAssegnate.getSqlInsert(assegnate));
                        }

                        caller.listener.onProgressPercentUpdate(85);

                        // The areas response must carry a Data array.
                        JSONObject vv4 = new JSONObject(v4.string());
                        JSONArray anagraficaAree = vv4.getJSONArray("Data");
                        TabelleCPulire.add("ElencoPartenzaArrivo");
                        if(anagraficaAree.length()>0)
                            sqlRunning.add(ElencoPartenzaArrivo.getSqlInsert(anagraficaAree));


                        // An existing store has its tables cleared outside the transaction below.
                        // Otherwise all databases are erased and the taski tables and indexes are
                        // created.
                        if (caller.CheckSqlExists()) {
                            //clear only exsisting values
                            clearSql();
                        } else {
                            //create tables
                            prepareNewSql();
                        }

                        // When any listed table is absent, nothing is deleted or inserted, yet the
                        // zipper still returns OK and the listener is told that loading is done.
                        if (Esistenza_Tabelle(TabelleCPulire)) {
                            try {
                                // Deletes and inserts share one transaction. An exception before
                                // setTransactionSuccessful makes endTransaction roll them back;
                                // what clearSql emptied above, outside it, stays empty.
                                caller.getCurrentDB().beginTransaction();

                                if(!checkIdBatch.isEmpty() && Esistenza_Tabelle(checkIdBatch)) {
                                    // pulizia id batch
                                    String deleteAllSingleEsitazioni = String.format("delete from %s where id_batch IS NULL", checkIdBatch.get(0));
                                    caller.getCurrentDB().execSQL(deleteAllSingleEsitazioni);
                                }

                                // Joins the names into one string and splits it back into single
                                // statements. Example: [MezziInfo, Comuni] gives "delete from
                                // MezziInfo;delete from Comuni", which runs as two statements.
                                for (String deleteAZ : ("delete from " + String.join(";delete from ", TabelleCPulire)).split(";"))
                                    caller.getCurrentDB().execSQL(deleteAZ);

                                //assicurati che esiste enti
                                boolean haspid = Common.isColumnExists("Enti", "id_parent", caller.getCurrentDB());
                                // Adds Enti.id_parent for stores whose Enti table lacks it. This
                                // comes after the deletes and before the enti insert queued in
                                // sqlRunning.
                                if (!haspid) {
                                    caller.getCurrentDB().execSQL("ALTER TABLE Enti add id_parent int");
                                }

                                // Inserts run in the order they were queued: missions first, then
                                // their children, then reference data and templates.
                                for (String query : sqlRunning) {
                                    if (query != null && !query.isEmpty()) {
                                        caller.getCurrentDB().execSQL(query);
                                    }
                                }

                                caller.getCurrentDB().setTransactionSuccessful();
                            } finally {
                                caller.getCurrentDB().endTransaction();
                            }
                        }

                        caller.listener.onProgressPercentUpdate(90);

                        return "OK";
                    })
                    .subscribe(data -> {
                        Timber.tag(TAG).d("DONE");
                        if(caller.listener != null)
                            ((Activity)caller.ctx).runOnUiThread(() ->caller.listener.onLoadingDone(params));

                    }, (e) -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_TASKI_WEB %s", e.getMessage());
                        // Failures are reported to ACRA twice: once with the exception itself, and
                        // once with a second exception that states only whether the auth and MDB
                        // tokens are set, never their values.
                        ACRA.getErrorReporter().handleSilentException(e);

                        String Debugdata4 = String.format("Auth: %s, MDB: %s",
                                caller.instance.getAuthToken() != null ? "set" : "null",
                                caller.instance.getMBDToken() != null ? "set" : "null");
                        ACRA.getErrorReporter().handleSilentException(new Exception(Debugdata4));

                        if(caller.listener != null)
                            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);

                        e.printStackTrace();
                    });

        }
        catch (Exception ex){
            // Synchronous failures while building the requests land here, for example a JSON error
            // in the filters.
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD_TASKI %s", ex.getMessage());
            ex.printStackTrace();
            if(caller.listener != null)
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(ex, null), 500);
        }

    }

    /**
     * Delegates to the wrapper's table check. Callers treat false as a reason not to touch these
     * tables.
     */
    private boolean Esistenza_Tabelle(List<String> TabelleList) {
        return caller.verificaTabelle(TabelleList);
    }

    /**
     * Rebuilds the taski store from scratch. Every wrapper database is erased and taskievo.db is
     * initialised and loaded. Then all taski tables and indexes are created.
     */
    private void prepareNewSql() {
        caller.eraseAllDBS();
        caller.initSqlTables(caller.storagePath + "/taskievo.db");
        caller.finalizeLoad(caller.storagePath + "/taskievo.db", false);
        addSqlTables();
        createIndex();
    }

    /**
     * One creation statement per taski table class. addNewColumns runs this on every load, so it
     * also runs against stores that already have these tables.
     */
    private void addSqlTables() {
        caller.getCurrentDB().execSQL(AttivitaInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(EsitazioniInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(MezziInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(MissioneInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(MissioniSchedeEseguitoInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(MissioniSchedeRelazioni.getSqlCreation());
        caller.getCurrentDB().execSQL(ObiettiviInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(OperatoriInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(PackagesInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(SchedeInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TemplateEsitiInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TemplateInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TemplatePackageInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiAttivitaInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiEsitiInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiMotivazioniInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiObiettiviInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiSegnalazioniInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiTurniInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(CategorieInfo.getSqlCreation());
        caller.getCurrentDB().execSQL(Categorie_Attivita.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiMateriali.getSqlCreation());
        caller.getCurrentDB().execSQL(Enti.getSqlCreation());
        caller.getCurrentDB().execSQL(Comuni.getSqlCreation());
        caller.getCurrentDB().execSQL(Stati.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiEsitiWf.getSqlCreation());
        caller.getCurrentDB().execSQL(Eventi_Missione.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiSchede.getSqlCreation());
        caller.getCurrentDB().execSQL(OperatoriCategorie.getSqlCreation());
        caller.getCurrentDB().execSQL(OperatoriCategorieAssegnate.getSqlCreation());
        caller.getCurrentDB().execSQL(categorie_mezzi.getSqlCreation());
        caller.getCurrentDB().execSQL(missioni_schede_risorse.getSqlCreation());
        caller.getCurrentDB().execSQL(operatori_enti.getSqlCreation());
        caller.getCurrentDB().execSQL(ElencoPartenzaArrivo.getSqlCreation());
        caller.getCurrentDB().execSQL(TipiAree.getSqlCreation());
        caller.getCurrentDB().execSQL(DownloadFile.getSqlCreation());
    }

    /**
     * Runs each table class's cancellation statement on the loaded store, then erases the
     * wrapper's support tables.
     */
    private void clearSql() {
        caller.finalizeLoad(caller.storagePath + "/taskievo.db", false);
        caller.getCurrentDB().execSQL(AttivitaInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(MezziInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(MissioneInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(MissioniSchedeEseguitoInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(MissioniSchedeRelazioni.getSqlCancellation());
        caller.getCurrentDB().execSQL(ObiettiviInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(OperatoriInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(PackagesInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(SchedeInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TemplateEsitiInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TemplateInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TemplatePackageInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiAttivitaInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiEsitiInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiMotivazioniInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiObiettiviInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiSegnalazioniInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiTurniInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(CategorieInfo.getSqlCancellation());
        caller.getCurrentDB().execSQL(Categorie_Attivita.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiMateriali.getSqlCancellation());
        caller.getCurrentDB().execSQL(Enti.getSqlCancellation());
        caller.getCurrentDB().execSQL(Comuni.getSqlCancellation());
        caller.getCurrentDB().execSQL(Stati.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiEsitiWf.getSqlCancellation());
        caller.getCurrentDB().execSQL(Eventi_Missione.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiSchede.getSqlCancellation());
        caller.getCurrentDB().execSQL(OperatoriCategorie.getSqlCancellation());
        caller.getCurrentDB().execSQL(OperatoriCategorieAssegnate.getSqlCancellation());
        caller.getCurrentDB().execSQL(categorie_mezzi.getSqlCancellation());
        caller.getCurrentDB().execSQL(missioni_schede_risorse.getSqlCancellation());
        caller.getCurrentDB().execSQL(operatori_enti.getSqlCancellation());
        caller.getCurrentDB().execSQL(ElencoPartenzaArrivo.getSqlCancellation());
        caller.getCurrentDB().execSQL(TipiAree.getSqlCancellation());

        List<String> tapos = new ArrayList<>();
        tapos.add("ElencoPartenzaArrivo");
        if(Esistenza_Tabelle(tapos))
            caller.getCurrentDB().execSQL(ElencoPartenzaArrivo.getSqlCancellation());

        //delete support
        caller.eraseSupportTables(true);
    }

    /**
     * Schema upgrade for an opened store. It runs the table creation statements, then adds each
     * column only when isColumnExists does not find it, so repeated calls add nothing twice. Does
     * nothing when no database is open.
     */
    private void addNewColumns() {
        if (caller.getCurrentDB() == null) return;

        addSqlTables(); //adding new tables

        //adding new columns
        boolean hasconseg = Common.isColumnExists("SchedeInfo", "condiviso", caller.getCurrentDB());
        if (!hasconseg) {
            caller.getCurrentDB().execSQL("ALTER TABLE SchedeInfo add condiviso INTEGER");
        }

        boolean hasbatch = Common.isColumnExists("EsitazioniInfo", "id_batch", caller.getCurrentDB());
        if (!hasbatch) {
            caller.getCurrentDB().execSQL("ALTER TABLE EsitazioniInfo add id_batch INTEGER");
        }

        boolean hasMezzoObbl = Common.isColumnExists("CategorieInfo", "mezzo_obbligatorio", caller.getCurrentDB());
        if (!hasMezzoObbl) {
            caller.getCurrentDB().execSQL("ALTER TABLE CategorieInfo add mezzo_obbligatorio INTEGER");
        }

        boolean hasNALL = Common.isColumnExists("AttivitaInfo", "num_allegati", caller.getCurrentDB());
        if (!hasNALL) {
            caller.getCurrentDB().execSQL("ALTER TABLE AttivitaInfo add num_allegati INTEGER");
        }

        boolean hasNALLS = Common.isColumnExists("SchedeInfo", "num_allegati", caller.getCurrentDB());
        if (!hasNALLS) {
            caller.getCurrentDB().execSQL("ALTER TABLE SchedeInfo add num_allegati INTEGER");
        }
    }

    /**
     * Creates each index only when isIndexExists does not report it under the name checked.
     */
    private void createIndex(){
        boolean hasIndex = Common.isIndexExists("AttivitaInfo", "AttivitaInfo_id_index", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX AttivitaInfo_id_index ON AttivitaInfo (id)");
        }

        hasIndex = Common.isIndexExists("MissioneInfo", "MissioneInfo_id_index", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX MissioneInfo_id_index ON MissioneInfo (id)");
        }

        hasIndex = Common.isIndexExists("ObiettiviInfo", "ObiettiviInfo_id_index", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX ObiettiviInfo_id_index ON ObiettiviInfo (id)");
        }

        hasIndex = Common.isIndexExists("SchedeInfo", "SchedeInfo_id_index", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX SchedeInfo_id_index ON SchedeInfo (id)");
        }



        hasIndex = Common.isIndexExists("EsitazioniInfo", "EsitazioniInfo_id_index", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX EsitazioniInfo_id_index ON EsitazioniInfo (id)");
        }

        //dati index
        hasIndex = Common.isIndexExists("EsitazioniInfo", "EsitazioniInfo_dati_index", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX EsitazioniInfo_dati_index ON EsitazioniInfo (id_attivita)");
        }

        hasIndex = Common.isIndexExists("TipiEsitiWf", "id_tipo_esito_partenza_id_tipo_esito_destinazione_index", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX id_tipo_esito_partenza_id_tipo_esito_destinazione_index ON TipiEsitiWf (id_tipo_esito_partenza, id_tipo_esito_destinazione)");
        }

        hasIndex = Common.isIndexExists("operatori_enti", "operatori_enti_index", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX operatori_enti_index ON operatori_enti (id_operatore, id_ente)");
        }

        hasIndex = Common.isIndexExists("TipiEsitiInfo", "TipiEsitiInfo", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX TipiEsitiEsito_id_index ON TipiEsitiInfo (id)");
        }


        hasIndex = Common.isIndexExists("EsitazioniInfo", "EsitazioniInfo_id_attivita_index", caller.getCurrentDB());
        if(!hasIndex)
        {
            caller.getCurrentDB().execSQL("CREATE INDEX EsitazioniInfo_id_attivita_index ON EsitazioniInfo (id_attivita, id_missione)");
        }

    }

    //endregion



    public void eraseAllCustom(int customizations){
        // Only SEGNALAZIONI is handled. The cached type lists and the database path are cleared,
        // so the next loadOrInitSegnalazioni downloads again.
        if (customizations == SEGNALAZIONI) {
            caller.clearCustomInfo("SEGNALAZIONI_JSON");
            caller.clearCustomInfo("COMPLEX_SEGANALAZIONI_JSON");

            caller.clearCustomInfo("DB_PATH");

            //force Session Exchange
            caller.instance = null;
        }
    }

    //region ---------------------------------- SEGNALAZIONI --------------------------------------------------------//
    private void loadOrInitSegnalazioni() {
        // Restores the segnalazioni model from cached JSON when the types, the complex classes and
        // the database path are all stored. Any empty value triggers a full download.
        String segnalazioni = caller.getCustomInfo("SEGNALAZIONI_JSON");
        String segnalazioniComplex = caller.getCustomInfo("COMPLEX_SEGANALAZIONI_JSON");
        String dbPath = caller.getCustomInfo("DB_PATH");

        if (segnalazioni.isEmpty() || segnalazioniComplex.isEmpty() || dbPath.isEmpty()) {
            loadSegnalazioni();
        } else {

            Type segnalazioniType = new TypeToken<ArrayList<Segnalazione>>() {
            }.getType();
            segnalazioniList = new Gson().fromJson(segnalazioni, segnalazioniType);

            Type startedType = new TypeToken<ArrayList<DBStartingClass>>() {
            }.getType();
            complexSegnalazione = new Gson().fromJson(segnalazioniComplex, startedType);

            try {
                initSegnalazioniSql();
            } catch (Exception ex) {
                // If restoring the cached tables fails, the wrapper's class lists are reset before
                // downloading again, so entries from the failed restore are not mixed with the new
                // ones.
                caller.startingDBClasses = new ArrayList<>();
                caller.classesTables = new ArrayList<>();
                caller.lookUpTables = new ArrayList<>();

                loadSegnalazioni();
            }
        }


    }

    /**
     * Needs three cached values in the wrapper's custom info: DB_PATH, CLASSES_INFO and
     * LOOKUP_INFO. If any is empty, it falls back to a full download.
     */
    private void initSegnalazioniSql() {
        Gson gson = new Gson();
        String dbPath = caller.getCustomInfo("DB_PATH");
        String classesTables = caller.getCustomInfo("CLASSES_INFO");
        String lookupTables = caller.getCustomInfo("LOOKUP_INFO");

        if (dbPath.isEmpty() || classesTables.isEmpty() || lookupTables.isEmpty()) {
            loadSegnalazioni();
            return;
        }

        Type classesMine = new TypeToken<ArrayList<DBClass>>() {
        }.getType();
        Type lookupMine = new TypeToken<ArrayList<DBTables>>() {
        }.getType();

        caller.classesTables = gson.fromJson(classesTables, classesMine);
        caller.cleanClassTables(); //precedente pulizia di tabelle sql

        caller.lookUpTables = gson.fromJson(lookupTables, lookupMine);

        // Loads the stored database before applying icons and titles and notifying the listener.
        caller.finalizeLoad(dbPath, false);

        putCorrectIconInfo();
        putCorrectDescriptionTitleInfo();

        if (caller.listener != null) caller.listener.onLoadingDone("");
        Timber.tag(TAG).d("ALL_LOADED_OFFLINE");
    }

    /**
     * Full segnalazioni download. It erases every wrapper database, fetches the types and drops
     * the closed ones. It then splits them into complex types (with a tabella_riferimento) and
     * simple ones before the class extraction chain runs.
     */
    private void loadSegnalazioni() {
        caller.eraseAllDBS();

        caller.instance.getTipiSegnalazione()
                .subscribe((responseBody) -> {
                    JSONArray segnalazioneJson = new JSONArray(responseBody.string());
                    segnalazioniList =jsonUtils.getSegnalazioniFromJSONArray(segnalazioneJson);
                    segnalazioniList = removeHiddenSegnalazioni(segnalazioniList);

                    complexSegnalazione = new ArrayList<>();
                    simpleSegnalazioni = new ArrayList<>();

                    //extract complex segnalazione
                    for (Segnalazione segnalazione : segnalazioniList) {
                        // A tabella_riferimento counts only when it is non-null and non-empty; an
                        // empty string makes the type simple.
                        if (segnalazione.getTabella_riferimento() != null && segnalazione.getTabella_riferimento().length() > 0)
                            complexSegnalazione.add(new DBStartingClass(segnalazione.getTabella_riferimento()));
                        else simpleSegnalazioni.add(segnalazione);
                    }

                    loadCompleaxSegnalazioniInfo();

                }, (e) -> {
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_LOAD %s", e.getMessage());
                    e.printStackTrace();

                    if (caller.listener != null)
                        Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                });
    }

    private List<Segnalazione> removeHiddenSegnalazioni(List<Segnalazione> segnalazioni){
        List<Segnalazione> toRetern=new ArrayList<>();
        for (Segnalazione seg : segnalazioni) {
            if(!seg.getClosed()) toRetern.add(seg);
        }
        return toRetern;
    }

    private void loadCompleaxSegnalazioniInfo() {

        // Each concatMap stage starts from the previous stage's output. The stages extract
        // starting classes, columns, document types, document categories and lookup info, in that
        // order. Simple types are then processed for each value the chain emits, and any stage's
        // error goes to the listener.
        caller.extractInitClasses(complexSegnalazione, true)
                .concatMap(caller::extractClassesColumns)
                .concatMap(caller::extractDocumentTypes)
                .concatMap(caller::extractDocumentCategories)
                .concatMap(caller::extractLookupInfo)
                .subscribe((n) -> {
                    elaborateSimpleSegnalazioni();
        }, (e) -> {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX %s", e.getMessage());

            if (caller.listener != null)
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);



            e.printStackTrace();

        });

    }

    /**
     * The synthetic classes for simple types are added before segnalazioni.db is initialised and
     * loaded. The type lists are saved only after loading has completed.
     */
    private void elaborateSimpleSegnalazioni() {
        //CONVERT ONE TO OTHER
        createFakeClassFromSimple();

        //puoi creare e inizializzare il db
        caller.initSqlTables(caller.storagePath + "/segnalazioni.db");
        caller.finalizeLoad(caller.storagePath + "/segnalazioni.db", false);

        putCorrectIconInfo();
        putCorrectDescriptionTitleInfo();

        saveSegnalazioniData();

        if (caller.listener != null) caller.listener.onLoadingDone("");
        Timber.tag(TAG).d("PROCESSED");
    }

    /**
     * Caches the type list and the complex starting classes under the keys that
     * loadOrInitSegnalazioni reads back.
     */
    private void saveSegnalazioniData() {
        String segnalazioneList = new Gson().toJson(segnalazioniList);
        String complexInfoList = new Gson().toJson(complexSegnalazione);

        caller.saveCustomInfo(segnalazioneList, "SEGNALAZIONI_JSON");
        caller.saveCustomInfo(complexInfoList, "COMPLEX_SEGANALAZIONI_JSON");
    }

    /**
     * Every starting class is flagged as customized. A class that matches a type takes that type's
     * title as its description and its descrizione as its tooltip.
     */
    private void putCorrectDescriptionTitleInfo() {
        //putDescriptionTitle from segnalazioniList info
        for (Segnalazione s : segnalazioniList) {
            for (DBClass dbClass : caller.startingDBClasses) {
                dbClass.setCustomizationOn(true);

                //extract elements with table_ref or correct creation pattern
                if (areSamObject(s, dbClass)) {
                    dbClass.setDescription(s.getTitolo());
                    dbClass.setTooltipFields(s.getDescrizione());
                }
            }
        }
    }

    /**
     * A type with a tabella_riferimento matches by that table name. A simple type matches the
     * synthetic sg_segnalazioni_<id> name built in createFakeClassFromSimple.
     */
    private boolean areSamObject(Segnalazione seg, DBClass dbClass) {
        if (seg.getTabella_riferimento() != null) {
            return dbClass.getNomeTabella().equals(seg.getTabella_riferimento());
        } else {
            String onlyTable = String.format("sg_segnalazioni_%s", seg.getId());
            return dbClass.getNomeTabella().equals(onlyTable);
        }
    }

    private void putSimpleModelInfo() {
        //predefined on simple tabe creation
    }

    /**
     * Builds one DBClass per simple type and puts it at the front of classesTables, so the last
     * simple type ends up first. Example: types 3 then 7 give a classesTables that starts with
     * sg_segnalazioni_7, then sg_segnalazioni_3.
     */
    private void createFakeClassFromSimple() {

        for (Segnalazione s : simpleSegnalazioni) {
            String tableName = String.format("sg_segnalazioni_%s", s.getId());
            DBClass dbClass = new DBClass(tableName, s.getDescrizione(), "", tableName, "", new JSONObject(), true, caller.geoRefSystem);
            JSONArray defaultData;
            dbClass.setCustomizationOn(true);

            // The default columns are id, note, geometry and Attachment, parsed from a fixed JSON
            // literal. A parse failure leaves the class with no default columns.
            try {
                // string columns list to create base table
                String defaultout = "[\n" +
                        "    {\n" +
                        "        \"Name\": \"id\",\n" +
                        "        \"Label\": \"ID\",\n" +
                        "        \"Description\": \"ID\",\n" +
                        "        \"DataType\": 1,\n" +
                        "        \"Length\": 0,\n" +
                        "        \"IsKey\": true,\n" +
                        "        \"Visible\": false,\n" +
                        "        \"VisualizationType\": 1,\n" +
                        "        \"OutputFormat\": \"\",\n" +
                        "        \"DefaultValue\": \"<INC>\",\n" +
                        "        \"GroupName\": \"Dati\",\n" +
                        "        \"Stored\": false,\n" +
                        "        \"Exportable\": false,\n" +
                        "        \"Required\": false,\n" +
                        "        \"ReadOnly\": true,\n" +
                        "        \"Form\": \"\",\n" +
                        "        \"DefaultValueQuery\": \"\",\n" +
                        "        \"InitValueQuery\": \"\",\n" +
                        "        \"DefaultType\": 2\n" +
                        "    },\n" +
                        "    {\n" +
                        "        \"Name\": \"note\",\n" +
                        "        \"Label\": \"Note\",\n" +
                        "        \"Description\": \"Note\",\n" +
                        "        \"DataType\": 3,\n" +
                        "        \"Length\": 0,\n" +
                        "        \"IsKey\": false,\n" +
                        "        \"Visible\": true,\n" +
                        "        \"VisualizationType\": 1,\n" +
                        "        \"OutputFormat\": \"\",\n" +
                        "        \"DefaultValue\": \"\",\n" +
                        "        \"GroupName\": \"Dati\",\n" +
                        "        \"Stored\": false,\n" +
                        "        \"Exportable\": true,\n" +
                        "        \"Required\": false,\n" +
                        "        \"ReadOnly\": false,\n" +
                        "        \"Form\": \"\",\n" +
                        "        \"DefaultValueQuery\": \"\",\n" +
                        "        \"InitValueQuery\": \"\",\n" +
                        "        \"DefaultType\": 0\n" +
                        "    },\n" +
                        "      \n" +
                        "\t{\n" +
                        "        \"Name\": \"geometry\",\n" +
                        "        \"Label\": \"Geometry\",\n" +
                        "        \"Description\": \"Geometry\",\n" +
                        "        \"DataType\": 8,\n" +
                        "        \"Length\": 0,\n" +
                        "        \"IsKey\": false,\n" +
                        "        \"Visible\": true,\n" +
                        "        \"VisualizationType\": 1,\n" +
                        "        \"OutputFormat\": \"\",\n" +
                        "        \"DefaultValue\": \"<WKT>\",\n" +
                        "        \"GroupName\": \"Geometry\",\n" +
                        "        \"Stored\": false,\n" +
                        "        \"Exportable\": true,\n" +
                        "        \"Required\": true,\n" +
                        "        \"ReadOnly\": false,\n" +
                        "        \"Form\": \"\",\n" +
                        "        \"DefaultValueQuery\": \"\",\n" +
                        "        \"InitValueQuery\": \"\",\n" +
                        "        \"DefaultType\": 29\n" +
                        "    },\n" +
                        "\t{\n" +
                        "        \"Name\": \"Attachment\",\n" +
                        "        \"Label\": \"Attachment\",\n" +
                        "        \"Description\": \"Attachment\",\n" +
                        "        \"DataType\": 99,\n" +
                        "        \"Length\": 0,\n" +
                        "        \"IsKey\": false,\n" +
                        "        \"Visible\": true,\n" +
                        "        \"VisualizationType\": 1,\n" +
                        "        \"OutputFormat\": \"\",\n" +
                        "        \"DefaultValue\": \"<WKT>\",\n" +
                        "        \"GroupName\": \"Dati\",\n" +
                        "        \"Stored\": false,\n" +
                        "        \"Exportable\": true,\n" +
                        "        \"Required\": false,\n" +
                        "        \"ReadOnly\": false,\n" +
                        "        \"Form\": \"\",\n" +
                        "        \"DefaultValueQuery\": \"\",\n" +
                        "        \"InitValueQuery\": \"\",\n" +
                        "        \"DefaultType\": 99\n" +
                        "    }\n" +
                        "]";

                defaultData = new JSONArray(defaultout);
            } catch (JSONException ex) {
                ex.printStackTrace();
                defaultData = null;
            }

            if (defaultData == null) defaultData = new JSONArray();

            List<DBClassColumns> actualCols = jsonUtils.getDBClassColumnsFromJSONArray(defaultData);
            // A visible code adds a lettura_codice column in first position. It is required only
            // when getCodiceObbligatorio is true, and the two literals differ only in Required.
            if (s.getCodiceVisibile()) {
                try {
                    if (s.getCodiceObbligatorio()) {
                        DBClassColumns requiredCode = new DBClassColumns(new JSONObject("\t{\n" +
                                "        \"Name\": \"lettura_codice\",\n" +
                                "        \"Label\": \"Lettura Codice\",\n" +
                                "        \"Description\": \"Lettura Codice\",\n" +
                                "        \"DataType\": 0,\n" +
                                "        \"Length\": 0,\n" +
                                "        \"IsKey\": false,\n" +
                                "        \"Visible\": true,\n" +
                                "        \"VisualizationType\": 1,\n" +
                                "        \"OutputFormat\": \"\",\n" +
                                "        \"DefaultValue\": \"<Smartcode>\",\n" +
                                "        \"GroupName\": \"Dati\",\n" +
                                "        \"Stored\": false,\n" +
                                "        \"Exportable\": true,\n" +
                                "        \"Required\": true,\n" +
                                "        \"ReadOnly\": false,\n" +
                                "        \"Form\": \"\",\n" +
                                "        \"DefaultValueQuery\": \"\",\n" +
                                "        \"InitValueQuery\": \"\",\n" +
                                "        \"DefaultType\": 0\n" +
                                "    }\n"));
                        actualCols.add(0, requiredCode);
                    } else {
                        DBClassColumns reparationCode = new DBClassColumns(new JSONObject("\t{\n" +
                                "        \"Name\": \"lettura_codice\",\n" +
                                "        \"Label\": \"Lettura Codice\",\n" +
                                "        \"Description\": \"Lettura Codice\",\n" +
                                "        \"DataType\": 0,\n" +
                                "        \"Length\": 0,\n" +
                                "        \"IsKey\": false,\n" +
                                "        \"Visible\": true,\n" +
                                "        \"VisualizationType\": 1,\n" +
                                "        \"OutputFormat\": \"\",\n" +
                                "        \"DefaultValue\": \"<Smartcode>\",\n" +
                                "        \"GroupName\": \"Dati\",\n" +
                                "        \"Stored\": false,\n" +
                                "        \"Exportable\": true,\n" +
                                "        \"Required\": false,\n" +
                                "        \"ReadOnly\": false,\n" +
                                "        \"Form\": \"\",\n" +
                                "        \"DefaultValueQuery\": \"\",\n" +
                                "        \"InitValueQuery\": \"\",\n" +
                                "        \"DefaultType\": 0\n" +
                                "    }\n"));
                        actualCols.add(0, reparationCode);
                    }
                } catch (Exception e) {
                    Timber.tag(TAG).d("ERROR IN ADD READING COLUMNS");

                }

            }

            dbClass.setObjectCols(actualCols);

            // The class shares the wrapper's document categories and types.
            dbClass.setDocumentsCategories(caller.documentsCategories);
            dbClass.setDocumentsTypes(caller.documentTypes);

            //custom class on first
            caller.classesTables.add(0,dbClass);

        }

    }


    /**
     * Synthetic classes built from simple types carry the sg_segnalazioni_ prefix; any other table
     * name counts as complex.
     */
    public static boolean isComplexClass(DBClass DBClass){
        return !DBClass.getNomeTabella().contains("sg_segnalazioni_");
    }


    /**
     * Builds a style from the type's icon key and colour, and applies it, together with the type
     * id, to the matching starting class.
     */
    private void putCorrectIconInfo() {
        for (Segnalazione seg : segnalazioniList) {
            try {
                JSONObject style = new JSONObject();

                String icon = FALookup.faMap.get(seg.getImmagine());
                String color = seg.getColore();
                // An icon key absent from FALookup.faMap falls back to a fixed glyph, and any
                // colour written in rgb notation is replaced by a fixed hex colour. A null colour
                // throws, is logged, and leaves that type unstyled.
                if (icon == null) icon = "F071";
                if (color.contains("rgb")) {
                    color = "#f44242";
                }
                style.put("image", icon);
                style.put("color", color);

                for (DBClass d : caller.startingDBClasses) {
                    //if is a complex record
                    if (seg.getTabella_riferimento() != null) {
                        // Complex classes also receive an Attachment column, like the one simple
                        // classes get by default.
                        if (d.getNomeTabella().equals(seg.getTabella_riferimento())) {
                            d.setStyleDef(style);
                            d.setRefCustomId(seg.getId());

                            //add attachment object
                            d.addCustomColumns("\t{\n" +
                                    "        \"Name\": \"Attachment\",\n" +
                                    "        \"Label\": \"Attachment\",\n" +
                                    "        \"Description\": \"Attachment\",\n" +
                                    "        \"DataType\": 99,\n" +
                                    "        \"Length\": 0,\n" +
                                    "        \"IsKey\": false,\n" +
                                    "        \"Visible\": true,\n" +
                                    "        \"VisualizationType\": 1,\n" +
                                    "        \"OutputFormat\": \"\",\n" +
                                    "        \"DefaultValue\": \"<WKT>\",\n" +
                                    "        \"GroupName\": \"Dati\",\n" +
                                    "        \"Stored\": false,\n" +
                                    "        \"Exportable\": true,\n" +
                                    "        \"Required\": false,\n" +
                                    "        \"ReadOnly\": false,\n" +
                                    "        \"Form\": \"\",\n" +
                                    "        \"DefaultValueQuery\": \"\",\n" +
                                    "        \"InitValueQuery\": \"\",\n" +
                                    "        \"DefaultType\": 99\n" +
                                    "    }\n");
                        }
                    } else {
                        String tableName = String.format("sg_segnalazioni_%d", seg.getId());
                        if (d.getNomeTabella().equals(tableName)) {
                            d.setStyleDef(style);
                            d.setRefCustomId(seg.getId());
                        }
                    }
                }


            } catch (Exception ex) {
                Timber.tag(TAG).d(ex.getMessage());
            }
        }
    }

    /**
     * Wraps a record's values into the body sent for a segnalazione. For table names without
     * sg_segnalazioni, the record moves whole under valori_tabella_riferimento, and segnalazione
     * is rebuilt from class and step data only. Otherwise those fields are added to the record
     * itself. The result looks like {"valori_tabella_riferimento": {...}, "segnalazione": {...}},
     * with the first key only in the former case.
     */
    public String getCorrectJsonObject(JsonObject originalCopy, DBClass tableClaz, SyncObject newStep, Integer id_SchedaEseguito) {
        JsonObject summaryJson = new JsonObject();

        boolean isComplesseg = tableClaz.getNomeTabella().contains("sg_segnalazioni");

        //to call non regular segnalazione
        if (!isComplesseg) {
            // deepCopy keeps the nested values intact before originalCopy is replaced by a new
            // object.
            summaryJson.add("valori_tabella_riferimento", originalCopy.deepCopy());
            originalCopy = new JsonObject(); //ripulisco body
            originalCopy.addProperty("id_tipo_segnalazione", tableClaz.getRefCustomId());
            originalCopy.addProperty("id_tipo_origine", 1);
            originalCopy.addProperty("id_dispositivo", caller.devicaName);
            originalCopy.addProperty("id_stato", 1);
            originalCopy.addProperty("data_creazione", newStep.getInserted());
        } else { //to parse regular segnalazione
            originalCopy.addProperty("id_tipo_segnalazione", tableClaz.getRefCustomId());
            originalCopy.addProperty("id_tipo_origine", 1);
            originalCopy.addProperty("id_dispositivo", caller.devicaName);
            originalCopy.addProperty("id_stato", 1);
            originalCopy.addProperty("data_creazione", newStep.getInserted());
            // A scanned code is also sent under codice, and lettura_codice itself stays in the
            // body.
            if(originalCopy.has("lettura_codice")) {
                originalCopy.addProperty("codice", originalCopy.get("lettura_codice").getAsString());
            }
        }

        // The scheda eseguito link is added only when an id is given.
        if(id_SchedaEseguito!=null) originalCopy.addProperty("id_missione_scheda_eseguito", id_SchedaEseguito);
        summaryJson.add("segnalazione", originalCopy);

        return summaryJson.toString();
    }

    /**
     * Reads the server's answer to one segnalazione. Code 0 counts as a success and any other code
     * as an error in the wrapper's counters. Returns the new segnalazione id, or "1" when the
     * answer lacks Code, segnalazione or id; in that case neither counter changes.
     */
    public String processPostSend(JSONObject result) {

        String id = "1";
        try {

            int code = result.getInt("Code");
            JSONObject request = result.getJSONObject("segnalazione");
            id = request.getString("id");
            if (code == 0) {
                caller.goodCount++;
            } else {
                caller.errorsCount++;
            }

        } catch (Exception ex) {
            Timber.tag(TAG).d(ex.getMessage());
        }

        return id;
    }

    /**
     * Prepares attachment uploads after records have been sent. Each attachment's object id is
     * replaced by the server id found under className_objectId in Corresp_el, and the attach sync
     * table is updated to match. needInsert numbers the uploads and is reported as progress. The
     * returned list holds one Observable emitting DONE per attachment.
     */
    public List<Observable<?>> getPostDownloadInfo(List<AttachObject> sqlFiles, MDBHelper helper, NetworkManager instance, HashMap<String, String>
            Corresp_el, int needInsert){
        List<Observable<?>> calls = new ArrayList<>();
        for(AttachObject f : sqlFiles){
           String key_check = f.getClassName()+"_"+f.getObjectId();
           String id_segnalazione=Corresp_el.get(key_check);
           if (id_segnalazione != null) {
               caller.updateAttachSyncTable(f.getObjectId(), id_segnalazione);
               f.setObjectId(id_segnalazione);
            }
            DBClass tableClass= new DBClass();
            tableClass.setNomeTabella("sg_segnalazioni");
        }

        for(AttachObject f : sqlFiles){
            String key_check = f.getClassName()+"_"+f.getObjectId();
            String id_segnalazione=Corresp_el.get(key_check);
            if (id_segnalazione != null) {
                caller.updateAttachSyncTable(f.getObjectId(), id_segnalazione);
                f.setObjectId(id_segnalazione);
            }

            DBClass tableClass= new DBClass();
            tableClass.setNomeTabella("sg_segnalazioni");
            // Each attachment is described against a class named sg_segnalazioni, queued as a POST
            // to MDBDocuments and uploaded with its running number.
            JsonObject dataJson = helper.getAttachObjectJson(tableClass, f);
            caller.putJsonSyncInfo("POST", "MDBDocuments", dataJson.toString());
            caller.uploadFullFileInfo(f, dataJson, needInsert);
            needInsert++;

            if(caller.listener != null)
                caller.listener.onProgressUpdate(needInsert);

            calls.add(Observable.just("DONE"));
        }

        return calls;
    }

    //endregion

    public void doCheckIn(User operator, CheckBody chk, Activity ctx, SharedPreferences checkIn_data){
        //seque l'invio seze va a buono fine
        try {

            // Logs in with the operator's credentials and, once a token arrives, sends the
            // check-in. Login and request errors go to the listener.
            JSONObject params = new JSONObject();
            params.put("username", operator.Name);
            params.put("password", operator.Password);

            caller.instance.askLogin(params.toString())
                    .subscribe(tokenBody -> {
                        String tokenString = tokenBody.string();
                        JSONObject tokenJson = new JSONObject(tokenString);
                        if (tokenJson.has("token")) {
                            sendDoCheckin(tokenJson.getString("token"), chk, ctx, checkIn_data);
                        } else {
                            String format = String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", operator.Name);
                            throw new Exception(format);
                        }
                    }, (e) -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", e.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                    });
        } catch (Exception ee) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", ee.getMessage());
            if (caller.listener != null)
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(ee, null), 500);
        }
    }

    /**
     * Same login-then-send pattern for a share request; the share call's response is only logged.
     */
    public void UploadCondivisione(User operator, String Jsone, Activity ctx){
        //seque l'invio seze va a buono fine
        try {

            JSONObject params = new JSONObject();
            params.put("username", operator.Name);
            params.put("password", operator.Password);

            caller.instance.askLogin(params.toString())
                    .subscribe(tokenBody -> {
                        String tokenString = tokenBody.string();
                        JSONObject tokenJson = new JSONObject(tokenString);
                        if (tokenJson.has("token")) {
                            SendDoCondivisione(tokenJson.getString("token"), Jsone, ctx);
                        } else {
                            String format = String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", operator.Name);
                            throw new Exception(format);
                        }
                    }, (e) -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", e.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                    });
        } catch (Exception ee) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", ee.getMessage());
            if (caller.listener != null)
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(ee, null), 500);
        }
    }

    private void SendDoCondivisione(String mdbtoken, String body, Activity ctx){
        // Sets the token on the shared instance before posting. Errors are only logged, and the
        // listener is told about neither outcome.
        caller.instance.setMBDToken(mdbtoken);
        caller.instance.ManageCondivisi( body)
                .subscribe(responseBody -> {
                    Timber.tag(TAG).d("SENT");
                }, (e) -> {Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_SENT %s", e.getMessage());});
    }

    /**
     * Posts the check-in. A body that is empty or the text null counts as accepted. A non-zero
     * Code shows the server Message and removes the three stored check-in keys. In every non-error
     * case the listener is told that loading is done.
     */
    private void sendDoCheckin(String token, CheckBody chk, Activity ctx, SharedPreferences checkIn_data){
        //send checkIn
        String Jsone=new Gson().toJson(chk);
        Timber.tag(TAG).d("CHECKIN BODY %s", Jsone);

        caller.instance.setMBDToken(token);
        caller.instance.leoCheckIn(Jsone)
                .subscribe(responseBody -> {

                    String resultString = responseBody.string();
                    if (!resultString.isEmpty() && !resultString.equals("null")) {
                    JSONObject result = new JSONObject(resultString);
                    int Code = result.getInt("Code");

                    if (Code != 0) {
                        String message = result.getString("Message");
                        ctx.runOnUiThread(() -> {
                            IesToast.ShowIesToast(ctx, message, Toast.LENGTH_LONG).show();
                        });

                        checkIn_data.edit().remove("CHECKIN_MEZZO").commit();
                        checkIn_data.edit().remove("CHECKIN_USER").commit();
                        checkIn_data.edit().remove("CHECKIN_TIME").commit();

                    }


                }

                Timber.tag(TAG).d("OK CHEKCIN");
                if (caller.listener != null)
                    caller.listener.onLoadingDone("");

                }, (e) -> {
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_CHECKIN %s", e.getMessage());

                    try {
                        // For an HttpException, the failed request line is logged with header
                        // values replaced by *** or null, so tokens never reach the log. Any other
                        // error type fails the cast, and only its stack trace is printed.
                        String data = ((HttpException)e).response().raw().request().toString();
                        String header = ((HttpException)e).response().raw().request().header("Authorization") != null ? "***" : "null";
                        String header2 = ((HttpException)e).response().raw().request().header("MDBToken") != null ? "***" : "null";
                        String cont= ((HttpException)e).response().raw().request().body()!=null? ((HttpException)e).response().raw().request().body().toString(): "";
                        Timber.tag(TAG).e("Request: %s, Body: %s, authH: %s, mdbToken: %s", data, cont, header, header2);
                    } catch (Exception ex2) {
                        e.printStackTrace();
                    }

                    if (caller.listener != null)
                        Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);


                });
    }

    /**
     * Check-in without a login or a listener, using whatever token the instance already holds. A
     * non-zero Code starts taskiCheckOut with checkin true, which sends this check-in again once
     * the check-out returns Code 0. The pair repeats for as long as the answers keep that pattern.
     */
    public void taskiCheckIn(CheckBody chk){
        //send checkIn
        String Jsone=new Gson().toJson(chk);
        Timber.tag(TAG).d("CHECKIN BODY %s", Jsone);

        caller.instance.leoCheckIn(Jsone)
                .subscribe(responseBody -> {

                    String resultString = responseBody.string();
                    if (!resultString.isEmpty() && !resultString.equals("null")) {
                    JSONObject result = new JSONObject(resultString);
                    int Code = result.getInt("Code");

                    if (Code != 0) {
                        //eseguo il checkout
                        taskiCheckOut(chk, true);
                    }


                }

                Timber.tag(TAG).d("OK CHECKIN");

                }, (e) -> {
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_CHECKIN %s", e.getMessage());

                    try {
                        String data = ((HttpException)e).response().raw().request().toString();
                        String header = ((HttpException)e).response().raw().request().header("Authorization") != null ? "***" : "null";
                        String header2 = ((HttpException)e).response().raw().request().header("MDBToken") != null ? "***" : "null";
                        String cont= ((HttpException)e).response().raw().request().body()!=null? ((HttpException)e).response().raw().request().body().toString(): "";
                        Timber.tag(TAG).e("Request: %s, Body: %s, authH: %s, mdbToken: %s", data, cont, header, header2);
                    } catch (Exception ex2) {
                        Timber.tag(TAG).e(ex2);
                    }
                    e.printStackTrace();

                });
    }

    /**
     * Same login-then-send pattern as doCheckIn, followed by sendDoCheckOut.
     */
    public void doCheckOut(User operator, CheckBody chk, Activity ctx){
        //seque l'invio seze va a buono fine
        try {

            JSONObject params = new JSONObject();
            params.put("username", operator.Name);
            params.put("password", operator.Password);

            caller.instance.askLogin(params.toString())
                    .subscribe(tokenBody -> {
                        String tokenString = tokenBody.string();
                        JSONObject tokenJson = new JSONObject(tokenString);
                        if (tokenJson.has("token")) {

                            sendDoCheckOut(tokenJson.getString("token"), chk, ctx);

                        } else {
                            String format = String.format("Utente %s non abilitato all'operazione / Verifica autorizzazione", operator.Name);
                            throw new Exception(format);
                        }
                    }, (e) -> {
                        Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", e.getMessage());
                        if (caller.listener != null)
                            Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                    });
        } catch (Exception ee) {
            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CUSTOM_COMPLEX_DOCheckIn %s", ee.getMessage());
            if (caller.listener != null)
                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(ee, null), 500);
        }
    }

    /**
     * Posts the check-out. A non-zero Code shows the server Message, but unlike check-in no stored
     * keys are removed. The listener is told that loading is done only when a response body was
     * received.
     */
    private void sendDoCheckOut(String token, CheckBody chk, Activity ctx){
        caller.instance.setMBDToken(token);
        String Jsone=new Gson().toJson(chk);
        caller.instance.leoCheckOut(Jsone)
                .subscribe(responseBody -> {


                    if(responseBody!=null) {
                        String check = responseBody.string();
                        if (!check.isEmpty() && !check.equals("null")){
                        JSONObject result = new JSONObject(check);
                        int Code = result.getInt("Code");


                        if (Code != 0) {
                            String message = result.getString("Message");

                            ctx.runOnUiThread(() -> {
                                IesToast.ShowIesToast(ctx, message, Toast.LENGTH_LONG).show();
                            });
                        }


                    }

                    Timber.tag(TAG).d("OK CHECKOUT");
                    if (caller.listener != null)
                        caller.listener.onLoadingDone("");
                    }
                }, (e) -> {
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CHECKOUT %s", e.getMessage());
                    e.printStackTrace();
                    if (caller.listener != null)
                        Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);

                });
    }

    /**
     * Check-out used by taskiCheckIn. With checkin true, a Code 0 answer sends the check-in again.
     * Errors are only logged.
     */
    public void taskiCheckOut(CheckBody chk, boolean checkin){
        //send checkOut
        String Jsone=new Gson().toJson(chk);
        caller.instance.leoCheckOut(Jsone)
                .subscribe(responseBody -> {


                    if(responseBody!=null) {
                        String check = responseBody.string();
                        if (!check.isEmpty() && !check.equals("null")){
                            JSONObject result = new JSONObject(check);
                            int Code = result.getInt("Code");


                            if (Code == 0) {
                                if(checkin) taskiCheckIn(chk);

                            }


                        }

                        Timber.tag(TAG).d("OK CHECKOUT");
                    }
                }, (e) -> {
                    Timber.tag(TAG).e("SOMETHING_GOES_WRONG_CHECKOUT %s", e.getMessage());
                    e.printStackTrace();
                });
    }

    /**
     * Before any full reload, asks the server about upload batches still pending locally.
     * EsitazioniInfo rows with id_batch above 0 give distinct batch ids, which are sent to
     * checkBatch. Each batch reported as eseguito has its rows set back to NULL, which
     * loadTaskiInfo deletes when it reloads missions. Example: rows with batches 15, 15 and 22
     * send [15,22]; if only 15 is eseguito, the rows of 22 keep their batch id through the reload.
     */
    private void checkBachProcess(CustomInfo infos, String previousResponse) {
        //check batch ids
        List<String> sqlCheck = Collections.singletonList("EsitazioniInfo");
        // Without EsitazioniInfo there can be no pending batches, so the reload starts directly.
        if(!Common.isTableExists(sqlCheck, caller.getCurrentDB()))
            loadTaskiInfo(previousResponse, infos.getStartDate(), infos.getEndDate(), infos.getIDOPeratore(), infos.getIDMezzo());
        else {
            // Returns without any callback when no database is open.
            if(caller.getCurrentDB() == null) return;

            Cursor cursor = caller.getCurrentDB().rawQuery("SELECT Count(*)  FROM " + "EsitazioniInfo WHERE id_batch > 0", null);
            cursor.moveToFirst();
            int is_bach_to_check = cursor.getInt(0);
            cursor.close();

            JSONArray check_elements = new JSONArray();
            if(is_bach_to_check!=0){
                cursor = caller.getCurrentDB().rawQuery("SELECT id_batch FROM " + "EsitazioniInfo WHERE id_batch > 0 GROUP BY id_batch", null);
                if (cursor.moveToFirst()) {
                    do {
                        check_elements.put(cursor.getInt(0));

                    } while (cursor.moveToNext());
                }
            }

            // With no pending batch ids, the server check is skipped.
            if(check_elements.length() == 0){ //se non ho record processabili
                loadTaskiInfo(previousResponse, infos.getStartDate(), infos.getEndDate(), infos.getIDOPeratore(), infos.getIDMezzo());
            }else{
                caller.instance.checkBatch(check_elements.toString())
                        .subscribe((responseBody) -> {
                            //remove processed reconds
                            JSONObject remaining = new JSONObject(responseBody.string());
                            Iterator<String> check = remaining.keys();

                            while (check.hasNext()) {
                                String id_batch = check.next();
                                String type = remaining.getString(id_batch);
                                if (type.equals("eseguito")) {
                                    // Batch ids come back as JSON keys and are bound as a query
                                    // argument rather than written into the SQL text. Any status
                                    // other than eseguito leaves the rows as they are, so they are
                                    // checked again next time.
                                    String query = "UPDATE EsitazioniInfo SET id_batch=NULL WHERE id_batch=?";
                                    caller.getCurrentDB().execSQL(query, new Object[]{id_batch});
                                }
                            }
                            loadTaskiInfo(previousResponse, infos.getStartDate(), infos.getEndDate(), infos.getIDOPeratore(), infos.getIDMezzo());
                        }, (e) -> {
                            // If the check fails, the reload does not run and the local rows keep
                            // their batch ids.
                            Timber.tag(TAG).e("SOMETHING_GOES_WRONG_BATCH_CHECK %s", e.getMessage());
                            e.printStackTrace();

                            if (caller.listener != null)
                                Utils.runDelayed(() -> caller.listener.onLoadingDoneWithError(e, null), 500);
                        });
            }
        }
    }

    /**
     * True when filtroRisorse is empty, "10" or "11"; decides whether id_operatore is sent.
     */
    private boolean Filtro_Operatore(){
        return filtroRisorse.isEmpty() || filtroRisorse.equals("10") || filtroRisorse.equals("11");
    }

    /**
     * True when filtroRisorse is empty, "01" or "11"; decides whether id_mezzo is sent.
     */
    private boolean Filtro_Mezzo(){
        return filtroRisorse.isEmpty() || filtroRisorse.equals("01") || filtroRisorse.equals("11");
    }

    //endregion



}
