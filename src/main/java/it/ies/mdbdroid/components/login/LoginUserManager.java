/*
 * Manages who is logged in and which vehicle is selected for the app, on top of an MDB database
 * whose tables and web-service credentials come from the license's custom data. The constructor
 * lists the tables to sync, binds the messenger service and restores a recent login from shared
 * preferences. Selection then flows from fragments, password dialogs, direct credentials or
 * scanned codes (barcode or UHF tag from the service) into userSelected/mezzoSelected, which
 * update the host activity and persist the state. The current user and vehicle are static, so
 * every instance and every static getter share the same pair.
 */
package it.ies.mdbdroid.components.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.support.R;
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;
import it.ies.support.drawer.IesDrawerActivity;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.models.LastLoginInfo;
import it.ies.support.models.Mezzo;
import it.ies.support.models.Operatori;
import it.ies.support.models.User;
import it.ies.support.services.IesMessengerManager;
import it.ies.support.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import timber.log.Timber;

/**
 * Acts both as the MDB listener, which relays database load results to the last fragment caller,
 * and as the messenger callback, which turns scanned codes into user selections.
 */
public class LoginUserManager implements MDB.MDBListener, IesMessengerManager.OnNewMessageResponse {

    private static final String TAG = "LOGIN_USER_FRAGMENT";
    private final IesDrawerActivity ctx;
    private final MDB userManager;
    /**
     * Static, so the logged user survives this manager being recreated and is visible through the
     * static getters; null means nobody is logged in.
     */
    private static User currentUser;
    private static Mezzo currentMezzo;
    /**
     * Tables the MDB layer loads or initialises, each keyed on its id column; filled once in the
     * constructor and passed unchanged to every load or init call.
     */
    private final List<DBStartingClass> initialClasses;
    private final JsonLicenseResponse licenseResponse;
    /**
     * The password field of the dialog opened most recently by askPassword; kept as a field so
     * MostraPassword can change its input type from the checkbox listener.
     */
    private EditText input;
    private final SharedPreferences sharedPref;
    /**
     * Fragment that asked for the last load or init; onLoadingDone and onLoadingDoneWithError
     * report back to it and skip the call while it is null.
     */
    private UserLoginFragmentInterface latestCaller;
    /**
     * Set to LOGIN_FRAGMENT when a select or ident screen opens, so backPressed knows to return to
     * the login fragment; while null, back does nothing here.
     */
    private Integer backAction;
    private static final Integer LOGIN_FRAGMENT = 1;
    /**
     * Vehicle id given to openLoginFragment(String); it is also handed to SelectUserFragment by
     * goToSelect and is never cleared in this class.
     */
    private String goToMezzo = null;
    /**
     * Set by loadPrevClasses; when true, loadUserInfo reuses the stored database path and
     * class/lookup descriptions instead of starting from empty ones.
     */
    private boolean setClassess = false;

    IesMessengerManager iesMessengerManager;

