/*
 * Shows one boolean column of a record as a label, a hint and a check box, and returns the choice
 * as text. setElementInfo fills the views from the column metadata and the stored value.
 * getCurrentValue then reads the box and returns "TRUE" or "FALSE", the same text that
 * setElementInfo tests, so a value written back and reloaded shows the same state. Every
 * constructor calls init, which must run before anything else.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.R;
import it.ies.mdbdroid.managers.dataobjects.DBClassColumns;
import it.ies.mdbdroid.managers.dataobjects.DBClassElement;

/**
 * Campo booleano (DataType 9) di una scheda: etichetta, suggerimento e casella di spunta. Il
 * valore è "TRUE" o "FALSE", come lo legge DBClassElement.setElaboratedValue.
 */
public class IesSingleCheckBox extends ConstraintLayout implements IesDynamicElement {
    private TextView singleBoxTextInfo;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;
    private TextView elementRequired;
    private CheckBox singleCheckBox;
    private DBClassColumns colInfo;

    public IesSingleCheckBox(Context context) {
        super(context);
        init(context);
    }

    public IesSingleCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesSingleCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated into this view itself (attach is true), so the returned view is
        // this layout and the lookups below search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.ies_single_check_box, this, true);
        singleBoxTextInfo = view.findViewById(R.id.singleCheckedTextView);
        singleBoxHintInfo = view.findViewById(R.id.singleHintCheckedTextView);
        singleCheckedTextViewRequired = view.findViewById(R.id.singleCheckedTextViewRequired);
        elementRequired = view.findViewById(R.id.elementRequired);
        // This marker starts hidden and is shown only through setElementRequired; the other
        // required marker follows the column's isRequired flag.
        elementRequired.setVisibility(GONE);
        singleCheckBox = view.findViewById(R.id.singleCheckBox);
    }

    public void setElementInfo(DBClassColumns colInfo, DBClassElement element, boolean isNew) {
        this.colInfo = colInfo;
        singleBoxTextInfo.setText(colInfo.getLabel());
        singleBoxHintInfo.setText(colInfo.getDescription());
        // INVISIBLE keeps the hint's space in the layout, so the box does not shift when the hint
        // would only repeat the label.
        if (colInfo.getLabel().equals(colInfo.getDescription()))
            singleBoxHintInfo.setVisibility(INVISIBLE);
        // The box is ticked only for the exact, case-sensitive text "TRUE"; any other result, null
        // included, leaves it unticked.
        singleCheckBox.setChecked("TRUE".equals(element.getElaboratedValue(colInfo.getName(),
                MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()), colInfo.getDefaultValue())));
        singleCheckBox.setEnabled(!colInfo.isReadOnly());
        singleCheckedTextViewRequired.setVisibility(colInfo.isRequired() ? VISIBLE : GONE);
    }

    @Override
    public String getCurrentValue() {
        return singleCheckBox.isChecked() ? "TRUE" : "FALSE";
    }

    @Override
    public String getCurrentElaboratedValue() {
        return null;
    }

    /**
     * Una casella ha sempre un valore (spuntata o no).
     */
    @Override
    public Boolean canProceed() {
        return true;
    }

    @Override
    public void setElementRequired(boolean required) {
        elementRequired.setVisibility(required ? VISIBLE : GONE);
    }
}
