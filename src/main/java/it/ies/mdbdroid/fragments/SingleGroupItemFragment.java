/*
 * Builds one input widget for each visible column of a record's group and writes the edited values
 * back into that record. loadGroup stores the record, its class and the group key, and
 * onCreateView creates the container. Both call buildGui, which does nothing until both have run,
 * so the call that comes second draws the fields. Widgets report lookup, read, date and map
 * requests through the implemented interfaces. Lookup, read and map requests go to the host
 * activity, which returns results through setLookupAskedResult, setReadAskedResult and
 * putLetturaCode, while dates are picked inside the fragment.
 */
package it.ies.mdbdroid.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.api.utils.OnSwipeTouchListener;
import it.ies.mdbdroid.components.IesAttachEdit;
import it.ies.mdbdroid.components.IesDynamicElement;
import it.ies.mdbdroid.components.IesSingleCheckBox;
import it.ies.mdbdroid.components.IesSingleDateEdit;
import it.ies.mdbdroid.components.IesSingleGeometryEdit;
import it.ies.mdbdroid.components.IesSingleTextEdit;
import it.ies.mdbdroid.components.IesSingleTextEditLookup;
import it.ies.mdbdroid.components.slidedatetimepicker.SlideDateTimeListener;
import it.ies.mdbdroid.components.slidedatetimepicker.SlideDateTimePicker;
import it.ies.mdbdroid.managers.dataobjects.DBClass;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Each widget created in buildGui gets this fragment as its callback, so one instance handles the
 * requests of every field in the group.
 */
