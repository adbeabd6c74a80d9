/*
 * Abstract base activity that hosts a navigation drawer, a hidden navigation rail and two floating
 * buttons, and routes their events to the concrete subclass and to whichever IesContextFragment is
 * registered. onCreate inflates the layout, prepares NFC foreground dispatch and, only when
 * isMenuEnabled() is true, wires the drawer toggle and marks the app ready. The subclass supplies
 * menu items, titles, login navigation and the drawerOpen/drawerClose callbacks, while this class
 * keeps the current user, vehicle, section title and side-panel texts. Scanned NFC tags arrive in
 * onNewIntent and are handed to the registered NFCReciver as NDEF text or as a hex tag id.
 */
package it.ies.support.drawer;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigationrail.NavigationRailView;

import it.ies.support.Interface.CheckActivityInterface;
import it.ies.support.Interface.IesBase;
import it.ies.support.Interface.IesContextFragment;
import it.ies.support.R;
import it.ies.support.adapter.MenuAdapter;
import it.ies.support.common.AppCompactScreenOrientation;
import it.ies.support.common.IconicFontDrawable;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.IesThemeInfoElement;
import it.ies.support.components.IesSideMenuSheet;
import it.ies.support.components.IesToast;
import it.ies.support.components.identificazione.NFCReciver;
import it.ies.support.license.JsonLicenseResponse;
import it.ies.support.models.Mezzo;
import it.ies.support.models.User;
import it.ies.support.services.IesMessengerManager;
import it.ies.support.utils.LoggerACK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public abstract class IesDrawerActivity extends AppCompactScreenOrientation implements IesNavigationDrawerFragment.NavigationDrawerCallbacks, ActionBar.TabListener, IesThemeInfoElement, CheckActivityInterface, View.OnClickListener, NavigationBarView.OnItemSelectedListener {

    private static final String TAG = "DRAWER_MAIN_ACTIVIY";

    /**
     * Set to BACK_TO_CONFIRM_EXIT by popPressExit; no method here reads it back.
     */
    public int back_action=0;
    public static final int BACK_TO_CONFIRM_EXIT = 98;
    /**
     * Per-key press state used by onKeyDown, onKeyLongPress and onKeyUp. A true startFlag at
     * key-up means a short press; a true stopFlag means a long press has already been reported for
     * the current hold.
     */
    HashMap<Integer,Boolean> startFlag = new HashMap<Integer, Boolean>();
    HashMap<Integer,Boolean> stopFlag = new HashMap<Integer, Boolean>();

    DrawerLayout drawerLayout;
    private String AdditionalInfoBigText, AdditionalInfoLogo, AdditionalInfoSmallText;
    private int DividerColor;
    /**
     * Single receiver shared by the context menu, the side sheet and the navigation rail.
     * registerContextMenu and registerNavigationRail both overwrite it, so the last registration
     * wins.
     */
    private IesContextFragment currentContextFragment;
    private String AdditionalInfoPercentage = "0";
    protected IesMessengerManager iesMessengerManager;
    protected JsonLicenseResponse licenseResponse;
    /**
     * Only one NFC receiver is kept; setNFCCaller replaces it, and scans that arrive while it is
     * null are dropped.
     */
    private NFCReciver nfcCaller;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // Menu items are inflated only when a context fragment is registered and its menu resource
        // id is positive. The fragment's updateMenu then gets the chance to adjust the inflated
        // items.
        if (currentContextFragment != null && currentContextFragment.getMenuResource() > 0) {
            inflater.inflate(currentContextFragment.getMenuResource(), menu);
            currentContextFragment.updateMenu(menu);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (currentContextFragment != null) {
            // The fragment is notified first, but the result of super is still returned, so the
            // selection is not reported as consumed here.
            currentContextFragment.contextMenuSelected(menuItem);
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private IesNavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Kept hidden until registerNavigationRail is called with a non-null fragment.
     */
    private NavigationRailView navigation_rail;

    /**
     * Gates the context floating button: onClick opens the side sheet only after setLatestMenuInfo
     * has stored a non-null menu.
     */
    private Menu latestMenu;
    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar(boolean)}.
     */
    private CharSequence mTitle;

    /**
     * Stays null on devices without NFC; onResume and onPause check it before touching foreground
     * dispatch.
     */
    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;

    /**
     * Both buttons are handled by onClick, which tells them apart by their String view tag.
     */
    FloatingActionButton floatingDrawer,floatingMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoggerACK.loadTimberLogFile(this);

        // Window features must be requested before setContentView adds any content, otherwise
        // Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        Timber.tag(TAG).d("SET VIEW");
        setContentView(R.layout.activity_drawer);

        //faccio partire l'adapter mi serve per leggere il nuovo transponder
        loadNFC();

        Timber.tag(TAG).d("START FRAGMENT INFLATER");
        mNavigationDrawerFragment = (IesNavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        Timber.tag(TAG).d("GET TITLE");
        navigation_rail = findViewById(R.id.navigation_rail);
        navigation_rail.setVisibility(View.GONE);
        navigation_rail.setOnItemSelectedListener(this);

        mTitle = getTitle();

        floatingDrawer = findViewById(R.id.openMenu);
        floatingMenu = findViewById(R.id.openCtxMenu);
        floatingDrawer.setOnClickListener(this);
        floatingMenu.setOnClickListener(this);
        // Registering the buttons for a context menu lets a long press on either one go through
        // onCreateContextMenu.
        registerForContextMenu(floatingDrawer);
        registerForContextMenu(floatingMenu);




        Timber.tag(TAG).d("START SETUP");
        // Set up the drawer.
        drawerLayout = findViewById(R.id.drawer_layout);

        //declare drawer divider color
        mNavigationDrawerFragment.setDividerColor(DividerColor);

        // Set up the drawer.
        menuItems=getMenuItems();
        // When the menu is disabled, mDrawerToggle stays null and readyToUseApp stays false.
        // RefreshTab and restoreActionBar dereference mDrawerToggle and menuItems, so they
        // presuppose the enabled path.
        if (isMenuEnabled()) {
            mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);

            mDrawerToggle = new ActionBarDrawerToggle(
                    /* host Activity */ this,
                    /* DrawerLayout object */ drawerLayout,
                    /* Toolbar*/ null,
                    /* nav drawer open - description for accessibility */ R.string.navigation_drawer_open,
                    /* nav drawer close - description for accessibility */ R.string.navigation_drawer_close
            ) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    drawerClose();
                    Timber.tag(TAG).d("DRAWER CLOSE");
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    drawerOpen();
                    Timber.tag(TAG).d("DRAWER OPEN");
                }
            };

            drawerLayout.addDrawerListener(mDrawerToggle);
            RefreshTab();
            readyToUseApp=true;
        }
    }

    /**
     * Created in onCreate only when the menu is enabled.
     */
    ActionBarDrawerToggle mDrawerToggle;
    /**
     * Snapshot taken once from getMenuItems() in onCreate. Its size decides whether the drawer is
     * locked and whether the drawer is redrawn.
     */
    ArrayList <ObjectDrawerItem> menuItems;

    protected abstract void drawerClose();

    protected abstract void drawerOpen();

    @Override
    public void onResume() {
        Timber.tag(TAG).d("RESUME");
        super.onResume();
        if (mAdapter != null) {
            // With null filters and tech lists, every tag is delivered to this activity while it
            // is in the foreground. Dispatch is allowed only while the activity is resumed, which
            // is why it is paired with disableForegroundDispatch in onPause.
            mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    public void onPause() {
        Timber.tag(TAG).d("PAUSE");
        super.onPause();
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }
    }

    protected void setLatestMenuInfo(Menu m){
        this.latestMenu=m;
    }


    public abstract boolean getIsSyncDrawer();
    public abstract int getAppLogo();
    public abstract String getAppName();
    public abstract boolean isMenuEnabled();
    public abstract void syncMenuClicked();
    public abstract ArrayList <ObjectDrawerItem> getMenuItems();
    public abstract Integer getSyncItemNumber();

    private void loadNFC(){
        Timber.tag(TAG).d("LOAD NFC ADAPTER");
        mAdapter = NfcAdapter.getDefaultAdapter(this);

        // Check for available NFC Adapter
        if (mAdapter == null) {
            Timber.tag(TAG).d("NO NFC ADAPTER");
            return;
        }

        // From API 31 a PendingIntent must declare its mutability. It is mutable so the system can
        // add the tag extras. SINGLE_TOP makes the tag intent reach the running instance through
        // onNewIntent instead of starting a new one.
        if (Build.VERSION.SDK_INT >= 31) {
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    public void onSectionAttached(int number) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void setIesThemeInfo(IesThemeInfo iesThemeInfo) {
    }

    @Override
    public IesThemeInfo getIesThemeInfo() {
        return null;
    }

    public void RefreshTab() {
        // A non-empty list unlocks the drawer and shows the hamburger indicator. An empty list
        // locks the drawer closed and hides the indicator, and syncState then aligns the icon with
        // the drawer's real state.
        if (menuItems.size()>0) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_UNLOCKED);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
        else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.onDrawerStateChanged(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
        }
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Timber.tag(TAG).d("Long Press %s", keyCode);
        onButtonActionCheck(keyCode,"LONG");
        // Marks the key as long-pressed so the matching onKeyUp does not also report a short
        // press.
        startFlag.put(keyCode,false);
        stopFlag.put(keyCode,true);
        return true;
    }

    void onButtonActionCheck(int keyCode,String longOrNot){
        Bundle bundle = new Bundle();
        bundle.putInt("key", keyCode);
        bundle.putString("type",longOrNot);
        bundle.putString("from", getApplicationContext().getPackageName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else {
            event.startTracking();
            if (!stopFlag.containsKey(keyCode))
                stopFlag.put(keyCode, false);
            if (stopFlag.get(keyCode))
                startFlag.put(keyCode,false);
            else {
                startFlag.put(keyCode, true);
                stopFlag.put(keyCode,false);
            }
            return true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        } else {
            event.startTracking();

            // Example: a quick tap gives down (start=true) and then up, which reports SHORT. A
            // hold gives down, then long press (start=false, stop=true), then up, which reports
            // nothing. Both flags are reset here so the next press starts clean.
            if (!startFlag.containsKey(keyCode))
                startFlag.put(keyCode, false);

            if (startFlag.get(keyCode)) {
                onButtonActionCheck(keyCode, "SHORT");
                Timber.tag(TAG).d("Short Press %s", keyCode);
            }
            startFlag.put(keyCode, true);
            stopFlag.put(keyCode,false);
            return true;
        }
    }
    public void reloadDrawer() {
        //aggiorno la lista del menu
        if(menuItems!=null && menuItems.size()>0) {
            int currentItem = mNavigationDrawerFragment.getmCurrentSelectedPosition();
            Timber.tag(TAG).d("CURRENT SELECTED: %s",currentItem);
            mNavigationDrawerFragment.redrawItems(currentItem);
        }
    }

    @Override
    public void onBackPressed() {
        Timber.tag(TAG).d("BACK PRESSED");
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) throws IOException {
        Timber.tag(TAG).d("INNER SELECTED %s", position);
        // The exit entry is matched at getExitMenuItem() plus one: an exit item of 5 matches
        // position 6. Any other position is ignored here.
        if (position==getExitMenuItem()+1){
            Timber.tag(TAG).d("POSITION TO EXIT");
            returnToHomeScreen();
        }

    }

    public abstract int getExitMenuItem();

    //voglio mostrare le informazioni dell'utente solo se ho il modulo della login abilitato
    protected boolean showUserInfo(){
        // Without a loaded license this returns false. Otherwise it returns whether the "Login"
        // module is enabled, with false as the default.
        if(licenseResponse!=null) {
            return licenseResponse.IsModuleEnable("Login", false);
        }else return false;
    }


    public void restoreActionBar(boolean activityTitle) {
        // With an empty menu only the drawer lock and indicator are refreshed, and the title is
        // left unchanged.
        if (menuItems.size()==0){
            RefreshTab();
        }else {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setDisplayShowTitleEnabled(true);
            }
            Timber.tag(TAG).d("REDRAW TITLE: %s", mTitle);
            RestoreTitle(activityTitle);
        }
    }

    public void RestoreTitle(boolean activityTitle){
        ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null) {
            // True shows the activity's own title; false shows the stored section title mTitle.
            if (activityTitle)
                actionBar.setTitle(getTitle());
            else
                actionBar.setTitle(mTitle);
        }
    }
    // GET AND SET THE SECTION TITLE
    public void setSectionTitle(String title){
        Timber.tag(TAG).d("SECTION TITLE:%s", title);
        // mTitle is stored before posting, so the posted update reads the new value. runOnUiThread
        // lets callers use this from background threads.
        mTitle=title;
        runOnUiThread(this::updateSectionTitle);
    }

    public void updateSectionTitle(){
        RestoreTitle(false);
    }

    //SET THE SELECTED MENU
    public void setSelectedMenu(int idMenu){
        // Ids above 90 are ignored: 91 returns without any change, while 90 is still forwarded to
        // the fragment.
        if (idMenu>90)
            return;
        mNavigationDrawerFragment.setItemSelected(idMenu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is closed, this calls drawerClose and returns true without inflating
        // anything. super runs only when the drawer is open.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            drawerClose();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.tag(TAG).d("ACTION BAR CLICKED!");
        // The sync badge count is refreshed from the subclass on every action-bar click. The open
        // or close callback is then chosen from the drawer state before the fragment toggles it.
        mNavigationDrawerFragment.setSyncNumber(getSyncItemNumber());
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            Timber.tag(TAG).d("DRAWER OPENING!");
            drawerOpen();
        }else {
            Timber.tag(TAG).d("DRAWER CLOSING!");
            drawerClose();
        }

        if (mNavigationDrawerFragment.onOptionsItemSelected(item))
            return true;

        if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }


    /*
    * =========================================================================================
    *
    *                                   MENU MANAGER
    *
    * =========================================================================================
    * */

    public void returnToHomeScreen(){
        // Dialog theme and divider styling come from getIesThemeInfo(). The cast requires the
        // concrete activity to implement IesBase, or it throws ClassCastException.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,getIesThemeInfo().getDialogTheme());
        String appName=((IesBase) this).getAppName();
        builder.setMessage(getString(R.string.exit_app_alert))
                .setTitle(getString(R.string.exit_app_title,appName));
        // Add the buttons
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            // User clicked OK button
            exitNow();
        });
        builder.setNegativeButton(R.string.cancel, null);

        // Create the AlertDialog
        AlertDialog dialog = builder.create();

        dialog.show();
        getIesThemeInfo().getDialogDivider(dialog,this);
    }

    public void exitNow(){
        // Brings the launcher to the front as a new task and finishes only this activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Timber.tag(TAG).d("NEW INTENT ARRIVED %s",intent.getAction());

        String message = "";
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
            Tag parcelable = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

            // Only the first record of the first NDEF message is read. Tags with no NDEF content,
            // or whose first record has an empty payload, leave message empty, and the tag id is
            // reported instead.
            NdefMessage msg = rawMessages != null ? (NdefMessage) rawMessages[0] : null;
            // Example: a status byte of 0x02 gives UTF-8 and a 2-byte language code, so the text
            // starts at offset 3. A decoding failure leaves message empty, which makes the tag id
            // be sent instead.
            if (msg != null && msg.getRecords()[0].getPayload().length > 0) {
                // NDEF text record: status byte holds the encoding bit and the language code length
                byte[] payload = msg.getRecords()[0].getPayload();
                String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                int languageCodeLength = payload[0] & 0x3F;
                try {
                    message = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                } catch (Exception e) {
                    message = "";
                }

            }

            Timber.tag(TAG).d("NEW_TAG_MESSAGE_RECIVED");
            // Returning here skips setIntent, so the activity keeps its previous intent.
            if (parcelable == null) return;

            byte[] data = parcelable.getId();
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                // Masking with 255 turns negative bytes into 0 to 255. toHexString adds no
                // padding, so id bytes 0x04 and 0xA1 become "4 a1 ", with a trailing space.
                sb.append(Integer.toHexString(b & 255)).append(" ");
            }

            if (nfcCaller != null) {
                if(message.isEmpty()){
                    nfcCaller.newNFCScanned(sb.toString());
                }else{
                    nfcCaller.newNFCScanned(message);
                }
            }
        }
        // Storing the intent makes later getIntent() calls return this one instead of the launch
        // intent.
        setIntent(intent);
    }

    @Override
    public boolean PresenzaDati(){
        return false;
    }

    public void popPressExit(){
        IesToast.ShowIesToast(this, "Premi ancora indietro per uscire", Toast.LENGTH_LONG).show();
        // Shows the exit hint and records the confirm state; the toast text is fixed and not taken
        // from resources.
        back_action = BACK_TO_CONFIRM_EXIT;
    }

    public void syncMenuStartClicked(){
        // Closes the drawer through the subclass callback before running the subclass's sync
        // action.
        drawerClose();
        syncMenuClicked();
    }

    private User currentUser;
    private Mezzo currentMezzo;

    public abstract void newUserSetted(boolean fromLdapUser,boolean isMezzoStamp);
    public abstract void mezzoLogout();

    /**
     * A user with ID_LDAP_Source other than 0 is reported as coming from LDAP. A null user clears
     * the field without calling newUserSetted, but the drawer is still redrawn.
     */
    public void setCurrentUser(User user){
        this.currentUser=user;
        if (user!=null)
            newUserSetted(user.ID_LDAP_Source!=0,false);
        reloadDrawer();
    }
    /**
     * A non-null vehicle is reported with isMezzoStamp true; a null one only clears the field and
     * redraws.
     */
    public void setCurrentMezzo(Mezzo user){
        this.currentMezzo=user;
        if (user!=null)
            newUserSetted(false,true);
        reloadDrawer();
    }
    public void logOut(){
        // Only delegates to the subclass; currentUser and currentMezzo are not cleared here.
        mezzoLogout();
    }
    public void skipMezzo(){
        // Reports a vehicle step with no vehicle stored and redraws the drawer, leaving
        // currentMezzo unchanged.
        newUserSetted(false,true);
        reloadDrawer();
    }

    public abstract void goToMDBUserLogin();

    public abstract void goToLoginPage();

    public abstract void goToAdditionalInfo();

    public User getCurrentUser(){
        return this.currentUser;
    }
    public Mezzo getCurrentMezzo(){
        return this.currentMezzo;
    }

    public String getAdditionalInfoBigText(){
        // Empty and null texts are both returned as null, so callers only need a null check.
        return (AdditionalInfoBigText!=null && !AdditionalInfoBigText.isEmpty())?AdditionalInfoBigText:null;
    }

    public String getAdditionalInfoLogo(){
        return AdditionalInfoLogo;
    }

    public void setAdditionalInfoBigText(String additionalInfo){
        this.AdditionalInfoBigText =additionalInfo;
    }

    public String getAdditionalInfoPerc() {
        // Starts as "0" and is returned exactly as stored, with no parsing or range check.
        return this.AdditionalInfoPercentage;
    }
    public void setAdditionalInfoPerc(String perc){
        this.AdditionalInfoPercentage=perc;
    }
    public void setAdditionalInfoLogo(String AdditionalInfoLogo){
        this.AdditionalInfoLogo =AdditionalInfoLogo;
    }

    public String getAdditionalInfoSmallText(){
        return (AdditionalInfoSmallText!=null && !AdditionalInfoSmallText.isEmpty())?AdditionalInfoSmallText:null;
    }

    public void setAdditionalInfoSmallText(String additionalInfo){
        this.AdditionalInfoSmallText =additionalInfo;
    }

    public void setUser(User user){
        // Unlike setCurrentUser, this stores the user with no subclass callback and no drawer
        // redraw.
        this.currentUser=user;

    }
    public void setMezzo(Mezzo user){
        // Unlike setCurrentMezzo, this stores the vehicle with no subclass callback and no drawer
        // redraw.
        this.currentMezzo=user;

    }

    public void setNFCCaller(NFCReciver fragment){
        this.nfcCaller=fragment;

    }

    // In order to allow another activity without any controlled menu we check if application is ready to work with
    protected boolean readyToUseApp=false;

    /**
     * True only after onCreate finished the enabled-menu path, or after setReadyToUseApp(true).
     */
    public boolean isReadyToUseApp(){
        return readyToUseApp;
    }
    public void setReadyToUseApp(boolean ready){
        readyToUseApp=ready;
    }

    public void setDividerColor(int dividerColor) {
        this.DividerColor = dividerColor;
    }

    @Override
    public void onClick(View view) {
        // Both floating buttons must carry a String tag, or the cast and equals throw. "CONTEXT"
        // opens the side sheet; any other tag toggles the drawer from the start edge.
        if (((String)view.getTag()).equals("CONTEXT")){

            if (latestMenu!=null)
                openContextSheetMenu(view);

        }else{
            if (mNavigationDrawerFragment.isDrawerOpen()) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    }

    private void openContextSheetMenu(View view) {
        // The PopupMenu is never shown; it only serves to inflate the fragment's menu resource
        // into a Menu object. That menu's items are then listed in the side sheet, titled with the
        // current action-bar title.
        if (currentContextFragment != null && currentContextFragment.getMenuResource() > 0) {
            String title = "";
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null){
                title = actionBar.getTitle().toString();
            }
            //fallo come un menu contestuale
            PopupMenu popupMenu = new PopupMenu(this, view);
            popupMenu.getMenuInflater().inflate(currentContextFragment.getMenuResource(), popupMenu.getMenu());
            currentContextFragment.updateMenu(popupMenu.getMenu());
            //fallo far partire il contesto
            IesSideMenuSheet side_menu_sheet = new IesSideMenuSheet(this);
            side_menu_sheet.setContentView(R.layout.side_menu_panel);
            ListView menu_list = side_menu_sheet.findViewById(R.id.menu_list);
            TextView screenTitle = side_menu_sheet.findViewById(R.id.screenTitle);
            screenTitle.setText(title);

            // This local list shadows the menuItems field. The click handler indexes this same
            // list, so each position matches the row the adapter shows.
            List<MenuItem> menuItems = new ArrayList<>();
            for (int index = 0; index < popupMenu.getMenu().size(); index++) {
                menuItems.add(popupMenu.getMenu().getItem(index));
            }
            MenuAdapter adapter = new MenuAdapter(this, R.layout.single_menu_item, menuItems);
            menu_list.setAdapter(adapter);

            menu_list.setOnItemClickListener(
                    (parent, view1, position, id) -> {
                        // The sheet stays open if the fragment was unregistered after the sheet
                        // was shown.
                        if (currentContextFragment != null) {
                            currentContextFragment.contextMenuSelected(menuItems.get(position));
                            side_menu_sheet.hide();
                        }
                    }
            );
            side_menu_sheet.show();
            }
        }

    public boolean registerNavigationRail(IesContextFragment fragment, int menuResource){
        currentContextFragment = fragment;
        // The rail menu is always cleared first, so registering null removes the old items as well
        // as hiding the rail.
        navigation_rail.getMenu().clear();
        if (fragment != null){
            navigation_rail.setVisibility(View.VISIBLE);
            navigation_rail.inflateMenu(menuResource);
        } else {
            navigation_rail.setVisibility(View.GONE);
        }

        return true;
    }

    /**
     * Replaces the shared context fragment and shows the context button only when a fragment is
     * given. The rail is left as it is.
     */
    public boolean registerContextMenu(IesContextFragment fragment){
        currentContextFragment = fragment;
        if (fragment != null){
            floatingMenu.setVisibility(View.VISIBLE);
        } else {
            floatingMenu.setVisibility(View.GONE);
        }

        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        if (currentContextFragment != null) {
            currentContextFragment.navigationRailClicked(item);
        }
        // Returning true makes the navigation rail show the tapped item as selected, even when no
        // fragment is registered.
        return true;
    }

    public void setNavigationRailIcon(int index, String icon) {
        // The index must be within the rail's current menu size. The icon string is drawn with the
        // bundled solid icon font and set as a bitmap.
        MenuItem item_menu = navigation_rail.getMenu().getItem(index);
        Typeface typeface = ResourcesCompat.getFont(this, R.font.fa_solid);
        IconicFontDrawable drawable = new IconicFontDrawable(this, typeface, icon);
        BitmapDrawable icon_drawable = new BitmapDrawable(getResources(), drawable.toBitmap());
        item_menu.setIcon(icon_drawable);
    }
}
