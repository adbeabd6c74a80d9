/*
 * Shows one page of installed apps as a grid and saves the allowed ones when the page pauses. The
 * list comes from the host IesKioskoApps through getAppList(mode), so the hosting activity must be
 * of that type. onPause writes the checked package names as a string set under a key chosen by
 * mode.
 */
package it.ies.appmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.ies.appmanager.adapters.ApplicationInfoRestore;
import it.ies.appmanager.adapters.KioskoListAppAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * One page of IesKioskoApps (argument "object": 0 = the I&S apps, 1 = the others): the apps to tick
 * as allowed in kiosk mode, stored when the page is left.
 */
public class AppListFragment extends Fragment {

    private int mode;
    private ArrayList<ApplicationInfoRestore> appList;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_list, container, false);

        // Any mode other than 0 is treated as the "other apps" page when saving.
        mode = requireArguments().getInt("object");
        appList = ((IesKioskoApps) requireActivity()).getAppList(mode);

        GridView gridApp = rootView.findViewById(R.id.gridApp);
        gridApp.setAdapter(new KioskoListAppAdapter(requireContext(), R.layout.list_app_item, appList));
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The set is rebuilt from scratch on every pause, so unchecked apps drop out and repeated
        // package names collapse into one.
        Set<String> allowed = new HashSet<>();
        for (ApplicationInfoRestore app : appList) {
            if (app.getChecked()) allowed.add(app.applicationInfo.packageName);
        }
        // commit writes synchronously, so the set is stored before the page goes. Mode 0 saves
        // under KIOSKO_IES_ALLOWED and any other mode under KIOSKO_OTHER_ALLOWED.
        requireContext().getSharedPreferences(getString(R.string.user_data), Context.MODE_PRIVATE).edit()
                .putStringSet(mode == 0 ? "KIOSKO_IES_ALLOWED" : "KIOSKO_OTHER_ALLOWED", allowed).commit();
    }
}