public class SingleGroupItemFragment extends Fragment implements IesSingleTextEditLookup.singleEditLookupInterface,
        IesSingleDateEdit.singleDateEditInterface, IesSingleGeometryEdit.singleGeometryEditInterface {
    /**
     * newInstance stores nothing under these keys, so onCreate leaves mParam1 and mParam2 null.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "SINGLE_GROUP_FRAGMENT";
    private static boolean fromConsulta = false;

    /**
     * Stays null until loadGroup runs, and while it is null buildGui returns without adding any
     * widgets.
     */
    private List<DBClassColumns> fragmentElements;
    /**
     * getUpdatedElement writes the edits into this same object and returns it; it does not build a
     * copy.
     */
    private DBClassElement singleElement;
    private DBClass classElement;
    /**
     * The group key passed to getVisibleElementsByGroup to choose which columns this fragment
     * shows.
     */
    private Object classTag;
    private boolean isNew;

    private String mParam1;
    private String mParam2;

    private LinearLayout stackLayout;
    private String lookUpInfoAsked;
    private boolean lookUpAsked;

    OnSwipeTouchListener swipeTouchListener;
    private float downX, upX;
    /**
     * Set in onAttach and cleared in onDetach; every forwarding callback checks it for null, so a
     * request made while detached is dropped.
     */
    private OnSingleGroupItemFragmentListener mListener;
    /**
     * Holds the tag of the date field that opened the picker, so the picker's result reaches that
     * field only; it is reset after a pick or a cancel.
     */
    private String currentDateTag;

    public SingleGroupItemFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments bundle is empty; the data to show comes later through loadGroup.
     */
    public static SingleGroupItemFragment newInstance() {
        SingleGroupItemFragment fragment = new SingleGroupItemFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_group_item, container, false);

        // The gestures are only logged. The listener is set on the container and on every field,
        // so a swipe over any widget reaches the same handler.
        swipeTouchListener = new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeTop() {
                Log.d(TAG, "TOP");
            }

            @Override
            public void onSwipeRight() {
                Log.d(TAG, "RIGHT");
            }

            @Override
            public void onSwipeLeft() {
                Log.d(TAG, "LEFT");
            }

            @Override
            public void onSwipeBottom() {
                Log.d(TAG, "BOTTOM");
            }
        };

        // The container exists from here on, and the buildGui call below draws any columns that
        // loadGroup stored before the view was created.
        stackLayout = (LinearLayout)view.findViewById(R.id.stackLayout);
        stackLayout.setOnTouchListener(swipeTouchListener);
        buildGui();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSingleGroupItemFragmentListener) {
            mListener = (OnSingleGroupItemFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSingleGroupItemFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Can be called before or after onCreateView. If it comes first, buildGui returns early and
     * the fields are drawn once the view is created.
     */
    public void loadGroup(DBClassElement element, DBClass classElement, Object tag, boolean isNew) {
        singleElement = element;
        this.classElement = classElement;
        this.classTag = tag;
        this.isNew = isNew;
        fragmentElements = classElement.getVisibleElementsByGroup(tag);
        buildGui();
    }

    /**
     * Adds one widget per column, in the order of fragmentElements. Each widget's tag is the
     * column name, which is how the other methods find a field again.
     */
    private void buildGui() {
        if (stackLayout == null) {
            return;
        }
        if (fragmentElements == null) {
            return;
        }
        // a second loadGroup replaces the fields instead of adding to them
        stackLayout.removeAllViews();
        // Without this, putLetturaCode would still reach lookup widgets that a rebuild has already
        // removed.
        listSmartCode.clear();
        for (DBClassColumns column : fragmentElements) {
            int sourceType = column.getDataType();
            // Example: a date column (type 4) whose default is "<CAL>" is switched to type 3 and
            // gets a text widget instead of a date picker.
            if (column.getDefaultValue().equals("<CALSQL>") || column.getDefaultValue().equals("<CAL>")) {
                // calculated values are shown as text fields
                sourceType = 3;
            }

            // A type with no case here, such as 10, gets no widget, so getUpdatedElement never
            // writes a value for that column.
            switch (sourceType) {
                // text fields, with lookup when a query or smartcode is set
                case 0:
                case 1:
                case 2:
                case 3:
                case 7:
                    // A lookup widget is used only when a default-value query is set or the
                    // default is "<Smartcode>". Only these widgets are listed in listSmartCode.
                    if (!column.getDefaultValueQuery().equals("") || column.getDefaultValue().equals("<Smartcode>")) {
                        IesSingleTextEditLookup edit = new IesSingleTextEditLookup(getActivity());
                        listSmartCode.add(edit);
                        edit.setTag(column.getName());
                        edit.setElementInfo(column, singleElement, isNew, sourceType);
                        edit.setOnSingleEditLookupChange(this);
                        edit.setOnTouchListener(swipeTouchListener);
                        stackLayout.addView(edit);
                    } else {
                        IesSingleTextEdit edit = new IesSingleTextEdit(getActivity());
                        edit.setTag(column.getName());
                        edit.setElementInfo(column, singleElement, isNew, sourceType);
                        edit.setOnTouchListener(swipeTouchListener);
                        stackLayout.addView(edit);
                    }
                    break;
                // date and time fields
                case 4:
                case 5:
                case 6:
                    IesSingleDateEdit edit = new IesSingleDateEdit(getActivity());
                    edit.setTag(column.getName());
                    edit.setElementInfo(column, singleElement, isNew, sourceType);
                    edit.setOnSingleDateEdit(this);
                    edit.setOnTouchListener(swipeTouchListener);
                    stackLayout.addView(edit);
                    break;
                case 9:    //Check box
                    IesSingleCheckBox checkEditBox = new IesSingleCheckBox(getActivity());
                    checkEditBox.setTag(column.getName());
                    checkEditBox.setElementInfo(column, singleElement, isNew);
                    checkEditBox.setOnTouchListener(swipeTouchListener);
                    stackLayout.addView(checkEditBox);
                    break;
                case 8:    //Geometry
                    IesSingleGeometryEdit geoEdit = new IesSingleGeometryEdit(getActivity());
                    geoEdit.setTag(column.getName());
                    geoEdit.setElementInfo(column, singleElement, isNew, sourceType);
                    geoEdit.setOnSingleGeometryEdit(this);
                    geoEdit.setOnTouchListener(swipeTouchListener);
                    stackLayout.addView(geoEdit);
                    break;
                case 99:    //Attach
                    IesAttachEdit attachEdit = new IesAttachEdit(getActivity());
                    attachEdit.setTag(column.getName());
                    attachEdit.setElementInfo(column, singleElement, isNew, sourceType);
                    // With weight 1.0 and MATCH_PARENT, the attachment widget takes the space left
                    // over in the vertical stack.
                    attachEdit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                    attachEdit.setOnTouchListener(swipeTouchListener);
                    stackLayout.addView(attachEdit);
                    break;
            }
        }

        // The required-field marks are shown only when the record is new; fields of an existing
        // record are left unmarked.
        if (isNew) {
            checkMissingRequired();
        }
    }

    /**
     * Created together with the object, so buildGui can clear it on the first build; it holds the
     * lookup widgets from the latest build only.
     */
    private List<IesSingleTextEditLookup> listSmartCode = new ArrayList<>();

    /**
     * Marks each field as required when its canProceed returns false, and clears the mark when it
     * returns true.
     */
    private void checkMissingRequired() {
        if (stackLayout == null) {
            return;
        }

        boolean result;
        int count = stackLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = stackLayout.getChildAt(i);
            if (v instanceof IesDynamicElement) {
                IesDynamicElement temp = (IesDynamicElement) v;
                result = !temp.canProceed();
                temp.setElementRequired(result);
            }
        }
    }

    /**
     * If the view does not exist yet, the record comes back unchanged. Otherwise the values of
     * every field are written into the record.
     */
    public DBClassElement getUpdatedElement() {
        DBClassElement fragmentElement = singleElement;
        if (stackLayout == null) {
            return fragmentElement;
        }

        int count = stackLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = stackLayout.getChildAt(i);
            if (v instanceof IesDynamicElement) {
                IesDynamicElement temp = (IesDynamicElement) v;
                String value = temp.getCurrentValue();
                String editValue = temp.getCurrentElaboratedValue();
                // The tag is the column name set in buildGui. A widget whose tag matches no column
                // is skipped, and only the first matching column is used.
                String tag = (String)v.getTag();
                for (DBClassColumns column : fragmentElements) {
                    if (column.getName().equals(tag)) {
                        fragmentElement.setElaboratedValue(value, editValue, tag, column);
                        break;
                    }
                }
            }
        }
        return fragmentElement;
    }

    /**
     * Records which lookup was requested, then passes the query data and the key, display and
     * filter fields to the host activity, which must later call setLookupAskedResult.
     */
    @Override
    public void moreOptionsClicked(List<MDBHelper.LookUpTable> data, String lookupInfo, String lookupPK, String lookupDisplayString, String lookUpFilter) {
        lookUpAsked = true;
        lookUpInfoAsked = lookupInfo;
        if (mListener != null) {
            mListener.doLookupSearch(data, lookUpInfoAsked, lookupPK, lookupDisplayString, lookUpFilter);
        }
    }

    @Override
    public void readOptionsClicked(String lookupTable, String lookupPK, String lookupDisplayString) {
        lookUpAsked = true;
        if (mListener != null) {
            mListener.doReadSearch(lookupPK, lookupDisplayString);
        }
    }

    /**
     * Needs the view to exist. A lookup widget receives the result only when both its lookup name
     * and its tag match, so two fields that share one lookup table stay apart.
     */
    public void setLookupAskedResult(MDBHelper.LookUpTable selectedTable, String lookupInfo, String tag) {
        int count = stackLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = stackLayout.getChildAt(i);
            if (v instanceof IesSingleTextEditLookup) {
                IesSingleTextEditLookup temp = (IesSingleTextEditLookup) v;
                if (temp.myLookupIs().equals(lookupInfo) && v.getTag().equals(tag)) {
                    temp.setSelectedLookupInfo(selectedTable);
                }
            }
        }
    }

    /**
     * Matches by tag alone and looks only at lookup widgets, so a plain text field with the same
     * tag is not changed.
     */
    public void setReadAskedResult(String resultString, String tag) {
        int count = stackLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = stackLayout.getChildAt(i);
            if (v instanceof IesSingleTextEditLookup) {
                IesSingleTextEditLookup temp = (IesSingleTextEditLookup) v;
                if (v.getTag().equals(tag)) {
                    temp.setReadValue(resultString);
                }
            }
        }
    }

    /**
     * Tells every attachment widget in the group to reload its attachments; the fragment does not
     * pass it any data.
     */
    public void updateAttachElement() {
        int count = stackLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = stackLayout.getChildAt(i);
            if (v instanceof IesAttachEdit) {
                IesAttachEdit temp = (IesAttachEdit) v;
                temp.updateAttachElements();
            }
        }
    }

    /**
     * The tag is stored before the picker opens, because the picker's listener receives only the
     * date and uses the tag to find the field. fieldType goes to setType.
     */
    @Override
    public void callCalendar(Date inDate, String tag, int fieldType) {
        this.currentDateTag = tag;
        new SlideDateTimePicker.Builder(getFragmentManager())
                .setListener(listener)
                .setIs24HourTime(true)
                .setInitialDate(inDate)
                .setIndicatorColor(getResources().getColor(R.color.Viole))
                .setType(fieldType)
                .build()
                .show();
    }

    @Override
    public void callMap(DBClassElement parentElement, String tag, int fieldType) {
        if (mListener != null) {
            mListener.doGeoRefPoint(parentElement, tag, fieldType);
        }
    }

    /**
     * Only one field can wait for a date at a time: a second callCalendar before a pick replaces
     * the stored tag.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date)
        {
            if (currentDateTag != null) {
                int count = stackLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = stackLayout.getChildAt(i);
                    if (v instanceof IesSingleDateEdit) {
                        // Only the date field whose tag equals the picked tag receives the date.
                        if (currentDateTag.equals(v.getTag())) {
                            IesSingleDateEdit temp = (IesSingleDateEdit) v;
                            temp.setDate(date);
                        }
                    }
                }
            }
            // Clearing the tag makes a later pick that was not started by callCalendar do nothing.
            currentDateTag = null;
        }

        // Optional cancel listener
        @Override
        public void onDateTimeCancel()
        {
            currentDateTag = null;
        }
    };

    /**
     * Does the same as setReadAskedResult but searches listSmartCode instead of the container, so
     * it needs no view. It uses Objects.equals, which allows a null tag.
     */
    public void putLetturaCode(String lettura, String tag) {
        for (IesSingleTextEditLookup temp : listSmartCode) {
            if (Objects.equals(temp.getTag(), tag)) {
                temp.setReadValue(lettura);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnSingleGroupItemFragmentListener {
        /**
         * Asks the host to place a geometry for the named field of the given record; the tag is
         * passed on as elementName.
         */
        void doGeoRefPoint(DBClassElement parentElement, String elementName, int elementType);
        /**
         * The host should answer with setLookupAskedResult, passing the same lookupInfo and the
         * tag of the field.
         */
        void doLookupSearch(List<MDBHelper.LookUpTable> data, String lookupInfo, String keyField, String stringField, String filter);
        /**
         * The host should answer with setReadAskedResult or putLetturaCode, passing the tag of the
         * field.
         */
        void doReadSearch(String lookupKeyField, String lookupStringField);
    }
}
