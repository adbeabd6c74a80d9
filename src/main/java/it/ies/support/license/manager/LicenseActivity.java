/*
 * Shows license details in two pages, license and modules, inside a ViewPager2. Both a TabLayout
 * and a bottom navigation bar drive the pager. The license response and the package name come from
 * the launching intent and are handed to each page's fragment when the adapter creates it.
 */
package it.ies.support.license.manager;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

import timber.log.Timber;

public class LicenseActivity extends AppCompatActivity
        implements ModulesFragment.OnFragmentInteractionListener,
                    LicenseFragment.OnFragmentInteractionListener,
                    NavigationBarView.OnItemSelectedListener{
    private final static String TAG = "LICENSE_ACTIVITY";
    LicenseFragment licenseFragment;
    ModulesFragment modulesFragment;


    JsonLicenseResponse licenseResponse;
    private ViewPager2 pager;
    private NavigationBarView navigator;
    private String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        // Any value for the extra, including an empty string, turns on the up arrow; only its
        // presence is checked.
        if( getIntent().getStringExtra("ShowBackButton") != null ) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // May be null when the extra is missing; it is passed unchanged to both fragments.
        licenseResponse = (JsonLicenseResponse)getIntent().getSerializableExtra("JsonLicense");
        packageName = getIntent().getStringExtra("packageName");
        // A missing name, or one shorter than two characters, falls back to this app's own
        // package.
        if(packageName == null || packageName.length() < 2){
            packageName = getPackageName();
        }
        pager = findViewById(R.id.pagerLicense);
        navigator = findViewById(R.id.bottom_navigation);
        navigator.setOnItemSelectedListener(this);

        ViewPagerAdapter2 adapter = new ViewPagerAdapter2(this);
        pager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Title indices must match the adapter positions: 0 is the license page and 1 is the
        // modules page.
        String[] titles = new String[]{"LICENZA", "MODULI"};
        new TabLayoutMediator(tabLayout, pager,
                (tab, position) -> tab.setText(titles[position])).attach();



    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply closes this screen instead of navigating to a parent activity.
        finish();
        return true;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Timber.tag(TAG).d("FRAGMENT INTERACTION %s", uri);

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.tab_license){
            pager.setCurrentItem(0);
        }

        if(item.getItemId() == R.id.tab_modules){
            pager.setCurrentItem(1);
        }


        return true;
    }

    /**
     * Non-static so that createFragment can read licenseResponse and packageName when a page is
     * first built or rebuilt.
     */
    public class ViewPagerAdapter2 extends FragmentStateAdapter {

        public ViewPagerAdapter2(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        // Set the number of pages.
        @Override
        public int getItemCount() {
            return 2;
        }

        // Return a NEW fragment instance in createFragment(int).
        @Override
        public Fragment createFragment(int position) {

            // Any position other than 0 yields the modules page.
            if (position == 0) {
                return LicenseFragment.newInstance(licenseResponse,packageName);
            } else {
                return ModulesFragment.newInstance(licenseResponse);
            }
        }
    }
}
