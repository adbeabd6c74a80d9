/*
 * Shows the attachments of one database element as a grid of URIs and lets the user remove entries
 * with a long press. Each constructor runs init, which creates a fresh list, inflates the layout
 * and wires the grid through loadInfo and prepareGrid. setElementInfo later stores the column and
 * element and repeats that wiring. updateAttachElements turns each attachment's full path into a
 * Uri and hands the list to the adapter. canProceed checks the adapter's count against the
 * column's required flag.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.ies.mdbdroid.R;
import it.ies.mdbdroid.adapters.ImageAttachAdapter;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.support.components.IesToast;

import java.util.ArrayList;
import java.util.List;

public class IesAttachEdit extends LinearLayout implements
        IesDynamicElement, View.OnClickListener {
    private TextView singleBoxTextInfo;
    private EditText singleBoxInput;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;
    private boolean isNew = false;
    private int dataType;
    private DBClassColumns colInfo;
    private singleAttachEditInterface singleGeometryEditInterface;
    private TextView elementRequired;

    private TextView setWorld;
    private DBClassElement element;
    private GridView gridAttach;
    private ImageAttachAdapter attachAdapter;
    private Context ctx;

    /**
     * Static, so every instance shares one list; each init call replaces it with an empty one,
     * which also drops entries held for views created earlier.
     */
    private static ArrayList<Uri> fileList;

    public void setOnSingleGeometryEdit(
            singleAttachEditInterface singleGeometryEditInterface) {
        this.singleGeometryEditInterface = singleGeometryEditInterface;
    }

    public IesAttachEdit(Context context) {
        super(context);
        init(context);
    }

    public IesAttachEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public IesAttachEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    // ----------------- METHODS --------------------------------------- //

    @Override
    public void setElementRequired(boolean required) {
        if (elementRequired != null)
            elementRequired.setVisibility(required ? View.VISIBLE : View.GONE);
    }

    public void init(Context CTX) {
        ctx = CTX;
        fileList = new ArrayList<Uri>();
        // With attachToRoot true the layout becomes children of this view and the returned view is
        // this component, so the click listener below covers the whole component.
        View view = LayoutInflater.from(ctx).inflate(
                R.layout.ies_attach_edit, this, true);
        gridAttach = (GridView) view.findViewById(R.id.gridElementAttach);

        view.setOnClickListener(this);
        loadInfo();

    }

    private void loadInfo() {

        prepareGrid();
    }

    /**
     * gridAttach is null only when the layout lacks that id; then no adapter is made and
     * canProceed sees a null adapter.
     */
    private void prepareGrid() {
        if (gridAttach == null) {
            return;
        }
        // A new adapter over the shared fileList is built on every call, so the one made by
        // setElementInfo replaces the one from init.
        this.attachAdapter = new ImageAttachAdapter(ctx, fileList, true, false);

        gridAttach.setAdapter(attachAdapter);
        gridAttach
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // The bounds check ignores positions past the end of fileList; otherwise
                        // that entry is removed and the whole list is pushed back to the adapter.
                        // Returning true consumes the long press, so no normal item click follows.
                        if (position < fileList.size()) {
                            fileList.remove(position);
                            attachAdapter.putList(fileList);
                            IesToast.ShowIesToast(ctx, "Elemento eliminato", Toast.LENGTH_SHORT).show();

                        }
                        return true;
                    }
                });
        // During init element is still null, so the grid is only filled once setElementInfo
        // supplies an element.
        updateAttachElements();
    }

    /**
     * Must run before canProceed, which reads colInfo; it rebuilds the adapter and reloads the
     * element's attachments.
     */
    public void setElementInfo(DBClassColumns colInfo,
            DBClassElement element, boolean isNew, int dataType) {

        this.colInfo = colInfo;
        this.element = element;
        this.isNew = isNew;
        this.dataType = dataType;
        loadInfo();
    }

    public void setGeoPoint(Location coordinate) {
        printGeoValue();
    }

    private void printGeoValue() {
    }

    @Override
    public String getCurrentValue() {

        return "";
    }

    @Override
    public String getCurrentElaboratedValue() {
        return null;
    }

    @Override
    public Boolean canProceed() {

        // colInfo must have been set through setElementInfo before this is called. A required
        // column passes only when the grid holds at least one attachment.
        return !colInfo.isRequired() || (attachAdapter != null && attachAdapter.getCount() > 0);
    }

    // ---------------------- EVENT HANDLER---------------------- //

    @Override
    public void onClick(View v) {

    }

    // ---------------------- INTERFACES ------------------------ //
    public interface singleAttachEditInterface {
    }

    /**
     * Loads the attachments of the current element into the grid
     * 
     */
    public void updateAttachElements() {
        if (element != null && element.getAttachments() != null) {
            // A new list is built each time, so the adapter receives the element's attachments
            // rather than the shared fileList; an element with an empty attachment list yields an
            // empty grid.
            List<Uri> list = new ArrayList<Uri>();
            for (Attachment temp : element.getAttachments()) {
                list.add(Uri.parse(temp.getFullPath()));

            }
            if (attachAdapter != null)
                attachAdapter.putList(list);

        }

    }
}
