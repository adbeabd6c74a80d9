/*
 * Keeps a drawer screen closed until a licence is held. onCreate takes the licence from the
 * application, or starts the splash screen and then the login, and onActivityResult picks the
 * licence out of their answer. licensed builds the MDB client and the LoginUserManager from the
 * licence's custom data. The refresh item asks MDB for its starting classes, and MDB's
 * onLoadingDone shows the class list. A class click lists its elements, an element click opens its
 * first group, and the documents screens work on the currentClass and currentElement those clicks
 * stored.
 */
package example;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import it.ies.mdbdroid.MDB;
import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.components.login.LoginUserManager;
import it.ies.mdbdroid.customizations.Classes.Common;
import it.ies.mdbdroid.fragments.AddDocumentFragment;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.fragments.ClassesListFragment;
import it.ies.mdbdroid.fragments.DocumentsFragment;
import it.ies.mdbdroid.fragments.SingleClassListFragment;
import it.ies.mdbdroid.fragments.SingleGroupItemFragment;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;
import it.ies.mdbdroid.managers.dataobjects.DBStartingClass;
import it.ies.spalshandlogin.LoginActivity;
import it.ies.spalshandlogin.SplashScreenActivity;
import it.ies.support.Interface.IesBase;
import it.ies.support.Interface.IesDrawerManager;
import it.ies.support.Interface.IesContextFragment;
import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.LicenseApplication;
import it.ies.support.components.IesToast;
import it.ies.support.drawer.IesDrawerActivity;
import it.ies.support.drawer.ObjectDrawerItem;
import it.ies.support.gps.GPSActivity;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library example: a host app's main activity on the support library's drawer. It runs
 * behind the licence check: the licence the splash screen accepted is in the LicenseApplication;
 * without one it starts the splash screen (and the login it asks for) and takes their licence.
 * It hosts the MDB screens: its MDB talks to the licence's URL_WS, "Aggiorna" downloads (or
 * reloads) the data and lists the classes, and the operator/vehicle login goes through LoginUserManager.
 */
