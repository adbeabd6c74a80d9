package example;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import it.ies.support.Interface.IesBase;
import it.ies.support.Interface.IesContextFragment;
import it.ies.support.R;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.common.LicenseApplication;
import it.ies.support.components.IesToast;
import it.ies.support.drawer.IesDrawerActivity;
import it.ies.support.drawer.ObjectDrawerItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The library example: a host app's main activity on the support library's drawer. It runs
 * behind the licence check: the licence the splash screen accepted is in the LicenseApplication.
 */
public class ExampleDrawerActivity extends IesDrawerActivity implements IesBase, IesContextFragment {

    private IesThemeInfo iesThemeInfo = new IesThemeInfo(android.R.style.Theme_Material_Light_Dialog_Alert, -1, -1, -1, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the drawer reads the licence while the layout is made
        licenseResponse = ((LicenseApplication) getApplication()).getCurrentLicense();
        super.onCreate(savedInstanceState);
        registerContextMenu(this);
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
        setSectionTitle(item.getTitle().toString());
    }

    @Override
    public void updateMenu(Menu menu) {
    }

    @Override
    public void navigationRailClicked(MenuItem item) {
        contextMenuSelected(item);
    }

    @Override
    public ArrayList<ObjectDrawerItem> getMenuItems() {
        return new ArrayList<>(Arrays.asList(
                new ObjectDrawerItem(android.R.drawable.ic_menu_mapmode, "Mappa", false, 0),
                new ObjectDrawerItem(android.R.drawable.ic_menu_info_details, "Dati", false, 0),
                new ObjectDrawerItem(android.R.drawable.ic_menu_close_clear_cancel, "Esci", false, 0)));
    }

    @Override
    public int getExitMenuItem() {
        return 2;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) throws IOException {
        super.onNavigationDrawerItemSelected(position);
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
    }

    @Override
    public void mezzoLogout() {
        setCurrentMezzo(null);
    }

    @Override
    public void goToMDBUserLogin() {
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
}
