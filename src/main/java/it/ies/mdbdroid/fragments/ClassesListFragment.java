/*
 * Shows a searchable list of DBClass records in a RecyclerView under a header with a result count,
 * and reports a tapped entry to the host activity. The list can arrive through loadClassesList
 * before or after the view exists. checkAdapter builds the adapter only while an activity is
 * attached, and connects it to the RecyclerView and header only once the view has been created.
 * onCreateView repeats that connection for an adapter built earlier. Each edit of the search box
 * sends the full text to the adapter's filter, and clicks are resolved back to the original
 * DBClass (and DBClassFilters) by id before OnClassFragmentListener is called.
 */
package it.ies.mdbdroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.DescriptionItem;
import it.ies.mdbdroid.adapters.IconDescriptionBoxArrowItemAdapter;
import it.ies.mdbdroid.adapters.IconDescriptionSizeItem;
import it.ies.mdbdroid.components.IesHeader;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;

import java.util.List;

public class ClassesListFragment extends Fragment implements TextWatcher, IconDescriptionBoxArrowItemAdapter.OnClickElementListener {
    private static final String TAG = "CLASSES_LIST";

    private RecyclerView.LayoutManager layoutManager;
    private IconDescriptionBoxArrowItemAdapter listAdapter;
    /**
     * Unfiltered source list; both click handlers search it by id, so it must be loaded before any
     * click can be resolved.
     */
    private List<DBClass> originalList;
    private String headerTitle = "RISULTATI";
    private IesHeader header;
    private RecyclerView classesList;
    private EditText searchBox;
    /**
     * Kept here so it can be applied to an adapter that is created later.
     */
    private boolean insertOnly;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnClassFragmentListener mListener;

    public ClassesListFragment() {
        // Required empty public constructor
    }
    /**
     * Only stores the title; the header shows it the next time its text is set, on view creation,
     * adapter creation or a data change.
     */
    public void setHeaderTitle(String newTitle){
        headerTitle = newTitle;
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ClassesListFragment.
     */
    public static ClassesListFragment newInstance() {
        ClassesListFragment fragment = new ClassesListFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_classes_list, container, false);
        classesList = (RecyclerView) view.findViewById(R.id.classes_list);
        header = (IesHeader) view.findViewById(R.id.headerIES);
        searchBox = (EditText) view.findViewById(R.id.searchBox);

        classesList.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        classesList.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL);
        classesList.addItemDecoration(itemDecoration);

        header.setHeaderProperty(false, false, "#8fe11a");
        searchBox.addTextChangedListener(this);
        // With no list yet the view stays empty; a later loadClassesList fills it through
        // checkAdapter, because classesList is then set.
        if(originalList!=null) {
            // An adapter built by an earlier loadClassesList is reused, so the lines below connect
            // it to this freshly inflated view.
            if (listAdapter == null) {
                checkAdapter(originalList);
            }
            listAdapter.addElementClickListener(this);
            classesList.setAdapter(listAdapter);
            header.SetHeaderText(headerTitle, listAdapter.getItemCount(), true, null);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Since this fragment is still the text watcher, clearing the box sends an empty query to
        // the adapter, so a rebuilt view does not keep the old search.
        searchBox.setText("");
    }

    /**
     * Both onAttach overloads apply the same rule: a host that does not implement
     * OnClassFragmentListener makes attachment fail with a RuntimeException.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnClassFragmentListener) {
            mListener = (OnClassFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnClassFragmentListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnClassFragmentListener) {
            mListener = (OnClassFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnClassFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both click handlers check for null, so clicks arriving after detach are ignored.
        mListener = null;
    }
    /**
     * Builds an adapter only if none exists; a later call replaces originalList for click lookup
     * but leaves the existing adapter with the data it was built from.
     */
    public void loadClassesList(List<DBClass> classes) {
        originalList = classes;
        if (listAdapter == null) {
            checkAdapter(originalList);
        }
    }

    /**
     * Before onAttach getActivity is null, so listAdapter stays null and a later call retries. The
     * raw List cast lets the list pass without generic type checks.
     */
    private void checkAdapter(List<?> list) {
        if(getActivity() != null) {
            listAdapter = new IconDescriptionBoxArrowItemAdapter(getActivity(), (List) list);
            listAdapter.setIsInsertOnly(insertOnly);

            // classesList is set only by onCreateView; until then, onCreateView does this wiring
            // itself.
            if (classesList != null) {
                listAdapter.addElementClickListener(this);
                classesList.setAdapter(listAdapter);
                header.SetHeaderText(headerTitle, listAdapter.getItemCount(), true, null);
            }
        }
    }

    //////////////////////////////////////////////////////////////////
    //ROUTINE DI RICERCA NELLA LISTA
    //////////////////////////////////////////////////////////////////
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only this watcher callback acts: the whole current text, not the changed range, is filtered
     * on every edit. Typing before an adapter exists does nothing.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        // passing the entered word to the adapter to get the list of filtered items
        if (listAdapter != null) {
            listAdapter.filter(text);
        }
    }

    /**
     * Adapter callback that refreshes the header count, for example after a filter narrows the
     * visible items.
     */
    @Override
    public void dataSetChanged() {
        header.SetHeaderText(headerTitle, listAdapter.getItemCount(), true, null);
    }

    @Override
    public void onClick(IconDescriptionSizeItem element) {
        Log.d(TAG, "Element clicked " + element.getDescription());
        if (mListener != null) {
            DBClass dbe = null;
            // The loop does not break, so if two classes share an id the last one wins.
            for (DBClass classTmp : originalList){
                if (classTmp.getId() == element.getId()){
                    dbe = classTmp;
                }
            }
            if (dbe != null){
                // A plain click reports no filter.
                mListener.onClassClicked(dbe, null);
            }
        }
    }

    @Override
    public void onClickFiltered(IconDescriptionSizeItem element, DescriptionItem filteredItem) {
        Log.d(TAG, "Element filter clicked " + element.getDescription() + " filter " + filteredItem.getDescription());
        if (mListener != null) {
            DBClass dbe = null;
            DBClassFilters filter = null;
            for (DBClass classTmp : originalList){
                if (classTmp.getId() == element.getId()){
                    dbe = classTmp;
                }
            }
            if (dbe != null){
                // Unlike the class ids above, filter ids are compared with equals. If none
                // matches, filter stays null and the class is still reported.
                for ( DBClassFilters filt : dbe.getObjectFilters()){
                    if (filt.getId().equals(filteredItem.getId())){
                        filter = filt;
                    }
                }
                mListener.onClassClicked(dbe, filter);
            }
        }
    }

    /**
     * The adapter reads the flag when it is constructed, so a new adapter picks it up through
     * checkAdapter; an existing one gets it at once.
     */
    public void setInsertOnly(boolean insertOnly) {
        this.insertOnly = insertOnly;
        if (listAdapter == null) {
            checkAdapter(originalList);
        }
        else{
            listAdapter.setIsInsertOnly(insertOnly);
        }

    }
    public boolean getInsertOnly(){
        return insertOnly;
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnClassFragmentListener {
        /**
         * dbFilter is null for a plain click, or when no filter of the class matched the clicked
         * one.
         */
        void onClassClicked(DBClass dbClass, DBClassFilters dbFilter);
    }
}
