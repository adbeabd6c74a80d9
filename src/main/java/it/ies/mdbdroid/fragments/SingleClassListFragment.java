/*
 * Shows the elements of one user-defined class in a searchable RecyclerView, with a loading panel,
 * a header and an advanced filter dialog. The host calls loadClassInfo to set the class and the
 * progress maximum, then updateElement while elements load, then loadSingleClassList with the
 * elements. The view and the list can arrive in either order, so both onCreateView and
 * loadSingleClassList attach the adapter when the other has already run. Search text, filter
 * options and element clicks go to the host through OnSingleClassListFragmentListener. The text
 * filter and the spinner choices live in static fields, so every instance shares them and they
 * outlive any single fragment.
 */
package it.ies.mdbdroid.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.SingleClassUpdateElement;
import it.ies.mdbdroid.adapters.DescriptionSubDescriptionBoxArrowItemAdapter;
import it.ies.mdbdroid.adapters.DescriptionSubSizeItem;
import it.ies.mdbdroid.components.IesHeader;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.mdbdroid.managers.dataobjects.DBClassFilters;
import it.ies.support.common.IesThemeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Questo frame gestisce la una lista di elementi La classe è una classe impostata dall'utente per
 * raggruppare una lista di elementi
 *
 * <p>Use the {@link SingleClassListFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
public class SingleClassListFragment extends Fragment
        implements SingleClassUpdateElement, TextWatcher,
        DescriptionSubDescriptionBoxArrowItemAdapter.OnClickElementListener, IesHeader.OnClickBackListener {
    private static final String TAG = "SINGLE_CLASS_LIST";
    /**
     * Set in onAttach from the host context and cleared in onDetach; every use checks it for null,
     * so callbacks made while detached are dropped.
     */
    private OnSingleClassListFragmentListener mListener;

    /**
     * Only the menus list goes into the arguments Bundle; the filter values are kept in static
     * fields by newInstance.
     */
    private static final String ARG_MENUS = "menus";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Menu resource ids, inflated in list order by onCreateOptionsMenu.
     */
    private List<Integer> menus;
    private RecyclerView classesList;
    private IesHeader header;
    private EditText searchBox;
    private RecyclerView.LayoutManager layoutManager;
    private DescriptionSubDescriptionBoxArrowItemAdapter listAdapter;
    private LinearLayout loadingClassesList;
    private ProgressBar loadingProgressBar;
    private LinearLayout classesListDone;
    private TextView loadingTextInfo;
    /**
     * The class being shown; its getCount string is parsed as an int for the progress maximum, the
     * loading text and the fallback header size.
     */
    private DBClass currentItem;
    private DBClassFilters classFilter;
    /**
     * Initial text filter, written by newInstance and reused in onCreateView and
     * loadSingleClassList, so a recreated fragment applies it again.
     */
    private static String filter;
    /**
     * Spinner positions for the advanced filter: 0 is "Tutti" (all), 1 means with and 2 means
     * without, following the option order in showAdvancedFilter.
     */
    private static int geoSelected = 0;
    private static int attachSelected = 0;
    private static int noteSelected = 0;
    private Location lastKnowLocation;

    // Original list, used to map the adapter items back to the class elements
    private List<DBClassElement> originalList = new ArrayList<>();
    /**
     * Last search text, or the static filter after a list load; showAdvancedFilter passes it to
     * the adapter so the text and option filters combine.
     */
    private String searchText;
    /**
     * Filter string received through dataSetChanged and returned by getActualFilter.
     */
    private String actualFilter;

    public SingleClassListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @param menus Menu resources to inflate.
     * @param filter Initial text filter.
     * @param geoSelected Selected geo filter option.
     * @param attachSelected Selected attachment filter option.
     * @param noteSelected Selected note filter option.
     * @return A new instance of fragment SingleClassListFragment.
     */
    public static SingleClassListFragment newInstance(
            ArrayList<Integer> menus, String filter, int geoSelected, int attachSelected, int noteSelected) {
        // The static fields are overwritten on every call, which also changes what any instance
        // that still exists will use.
        SingleClassListFragment fragment = new SingleClassListFragment();
        SingleClassListFragment.filter = filter;
        SingleClassListFragment.geoSelected = geoSelected;
        SingleClassListFragment.attachSelected = attachSelected;
        SingleClassListFragment.noteSelected = noteSelected;
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_MENUS, menus);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments menus stays null and onCreateOptionsMenu inflates nothing.
        if (getArguments() != null) {
            menus = getArguments().getIntegerArrayList(ARG_MENUS);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menus != null) {
            for (Integer i : menus) {
                inflater.inflate(i, menu);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each item id is forwarded to the host, and true is returned for every item, even with no
        // listener.
        if (mListener != null) {
            mListener.onMenuClassListClicked(item.getItemId());
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View viewIes = inflater.inflate(R.layout.fragment_single_class_list, container, false);
        classesList = viewIes.findViewById(R.id.singleClassList);
        header = (IesHeader) viewIes.findViewById(R.id.headerClassIES);
        searchBox = (EditText) viewIes.findViewById(R.id.searchClassBox);
        classesList.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this.getActivity());
        classesList.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration =
                new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL);
        classesList.addItemDecoration(itemDecoration);
        // setup a custom header

        header.setHeaderProperty(true, true, "#8fe11a");
        // Placeholder title until the class description is known in setHeaderInfo.
        header.SetHeaderText("CARICAMENTO IN CORSO...", 0, false, null);
        header.setOnClickBackListener(this);

        // Search box for the list
        searchBox.addTextChangedListener(this);

        this.loadingClassesList = (LinearLayout) viewIes.findViewById(R.id.loadingClassesList);
        this.classesListDone = (LinearLayout) viewIes.findViewById(R.id.classesListDone);
        this.loadingProgressBar = (ProgressBar) viewIes.findViewById(R.id.loadingProgressBar);
        this.loadingTextInfo = (TextView) viewIes.findViewById(R.id.loadingTextInfo);

        // loadClassInfo may have run before the view existed and then could not set the maximum;
        // it is set here instead, e.g. a count of "250" gives max 250.
        if (currentItem != null) {
            // There is a previous loading, wait for updates during the fragment creation
            this.loadingProgressBar.setMax(Integer.parseInt(currentItem.getCount()));
            this.header.setHeaderProperty(true, true, currentItem.getIconColor());
        }
        // Starts in the loading state; switched to the list just below if an adapter already
        // exists.
        loadingClassesList.setVisibility(View.VISIBLE);
        classesListDone.setVisibility(View.GONE);

        if (filter != null) {
            // Writing the text into the box fires afterTextChanged, which filters the adapter and
            // reports the text to the host.
            this.doFilter(filter);
        }

        // The adapter is created in loadSingleClassList together with currentItem, so it survives
        // view recreation (such as rotation) and is reattached here.
        if (listAdapter != null) {
            // Caricamento lista e dati precedenti
            loadingClassesList.setVisibility(View.GONE);
            classesListDone.setVisibility(View.VISIBLE);
            listAdapter.addElementClickListener(this);
            classesList.setAdapter(listAdapter);
            if (filter != null) {
                listAdapter.filter(filter);
            }
            header.setHeaderProperty(true, true, currentItem.getIconColor());
            this.setHeaderInfo();
        }
        setHasOptionsMenu(true);
        return viewIes;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the box fires afterTextChanged, which removes the adapter filter and reports
        // null to the host.
        searchBox.setText("");
    }

    /**
     * Header size is the adapter item count when a list is loaded, otherwise the class count;
     * currentItem must be set. With a class filter the second call replaces the first, showing the
     * filter name or a fixed label when the name is empty.
     */
    private void setHeaderInfo() {
        int size = 0;
        if (listAdapter != null) {
            size = listAdapter.getItemCount();
        } else {
            size = Integer.parseInt(currentItem.getCount());
        }
        header.SetHeaderText(
                String.format("%s", currentItem.getDescription()), size, true, null);
        if (classFilter != null) {
            header.SetHeaderText(
                    String.format("%s", currentItem.getDescription()),
                    size,
                    true,
                    classFilter.getName().length() > 0 ? classFilter.getName() : "Filtro Senza Descrizione");
        }
    }

    /**
     * Called before the elements arrive; the progress maximum is set only if the view already
     * exists, otherwise onCreateView sets it.
     */
    public void loadClassInfo(DBClass item, DBClassFilters filters) {
        this.currentItem = item;
        this.classFilter = filters;
        if (loadingProgressBar != null) {
            loadingProgressBar.setMax(Integer.parseInt(item.getCount()));
        }
    }

    /**
     * A null list is treated as a filter that could not be applied: the error text replaces the
     * loading info and the loading panel stays visible.
     */
    public void loadSingleClassList(List<DBClassElement> list, DBClass item, DBClassFilters filters) {
        if (list == null) {
            setBrokenFilter();
            return;
        }
        if (loadingClassesList != null) {
            loadingClassesList.setVisibility(View.GONE);
            classesListDone.setVisibility(View.VISIBLE);
        }
        // Bisogna imporre la descrizione e il colore
        this.currentItem = item;
        // The adapter is built over this same list; onClick and getCurrentList map adapter items
        // back to these elements by id.
        this.originalList = list;
        this.classFilter = filters;
        listAdapter = new DescriptionSubDescriptionBoxArrowItemAdapter((List) list);
        listAdapter.addElementClickListener(this);
        // Class icon color plus the light gray resource color.
        listAdapter.setClassColor(
                currentItem.getIconColor(), getResources().getColor(R.color.IesLightGray));
        if (filter != null) {
            listAdapter.filter(filter);
        }
        // Keeps searchText aligned with the static filter even though no text change was typed.
        searchText = filter;
        // Evita Nullpointer exception (quando si ruota lo schermo, qui viene passato di nuovo
        // il dataset della lista, ma la recyclerview potrebbe non essere ancora presente)
        if (classesList != null) {
            classesList.setAdapter(listAdapter);
            header.setHeaderProperty(true, true, currentItem.getIconColor());
            this.setHeaderInfo();
        }
    }

    /**
     * Intentionally empty; list contents change only through loadSingleClassList.
     */
    @Override
    public void updateList(List<DBClassElement> list) {}

    private void setBrokenFilter() {
        String text = "Il filtro contiene errori di sintassi e non può essere applicato";
        loadingTextInfo.setText(text);
        loadingTextInfo.setTextColor(getResources().getColor(R.color.IesRed));
    }

    /**
     * Filtering is done indirectly, through the search box text watcher.
     */
    private void doFilter(String filter) {
        // Do filter on the dataset
        if (searchBox != null) {
            searchBox.setText(filter);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener interface, otherwise attaching fails with
        // a RuntimeException.
        if (context instanceof OnSingleClassListFragmentListener) {
            mListener = (OnSingleClassListFragmentListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnSingleClassListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Filters the adapter on every edit; empty text is reported to the host as null, not as "".
     */
    @Override
    public void afterTextChanged(Editable s) {
        searchText = s.toString();
        if (listAdapter != null) {
            listAdapter.filter(searchText);
        }
        if (mListener != null) {
            if (searchText != null && searchText.length() > 0) {
                mListener.onSearchBoxInserted(searchText);
            } else {
                mListener.onSearchBoxInserted(null);
            }
        }
    }

    @Override
    public void dataSetChanged(String actualFilter) {
        setHeaderInfo();
        this.actualFilter = actualFilter;
    }

    @Override
    public void onClick(DescriptionSubSizeItem item) {
        Log.d(TAG, "Element clicked " + item.getDescription());
        if (mListener != null) {
            DBClassElement element = null;
            for (DBClassElement tmp : originalList) {
                if (tmp.getId().equals(item.getId())) {
                    element = tmp;
                }
            }
            if (element != null) {
                mListener.onElementClicked(element);
            }
        }
    }

    /**
     * Stored, and passed on only to an adapter that already exists.
     */
    public void setLastKnowLocation(Location lastKnowLocation) {
        this.lastKnowLocation = lastKnowLocation;
        if (listAdapter != null) {
            listAdapter.setLastKnowLocation(lastKnowLocation);
        }
    }

    @Override
    public void onBackClick() {
        getActivity().onBackPressed();
    }

    /**
     * Returns the loaded elements the adapter currently shows, in the adapter's order, matched by
     * id with a nested scan; empty before any list is loaded.
     */
    public List<DBClassElement> getCurrentList() {
        List<DBClassElement> currentList = new ArrayList<>();
        if (listAdapter != null) {
            for (DescriptionSubSizeItem fromList : listAdapter.getCurrentItems()) {
                for (DBClassElement fromStored : originalList) {
                    if (fromStored.getId().equals(fromList.getId())) {
                        currentList.add(fromStored);
                    }
                }
            }
        }
        return currentList;
    }

    /**
     * Implemented by the host activity, which receives search text, element clicks, menu ids and
     * advanced filter positions.
     */
    public interface OnSingleClassListFragmentListener {
        void onSearchBoxInserted(String text);

        void onElementClicked(DBClassElement element);

        void onMenuClassListClicked(Integer actionMenu);

        void onAdvancedFilterSelected(int geo, int attach, int note);

    }

  public String getActualFilter() {
    return actualFilter ;
  }

  public void sortList() {
    if (listAdapter != null) {
      listAdapter.sortList();
    }
  }

  /**
   * Distance ordering is left to the adapter; nothing happens before a list is loaded.
   */
  public void sortByDistance(Location location) {
    if (listAdapter != null) {
      listAdapter.sortByDistance(location);
    }
  }

  /**
   * The progress bar is set directly and the text is posted to the UI thread; e.g. element 12 of
   * count "250" shows "Caricamento elemento 12 di 250".
   */
  @Override
  public void updateElement(int element) {
    if (loadingProgressBar != null) {
      loadingProgressBar.setProgress(element);
      if (currentItem != null) {
        getActivity()
            .runOnUiThread(
                () ->
                    loadingTextInfo.setText(
                        String.format(
                            "Caricamento elemento %d di %d",
                            element, Integer.parseInt(currentItem.getCount()))));
      }
    }
  }

  /**
   * Needs a loaded adapter. Resets the option filter and the static selections to 0 ("Tutti"),
   * notifies the host, then clears the box, which fires afterTextChanged and reports null once
   * more.
   */
  public void showAll() {
    this.listAdapter.setAdvancedFilter(0, 0, 0, null);
    noteSelected = 0;
    attachSelected = 0;
    geoSelected = 0;
    if (mListener != null) {
      mListener.onSearchBoxInserted(null);
	  mListener.onAdvancedFilterSelected(0,0,0);
    }
    if (searchBox != null) {
      searchBox.setText("");
    }
  }

  /**
   * Builds three spinners whose selected position is the stored value: 0 for all, 1 for with, 2
   * for without.
   */
  public void showAdvancedFilter(IesThemeInfo iesTheme) {
    List geo = new ArrayList<>();

    geo.add("Tutti");
    geo.add("Georeferiti");
    geo.add("Senza georeferenziazione");

    // Creating the ArrayAdapter instance for the geo options
    ArrayAdapter aa =
        new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, geo);

    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    List attach = new ArrayList<>();

    attach.add("Tutti");
    attach.add("Con documenti allegati");
    attach.add("Senza documenti allegati");

    ArrayAdapter attachAdapter =
            new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, attach);

    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    List note = new ArrayList<>();

    note.add("Tutti");
    note.add("Con note allegate");
    note.add("Senza note allegate");

    ArrayAdapter noteAdapter =
            new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, note);

    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View dialogView = inflater.inflate(R.layout.fragment_advanced_filter_fragment_dialog, null);

    Spinner geoSpinner = dialogView.findViewById(R.id.geoSpinner);
    geoSpinner.setAdapter(aa);

    Spinner attachSpinner = dialogView.findViewById(R.id.attachSpinner);
    attachSpinner.setAdapter(attachAdapter);

    Spinner noteSpinner = dialogView.findViewById(R.id.noteSpinner);
    noteSpinner.setAdapter(noteAdapter);

    // Restores the previous choices from the static fields, so they persist between dialogs and
    // instances.
    noteSpinner.setSelection(noteSelected);
    attachSpinner.setSelection(attachSelected);
    geoSpinner.setSelection(geoSelected);

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), iesTheme.getDialogTheme());
    dialogBuilder.setTitle("Info");
    dialogBuilder.setView(dialogView);
    dialogBuilder.setNegativeButton("Annulla", null);
    // On confirm the positions are saved, sent to the host and applied to the adapter with the
    // current search text; the cancel button changes nothing.
    dialogBuilder.setPositiveButton(
            "Conferma",
            (dialog, which) -> {
              int geo1 = geoSpinner.getSelectedItemPosition();
              int attach1 = attachSpinner.getSelectedItemPosition();
              int note1 = noteSpinner.getSelectedItemPosition();
              noteSelected = note1;
              attachSelected = attach1;
              geoSelected = geo1;
              if (mListener != null) {
                mListener.onAdvancedFilterSelected(geo1, attach1, note1);
              }
              if (this.listAdapter!=null) {
                this.listAdapter.setAdvancedFilter(geo1, attach1, note1,searchText);
              }
            });
    AlertDialog alertDialog = dialogBuilder.create();
    alertDialog.show();
    // The divider styling is applied after show.
    iesTheme.getDialogDivider(alertDialog, getActivity());
  }
}
