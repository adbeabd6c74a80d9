/*
 * Screen where the user attaches files to a DBClass. The user picks one document type, a set of
 * categories shown as chips, and a note, and builds a grid of file URIs. On OK, the fragment
 * checks the required fields, reads every URI fully into memory, and passes a list of Attachment
 * objects to the host through OnAddDocumentFragmentInteractionListener; Cancel only asks the host
 * to close the view. The target DBClass, the theme and the file list are static and are set by
 * newInstance, so newInstance must run before the view is created, and all instances share them.
 * The host activity must implement the listener and also be a GPSActivity, because the current
 * location is read by casting the activity.
 */
package it.ies.mdbdroid.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.ImageAttachAdapter;
import it.ies.mdbdroid.components.IesButtonFooter;
import it.ies.mdbdroid.components.IesHeader;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentCategories;
import it.ies.mdbdroid.managers.dataobjects.DBDocumentTypes;
import it.ies.support.common.IesThemeInfo;
import it.ies.support.components.IesToast;
import it.ies.support.components.nachos.NachoTextView;
import it.ies.support.components.nachos.chip.Chip;
import it.ies.support.gps.GPSActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AddDocumentFragment extends Fragment implements IesButtonFooter.IesBottonButtonWatcher {
    /**
     * This is static state replaced by each newInstance call; onCreateView and okButtonClicked
     * both read the types and categories from it.
     */
    private static DBClass latestClassChecked;
    private static final String TAG = "ADD_DOCUMENT";
    /**
     * This is the shared list of attachment URIs. newInstance resets it, putNewAttach adds to it,
     * and a long press in the grid removes from it.
     */
    private static ArrayList<Uri> fileList;
    private ArrayList<String> categoriesList;
    private ImageAttachAdapter attachAdapter;
    private OnAddDocumentFragmentInteractionListener mListener;
    private GridView gridAttach;
    private EditText noteText;
    private EditText textType;
    private IesHeader documentHeader;
    private NachoTextView categoriesText;
    /**
     * Each entry is the checked flag for the category at the same index in categoriesList. The
     * array is rebuilt in onCreateView, so a recreated view starts with nothing checked.
     */
    private boolean[] categoriesListStatus;
    private static IesThemeInfo themeInfo;
    /**
     * This is an index into latestClassChecked.getDocumentsTypes() and starts at 0. It counts as
     * chosen only through textType being non-empty.
     */
    private int selectedType;
    private View layoutCat;
    private View layoutType;
    private TextView categoriesRequired;
    /**
     * When true, at least one category is required before OK succeeds.
     */
    private boolean docObbligatori = false;

    /**
     * The arguments Bundle stays empty; everything the fragment needs travels through the static
     * fields instead.
     */
    public static AddDocumentFragment newInstance(DBClass dbc, IesThemeInfo themeInfo) {
        AddDocumentFragment fragment = new AddDocumentFragment();
        Bundle args = new Bundle();
        AddDocumentFragment.latestClassChecked = dbc;
        fileList = new ArrayList<>();
        AddDocumentFragment.themeInfo = themeInfo;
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
        View view = inflater.inflate(R.layout.fragment_add_document, container, false);
        documentHeader = view.findViewById(R.id.addDocumentHeader);
        textType = view.findViewById(R.id.typeText);
        textType.setOnClickListener(v -> showTypeChoices());
        layoutType = view.findViewById(R.id.layoutType);
        layoutType.setOnClickListener(v -> showTypeChoices());
        layoutCat = view.findViewById(R.id.layoutCat);
        layoutCat.setOnClickListener(v -> showCategoriesChoices());
        gridAttach = view.findViewById(R.id.gridAttach);
        documentHeader.setHeaderProperty(false, false, null);
        documentHeader.SetHeaderText("NUOVO ALLEGATO", 0, false, null);
        noteText = view.findViewById(R.id.noteText);
        prepareGrid();
        Button btok = view.findViewById(R.id.buttonFooterOk);
        btok.setOnClickListener(v -> okButtonClicked());
        Button btcan = view.findViewById(R.id.buttonFooterCancel);
        btcan.setOnClickListener(v -> cancelButtonClicked(0));
        categoriesText = view.findViewById(R.id.catText);
        // ';' matches the " ;" separator that the category dialog writes after each name, so each
        // chosen category becomes its own chip.
        categoriesText.addChipTerminator(';', 2);
        categoriesText.setOnClickListener(v -> showCategoriesChoices());

        categoriesRequired = view.findViewById(R.id.singleCheckedTextViewRequiredCat);
        // setDocumentiObbligatori can run before this view exists, so the visibility is applied
        // again here from the flag.
        if(docObbligatori)
            categoriesRequired.setVisibility(View.VISIBLE);
        else
            categoriesRequired.setVisibility(View.GONE);

        categoriesList = new ArrayList<>();
        for (DBDocumentCategories dbd : latestClassChecked.getDocumentsCategories()) {
            categoriesList.add(dbd.getDescription());
        }
        categoriesListStatus = new boolean[categoriesList.size()];
        return view;
    }

    private void showCategoriesChoices() {
        CharSequence[] toShow = categoriesList.toArray(new CharSequence[categoriesList.size()]);
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme());
        // The flags change as soon as a box is ticked, even if the dialog is later dismissed
        // without OK. Only the chip text waits for OK.
        b.setMultiChoiceItems(toShow, categoriesListStatus, (dialog, which, isChecked) -> categoriesListStatus[which] = isChecked);
        b.setTitle("Seleziona categorie");
        // This rebuilds the whole chip text from the checked flags in list order. Checking the
        // first and third of three categories gives "A ;C ;".
        b.setPositiveButton("OK", (dialog, which) -> {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < categoriesList.size(); i++) {
                if (categoriesListStatus[i]) {
                    sb.append(categoriesList.get(i));
                    sb.append(" ;");
                }
            }
            categoriesText.setText(sb.toString());
        });
        AlertDialog dlg = b.create();
        dlg.show();
        themeInfo.getDialogDivider(dlg, getActivity());
    }

    private void showTypeChoices() {
        List<String> types = new ArrayList<>();
        for (DBDocumentTypes dbd : latestClassChecked.getDocumentsTypes()) {
            types.add(dbd.getDescription());
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme());
        // which is the position in the same order as getDocumentsTypes(), and okButtonClicked
        // relies on that when it calls types.get(selectedType).
        b.setItems(types.toArray(new CharSequence[types.size()]), (dialog, which) -> {
            selectedType = which;
            textType.setText(types.get(which));
        });
        b.setTitle("Tipo allegato");
        AlertDialog ad=b.show();
        themeInfo.getDialogDivider(ad, getActivity());
    }

    private void prepareGrid() {
        // The adapter is given the same list object, and putList is called after each change so
        // the grid shows it.
        attachAdapter = new ImageAttachAdapter(getActivity(), fileList, true, false);
        gridAttach.setAdapter(attachAdapter);
        // long press removes the attachment
        gridAttach.setOnItemLongClickListener((parent, view, position, id) -> {
            // Only positions inside fileList remove anything. Returning true consumes the long
            // press in every case.
            if (position < fileList.size()) {
                fileList.remove(position);
                attachAdapter.putList(fileList);
                IesToast.ShowIesToast(getActivity(), "Elemento eliminato", Toast.LENGTH_SHORT).show();
            }
            return true;
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails at once.
        if (context instanceof OnAddDocumentFragmentInteractionListener) {
            mListener = (OnAddDocumentFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAddDocumentFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void putNewAttach(Uri uri) {
        // fileList is null only if newInstance never ran; the URI is then dropped.
        if (fileList != null) {
            fileList.add(uri);
            attachAdapter.putList(fileList);
        }
    }

    @Override
    public void okButtonClicked() {
        List<Attachment> fullAttachmentList = new ArrayList<>();
        // Checks run in this order: a type must be chosen, categories are needed only when
        // docObbligatori is set, and then at least one file must be present.
        if (textType.length() < 1 || (docObbligatori && categoriesText.length()<1)) {
            AlertDialog ad = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme())
                    .setTitle("Attenzione")
                    .setMessage("Ci sono campi obbligatori non compilati, ricontrollare i dati inseriti")
                    .setPositiveButton("Ok", null)
                    .create();
            ad.show();
            themeInfo.getDialogDivider(ad, getActivity());
            return;
        }
        if (fileList.size() == 0) {
            AlertDialog ad = new AlertDialog.Builder(getActivity(), themeInfo.getDialogTheme())
                    .setTitle("Attenzione")
                    .setMessage("Non è stato inserito alcun allegato")
                    .setPositiveButton("Ok", null)
                    .create();
            ad.show();
            themeInfo.getDialogDivider(ad, getActivity());
            return;
        }

        // If any single file fails to open, read, or cast, the toast is shown and the method
        // returns without calling the listener, so the user gets all of the attachments or none.
        for (Uri uri : fileList) {
            try {
                List<DBDocumentTypes> types = latestClassChecked.getDocumentsTypes();
                List<DBDocumentCategories> categories = latestClassChecked.getDocumentsCategories();
                InputStream is = getActivity().getContentResolver().openInputStream(uri);
                DBDocumentTypes selectedTypeObj = types.get(selectedType);
                String mime = getActivity().getContentResolver().getType(uri);
                List<Chip> comboCat = categoriesText.getAllChips();
                List<Integer> selectedCategoriesList = new ArrayList<>();
                for (Chip c : comboCat) {
                    // A chip is matched to a category by exact description text. A chip with no
                    // match adds nothing, and two categories with the same description would both
                    // add their IDs.
                    String nameToCompare = c.toString();
                    for (DBDocumentCategories dbc : categories) {
                        if (dbc.getDescription().equals(nameToCompare))
                            selectedCategoriesList.add(dbc.getID());
                    }
                }
                byte[] toAppend = getBytes(is);
                // If the activity is not a GPSActivity, this cast throws, and the catch below
                // reports it as an unreadable attachment.
                Location loc = ((GPSActivity) getActivity()).getCurrentLocation();
                // The URI path serves as the raw file name, and the MIME type decides its
                // extension in Attachment.
                fullAttachmentList.add(
                        new Attachment(uri.getPath(),
                                toAppend,
                                selectedTypeObj.getID(),
                                selectedCategoriesList,
                                noteText.getText().toString(),
                                uri.toString(),
                                loc,
                                mime
                        ));
            } catch (Exception e) {
                e.printStackTrace();
                IesToast.ShowIesToast(getActivity(), "Impossibile leggere un allegato, ricontrollare gli allegati inseriti", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // This is reached only after every file was read, so the host receives one list with one
        // Attachment per URI.
        mListener.addNewAttachment(fullAttachmentList);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1 and returns the whole content as
     * one array held in memory. The stream is left open for the caller.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public void cancelButtonClicked(int type) {
        mListener.closeAddDocumentView();
    }

    /**
     * Can be called before or after onCreateView, because the view is updated only if it already
     * exists and onCreateView reads the flag again.
     */
    public void setDocumentiObbligatori() {
        docObbligatori = true;
        if (categoriesRequired != null)
            categoriesRequired.setVisibility(View.VISIBLE);

    }

    public interface OnAddDocumentFragmentInteractionListener {
        void addNewAttachment(List<Attachment> res);

        void closeAddDocumentView();
    }


}
