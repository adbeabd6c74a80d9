/*
 * Builds a read-only list of the licence's modules for a page of the licence screen. newInstance
 * stores the JsonLicenseResponse as a serializable argument, and onCreateView reads it back and
 * adds one disabled check box per module, sorted by name. The fragment must be created through
 * newInstance, since onCreateView calls requireArguments, which throws when no arguments were set.
 */
package it.ies.support.license.manager;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

import java.util.Map;
import java.util.TreeMap;

/**
 * Page MODULI of LicenseActivity: one read-only check box per module of the licence, ticked when
 * enabled.
 */
public class ModulesFragment extends Fragment {

    private static final String ARG_LICENSE = "JsonLicense";

    public static ModulesFragment newInstance(JsonLicenseResponse licenseResponse) {
        ModulesFragment fragment = new ModulesFragment();
        Bundle args = new Bundle();
        // Storing the licence in the arguments lets it survive the system recreating the fragment,
        // which a constructor field would not.
        args.putSerializable(ARG_LICENSE, licenseResponse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modules, container, false);
        LinearLayout lista = view.findViewById(R.id.modules_list);
        JsonLicenseResponse licenza = (JsonLicenseResponse) requireArguments().getSerializable(ARG_LICENSE);

        if (licenza != null && licenza.modules != null) {
            // Copying into a TreeMap orders the rows by module name: keys "b" then "a" show as a,
            // then b, whatever order the licence map kept.
            for (Map.Entry<String, Boolean> modulo : new TreeMap<>(licenza.modules).entrySet()) {
                CheckBox riga = new CheckBox(getContext());
                riga.setText(modulo.getKey());
                // The tick comes from IsModuleEnable with false as its default, not straight from
                // the entry's value.
                riga.setChecked(licenza.IsModuleEnable(modulo.getKey(), false));
                // Disabled so the user can see the module state but not change it.
                riga.setEnabled(false);
                lista.addView(riga);
            }
        }
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
