/*
 * A form field that shows a geographic point for one database element and asks a registered
 * listener to open a map when tapped. init inflates the layout, makes the box non-focusable and
 * routes taps on the box, the world label and the whole view to onClick. loadInfo waits until
 * setElementInfo supplies a column and an element. The stored column value goes into
 * originalValue, while the shown text comes from the element's location or from setGeoPoint, so
 * the two are kept apart.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;
import it.ies.support.components.IesToast;

public class IesSingleGeometryEdit extends ConstraintLayout implements
        IesDynamicElement, View.OnClickListener {
    private TextView singleBoxTextInfo;
    private EditText singleBoxInput;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;
    private boolean isNew = false;
    private int dataType;
    private DBClassColumns colInfo;
    private singleGeometryEditInterface singleGeometryEditInterface;
    private TextView elementRequired;
    /**
     * Set only by loadInfo from the column's stored value; getCurrentValue and canProceed read it.
     */
    private String originalValue;

    private TextView setWorld;
    private DBClassElement element;

    private Context ctx;

    public void setOnSingleGeometryEdit(
            singleGeometryEditInterface singleGeometryEditInterface) {
        this.singleGeometryEditInterface = singleGeometryEditInterface;
    }

    public IesSingleGeometryEdit(Context context) {
        super(context);
        init(context);
    }

    public IesSingleGeometryEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public IesSingleGeometryEdit(Context context, AttributeSet attrs, int defStyleAttr) {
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
        View view = LayoutInflater.from(ctx).inflate(
                R.layout.ies_single_geometry_edit, this, true);
        singleBoxTextInfo = (TextView) view
                .findViewById(R.id.singleCheckedTextView);
        singleBoxInput = (EditText) view.findViewById(R.id.noteText);
        singleBoxHintInfo = (TextView) view
                .findViewById(R.id.singleHintCheckedTextView);
        singleCheckedTextViewRequired = (TextView) view
                .findViewById(R.id.singleCheckedTextViewRequired);
        elementRequired = (TextView) view.findViewById(R.id.elementRequired);
        elementRequired.setVisibility(View.GONE);
        setWorld = (TextView) view.findViewById(R.id.getWorld);
        setWorld.setOnClickListener(this);
        // Not focusable, so taps go to onClick instead of opening the keyboard.
        singleBoxInput.setFocusable(false);
        singleBoxInput.setOnClickListener(this);

        view.setOnClickListener(this);
        loadInfo();
    }

    private void loadInfo() {
        // Skipped while colInfo is null, which is always the case when init calls it; once colInfo
        // is set, element must be non-null too.
        if (colInfo != null & singleBoxHintInfo != null) {
            singleBoxTextInfo.setText(colInfo.getLabel());
            singleBoxHintInfo.setText(colInfo.getDescription());
            // if label and hint are equals, we hide the hint.
            if (colInfo.getLabel().equals(colInfo.getDescription()))
                singleBoxHintInfo.setVisibility(View.INVISIBLE);
            // Filling of text according to the
            // dataType
            originalValue = element.getElaboratedValue(colInfo.getName(),
                    MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()),
                    colInfo.getDefaultValue());
            // The box shows the element's own location, not originalValue.
            printGeoValue(element.getGeoLocation());

            // Disabling of editText elements on field
            if (colInfo.isReadOnly()) {
                singleBoxInput.setFocusable(false);
                singleBoxInput.setTypeface(null,
                        Typeface.ITALIC);
                singleBoxInput.setBackground(ContextCompat.getDrawable(
                        getContext(),
                        R.drawable.dash_rectangle));
            }

            // Element filled as mandatory
            if (colInfo.isRequired()) {
                singleCheckedTextViewRequired.setVisibility(View.VISIBLE);
                // Runs after the read-only block, so a required field's left-border background
                // replaces the dashed one.
                if (colInfo.isReadOnly()) {
                    singleBoxInput
                            .setBackground(ContextCompat.getDrawable(
                                    getContext(),
                                    R.drawable.dash_rectangle_left_border));
                } else {
                    singleBoxInput
                            .setBackground(ContextCompat.getDrawable(
                                    getContext(),
                                    R.drawable.straight_rectangle_left_border));
                }
            } else {
                singleCheckedTextViewRequired.setVisibility(View.GONE);
            }
        }
    }

    public void setElementInfo(DBClassColumns colInfo,
            DBClassElement element, boolean isNew, int dataType) {
        this.colInfo = colInfo;
        this.element = element;
        this.isNew = isNew;
        this.dataType = dataType;
        loadInfo();
    }
    /**
     * Only the shown text changes; originalValue, and with it getCurrentValue and canProceed,
     * keeps the value read by loadInfo.
     */
    public void setGeoPoint(Location coordinate) {
        printGeoValue(coordinate);
    }

    private void printGeoValue(Location coordinate) {

        // Prints latitude first with five decimals in the default locale: 45.123456 and 9.5 print
        // as 45.12346 9.50000 where the decimal mark is a dot. A null location clears the box.
        if (coordinate != null)
            singleBoxInput.setText(String.format("%.5f %.5f",
                    coordinate.getLatitude(), coordinate.getLongitude()));
        else
            singleBoxInput.setText("");

    }

    @Override
    public String getCurrentValue() {

        return originalValue;
    }

    @Override
    public String getCurrentElaboratedValue() {
        return null;
    }

    @Override
    public Boolean canProceed() {

        // A required field passes with any non-null value, even an empty string.
        return !colInfo.isRequired() || originalValue != null;
    }

    // ---------------------- EVENT HANDLER---------------------- //

    @Override
    public void onClick(View v) {
        // colInfo must be set before taps arrive; read-only fields only show a toast.
        if (this.colInfo.isReadOnly()) {
            IesToast.ShowIesToast(this.getContext(),
                    "Valore in sola lettura", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a listener the tap does nothing; the element, the view's tag as the field name
        // and the column's type code are passed on.
        if (singleGeometryEditInterface != null)
            singleGeometryEditInterface.callMap(element, (String) getTag(),
                    this.colInfo.getDataType());

    }

    // ---------------------- INTERFACES ------------------------ //
    public interface singleGeometryEditInterface {
        public void callMap(DBClassElement element, String fieldName,
                int dataType);

    }
}
