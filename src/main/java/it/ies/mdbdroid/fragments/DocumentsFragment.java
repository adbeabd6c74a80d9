/*
 * Shows the documents attached to one element of a DBClass in a ListView under an "Allegati"
 * header with a count, shows an empty view when there are none, and has a button that asks the
 * host to open a new document. Data can arrive through loadElement before or after the view
 * exists. loadElement and onCreateView both call initInfo, which acts only once the class and the
 * header view are both set. The theme is a static field set by newInstance, so it is shared by
 * every instance and must be set before a view is created.
 */
package it.ies.mdbdroid.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.DocumentItemAdapter;
import it.ies.mdbdroid.components.IesInnerHeader;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassDocuments;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.support.common.IesThemeInfo;

import java.util.List;

public class DocumentsFragment extends Fragment
        implements AdapterView.OnItemClickListener, View.OnClickListener,
        IesInnerHeader.OnClickBackListener {
    private static final String TAG = "DOCUMENT_FRAGMENTS";

    private IesInnerHeader documentsHeader;
    private View documentEmpty;
    private ListView filterList;
    private Button buttonNewDocument;

    private DBClass elementClass;
    private DBClassElement element;
    /**
     * Static: the latest newInstance call decides the theme for all instances, and onCreateView
     * dereferences it without a null check.
     */
    private static IesThemeInfo themeInfo;

    private DocumentItemAdapter adapter;
    private List<DBClassDocuments> documentsList;
    /**
     * Read only in onCreateView, so setConsulta must be called before the view is created to hide
     * the button.
     */
    private boolean fromConsulta = false;

    private OnFragmentInteractionListener mListener;

    public DocumentsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided theme.
     *
     * @return A new instance of fragment DocumentsFragment.
     */
    public static DocumentsFragment newInstance(IesThemeInfo itheme) {
        themeInfo =itheme;
        DocumentsFragment fragment = new DocumentsFragment();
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
        View view = inflater.inflate(R.layout.fragment_documents, container, false);

        documentsHeader = (IesInnerHeader) view.findViewById(R.id.documentsHeader);
        // Resource id 0 is never valid on Android, so a fixed red is used; any other value is
        // resolved as a color resource.
        if (themeInfo.getSecondaryColor()==0 ){
            documentsHeader.setHeaderProperty(true, true, "\uf0c6", Color.RED);
        }
        else{
            documentsHeader.setHeaderProperty(true, true, "\uf0c6", getResources().getColor(themeInfo.getSecondaryColor()));
        }
        documentsHeader.SetHeaderText("Allegati", 0, true, null);
        documentsHeader.setOnClickBackListener(this);

        documentEmpty = view.findViewById(R.id.documentEmpty);
        filterList = (ListView) view.findViewById(R.id.documentList);
        // The ListView shows this view while it has no adapter or an empty one.
        filterList.setEmptyView(documentEmpty);
        registerForContextMenu(filterList);
        filterList.setOnItemClickListener(this);

        buttonNewDocument = (Button) view.findViewById(R.id.buttonNewDocument);
        buttonNewDocument.setOnClickListener(this);
        if (fromConsulta) {
            buttonNewDocument.setVisibility(View.GONE);
        }

        initInfo();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void openNewDocument();
    }

    /**
     * A null class is ignored, but element must be non-null because its id selects the documents
     * from the class.
     */
    public void loadElement(DBClass eClass, DBClassElement element) {
        if (eClass == null) {
            return;
        }
        elementClass = eClass;
        this.element = element;
        documentsList = elementClass.getObjectDocuments(this.element.getId());
        initInfo();
    }

    private void initInfo() {
        if (elementClass == null || documentsHeader == null) {
            return;
        }

        documentsHeader.SetHeaderText("Allegati", documentsList.size(), true, null);
        // Carica la lista dei documenti
        if (documentsList.size() > 0) {
            adapter = new DocumentItemAdapter(getActivity(), R.layout.document_row, documentsList, elementClass, themeInfo);
            filterList.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "CIAO");

    }
    public void setConsulta(boolean fromConsulta) {
        this.fromConsulta = fromConsulta;
    }

    /**
     * The new-document button is the only view given this listener, so every click forwards to the
     * host when one is attached.
     */
    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.openNewDocument();
        }
    }

    /**
     * The header's back arrow uses the activity's normal back handling.
     */
    @Override
    public void onBackClick() {
        getActivity().onBackPressed();
    }
}