    /**
     * Reads USERNAME, PASSWORD and URL_WS from the license, builds the MDB client on that URL with
     * a trailing slash and the stored device name (empty if none), then registers itself as its
     * listener.
     */
    public LoginUserManager(IesDrawerActivity context_app, JsonLicenseResponse jsonLicenseResponse, int modeNoGUI) {
        ctx = context_app;
        licenseResponse = jsonLicenseResponse;
        String user_name = jsonLicenseResponse.GetCustomData("USERNAME");
        String user_pwd = jsonLicenseResponse.GetCustomData("PASSWORD");
        String web_service = jsonLicenseResponse.GetCustomData("URL_WS");
        sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.user_data), Context.MODE_PRIVATE);
        userManager = new MDB(ctx, web_service + "/", user_name, user_pwd,"", sharedPref.getString("IES_DEVICENAME", ""),  modeNoGUI);
        userManager.setMDBListener(this);
        userManager.setLicenseInfo(jsonLicenseResponse);
        initialClasses = new ArrayList<>();

        DBStartingClass users = new DBStartingClass();
        users.TableName = "$$S_Users";
        users.KeyFields = Collections.singletonList("id");

        DBStartingClass mezzi = new DBStartingClass();
        mezzi.TableName = "p_anagraficamezzi";
        mezzi.KeyFields = Collections.singletonList("id");

        DBStartingClass categoria_mezzi = new DBStartingClass();
        categoria_mezzi.TableName = "p_categoriemezzi";
        categoria_mezzi.KeyFields = Collections.singletonList("id");

        // Tables are added in this order: vehicles, vehicle categories, users, operators,
        // operator-entity links, entities, access codes, assigned categories, categories; nine
        // entries in all.
        initialClasses.add(mezzi);
        initialClasses.add(categoria_mezzi);
        initialClasses.add(users);

        DBStartingClass operatori = new DBStartingClass();
        operatori.TableName = "operatori";
        operatori.KeyFields = Collections.singletonList("id");

        initialClasses.add(operatori);

        DBStartingClass operatori_enti = new DBStartingClass();
        operatori_enti.TableName = "operatori_enti";
        operatori_enti.KeyFields = Collections.singletonList("id");

        initialClasses.add(operatori_enti);

        DBStartingClass enti = new DBStartingClass();
        enti.TableName = "enti";
        enti.KeyFields = Collections.singletonList("id");

        initialClasses.add(enti);

        DBStartingClass access_codes = new DBStartingClass();
        access_codes.TableName = "$$S_UsersAccessCodes";
        access_codes.KeyFields = Collections.singletonList("id");
        initialClasses.add(access_codes);

        DBStartingClass operatori_categorie_assegnate = new DBStartingClass();
        operatori_categorie_assegnate.TableName = "operatori_categorie_assegnate";
        operatori_categorie_assegnate.KeyFields = Collections.singletonList("id");
        initialClasses.add(operatori_categorie_assegnate);

        DBStartingClass operatori_categorie = new DBStartingClass();
        operatori_categorie.TableName = "operatori_categorie";
        operatori_categorie.KeyFields = Collections.singletonList("id");
        initialClasses.add(operatori_categorie);

        //messenger with IES-Services
        iesMessengerManager = new IesMessengerManager(ctx, this);
        // Binding here lets onNewMessageReceived deliver scans; finalize unbinds and
        // onServiceDisconnected keeps rebinding until connected.
        iesMessengerManager.doBindService();
        // Runs before loadPrevUser, so the configuration warning toast appears even when a
        // previous login is restored.
        checkIfOkConfig();
        loadPrevUser();
    }

    /**
     * Restores user and vehicle saved by saveCurrentStatus when the saved login time is still
     * within LOGIN_TIMEOUT; confirmed is false, so restoring does not write the same data back.
     */
    private void loadPrevUser() {
        String info = sharedPref.getString("LOGIN_USER_INFO", null);
        if(info != null && !info.isEmpty()){
            LastLoginInfo lastLoginInfo = new Gson().fromJson(info, LastLoginInfo.class);

            String login_timeout = licenseResponse.GetCustomData("LOGIN_TIMEOUT");
            int last_timeout = login_timeout.isEmpty() ? 1 :  Integer.parseInt(login_timeout);

            long stored_time = lastLoginInfo.lastLogin.getTime();
            long now_time = new Date().getTime();

            long diff = now_time - stored_time;

            // timeout is expressed in hours
            if(diff < (last_timeout * 60 * 60 * 1000L) ){
                Timber.tag(TAG).d("STILL_LOGGED");
                setUser(lastLoginInfo.user, false);
                if(lastLoginInfo.mezzo != null)
                    setMezzo(lastLoginInfo.mezzo, false);
            }
        }
    }

    /**
     * Serialises the current static user and vehicle to JSON under LOGIN_USER_INFO; a null user or
     * vehicle is stored as such, so a later restore keeps it null.
     */
    private void saveCurrentStatus(){
        LastLoginInfo lastLoginInfo = new LastLoginInfo(getCurrentUser(), getCurrentMezzo());
        Gson gson = new Gson();
        String loginInfo = gson.toJson(lastLoginInfo);
        sharedPref.edit().putString("LOGIN_USER_INFO", loginInfo).apply();
    }

    /**
     * Removes the saved login outright, so the next loadPrevUser finds no entry and restores
     * nothing.
     */
    public void DeleteCurrentStatus(){
        sharedPref.edit().remove("LOGIN_USER_INFO").apply();
    }

    /**
     * Shows a warning only when the Login module is enabled in the license and both LOGIN_MODE and
     * LOGIN_MEZZO_MODE are "0" or "00".
     */
    private void checkIfOkConfig() {
        if(licenseResponse.IsModuleEnable("Login", false)){
            if((licenseResponse.GetCustomData("LOGIN_MODE").equals("00") || licenseResponse.GetCustomData("LOGIN_MODE").equals("0")) &&
               (licenseResponse.GetCustomData("LOGIN_MEZZO_MODE").equals("00") || licenseResponse.GetCustomData("LOGIN_MEZZO_MODE").equals("0"))){
                showMissCorrectToast();
            }
        }
    }

    private void showMissCorrectToast() {
        IesToast.ShowIesToast(ctx, "Modulo Login attivo abilitato ma non configurato correttamente", Toast.LENGTH_LONG).show();
    }

    /**
     * Unbinds the messenger service when the garbage collector reclaims this manager.
     */
    @Override
    protected void finalize() throws Throwable {
        iesMessengerManager.doUnbindService();
        super.finalize();
    }

    public static boolean isUserLogged() {
        return currentUser != null;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    public static boolean isMezzoLogged() {
        return currentMezzo != null;
    }

    public static Mezzo getCurrentMezzo() {
        return currentMezzo;
    }

    /**
     * Clears both static selections and saves that empty state, which a later restore will load as
     * no user and no vehicle.
     */
    public boolean logout() {
        ctx.logOut();
        currentMezzo = null;
        currentUser = null;
        saveCurrentStatus();
        return true;
    }

    /**
     * Drops only the vehicle and keeps the user; the saved status is rewritten with the user
     * alone.
     */
    public boolean logoutMezzo() {
        ctx.logOut();
        currentMezzo = null;
        saveCurrentStatus();
        return true;
    }

    /**
     * Shows the login fragment without a preselected vehicle; goToMezzo keeps whatever an earlier
     * call to the other overload stored.
     */
    public void openLoginFragment(){
        ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaRisorsa));
        LoginFragment loginFragment =  LoginFragment.newInstance(ctx.getIesThemeInfo(), this);
        Utils.showAFragment(ctx, loginFragment, "login");
    }

    /**
     * Stores mezzo_id in goToMezzo before creating the fragment, so later select screens receive
     * the same id.
     */
    public void openLoginFragment(String mezzo_id){
        ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaRisorsa));
        goToMezzo = mezzo_id;
        LoginFragment loginFragment =  LoginFragment.newInstance(ctx.getIesThemeInfo(), this, goToMezzo);
        Utils.showAFragment(ctx, loginFragment, "login");
    }

    /**
     * Starts an asynchronous load; the result arrives through onLoadingDone or
     * onLoadingDoneWithError and is passed to caller.
     */
    public void loadUserInfo(UserLoginFragmentInterface caller) {
        latestCaller = caller;
        if(setClassess){
            // This local reads a different preference file from the field of the same name, keyed
            // by preference_file_key.
            SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(it.ies.mdbdroid.R.string.preference_file_key), Context.MODE_PRIVATE);
            String db_path = sharedPref.getString("DB_PATH", userManager.getStoragePtah() + "/users.db");
            String classes_info = sharedPref.getString("CLASSES_INFO", "[]");
            String lookup_info = sharedPref.getString("LOOKUP_INFO", "[]");
            userManager.LoadOrInitCustomValues(initialClasses, db_path,
                    classes_info, lookup_info);
        }else {
            // Without previous classes the database goes to users.db under the MDB storage path,
            // with empty class and lookup lists.
            userManager.LoadOrInitCustomValues(initialClasses, userManager.getStoragePtah() + "/users.db",
                    "[]", "[]");
        }
    }

    /**
     * Unlike loadUserInfo, always initialises SQL in users.db under the storage path, ignoring any
     * stored path or class info.
     */
    void initUserInfo(UserLoginFragmentInterface caller) {
        latestCaller = caller;
        userManager.InitSQL(initialClasses, true, userManager.getStoragePtah() + "/users.db");
    }

    @Override
    public void onLDAPCheck(Boolean result, String msg) {

    }

    @Override
    public void onProgressUpdate(double progress) {

    }

    @Override
    public void onProgressPercentUpdate(double percentDone) {

    }

    @Override
    public void onProgressUpdate(String msg) {
        Timber.tag(TAG).d("Update MDB");
    }

    /**
     * After telling the caller, picks a vehicle automatically when none is selected and
     * ID_BLACKBOX is stored, matching it against the blackbox column with no password.
     */
    @Override
    public void onLoadingDone(String msg) {
        Timber.tag(TAG).d("Done MDB");
        if(latestCaller != null)
            latestCaller.doneLoadingUserSql();
        if(!isMezzoLogged()) {
            String mezzo = sharedPref.getString("ID_BLACKBOX", null);
            if (mezzo != null && !mezzo.isEmpty()) {
                selectMezzoById(mezzo, false, true);
            }
        }
    }

    /**
     * Only reports to the caller; no selection state changes on failure.
     */
    @Override
    public void onLoadingDoneWithError(Throwable ex, Boolean isTruncate) {
        Timber.tag(TAG).d(ex.getMessage());
        Timber.tag(TAG).d("Error MDB");
        if(latestCaller != null) {
            latestCaller.errorLoadingUserSql(ex);
        }
    }

    @Override
    public void onSentWithMDBEndUserException(List<it.ies.mdbdroid.customizations.Classes.Common.Errori_Upload> errors, String msg) {

    }

    @Override
    public void openFile(File f) {
        Timber.tag(TAG).d("OpenFile MDB");
    }

    /**
     * Any exception from the row count, such as a table not yet created, is reported as 0 rows.
     */
    public int getUserNumber() {
        try {
            return userManager.getTableRowCount("$$S_Users");
        }catch (Exception e){
            return 0;
        }
    }

    public int getMezzoNumber() {
        try {
            return userManager.getTableRowCount("p_anagraficamezzi");
        }catch (Exception e){
            return 0;
        }
    }

    public String getOperatoreMode(){
        return licenseResponse.GetCustomData("LOGIN_MODE");
    }

    public String getMezzoMode(){
        return licenseResponse.GetCustomData("LOGIN_MEZZO_MODE");
    }

    public String getMezzoMandatory(){
        return licenseResponse.GetCustomData("LOGIN_MEZZO_OBBLIGATORIO");
    }

    /**
     * True for an empty mode and for "10", "11" and "20"; false for "0", "00" and any other value,
     * so "21" returns false here although mustDoSelecteUser accepts it.
     */
    public boolean mustDoSelectMezzo() {
        return !(getMezzoMode().equals("0") || getMezzoMode().equals("00")) && (getMezzoMode().isEmpty() || getMezzoMode().equals("10") || getMezzoMode().equals("11") || getMezzoMode().equals("20"));
    }

    public boolean isMezzoMandatory() {
        return getMezzoMandatory().equals("1");
    }

    /**
     * True for an empty mode and for "10", "11", "20", "21" and "30"; "0", "00" and any other
     * value return false.
     */
    public boolean mustDoSelecteUser() {
        return !(getOperatoreMode().equals("0") || getOperatoreMode().equals("00")) && (getOperatoreMode().isEmpty() || getOperatoreMode().equals("10") || getOperatoreMode().equals("11") || getOperatoreMode().equals("20") || getOperatoreMode().equals("21") || getOperatoreMode().equals("30"));
    }

    /**
     * The title depends on the target: vehicle selection, login when LOGIN_MODE is "30", otherwise
     * resource selection.
     */
    public void goToSelect(boolean forMezzo) {
        backAction = LOGIN_FRAGMENT;
        if(forMezzo)
            ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaMezzo));
        else if(getOperatoreMode().equals("30"))
            ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.title_activity_login));
        else
            ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaRisorsa));
        SelectUserFragment selectUserFragment = SelectUserFragment.newInstance(ctx.getIesThemeInfo(), this, forMezzo, goToMezzo);
        Utils.showAFragment(ctx, selectUserFragment, "login");
    }

    /**
     * A user must be chosen first; otherwise only a toast is shown and no screen opens.
     */
    public void goToSelectMezzo(){
        if(getCurrentUser() == null)
            IesToast.ShowIesToast(ctx, "E' necessario selezionare operatore prima", Toast.LENGTH_LONG).show();
        else
            goToSelect(true);
    }

    /**
     * Same user check as goToSelectMezzo, then lets the activity continue without a vehicle.
     */
    public void goToSalta(){
        if(getCurrentUser() == null)
            IesToast.ShowIesToast(ctx, "E' necessario selezionare operatore prima", Toast.LENGTH_LONG).show();
        else
            ctx.skipMezzo();
    }

    /**
     * Sets backAction like goToSelect, so back returns to the login fragment.
     */
    public void goToIdent(boolean forMezzo) {
        backAction = LOGIN_FRAGMENT;
        if(forMezzo)
            ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaMezzo));
        else
            ctx.setSectionTitle(ctx.getString(it.ies.mdbdroid.R.string.SelezionaRisorsa));
        IdentUserFragment loginFragment = IdentUserFragment.newInstance(ctx.getIesThemeInfo(), this, forMezzo);
        Utils.showAFragment(ctx, loginFragment, "login");
    }

    public void backPressed() {
        if(backAction != null){
            if(backAction.equals(LOGIN_FRAGMENT)) {
                openLoginFragment();
            }
        }
    }

    /**
     * Returns 0 both when the access-code table is missing (with a toast) and when no code
     * matches, so callers treat 0 as no user.
     */
    public int getOperatore_FromCodice(String codice) {
        boolean isVerifed = userManager.verificaTabelle(Collections.singletonList("$$S_UsersAccessCodes"));
        if(!isVerifed){
            IesToast.ShowIesToast(ctx, "Database non completo - sincronizza", Toast.LENGTH_LONG).show();
            return 0;
        }

        // The inner join drops codes whose UserID has no row in the users table; the code goes
        // through Common.GetNULL_str_SQL before being placed in the SQL.
        String query = "SELECT UserID FROM \"$$S_UsersAccessCodes\" inner join \"$$S_Users\" on \"$$S_Users\".ID = UserID where \"$$S_UsersAccessCodes\".Codice=" + Common.GetNULL_str_SQL(codice);
        Cursor cursor = userManager.getQueryCursor(query);
        int id_user = 0;
        // Every row overwrites id_user, so when several rows match, the last one read wins.
        if (cursor.moveToFirst()) {
            do {
                id_user = cursor.getInt(0);
            } while (cursor.moveToNext());
        }

        return id_user;
    }

    /**
     * Each entry is {category name, operator id as text}; an empty list comes back when either
     * category table is missing.
     */
    public List<String[]> get_Operatori_Categorie() {
        List<String> tables = new ArrayList<>();
        tables.add("operatori_categorie");
        tables.add("operatori_categorie_assegnate");

        boolean isVerifed = userManager.verificaTabelle(tables);
        if(!isVerifed){
            return new ArrayList<>();
        }

        List<String[]> list = new ArrayList<>();

        String query = "select operatori_categorie.nome, operatori_categorie_assegnate.id_operatore from operatori_categorie inner join operatori_categorie_assegnate on operatori_categorie.id = operatori_categorie_assegnate.id_operatore_categoria ";
        Cursor cursor = userManager.getQueryCursor(query);

        if (cursor.moveToFirst()) {
            do {
                list.add(new String[]{cursor.getString(0), cursor.getString(1)});
            } while (cursor.moveToNext());
        }

        return list;
    }

    /**
     * Returns enabled users ordered by LastName. When the operators table exists, the result is
     * narrowed to users linked to an active operator, each carrying its operator and category
     * names.
     */
    public List<User> getUserList(){
        boolean isVerifed = userManager.verificaTabelle(Collections.singletonList("operatori"));
        List<User> list = new ArrayList<>();

        // The operators table decides both the query and the User constructor flag, since only the
        // joined query returns the operator's first and last names.
        String query = isVerifed ? "Select u.ID, u.Name, u.Password, u.Enabled, u.FirstName, u.LastName, u.EMAIL, Coalesce(u.ID_LDAP_Source,0) as ID_LDAP_Source, o.nome, o.cognome from \"$$S_Users\" u LEFT JOIN operatori o on o.id_user = u.ID order by LastName" : "Select ID, Name, Password, Enabled, FirstName, LastName, EMAIL, Coalesce(ID_LDAP_Source,0) as ID_LDAP_Source from \"$$S_Users\" order by LastName";
        Cursor cursor = userManager.getQueryCursor(query);

        if (cursor.moveToFirst()) {
            do {
                User user = new User(cursor, isVerifed);
                // Only users with Enabled equal to 1 are kept; other values are skipped silently.
                if(user.Enabled == 1)
                    list.add(user);
            } while (cursor.moveToNext());
        }

        cursor.close();

        // Company comes from the entity link tables (entities of type 3) when both exist, or else
        // from an id_societa column on operators; with neither, the result is an empty list.
        if(isVerifed) {
            List<Operatori> operatori = new ArrayList<>();
            List<String> query2verify = new ArrayList<>();
            query2verify.add("operatori_enti");
            query2verify.add("enti");

            String query2;

            if(userManager.verificaTabelle(query2verify)){
                query2 = "Select operatori.id,operatori.id_user,operatori.nome,operatori.cognome,enti.id as id_societa, operatori.attivo, nome_societa.societa  from operatori " +
                        " inner join operatori_enti on operatori_enti.id_operatore = operatori.id " +
                        " inner join enti on enti.id = operatori_enti.id_ente and enti.id_enti_tipologia=3 " +
                        " left join ( SELECT societa, id_societa FROM p_anagraficamezzi where societa is not null " +
                        " group by societa, id_societa ) nome_societa on nome_societa.id_societa = enti.id " +
                        " ";
            }else if(userManager.verificaCampi("id_societa", "operatori")){
                query2 = "Select operatori.id,operatori.id_user,operatori.nome,operatori.cognome,operatori.id_societa, operatori.attivo, nome_societa.societa  from operatori " +
                        " left join ( SELECT societa, id_societa FROM p_anagraficamezzi where societa is not null " +
                        " group by societa, id_societa ) nome_societa on nome_societa.id_societa = operatori.id_societa " +
                        " ";
            }else{
                return new ArrayList<>();
            }

            // Loaded once before the loop so each operator is matched in memory rather than with a
            // query per row.
            List<String[]> operatori_categorie = get_Operatori_Categorie();

            cursor = userManager.getQueryCursor(query2);
            // A null or closed cursor yields an empty list instead of the unfiltered users.
            if (cursor != null && !cursor.isClosed()) {
                if (cursor.moveToFirst()) {
                    do {
                        Operatori operatore = new Operatori(cursor);
                        if(operatore.Attivo) {
                            operatore.categorie = new ArrayList<>();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // Both branches give the same result: for operator ID 7, every
                                // pair whose second element is "7" adds its category name.
                                List<String> res = operatori_categorie.stream().filter(x -> Objects.equals(x[1], String.valueOf(operatore.ID))).map(x -> x[0]).collect(Collectors.toList());
                                if(!res.isEmpty()) {
                                    operatore.categorie.addAll(res);
                                }
                            }else {
                                for (final String[] operatori_categoria : operatori_categorie) {
                                    if (Objects.equals(operatori_categoria[1], String.valueOf(operatore.ID))) {
                                        operatore.categorie.add(operatori_categoria[0]);
                                    }
                                }
                            }
                            operatori.add(operatore);
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // When no active operator was found, the user list is returned unfiltered.
                if(!operatori.isEmpty()) {
                    List<User> tmp = new ArrayList<>();
                    for (User user : list) {
                        for (Operatori operatore : operatori) {
                            // A user is added once per matching operator, so a user linked to two
                            // active operators appears twice, the second operator left on the
                            // object.
                            if (operatore.UserId.equals(user.ID)) {
                                user.operatore = operatore;
                                tmp.add(user);
                            }
                        }
                    }

                    return tmp;
                }
            }else {
                return new ArrayList<>();
            }


        }
        return list;
    }

    /**
     * Returns vehicles whose start and end dates include today, ordered by description; with
     * filter_soc, only those of the current operator's company.
     */
    public List<Mezzo> getMezziList(boolean filter_soc) {
        List<Mezzo> list = new ArrayList<>();

        String query = "Select p_anagraficamezzi.id, p_anagraficamezzi.Descrizione, p_anagraficamezzi.Targa, p_anagraficamezzi.tag1, p_anagraficamezzi.tag1_hex, p_anagraficamezzi.societa, p_anagraficamezzi.id_societa, p_anagraficamezzi.categoria, p_categoriemezzi.nome as DescCategoria from p_anagraficamezzi left join p_categoriemezzi on p_categoriemezzi.id = p_anagraficamezzi.categoria ";
        query += " WHERE ( ";

        // Characters 1–4, 6–7 and 9–10 of the stored date are joined into an eight-digit
        // year-month-day integer and compared with today's timestamp; a null start date always
        // passes, and the next clause treats a null end date the same way.
        query += String.format(" ( datainizio is null or cast((substr(datainizio,1,4) || substr(datainizio,6,2) || substr(datainizio,9,2)) as integer) <= cast(%1$s as integer) ) ",  Common.GetNULL_str_SQL(Common.TimeStampWithoutTime_Stringa()));

        query += " AND ";

        query+= String.format(" ( datafine is null or cast((substr(datafine,1,4) || substr(datafine,6,2) || substr(datafine,9,2)) as integer) >= cast(%1$s as integer) ) ", Common.GetNULL_str_SQL(Common.TimeStampWithoutTime_Stringa()));

        query += " ) ";
        query += "order by Descrizione";

        Cursor cursor = userManager.getQueryCursor(query);

        if (cursor.moveToFirst()) {
            do {
                Mezzo mezzo = new Mezzo(cursor);
                list.add(mezzo);
            } while (cursor.moveToNext());
        }

        cursor.close();
        // With filtering on but no user, or a user without an operator, the result is empty rather
        // than unfiltered.
        if(filter_soc) {
            User operatore = getCurrentUser();
            if(operatore != null && operatore.operatore != null) {
                List<Mezzo> filter_list = new ArrayList<>();
                for (Mezzo mezzo : list) {
                    if (mezzo.id_societa.equals(operatore.operatore.Societa))
                        filter_list.add(mezzo);
                }

                return filter_list;
            }else {
                return new ArrayList<>();
            }
        }

        return list;

    }

    /**
     * Fills in the operator when missing, announces the user, sets the static user and the
     * activity's user, and persists only when confirmed.
     */
    public void userSelected(User u, boolean confirmed) {
        // The lookup reads only the first matching row; when none matches, operator stays null and
        // selection goes on without it.
        if(u.operatore == null && u.ID != null) {
            boolean isVerifed = userManager.verificaTabelle(Collections.singletonList("operatori"));
            String query2;
            List<String> query2verify = new ArrayList<>();
            query2verify.add("operatori_enti");
            query2verify.add("enti");

            boolean isVerifed2 = userManager.verificaTabelle(query2verify);

            if (isVerifed) {
                if (isVerifed2) {
                    query2 = "Select operatori.id,operatori.id_user,operatori.nome,operatori.cognome,enti.id as id_societa from \"operatori\" " +
                            "inner join operatori_enti on operatori_enti.id_operatore = operatori.id " +
                            "inner join enti on enti.id = operatori_enti.id_ente and enti.id_enti_tipologia=3 " +
                            " ";
                } else if (userManager.verificaCampi("id_societa", "operatori")) {
                    query2 = "Select operatori.id,operatori.id_user,operatori.nome,operatori.cognome,operatori.id_societa from \"operatori\" " +
                            " ";
                } else {
                    // Returns before announcing or storing anything, so the user is not selected
                    // when neither company source exists.
                    return;
                }

                query2 += " where operatori.id_user= " + u.ID;

                Cursor cursor = userManager.getQueryCursor(query2);

                if (cursor.moveToFirst()) {
                    u.operatore = new Operatori();
                    u.operatore.Cognome = cursor.getString(3);
                    u.operatore.Nome = cursor.getString(2);
                    u.operatore.ID = cursor.getInt(0);
                    u.operatore.Societa = cursor.getString(4);
                }
            }
        }

        // Shows "FirstName LastName" only when both are non-null; otherwise falls back to the
        // account Name.
        String nome = (u.FirstName != null && u.LastName != null) ? String.format("%s %s", u.FirstName, u.LastName) : u.Name;
        IesToast.ShowIesToast(ctx, String.format("Utente selezionato %s%s", System.getProperty("line.separator"), nome), Toast.LENGTH_LONG).show();
        currentUser = u;
        ctx.setCurrentUser(u);
        if(confirmed)
            saveCurrentStatus();
    }

    /**
     * Sets the vehicle with no company check; mezzoSelected and selectMezzoById both end up here.
     */
    private void Conferma_Mezzo(Mezzo mezzo, boolean confirmed) {
        currentMezzo = mezzo;
        ctx.setCurrentMezzo(mezzo);
        if(confirmed)
            saveCurrentStatus();
    }

    /**
     * Confirms straight away only when the vehicle's company equals the current operator's; a
     * missing user, operator or company also leads to the confirmation dialog.
     */
    public void mezzoSelected(Mezzo mezzo, boolean confirmed) {
        if(currentUser != null && currentUser.operatore != null && mezzo.id_societa != null && mezzo.id_societa.equals(currentUser.operatore.Societa)){
            Conferma_Mezzo(mezzo, confirmed);
        }else{
            // "Sì" confirms with the same confirmed flag; "No" or cancelling leaves the current
            // vehicle unchanged.
            AlertDialog dd =  new AlertDialog.Builder(ctx, ctx.getIesThemeInfo().getDialogTheme())
                    .setTitle(String.format("Mezzo %s", mezzo.getTarga()))
                    .setMessage("Attenzione, mezzo identificato assegnato ad altra società, vuoi procedere comunque?")
                    .setCancelable(true)
                    .setPositiveButton("Sì", (dialog, id) ->
                            Conferma_Mezzo(mezzo, confirmed))
                    .setNegativeButton("No", null)
                    .create();

            dd.show();
            ctx.getIesThemeInfo().getDialogDivider(dd, ctx);
        }
    }

    /**
     * Unlike userSelected, calls the activity's setUser and shows no toast; loadPrevUser uses it
     * to restore.
     */
    public void setUser(User u, boolean confirmed) {
        currentUser = u;
        ctx.setUser(u);
        if(confirmed)
            saveCurrentStatus();
    }

    /**
     * Counterpart of setUser for the vehicle, calling ctx.setMezzo instead of setCurrentMezzo.
     */
    public void setMezzo(Mezzo mezzo, boolean confirmed) {
        currentMezzo = mezzo;
        ctx.setMezzo(mezzo);
        if(confirmed)
            saveCurrentStatus();
    }

    /**
     * Shows plain text when b is true, otherwise masks the field as a password.
     */
    private void MostraPassword(boolean b) {
        if(b)
            input.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    }

    /**
     * Opens a password dialog for u and selects the user only when the entry matches the stored
     * password, either as typed or as its salted SHA-1 hash.
     */
    public void askPassword(User u) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx, ctx.getIesThemeInfo().getDialogTheme());

        LayoutInflater inflater = ctx.getLayoutInflater();

        final View dialogView = inflater.inflate(it.ies.mdbdroid.R.layout.password_layout, null);

        dialog.setTitle("Inserisci password operatore");

        dialog.setView(dialogView);

        // Stored in the field so the show-password checkbox listener can reach it through
        // MostraPassword.
        input = dialogView.findViewById((it.ies.mdbdroid.R.id.textPassword));

        CheckBox show_password = dialogView.findViewById(it.ies.mdbdroid.R.id.chk_mostra_password);
        show_password.setVisibility(View.VISIBLE);
        show_password.setOnCheckedChangeListener((buttonView, isChecked) -> MostraPassword(isChecked));

        dialog.setPositiveButton("Conferma", (dialog1, which) -> {
            String inserted_pwd = input.getText().toString();
            // The salt comes from the hash_salt string resource, so stored hashes only match with
            // the same resource value.
            String salt_inserted_pwd = Utils.SHA1_Salted(inserted_pwd, ctx.getString(R.string.hash_salt));

            boolean equals = inserted_pwd.equals(u.Password);
            // Case is ignored for the hash form, so a stored hash in upper- or lower-case hex both
            // match.
            boolean salt_equals = salt_inserted_pwd.equalsIgnoreCase(u.Password);
            if (equals || salt_equals) {
                // The typed plain text replaces the stored value on u before it is selected and
                // saved.
                u.Password = inserted_pwd;
                userSelected(u, true);
            } else {
                IesToast.ShowIesToast(ctx, "Codice operatore e/o password errati", Toast.LENGTH_LONG).show();
            }
        });

        AlertDialog dd = dialog.show();
        ctx.getIesThemeInfo().getDialogDivider(dd, ctx);
        // The buttons exist only after show, so the confirm button is disabled here and re-enabled
        // by the text watcher once the field is not empty.
        dd.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // Posting defers the keyboard request until the field is attached and focused;
        // requestFocus at the end triggers it.
        input.setOnFocusChangeListener((v, hasFocus) -> input.post(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputMethodManager != null){
                inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }));

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String res = s.toString();
                dd.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!res.isEmpty());
            }
        });

        input.requestFocus();
    }

    /**
     * Same dialog as askPassword, without the show-password checkbox, checking the entry against
     * the vehicle's tag codes.
     */
    public void askMezzoPassword(Mezzo m) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx, ctx.getIesThemeInfo().getDialogTheme());

        LayoutInflater inflater = ctx.getLayoutInflater();

        final View dialogView = inflater.inflate(it.ies.mdbdroid.R.layout.password_layout, null);

        dialog.setTitle("Inserisci password mezzo");

        dialog.setView(dialogView);

        EditText mypassword = dialogView.findViewById((it.ies.mdbdroid.R.id.textPassword));

        dialog.setPositiveButton("Conferma", (dialog1, which) -> {
            String inserted_pwd = mypassword.getText().toString();
             // The entry must equal tag1 or tag1_hex exactly; a match still goes through the
             // company check in mezzoSelected.
             if (inserted_pwd.equals(m.tag1) || inserted_pwd.equals(m.tag1_hex)) {
                 mezzoSelected(m, true);
             } else {
                 IesToast.ShowIesToast(ctx, "Codice mezzo e/o password errati", Toast.LENGTH_LONG).show();
             }
        });

        AlertDialog dd = dialog.show();
        ctx.getIesThemeInfo().getDialogDivider(dd, ctx);
        dd.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        mypassword.setOnFocusChangeListener((v, hasFocus) -> mypassword.post(() -> {
            InputMethodManager inputMethodManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputMethodManager != null){
                inputMethodManager.showSoftInput(mypassword, InputMethodManager.SHOW_IMPLICIT);
            }
        }));

        mypassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String res = s.toString();
                dd.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!res.isEmpty());
            }
        });

        mypassword.requestFocus();
    }

    // doubles single quotes so the value can be placed inside a SQL string literal
    private static String escapeSqlLiteral(String value) {
        // The cast picks String.valueOf(Object), so a null value becomes the text null; "O'Neil"
        // becomes "O''Neil".
        return String.valueOf((Object) value).replace("'", "''");
    }

    /**
     * Finds an account whose Name matches and whose stored password equals either the typed text
     * or its salted hash, then selects the first enabled one.
     */
    public void loginUser(String username, String password) {
        String password2 = Utils.SHA1_Salted(password, ctx.getString(R.string.hash_salt));
        boolean isVerifed = userManager.verificaTabelle(Collections.singletonList("operatori"));
        String query = isVerifed ? String.format("Select u.ID, u.Name, u.Password, u.Enabled, u.FirstName, u.LastName, u.EMAIL, Coalesce(u.ID_LDAP_Source,0) as ID_LDAP_Source, o.nome, o.cognome from \"$$S_Users\" u LEFT JOIN operatori o on o.id_user = u.ID WHERE Name = %s AND (Password = %s or Password = %s)", String.format("'%s'", escapeSqlLiteral(username)), String.format("'%s'", escapeSqlLiteral(password)), String.format("'%s'", escapeSqlLiteral(password2))) :
                String.format("Select ID, Name, Password, Enabled, FirstName, LastName, EMAIL, Coalesce(ID_LDAP_Source,0) as ID_LDAP_Source from \"$$S_Users\"  WHERE Name = %s AND (Password = %s or Password = %s)", String.format("'%s'", escapeSqlLiteral(username)), String.format("'%s'", escapeSqlLiteral(password)), String.format("'%s'", escapeSqlLiteral(password2)));

        Cursor cursor = userManager.getQueryCursor(query);

        // The toast appears only when no row matches; rows that are all disabled end silently with
        // nothing selected.
        if(cursor.moveToFirst()){
            do {
                User user = new User(cursor, isVerifed);
                if(user.Enabled == 1) {
                    userSelected(user, true);
                    break;
                }
            }while (cursor.moveToNext());
        }else{
            IesToast.ShowIesToast(ctx, "Nome utente o password errati", Toast.LENGTH_LONG).show();
        }
    }

    public boolean isObjectInteger(Object value){
        return value instanceof Integer;
    }

    /**
     * Loads user id_user; a password is asked only if ask_password is true and the user has no
     * LDAP source.
     */
    public void selectUserById(int id_user, boolean ask_password) {

        boolean isVerifed = userManager.verificaTabelle(Collections.singletonList("operatori"));
        String query = isVerifed ? String.format("Select u.ID, u.Name, u.Password, u.Enabled, u.FirstName, u.LastName, u.EMAIL, Coalesce(u.ID_LDAP_Source,0) as ID_LDAP_Source, o.nome, o.cognome from \"$$S_Users\" u LEFT JOIN operatori o on o.id_user = u.ID WHERE u.ID = %s", id_user) : String.format("Select ID, Name, Password, Enabled, FirstName, LastName, EMAIL, Coalesce(ID_LDAP_Source,0) as ID_LDAP_Source from \"$$S_Users\" WHERE ID = %s", id_user);

        Cursor cursor = userManager.getQueryCursor(query);

        if(cursor.moveToFirst()){
            do {
                User user = new User(cursor, isVerifed);
                if(user.Enabled == 1) {
                    // ID_LDAP_Source is read through Coalesce, so null becomes 0; any value above
                    // 0 skips the dialog and selects directly.
                    if (user.ID_LDAP_Source > 0 ? false : ask_password) {
                        askPassword(user);
                    } else {
                        userSelected(user, true);
                    }
                    break;
                }
            }while (cursor.moveToNext());
        }else{
            IesToast.ShowIesToast(ctx,  String.format("Codice operatore ( %s ) errato", id_user), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When scanning, matches the code against the blackbox column with a LIKE pattern; otherwise
     * against tag1 or tag1_hex. Only the first row is used.
     */
    public void selectMezzoById(String id_mezzo, boolean ask_password, boolean scanning) {
        try {
            String query = scanning ? "Select p_anagraficamezzi.id, p_anagraficamezzi.Descrizione, p_anagraficamezzi.Targa, p_anagraficamezzi.tag1, p_anagraficamezzi.tag1_hex, p_anagraficamezzi.societa, p_anagraficamezzi.id_societa, p_anagraficamezzi.categoria, p_categoriemezzi.nome as DescCategoria, datafine from p_anagraficamezzi left join p_categoriemezzi on p_categoriemezzi.id = p_anagraficamezzi.categoria " + String.format("WHERE p_anagraficamezzi.blackbox LIKE %s", Common.GetNULL_str_SQL_Like(id_mezzo)) : "Select p_anagraficamezzi.id, p_anagraficamezzi.Descrizione, p_anagraficamezzi.Targa, p_anagraficamezzi.tag1, p_anagraficamezzi.tag1_hex, p_anagraficamezzi.societa, p_anagraficamezzi.id_societa, p_anagraficamezzi.categoria, p_categoriemezzi.nome as DescCategoria, datafine from p_anagraficamezzi left join p_categoriemezzi on p_categoriemezzi.id = p_anagraficamezzi.categoria " + String.format("WHERE p_anagraficamezzi.tag1 = %1$s or p_anagraficamezzi.tag1_hex = %1$s", isObjectInteger(id_mezzo) ? id_mezzo : Common.GetNULL_str_SQL(id_mezzo));

            Cursor cursor = userManager.getQueryCursor(query);

            if (cursor.moveToFirst()) {
                do {
                    Mezzo mezzo = new Mezzo(cursor);
                    if (ask_password) {
                        askMezzoPassword(mezzo);
                    } else {
                        // Without a password the vehicle is confirmed directly, bypassing the
                        // company dialog used by mezzoSelected.
                        Conferma_Mezzo(mezzo, true);
                    }
                    break;
                } while (cursor.moveToNext());
            } else {
                IesToast.ShowIesToast(ctx, String.format("Codice mezzo ( %s ) errato", id_mezzo), Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            // Any failure is only logged; no toast is shown and the selection is unchanged.
            Timber.tag(TAG).d( "Errore query mezzo");
        }
    }

    /**
     * Both message types carry a code that goes to processCode; other values are only logged.
     */
    @Override
    public void onNewMessageReceived(int what, Bundle data) {
        Timber.tag(TAG).d("NEW_MESSAGE_RECIVED%s", what);
        switch (what) {
            // scanned code
            case 44:
                String barcode = data.getString("value");
                processCode(barcode);
                break;
            // UHF tag read
            case 46:
                String epc = data.getString("epc");
                double power = data.getDouble("power");
                Timber.tag(TAG).d( "UHF READED " + epc + " power " + power);
                processCode(epc);
                break;
        }
    }

    /**
     * A code Common.tryParseInt accepts is taken as a user id; any other code is looked up in the
     * access codes. A password is asked in every LOGIN_MODE except "20".
     */
    private void processCode(String input) {
        if(Common.tryParseInt(input)){
            selectUserById(Integer.parseInt(input), !getOperatoreMode().equals("20"));
        }else{
            int current_user_id = getOperatore_FromCodice(input);
            // An unknown non-numeric code, for which the lookup returns 0, is ignored without a
            // message.
            if(current_user_id > 0){
                selectUserById(current_user_id, !getOperatoreMode().equals("20"));
            }
        }
    }

    @Override
    public void onServiceConnected(){

    }

    /**
     * Retries every 500 ms: each attempt rebinds if still disconnected and schedules the next one,
     * stopping once isConnected reports true.
     */
    @Override
    public void onServiceDisconnected() {
        new Handler().postDelayed(() -> {
            Timber.tag(TAG).i("TRY RECONNECT TO SERVICES");
            if (!iesMessengerManager.isConnected()) {
                iesMessengerManager.doBindService();
                onServiceDisconnected();
            }
        }, 500);
    }

    public void askBarcode() {
        // request a barcode scan
        iesMessengerManager.SendMessage(3, null);
    }

    public void askCamBarcode() {
        // request a barcode scan with the camera
        iesMessengerManager.SendMessage(4, null);
    }

    public void askUHFCode() {
        // request a UHF tag read
        iesMessengerManager.SendMessage(6, null);
    }

    /**
     * Must be called before loadUserInfo to change which database path and class descriptions it
     * loads.
     */
    public void loadPrevClasses(boolean options1) {
        setClassess = options1;
    }

}