public class ExampleDrawerActivity extends IesDrawerActivity implements IesBase, IesContextFragment,
        MDB.MDBListener, GPSActivity, ClassesListFragment.OnClassFragmentListener,
        SingleClassListFragment.OnSingleClassListFragmentListener,
        SingleGroupItemFragment.OnSingleGroupItemFragmentListener,
        DocumentsFragment.OnFragmentInteractionListener,
        AddDocumentFragment.OnAddDocumentFragmentInteractionListener, IesDrawerManager {

    /** The classes this example works on (the sample class of the MDB server stand-in). */
    private static final String[] CLASSI = {"ALBERI"};

    /**
     * Request codes for startActivityForResult. onActivityResult tests only SPLASH by name; its
     * licence branch takes a RESULT_OK answer under either code.
     */
    private static final int SPLASH = 1, LOGIN = 2;

    /**
     * Theme handed to the login (as JSON), to the documents screens and to the lookup dialog.
     * setIesThemeInfo can replace it, and later screens then get the new one.
     */
    private IesThemeInfo iesThemeInfo = new IesThemeInfo(android.R.style.Theme_Material_Light_Dialog_Alert, android.R.color.holo_red_dark, -1, -1, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the drawer reads the licence while the layout is made
        licenseResponse = ((LicenseApplication) getApplication()).getCurrentLicense();
        super.onCreate(savedInstanceState);
        // The activity is registered as the IesContextFragment whose getMenuResource and
        // contextMenuSelected it implements.
        registerContextMenu(this);
        // With no licence the drawer is still built, but mdb and loginUserManager stay null until
        // onActivityResult calls licensed. The splash gets the logo, version and name as extras.
        if (licenseResponse == null)
            startActivityForResult(new Intent(this, SplashScreenActivity.class).putExtra("SPLASH_LOGO", getAppLogo())
                    .putExtra("APP_VERSION", getAppVersion()).putExtra("APP_NAME", getAppName()), SPLASH);
        else
            licensed();
    }

    /**
     * The splash screen answers 1 for the login, which it hands over; a licence goes on to the
     * drawer; anything else closes the host.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SPLASH && resultCode == 1) {
            // The splash's own result Intent is reused for the login, so its extras travel on,
            // together with the theme as JSON. The login's answer comes back under LOGIN.
            startActivityForResult(data.setClass(this, LoginActivity.class).putExtra("IES_THEME", new Gson().toJson(iesThemeInfo)), LOGIN);
        } else if (resultCode == RESULT_OK && !data.getStringExtra("LICENSE_INFO").isEmpty()) {
            // The licence arrives as JSON under LICENSE_INFO. Storing it in the application lets
            // the next onCreate find it and skip the splash.
            licenseResponse = new Gson().fromJson(data.getStringExtra("LICENSE_INFO"), JsonLicenseResponse.class);
            ((LicenseApplication) getApplication()).setCurrentLicense(licenseResponse);
            // licensed runs before reloadDrawer, so the rebuilt drawer already has the MDB and
            // login objects in place.
            licensed();
            reloadDrawer();
        } else {
            // A cancelled splash or login, or an empty licence string, closes the activity.
            finish();
        }
    }

    /** The MDB and the operator login, with the licence's MDB server. */
    private void licensed() {
        // Every MDB setting is read from the licence's custom data. With an empty URL_WS, mdb and
        // loginUserManager stay null, and the refresh and operator-login paths check for that.
        if (licenseResponse.GetCustomData("URL_WS").isEmpty())
            return; // a licence without an MDB server: the example shows the drawer only
        // A trailing slash is appended to the server base. The device name is the IES_DEVICENAME
        // value in the user_data preferences, or empty if it was never stored.
        mdb = new MDB(this, licenseResponse.GetCustomData("URL_WS") + "/", licenseResponse.GetCustomData("USERNAME"),
                licenseResponse.GetCustomData("PASSWORD"), "", getSharedPreferences(getString(R.string.user_data), MODE_PRIVATE).getString("IES_DEVICENAME", ""), 0);
        // From here MDB reports back to this activity through the MDBListener callbacks in the MDB
        // section below.
        mdb.setMDBListener(this);
        mdb.setLicenseInfo(licenseResponse);
        // The SRID from the licence sets MDB's coordinate reference system.
        mdb.setGeoRefSystem(licenseResponse.GetCustomData("SRID"));
        loginUserManager = new LoginUserManager(this, licenseResponse, 0);
    }

    /**
     * Null until licensed has run with a licence that has a URL_WS.
     */
    private MDB mdb;
    private LoginUserManager loginUserManager;
    /**
     * Set by onClassClicked and onElementClicked. The documents item, the form and the attachment
     * save all read them, so the documents screens need an element to have been opened first.
     */
    private DBClass currentClass;
    private DBClassElement currentElement;
    /**
     * The form opened last by onElementClicked; doLookupSearch hands the picked value back to it.
     */
    private SingleGroupItemFragment groupFragment;

    public MDB getMdb() {
        return mdb;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setLatestMenuInfo(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public int getMenuResource() {
        return R.menu.example_context_menu;
    }

    @Override
    public void contextMenuSelected(MenuItem item) {
        // The section title follows every context item, including ones with no action here.
        setSectionTitle(item.getTitle().toString());
        // One DBStartingClass is built per name in CLASSI and handed to sliceOrInitSQL. The class
        // list appears only later, when MDB calls onLoadingDone with an empty type.
        if (item.getItemId() == R.id.example_refresh && mdb != null) {
            List<DBStartingClass> classes = new ArrayList<>();
            for (String c : CLASSI) classes.add(new DBStartingClass(c));
            mdb.sliceOrInitSQL(classes, false);
        } else if (item.getItemId() == R.id.example_documents && currentElement != null) {
            DocumentsFragment documents = DocumentsFragment.newInstance(iesThemeInfo);
            show(documents, "documents");
            // The element is loaded after show, which has already run the pending transactions, so
            // the fragment is attached when loadElement reaches it.
            documents.loadElement(currentClass, currentElement);
        }
    }

    @Override
    public void updateMenu(Menu menu) {
    }

    @Override
    public void navigationRailClicked(MenuItem item) {
        // Rail items go through the same path as the context menu items.
        contextMenuSelected(item);
    }

    @Override
    public ArrayList<ObjectDrawerItem> getMenuItems() {
        // Positions 0 to 2. The index of "Esci" here must equal getExitMenuItem.
        return new ArrayList<>(Arrays.asList(
                new ObjectDrawerItem(android.R.drawable.ic_menu_mapmode, "Mappa", false, 0),
                new ObjectDrawerItem(android.R.drawable.ic_menu_info_details, "Dati", false, 0),
                new ObjectDrawerItem(android.R.drawable.ic_menu_close_clear_cancel, "Esci", false, 0)));
    }

    @Override
    public int getExitMenuItem() {
        // Index of "Esci" in getMenuItems.
        return 2;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) throws IOException {
        super.onNavigationDrawerItemSelected(position);
        // Only items before the exit item set the title. For example, position 1 sets "Dati",
        // while position 2 ("Esci") is left to super.
        if (position < getExitMenuItem())
            setSectionTitle(getMenuItems().get(position).name);
    }

    @Override
    public IesThemeInfo getIesThemeInfo() {
        return iesThemeInfo;
    }

    @Override
    public void setIesThemeInfo(IesThemeInfo iesThemeInfo) {
        this.iesThemeInfo = iesThemeInfo;
    }

    @Override
    public String getAppName() {
        return getString(R.string.app_name);
    }

    @Override
    public int getAppLogo() {
        return android.R.drawable.sym_def_app_icon;
    }

    @Override
    public boolean isMenuEnabled() {
        return true;
    }

    @Override
    public boolean getIsSyncDrawer() {
        return false;
    }

    @Override
    public Integer getSyncItemNumber() {
        return 0;
    }

    @Override
    public void syncMenuClicked() {
    }

    @Override
    protected void drawerOpen() {
    }

    @Override
    protected void drawerClose() {
    }

    @Override
    public void newUserSetted(boolean fromLdapUser, boolean isMezzoStamp) {
        // vehicle chosen or skipped: the login is done, its screen goes away
        androidx.fragment.app.Fragment login = getSupportFragmentManager().findFragmentByTag("login");
        // Only a vehicle stamp removes the fragment tagged "login". commitAllowingStateLoss lets
        // the removal go through even after the activity's state was saved.
        if (isMezzoStamp && login != null)
            getSupportFragmentManager().beginTransaction().remove(login).commitAllowingStateLoss();
    }

    @Override
    public void mezzoLogout() {
        setCurrentMezzo(null);
    }

    @Override
    public void goToMDBUserLogin() {
        // Null when the licence has no URL_WS; in that case only a toast is shown.
        if (loginUserManager != null)
            loginUserManager.openLoginFragment();
        else
            IesToast.ShowIesToast(this, "Login operatore", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void goToAdditionalInfo() {
        IesToast.ShowIesToast(this, getAdditionalInfoBigText(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void goToLoginPage() {
        finish();
    }

    @Override
    public void canLogout() {
        logOut();
    }

    @Override
    public void deleteAllDataAndGoToLogin() {
        goToLoginPage();
    }

    @Override
    public String getAppVersion() {
        try {
            // The package's versionName, sent to the splash as APP_VERSION. It is an empty string
            // when the package info cannot be found.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public String getMockLocProvider() {
        return null;
    }

    @Override
    public void sectionAttached(int section) {
        onSectionAttached(section);
    }

    /** Shows the screen now, so the data can be handed to its views. */
    private void show(androidx.fragment.app.Fragment fragment, String tag) {
        Utils.showAFragment(this, fragment, tag);
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public Location getCurrentLocation() {
        // Without fine-location permission this returns null and does not ask for it. Otherwise it
        // returns the last GPS fix, which is also null if there is none.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    /** The login screens ask for their menu. */
    @Override
    public void updateTitleAndMenu(int position) {
        invalidateOptionsMenu();
    }

    // ---- MDB

    /** MDB answers from its network threads too: the screens are shown on the UI thread. */
    @Override
    public void onLoadingDone(String type) {
        // Only an empty type leads to the class list; other loading types are ignored here. The
        // list is filled after show, from mdb.getStartingDBClasses.
        if (type.isEmpty()) runOnUiThread(() -> {
            ClassesListFragment classesList = ClassesListFragment.newInstance();
            show(classesList, "classes");
            classesList.loadClassesList(mdb.getStartingDBClasses());
        });
    }

    @Override
    public void onLoadingDoneWithError(Throwable error, Boolean syncDone) {
        // String.valueOf turns a null message into "null" instead of failing inside the toast.
        runOnUiThread(() -> IesToast.ShowIesToast(this, String.valueOf(error.getMessage()), Toast.LENGTH_LONG).show());
    }

    @Override
    public void onProgressPercentUpdate(double percent) {
    }

    @Override
    public void onProgressUpdate(double progress) {
    }

    @Override
    public void onProgressUpdate(String info) {
    }

    @Override
    public void onSentWithMDBEndUserException(List<Common.Errori_Upload> errors, String message) {
    }

    @Override
    public void onLDAPCheck(Boolean result, String password) {
    }

    @Override
    public void openFile(File file) {
    }

    // ---- screens

    @Override
    public void onClassClicked(DBClass dbClass, DBClassFilters dbFilter) {
        // Remembered for onElementClicked and for the documents screens.
        currentClass = dbClass;
        SingleClassListFragment list = SingleClassListFragment.newInstance(new ArrayList<>(), null, 0, 0, 0);
        // The class info goes in before show and the rows after it. The fragment itself is passed
        // to getSingleClassList along with the filter.
        list.loadClassInfo(dbClass, dbFilter);
        show(list, "class");
        list.loadSingleClassList(mdb.getSingleClassList(dbClass, list, dbFilter), dbClass, dbFilter);
    }

    @Override
    public void onSearchBoxInserted(String text) {
    }

    /** Opens the form of the element's first group. */
    @Override
    public void onElementClicked(DBClassElement element) {
        // The clicked row is replaced by what mdb.getSingleElement returns for it. That result is
        // the element the form, the documents and the attachments work on.
        currentElement = mdb.getSingleElement(element, currentClass);
        groupFragment = SingleGroupItemFragment.newInstance();
        show(groupFragment, "element");
        // The form opens on the group named by the class's first object column.
        groupFragment.loadGroup(currentElement, currentClass, currentClass.getObjectCols().get(0).getGroupName(), false);
    }

    @Override
    public void onMenuClassListClicked(Integer actionMenu) {
    }

    @Override
    public void onAdvancedFilterSelected(int geo, int attach, int note) {
    }

    @Override
    public void doGeoRefPoint(DBClassElement parentElement, String elementName, int elementType) {
    }

    /** Lets the user pick a lookup value and hands it back to the form's field. */
    @Override
    public void doLookupSearch(List<MDBHelper.LookUpTable> data, String lookupInfo, String keyField, String stringField, String filter) {
        CharSequence[] items = new CharSequence[data.size()];
        // The descriptions keep the order of data, so the dialog's index picks the matching
        // LookUpTable row.
        for (int i = 0; i < items.length; i++) items[i] = data.get(i).getDescrizione();
        // The dialog is titled with keyField, and the picked row goes to groupFragment together
        // with lookupInfo and filter.
        new AlertDialog.Builder(this, iesThemeInfo.getDialogTheme())
                .setTitle(keyField)
                .setItems(items, (dialog, which) -> groupFragment.setLookupAskedResult(data.get(which), lookupInfo, filter))
                .show();
    }

    @Override
    public void doReadSearch(String lookupKeyField, String lookupStringField) {
    }

    @Override
    public void openNewDocument() {
        // AddDocumentFragment answers through addNewAttachment, or through closeAddDocumentView
        // when it closes.
        show(AddDocumentFragment.newInstance(currentClass, iesThemeInfo), "add_document");
    }

    /** The new documents go with the element and are queued for the next sync. */
    @Override
    public void addNewAttachment(List<Attachment> res) {
        // The element's attachments become res before the element is saved through MDB.
        currentElement.setAttachments(res);
        mdb.saveDBClassElement(currentElement, currentClass, false);
        // Returns to the documents list, rebuilt so it shows the new attachments.
        closeAddDocumentView();
    }

    @Override
    public void closeAddDocumentView() {
        // A fresh DocumentsFragment is built each time, loaded with currentElement as it is now.
        DocumentsFragment documents = DocumentsFragment.newInstance(iesThemeInfo);
        show(documents, "documents");
        documents.loadElement(currentClass, currentElement);
    }
}
