/*
 * Shows a column value in a field the user cannot type into; the value comes from a lookup list, a
 * special computed source or an external reader. setElementInfo stores the column and record and
 * runs loadInfo, which writes the current value (or, for a new record, the init value) and picks
 * the icon and styling. A tap on the field, the button or the whole view goes to onClick. onClick
 * either shows a read-only toast or calls the registered singleEditLookupInterface. The listener
 * later writes the result back with setSelectedLookupInfo or setReadValue, and getCurrentValue
 * turns the shown description back into its lookup code.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.List;

public class IesSingleTextEditLookup extends ConstraintLayout implements IesDynamicElement, View.OnClickListener {
    private TextView singleBoxTextInfo;
    private EditText singleBoxInput;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;
    private TextView moreOptions;

    private TextView elementRequired;
    private DBClassColumns colInfo;

    private DBClassElement element;
    private boolean isNew;

    private int dataType;

    /**
     * Receives tap requests. While it is null, taps on an editable field do nothing.
     */
    private singleEditLookupInterface mSingleEditLookupInterface;

    public void setOnSingleEditLookupChange(singleEditLookupInterface mListener) { this.mSingleEditLookupInterface = mListener; }

    public IesSingleTextEditLookup(Context context) {
        super(context);
        init(context);
    }

    public IesSingleTextEditLookup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesSingleTextEditLookup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.ies_single_text_edit_lookup, this, true);

        singleBoxTextInfo = root.findViewById(R.id.singleCheckedTextView);
        singleBoxInput = root.findViewById(R.id.noteText);
        singleBoxHintInfo = root.findViewById(R.id.singleHintCheckedTextView);
        singleCheckedTextViewRequired = root.findViewById(R.id.singleCheckedTextViewRequired);
        moreOptions = root.findViewById(R.id.moreOptions);
        moreOptions.setOnClickListener(this);
        singleBoxInput.setOnClickListener(this);

        elementRequired = root.findViewById(R.id.elementRequired);
        elementRequired.setVisibility(GONE);

        // All three click targets share onClick, so tapping the surrounding view acts like tapping
        // the button.
        root.setOnClickListener(this);

        loadInfo();
    }

    private void loadInfo() {
        if (colInfo != null & singleBoxHintInfo != null) {
            singleBoxTextInfo.setText(colInfo.getLabel());
            singleBoxHintInfo.setText(colInfo.getDescription());

            singleBoxInput.setText(element.getElaboratedValue(colInfo.getName(), MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()), colInfo.getDefaultValue()));
            // For a new record, a non-empty init value replaces the default value written on the
            // line above.
            if (isNew && colInfo.getInitValue() != null && colInfo.getInitValue().length() > 0) {
                singleBoxInput.setText(element.getElaboratedValue(colInfo.getName(), MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()), colInfo.getInitValue()));
            }
            if (colInfo.getLabel().equals(colInfo.getDescription()))
                singleBoxHintInfo.setVisibility(INVISIBLE);

            if (colInfo.getDataType() == 3) {
                singleBoxInput.setGravity(Gravity.TOP);
                singleBoxInput.setMinLines(4);
                singleBoxInput.setLines(4);
                singleBoxInput.setMaxLines(4);
            }
            // The input is never focusable, so the keyboard never opens. The text changes only
            // through loadInfo, setSelectedLookupInfo or setReadValue.
            singleBoxInput.setFocusable(false);
            if (colInfo.isReadOnly() ||
                colInfo.getDefaultValue().equals("<CALSQL>") ||
                    colInfo.getDefaultValue().equals("<CAL>") ||
                    colInfo.getDefaultValue().equals("<Smartcode>")) {  // campo non modificabile direttamente
                moreOptions.setEnabled(false);
                singleBoxInput.setFocusable(false);
                singleBoxInput.setTypeface(null, Typeface.ITALIC);
                // The checks run in this order, so only the final else handles a plain read-only
                // column. A <Smartcode> column gets its button enabled again even when read-only,
                // although onClick still shows the read-only toast for it.
                if (colInfo.getDefaultValue().equals("<CALSQL>") ||
                        colInfo.getDefaultValue().equals("<CAL>")) {
                    moreOptions.setText("\uf005");
                    singleBoxInput.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dash_rectangle));
                }
                else if (colInfo.getDefaultValue().equals("<Smartcode>")) {
                    moreOptions.setText("\uf464");
                    moreOptions.setEnabled(true);
                }
                else {
                    moreOptions.setText("\uf0c9");
                    singleBoxInput.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dash_rectangle));
                }
            }

            // This runs after the branch above, so for a required column the left-border drawable
            // replaces any dashed background set there.
            if (colInfo.isRequired()) {
                singleCheckedTextViewRequired.setVisibility(VISIBLE);
                if (colInfo.isReadOnly())
                    singleBoxInput.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dash_rectangle_left_border));
                else
                    singleBoxInput.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.straight_rectangle_left_border));
            } else {
                singleCheckedTextViewRequired.setVisibility(GONE);
            }
        }
    }

    public void setElementInfo(DBClassColumns colInfo, DBClassElement element, boolean isNew, int dataType) {
        this.colInfo = colInfo;
        this.element = element;
        this.isNew = isNew;
        this.dataType = dataType;
        loadInfo();
    }

    @Override
    public String getCurrentValue() {
        // A <Smartcode> column returns the raw text. Other columns map the shown description to
        // the code of the first lookup row with that description. The result is null when no row
        // matches, for example when the field is empty and no row has an empty description.
        if (colInfo.getDefaultValue().equals("<Smartcode>"))
            return singleBoxInput.getText().toString();
        else {
            List<MDBHelper.LookUpTable> lk = element.getLookupTable(colInfo.getDefaultValueQuery());
            for (MDBHelper.LookUpTable lt : lk)
                if (lt.getDescrizione().equals(singleBoxInput.getText().toString()))
                    return lt.getCodice();
        }
        return null;
    }

    @Override
    public String getCurrentElaboratedValue() {
        // Returns the description that is shown, whereas getCurrentValue returns the lookup code.
        return singleBoxInput.getText().toString();
    }

    @Override
    public void onClick(View v) {
        // <CALSQL> and <CAL> columns get their own message even when they are not marked
        // read-only. The view's tag is cast to String before it is passed on, so it must be a
        // String or null.
        if (colInfo.isReadOnly() || colInfo.getDefaultValue().equals("<CALSQL>") || colInfo.getDefaultValue().equals("<CAL>")) {
            if (colInfo.getDefaultValue().equals("<CALSQL>") || colInfo.getDefaultValue().equals("<CAL>")) {
                IesToast.ShowIesToast(getContext(), "Campo speciale in sola lettura. Il valore potrebbe essere aggiornato solo dopo aver sincronizzato", Toast.LENGTH_SHORT).show();
            } else {
                IesToast.ShowIesToast(getContext(), "Valore in sola lettura", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (mSingleEditLookupInterface != null) {
                String customValue = singleBoxInput.getText().toString();
                if ( colInfo.getDefaultValue().equals("<Smartcode>") ) {
                    mSingleEditLookupInterface.readOptionsClicked(colInfo.getLabel(), customValue, (String) this.getTag());
                }
                else {
                    // The lookup rows are loaded from the record on each tap. They are passed to
                    // the listener along with the query name, the label and the current text.
                    List<MDBHelper.LookUpTable> lk = element.getLookupTable(colInfo.getDefaultValueQuery());
                    mSingleEditLookupInterface.moreOptionsClicked(lk, colInfo.getDefaultValueQuery(), colInfo.getLabel(), customValue, (String) this.getTag());
                }
            }
        }
    }

    /**
     * Returns the same query string that moreOptionsClicked receives as LookupName.
     */
    public String myLookupIs()
    {
        return colInfo.getDefaultValueQuery();
    }

    public void setSelectedLookupInfo(MDBHelper.LookUpTable lookUpTable) {
        // Shows the row's description; getCurrentValue later maps that description back to the
        // row's code.
        singleBoxInput.setText(lookUpTable.getDescrizione());
    }

    public void setReadValue(String result) {
        singleBoxInput.setText(result);
    }

    @Override
    public Boolean canProceed() {
        // Only required columns need non-empty shown text. Text that matches no lookup code still
        // passes.
        return colInfo.isRequired() ? (singleBoxInput.getText().toString().length() > 0) : true;
    }

    @Override
    public void setElementRequired(boolean active) {
        if(elementRequired != null) {
          elementRequired.setVisibility(active ? VISIBLE : GONE);
        }
    }

    /**
     * moreOptionsClicked handles lookup columns and readOptionsClicked handles <Smartcode>
     * columns. Both receive the current text and the view's tag.
     */
    public interface singleEditLookupInterface {
        void moreOptionsClicked(List<MDBHelper.LookUpTable> elementList, String LookupName, String Field, String Value, String optTAG);
        void readOptionsClicked(String Field, String Value, String optTAG);
    }
}
