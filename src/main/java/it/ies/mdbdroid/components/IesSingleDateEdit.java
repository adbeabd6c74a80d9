/*
 * A form field that shows one date or time column of a database element and asks a registered
 * listener to open a calendar when tapped. init inflates the layout, makes the text box
 * non-focusable so taps reach onClick, and calls loadInfo. loadInfo does nothing until
 * setElementInfo supplies the column and element. It reads the stored value into originalValue,
 * and printDateValue shows all of it or only a slice, depending on the column's data type code.
 * setDate replaces originalValue and redraws, and getCurrentValue and canProceed both read
 * originalValue.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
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
import it.ies.support.common.Common;
import it.ies.support.components.IesToast;

import java.util.Date;

public class IesSingleDateEdit extends ConstraintLayout implements
        IesDynamicElement, View.OnClickListener {
    private TextView singleBoxTextInfo;
    private EditText singleBoxInput;
    private TextView singleBoxHintInfo;
    private TextView singleCheckedTextViewRequired;
    private DBClassColumns colInfo;
    private singleDateEditInterface mSingleDateEditInterface;
    /**
     * Holds the whole stored text even when only a date or time slice is displayed, so
     * getCurrentValue returns the full value.
     */
    private String originalValue;
    private TextView elementRequired;
    private DBClassElement element;

    public void setOnSingleDateEdit(
            singleDateEditInterface singleDateEditInterface) {
        this.mSingleDateEditInterface = singleDateEditInterface;
    }

    public IesSingleDateEdit(Context context) {
        super(context);
        init(context);
    }

    public IesSingleDateEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public IesSingleDateEdit(Context context, AttributeSet attrs, int defStyleAttr) {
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
        View view = LayoutInflater.from(CTX).inflate(
                R.layout.ies_single_date_edit, this, true);
        singleBoxTextInfo = (TextView) view
                .findViewById(R.id.singleCheckedTextView);
        singleBoxInput = (EditText) view.findViewById(R.id.noteText);
        singleBoxHintInfo = (TextView) view
                .findViewById(R.id.singleHintCheckedTextView);
        singleCheckedTextViewRequired = (TextView) view
                .findViewById(R.id.singleCheckedTextViewRequired);
        elementRequired = (TextView) view.findViewById(R.id.elementRequired);
        // Hidden by default; only setElementRequired shows it.
        elementRequired.setVisibility(View.GONE);
        TextView setData = (TextView) view.findViewById(R.id.setDate);
        setData.setOnClickListener(this);
        // Without focus the keyboard never opens, so a tap on the box reaches onClick instead of
        // editing the text.
        singleBoxInput.setFocusable(false);
        singleBoxInput.setOnClickListener(this);
        view.setOnClickListener(this);
        loadInfo();
    }

    private void loadInfo() {
        // colInfo is null when init calls this, so nothing is filled until setElementInfo runs;
        // element must then be non-null too, as its value is read below.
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
            printDateValue();

            // Type code 3 turns the box into a fixed four-line area anchored to the top.
            if (this.colInfo
                    .getDataType() == 3) {
                // Elements with a certain number of rows
                singleBoxInput.setGravity(Gravity.TOP);
                singleBoxInput.setMinLines(4);
                singleBoxInput.setLines(4);
                singleBoxInput.setMaxLines(4);

            }
            // Disabling of editText elements on field
            if (colInfo.isReadOnly()) {
                // Italic text and a dashed background mark the field as read-only; onClick refuses
                // taps on it with a toast.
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
                // This block runs after the read-only one, so for required fields its left-border
                // background replaces the plain dashed one.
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
    /**
     * Type code 4 shows the value unchanged. Other codes need more than 10 characters: type 5
     * shows characters 0 to 9, and the rest show from index 11 on, skipping index 10. A null value
     * or one of 10 characters or fewer shows an empty box.
     */
    private void printDateValue() {
        // full value
        if (this.colInfo
                .getDataType() == 4)
            singleBoxInput.setText(originalValue);
        else {
            if (originalValue != null && originalValue.length() > 10) {
                // date part only, otherwise time part only
                if (this.colInfo
                        .getDataType() == 5)
                    singleBoxInput.setText(originalValue.substring(0, 10));
                else
                    singleBoxInput.setText(originalValue.substring(11));
            } else
                singleBoxInput.setText("");
        }
    }
    /**
     * Must run before any click or canProceed, both of which read colInfo; it refills the field
     * from the element.
     */
    public void setElementInfo(DBClassColumns colInfo,
            DBClassElement element, boolean isNew, int dataType) {
        this.colInfo = colInfo;
        this.element = element;
        loadInfo();
    }

    public void setDate(java.util.Date data) {
        // The picked Date is turned into text by Common.get_TimeSQL and becomes the new value, so
        // getCurrentValue and canProceed see it at once.
        originalValue = Common.get_TimeSQL(data);
        printDateValue();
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

        // A required field passes only with a non-null, non-empty value; an optional one always
        // passes.
        if (this.colInfo.isRequired()) {
            return this.originalValue != null && this.originalValue.length() > 0 ? true : false;
        } else
            return true;
    }

    // ---------------------- EVENT HANDLER---------------------- //

    @Override
    public void onClick(View v) {
        if (this.colInfo.isReadOnly()) {
            IesToast.ShowIesToast(this.getContext(),
                    "Valore in sola lettura", Toast.LENGTH_SHORT).show();
            return;
        }
        // The stored text is parsed back to a Date and passed to the listener as the starting
        // date.
        Date date = Common.Get_Date_FromSql(this.originalValue);
        // The listener must be set through setOnSingleDateEdit before the first tap. The view's
        // tag goes out as the request code, together with the column's type code.
        mSingleDateEditInterface.callCalendar(date, (String) getTag(),
                this.colInfo.getDataType());

    }

    // ---------------------- INTERFACES ------------------------ //
    public interface singleDateEditInterface {
        public void callCalendar(java.util.Date data, String requestCode,
                int dataTipe);
    }

}
