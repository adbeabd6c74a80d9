/*
 * newInstance stores the licence and the package name in the arguments bundle, where they survive
 * recreation. onCreateView reads them back and fills the text views. The package is always shown;
 * the licence fields only when a licence was passed.
 */
package it.ies.support.license.manager;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.ies.support.R;
import it.ies.support.license.JsonLicenseResponse;

/**
 * Page LICENZA of LicenseActivity: application, package, device name, expiration and message of
 * the licence.
 */
public class LicenseFragment extends Fragment {

    /**
     * Keys shared by newInstance and onCreateView, which must match.
     */
    private static final String ARG_LICENSE = "JsonLicense";
    private static final String ARG_PACKAGE = "packageName";

    public static LicenseFragment newInstance(JsonLicenseResponse licenseResponse, String packageName) {
        LicenseFragment fragment = new LicenseFragment();
        Bundle args = new Bundle();
        // putSerializable is why JsonLicenseResponse must be Serializable.
        args.putSerializable(ARG_LICENSE, licenseResponse);
        args.putString(ARG_PACKAGE, packageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_license, container, false);
        // requireArguments throws IllegalStateException when the fragment was built without
        // arguments, i.e. not through newInstance.
        JsonLicenseResponse licenza = (JsonLicenseResponse) requireArguments().getSerializable(ARG_LICENSE);

        ((TextView) view.findViewById(R.id.license_package)).setText(requireArguments().getString(ARG_PACKAGE));
        // application_name is shown when present, otherwise application. String.format renders a
        // null field as text: "Dispositivo: null". A null licence leaves these views with the
        // layout's text.
        if (licenza != null) {
            ((TextView) view.findViewById(R.id.license_application)).setText(licenza.application_name == null ? licenza.application : licenza.application_name);
            ((TextView) view.findViewById(R.id.license_device)).setText(String.format("Dispositivo: %s", licenza.devicename));
            ((TextView) view.findViewById(R.id.license_expiration)).setText(String.format("Scadenza: %s", licenza.expirationDate));
            ((TextView) view.findViewById(R.id.license_message)).setText(licenza.messaggio);
        }
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
