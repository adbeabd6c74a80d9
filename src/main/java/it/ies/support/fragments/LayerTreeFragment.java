/*
 * Shows the layers grouped into sections by main tree, with a project spinner, a search box and
 * cancel and apply buttons that report to the host activity. newInstance stores the layer and
 * project lists in static fields, so every instance shares them, and builds one section for each
 * run of consecutive layers with the same main tree name. onCreateView binds the list to a
 * LayerTreeSectionAdapter over those sections and layers, and each edit of the search text
 * rebuilds that adapter over a filtered layer list. The host activity must implement
 * LayerTreeCallback, because the spinner and both buttons cast it to that interface.
 */
package it.ies.support.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import it.ies.support.Interface.LayerTreeCallback;
import it.ies.support.R;
import it.ies.support.adapter.LayerTreeSectionAdapter;
import it.ies.support.models.LayerTree;
import it.ies.support.models.MainLayerTree;

import java.util.ArrayList;
import java.util.List;

public class LayerTreeFragment extends Fragment implements View.OnClickListener {
    private static List<LayerTree> layersList = new ArrayList<>();
    private static List<String> projecstList = new ArrayList<>();
    private static List<MainLayerTree> treeList = new ArrayList<>();
    /**
     * Static so the search watcher can reach the list to swap its adapter. It is assigned in
     * onCreateView and set to null in onDestroyView.
     */
    private static ListView myList;
    private static float pxDensity;

    public static LayerTreeFragment newInstance(List<LayerTree> layersList, List<String> projecstList, float pxDensity) {
        LayerTreeFragment fragment = new LayerTreeFragment();
        Bundle args = new Bundle();
        // The bundle stays empty. The lists and the density go into the static fields instead.
        fragment.setArguments(args);

        fragment.layersList = layersList;
        fragment.projecstList = projecstList;
        fragment.pxDensity = pxDensity;

        fragment.treeList = new ArrayList<>();

        for (LayerTree l : fragment.layersList) {
            MainLayerTree m = new MainLayerTree();
            m.TreeName = l.MainTreeName;
            m.Checked = l.MainTreeChecked;
            m.Expanded = l.MainTreeExpanded;

            // consecutive layers of the same main tree share one section
            boolean mustAdd = true;
            // Only the last section is compared, so names that repeat without being adjacent start
            // new sections. For example, main names A, A, B, A give the sections A, B, A. Each
            // section takes Checked and Expanded from the first layer of its run.
            if (fragment.treeList.size() != 0) {
                MainLayerTree mm = fragment.treeList.get(fragment.treeList.size() - 1);
                if (mm.TreeName.equals(m.TreeName)) {
                    mustAdd = false;
                }
            }
            if (mustAdd) {
                fragment.treeList.add(m);
            }
        }
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layer_tree, container, false);
        
        ArrayAdapter<String> pAdap = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, projecstList);

        Spinner projectSpinner = view.findViewById(R.id.filtroProgettoSpinner);
        projectSpinner.setAdapter(pAdap);

        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is ignored, so the selection the spinner reports when it is first
                // shown, and any later choice of the first entry, never reaches the callback.
                if (getActivity() != null && getContext() != null && position != 0) {
                    ((LayerTreeCallback) getActivity()).setLayerTreeProject(parent.getItemAtPosition(position).toString());
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        EditText editText = view.findViewById(R.id.cercaEditText);
        
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                List<LayerTree> llayersList = new ArrayList<>();
                List<MainLayerTree> ltreeList = new ArrayList<>();
                if (!s.toString().isEmpty()) {
                    for (LayerTree l : layersList) {
                        // Matching is a case-insensitive substring test on the layer's own
                        // TreeName, not on its main tree name.
                        if (l.TreeName.toLowerCase().contains(s.toString().toLowerCase())) {
                            llayersList.add(l);
                        }
                    }
                    for (MainLayerTree lt : treeList) {
                        // This changes the shared MainLayerTree objects, so sections stay expanded
                        // after the search text is cleared.
                        lt.Expanded = true;
                        ltreeList.add(lt);
                    }
                }
                else {
                    // Empty text shows the full lists again. The adapter gets the same list
                    // instances, not copies.
                    llayersList = layersList;
                    ltreeList = treeList;
                }
                LayerTreeSectionAdapter layerAdapter = new LayerTreeSectionAdapter(getActivity(), R.layout.layer_tree_section, ltreeList, llayersList , pxDensity);
                myList.setAdapter(layerAdapter);
            }
            public void beforeTextChanged(CharSequence s, int start,  int count, int after) {}
            public void onTextChanged(CharSequence s, int start,  int before, int count) {}
        });

        Button annullaButton = view.findViewById(R.id.btn_annulla);
        Button applicaButton = view.findViewById(R.id.btn_applica);

        // Both buttons only delegate to the host activity. A host that does not implement
        // LayerTreeCallback throws ClassCastException on click.
        annullaButton.setOnClickListener(view12 -> ((LayerTreeCallback) getActivity()).resetLayerTree());

        applicaButton.setOnClickListener(view1 -> ((LayerTreeCallback) getActivity()).setLayerTree());
        
        myList = (ListView) view.findViewById(R.id.listView);

        LayerTreeSectionAdapter layerAdapter = new LayerTreeSectionAdapter(getActivity(), R.layout.layer_tree_section, treeList, layersList , pxDensity);
        myList.setAdapter(layerAdapter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the destroyed view's ListView. It is set again on the next
        // onCreateView.
        myList = null;
    }

    @Override
    public void onClick(View view) {

    }
}
