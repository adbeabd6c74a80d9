/*
 * Hosts the kiosk settings as two tabs in a ViewPager. AppListPagerAdapter builds them, each an
 * AppListFragment given its page index under the "object" argument. getAppList returns the
 * installed applications for one tab, each marked checked when its package is in that tab's saved
 * set of allowed apps in shared preferences.
 */
package it.ies.appmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.common.collect.Iterables;

import it.ies.appmanager.adapters.ApplicationInfoRestore;
import it.ies.appmanager.components.IesSlide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IesKioskoApps extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferences sharedPref;
    private IesSlide infoSlide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ies_kiosko_apps);

        // With no action bar, onCreate stops here, leaving sharedPref and the pager unset.
        if(getSupportActionBar()==null)
            return;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Impostazioni Kiosko");
        sharedPref = getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE);

        AppListPagerAdapter app_pager=new AppListPagerAdapter(getSupportFragmentManager());

        ViewPager pagerApp=findViewById(R.id.pagerApp);

        //applico il gestore delle schede
        pagerApp.setAdapter(app_pager);

        TabLayout tabs=findViewById(R.id.tabLayoutApp);
        //collego le due versioni della lista applicazioni
        tabs.setupWithViewPager(pagerApp);

        compileInfo();

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View view) {
        String tag=(String)view.getTag();
        if(tag.equals("SLIDE_INFO")){
            // Saves the slide state with commit before refreshing; compileInfo has an empty body.
            sharedPref.edit().putBoolean("KIOSKO_INFO_ENABLED",infoSlide.isChecked()).commit();
            compileInfo();
        }
    }

    public void compileInfo(){
    }

    /**
     * MODE 0 selects packages whose name contains "it.ies" anywhere and checks them against
     * KIOSKO_IES_ALLOWED. Any other MODE uses KIOSKO_OTHER_ALLOWED, and MODE 1 also switches to
     * the inverse filter. With it.ies.x and org.example.y installed and only it.ies.x saved, MODE
     * 0 returns one checked entry and MODE 1 returns one unchecked entry.
     */
    public ArrayList<ApplicationInfoRestore> getAppList(int MODE){
        String key;
        if(MODE==0){
            key="KIOSKO_IES_ALLOWED";
        }else
            key="KIOSKO_OTHER_ALLOWED";

        Set<String> AppSelected;
        AppSelected=sharedPref.getStringSet(key,new HashSet<String>());
        ArrayList<ApplicationInfoRestore> lista=new ArrayList<>();
        final PackageManager pm = getPackageManager();
        //get a list of installed apps.
        List<ApplicationInfo> installed = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Iterables.filter returns a lazy view, which is evaluated only by the loop below.
        Iterable<ApplicationInfo> packages= Iterables.filter(installed, input -> input.packageName.contains("it.ies"));
        if(MODE==1){
            packages= Iterables.filter(installed, input -> !input.packageName.contains("it.ies"));
        }

        for (ApplicationInfo packageInfo : packages) {
            ApplicationInfoRestore element = new ApplicationInfoRestore(packageInfo);
            element.setChecked(AppSelected.contains(element.applicationInfo.packageName));
            lista.add(element);
        }
        return lista;
    }

    public static class AppListPagerAdapter extends FragmentStatePagerAdapter {

        public AppListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates a new fragment for each page, carrying the page index under "object".
         */
        @Override
        public Fragment getItem(int page_number) {

            Fragment fragment = new AppListFragment();
            Bundle args = new Bundle();
            args.putInt("object", page_number);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int page_number) {
            if(page_number==0) {
                return "App I&S";
            }
            else
            {
                return "Altre App";
            }
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two titles in getPageTitle.
            return 2;
        }
    }


}
