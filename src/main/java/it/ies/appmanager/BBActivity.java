/*
 * Shows three diagnostic tabs and swaps the matching fragment into one container on each tab
 * selection. Selecting the summary tab, which is also shown at start, broadcasts START_DIAGNOSTICA
 * limited to this package. stopDiagnostica sends the matching STOP_DIAGNOSTICA and is public so
 * the summary fragment can call it. The other tabs start nothing.
 */
package it.ies.appmanager;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import it.ies.appmanager.dignostica.Collegamenti;
import it.ies.appmanager.dignostica.RiepilogoAltro;
import it.ies.appmanager.dignostica.RiepilogoBase;

/**
 * Blackbox diagnostics: the summary (RiepilogoBase), the pins (Collegamenti) and the rest
 * (RiepilogoAltro), one tab each. While the summary is shown the diagnostics run
 * (START_DIAGNOSTICA to IesSettingActivity); RiepilogoBase stops them when it goes.
 */
public class BBActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bb);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Diagnostica Blackbox");

        TabLayout tabs = findViewById(R.id.tabsDiagnostica);
        tabs.addTab(tabs.newTab().setText("Riepilogo"));
        tabs.addTab(tabs.newTab().setText("Collegamenti"));
        tabs.addTab(tabs.newTab().setText("Altro"));
        // The listener is added after the tabs exist, so the first screen is shown directly by the
        // next call.
        tabs.addOnTabSelectedListener(this);
        showTab(0);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showTab(int position) {
        Fragment fragment;
        if (position == 0) {
            fragment = new RiepilogoBase();
            // Sent again every time the summary tab is selected. Reselecting the tab does nothing,
            // since onTabReselected is empty.
            sendBroadcast(new Intent("START_DIAGNOSTICA").setPackage(getPackageName()));
        } else if (position == 1) {
            fragment = Collegamenti.newInstance();
        } else {
            fragment = new RiepilogoAltro();
        }
        // replace drops whichever fragment was there, so only one tab's screen is ever in the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.containerDiagnostica, fragment).commit();
    }

    public void stopDiagnostica() {
        // Limited to this package, like the start broadcast.
        sendBroadcast(new Intent("STOP_DIAGNOSTICA").setPackage(getPackageName()));
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        showTab(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
