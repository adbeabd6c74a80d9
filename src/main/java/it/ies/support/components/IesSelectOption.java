/*
 * Inflates a picker option whose icon TextView uses the fa_solid font. It fills the icon and the
 * title from the iesIcon and iesTitle attributes.
 */
package it.ies.support.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import it.ies.support.R;

/**
 * One choice of a picker (e.g. the reading modes of IdentificazioneFragment): a big glyph over its
 * name. The listener receives this view, whose tag (set in the layout) names the option.
 */
public class IesSelectOption extends LinearLayout {

    public IesSelectOption(Context context) {
        super(context);
        init(context, null);
    }

    public IesSelectOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IesSelectOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.ies_select_option, this, true);
        // Vertical, unlike its sibling components, so the glyph sits above its name.
        setOrientation(VERTICAL);
        TextView optionIcon = findViewById(R.id.optionIcon);
        TextView optionTitle = findViewById(R.id.optionTitle);
        optionIcon.setTypeface(ResourcesCompat.getFont(context, R.font.fa_solid));

        // With null attrs from the code constructor both texts stay empty, and the class has no
        // setter to fill them afterwards.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IesSelectOption);
        optionIcon.setText(a.getString(R.styleable.IesSelectOption_iesIcon));
        optionTitle.setText(a.getString(R.styleable.IesSelectOption_iesTitle));
        a.recycle();
    }

    public void setOnButtonClickListener(OnClickListener listener) {
        // Set on this view, so the View passed to onClick is the option itself and its tag tells
        // the options apart.
        setOnClickListener(listener);
    }
}
