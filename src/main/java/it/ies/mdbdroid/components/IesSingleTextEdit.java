/*
 * Builds a labelled text field for one column of a record and applies that column's rules to it.
 * Every constructor calls init, which inflates the layout and registers the view as its own
 * TextWatcher. The caller must then call setElementInfo, which stores the column and record and
 * runs loadInfo to set the text, input type, styling and length filter. While the user types,
 * afterTextChanged warns about text that is too long and trims extra decimals through cutFloat.
 * The form later reads the text with getCurrentValue and checks canProceed.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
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

public class IesSingleTextEdit extends ConstraintLayout implements IesDynamicElement, View.OnClickListener, TextWatcher  {
    private TextView singleBoxTextInfo;
    private EditText singleBoxInput;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;
    private TextView setCalcolato;

    private TextView elementRequired;
    private DBClassColumns colInfo;

    private DBClassElement element;
    private boolean isNew;

    private int dataType;

    public IesSingleTextEdit(Context context) {
        super(context);
        init(context);
    }

    public IesSingleTextEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesSingleTextEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor runs this. The loadInfo call at the end does nothing here because colInfo
     * is still null, so the field's content appears only after setElementInfo.
     */
    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.ies_single_text_edit, this, true);

        singleBoxTextInfo = root.findViewById(R.id.singleCheckedTextView);
        singleBoxInput = root.findViewById(R.id.noteText);
        singleBoxHintInfo = root.findViewById(R.id.singleHintCheckedTextView);
        singleCheckedTextViewRequired = root.findViewById(R.id.singleCheckedTextViewRequired);
        setCalcolato = root.findViewById(R.id.setCalcolato);

        elementRequired = root.findViewById(R.id.elementRequired);
        elementRequired.setVisibility(GONE);

        // The listener is live from this point, and afterTextChanged reads colInfo, so
        // setElementInfo has to be called before the text changes.
        singleBoxInput.addTextChangedListener(this);

        loadInfo();
    }

    private void loadInfo() {
        if (colInfo != null & singleBoxHintInfo != null) {
            singleBoxTextInfo.setText(colInfo.getLabel());
            singleBoxHintInfo.setText(colInfo.getDescription());

            // When the label and description are equal, the hint is made INVISIBLE rather than
            // GONE, so it still keeps its space in the layout.
            if (colInfo.getLabel().equals(colInfo.getDescription()))
                singleBoxHintInfo.setVisibility(INVISIBLE);

            // The stored value is written before the length filter is installed further down, so
            // that filter does not shorten it. afterTextChanged may still show the length warning
            // for it.
            singleBoxInput.setText(element.getElaboratedValue(colInfo.getName(), MDBHelper.DataTypes.getTypeFromInt(colInfo.getDataType()), colInfo.getDefaultValue()));
            if (colInfo.getDataType() == 3) {  // è un campo note
                singleBoxInput.setGravity(Gravity.TOP);
                singleBoxInput.setMinLines(4);
                singleBoxInput.setLines(4);
                singleBoxInput.setMaxLines(4);
            }
            if (colInfo.isReadOnly()) {
                singleBoxInput.setFocusable(false);
                singleBoxInput.setOnClickListener(this);
                singleBoxInput.setTypeface(null, Typeface.ITALIC);
                singleBoxInput.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dash_rectangle));
            }

            // This runs after the read-only styling, so for a required column the left-border
            // drawable replaces the dashed background chosen above.
            if (colInfo.isRequired()) {
                singleCheckedTextViewRequired.setVisibility(VISIBLE);
                if (colInfo.isReadOnly())
                    singleBoxInput.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.dash_rectangle_left_border));
                else
                    singleBoxInput.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.straight_rectangle_left_border));
            } else {
                singleCheckedTextViewRequired.setVisibility(GONE);
            }

            if (colInfo.getDefaultValue().equals("<CALC>"))
                setCalcolato.setVisibility(VISIBLE);

            int dt = colInfo.getDataType();

            if (dt == 2) {
                singleBoxInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            if (dt == 1) {
                singleBoxInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
            }

            // Type 2 is skipped here because its length limits the decimal places, which cutFloat
            // handles, not the total number of characters.
            if (colInfo.getLength() > 0 && colInfo.getDataType() != 2) { // set maximum length for text
                InputFilter[] filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(colInfo.getLength());
                singleBoxInput.setFilters(filters);
            }

            if (colInfo.getDataType() == 2) {
                String elm = singleBoxInput.getText().toString();
                int pos = elm.indexOf('.');
                // pos > 0 leaves a value that starts with the dot, such as ".5", as it is.
                if (pos > 0) {
                    cutFloat(elm, pos);
                }
            }
        }
    }

    /**
     * Keeps at most getLength() characters after the dot. For "12.34567" with pos 2 and length 3,
     * it sets "12.345". With length 0 it first cuts to "12.", then drops the trailing dot, giving
     * "12".
     */
    private void cutFloat(String elm, int pos) {
        if (pos + colInfo.getLength() < elm.length()) { // tronchiamo la quantita da consentire...
            String limitedElm = elm.substring(0, pos + colInfo.getLength() + 1);
            if (limitedElm.charAt(limitedElm.length() - 1) == '.')
                limitedElm = limitedElm.substring(0, limitedElm.length() - 1);
            singleBoxInput.setText(limitedElm);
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
        return singleBoxInput.getText().toString();
    }

    @Override
    public String getCurrentElaboratedValue() { return null; }

    @Override
    public Boolean canProceed() {
        // Only required columns need non-empty text, and text made only of spaces still counts as
        // filled.
        return colInfo.isRequired() ? (singleBoxInput.getText().toString().length() > 0) : true;
    }

    @Override
    public void setElementRequired(boolean active) {
        if(elementRequired != null) {
          elementRequired.setVisibility(active ? VISIBLE : GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (colInfo.isReadOnly()) {
            IesToast.ShowIesToast(getContext(), "Valore in sola lettura", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {  }

    @Override
    public void afterTextChanged(Editable s) {
        String elm =  s.toString();
        // This only shows a warning; the LengthFilter installed in loadInfo is what limits typed
        // input.
        if (colInfo.getLength() > 0 && elm.length() > colInfo.getLength() && colInfo.getDataType() != 2) {
            IesToast.ShowIesToast(getContext(), String.format("Questo campo ha una lunghezza massima di %d valori", colInfo.getLength()), Toast.LENGTH_SHORT).show();
        }

        if (colInfo.getDataType() == 2) {
            int pos = elm.indexOf('.');
            if (pos > 0) {
                // The count includes the dot and the digits after it. For "1.2345" with length 3,
                // 6 - 1 = 5 exceeds 4, so the text is cut to "1.234". The setText inside cutFloat
                // calls this method again, but then 5 - 1 = 4 does not exceed 4, so it stops.
                if (elm.length() - pos > colInfo.getLength()+1) { // limitiamo...
                    cutFloat(elm, pos);
                }
            }
        }
    }
}
