/*
 * Inflates a settings-row layout and gives the fa_solid font to both the icon and the lock glyph.
 * It fills icon, title and description from XML attributes. Later changes go through the setters.
 * setDisabled keeps no flag, unlike IesFlatButton, so a screen must track the state itself to
 * decide what a click means.
 */
package it.ies.support.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import it.ies.support.R;

/**
 * Settings row: icon glyph, title, description and the admin lock glyph. The screens tag the row
 * and listen to it with setOnClickListener. A disabled row is greyed but still reports its clicks:
 * each screen's onClick checks the licence module or setting again and explains the refusal.
 */
public class IesMore extends LinearLayout {

    /**
     * The main icon is not kept as a field, so it can only be set from XML at inflation.
     */
    private TextView moreTitle, moreDescription, moreAdminIcon;

    public IesMore(Context context) {
        super(context);
        init(context, null);
    }

    public IesMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IesMore(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.ies_more, this, true);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        TextView moreIcon = findViewById(R.id.moreIcon);
        moreTitle = findViewById(R.id.moreTitle);
        moreDescription = findViewById(R.id.moreDescription);
        moreAdminIcon = findViewById(R.id.moreAdminIcon);

        // The font is loaded once and shared by both glyph views.
        Typeface font = ResourcesCompat.getFont(context, R.font.fa_solid);
        moreIcon.setTypeface(font);
        moreAdminIcon.setTypeface(font);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IesMore);
        moreIcon.setText(a.getString(R.styleable.IesMore_iesIcon));
        // The XML values pass through the setters, so the description's hide rule applies to them
        // too: a missing attribute gives null and hides the line.
        setTitle(a.getString(R.styleable.IesMore_iesTitle));
        setDescription(a.getString(R.styleable.IesMore_iesDescription));
        a.recycle();
    }

    public void setTitle(String title) {
        moreTitle.setText(title);
    }

    /**
     * An empty description hides its line.
     */
    public void setDescription(String description) {
        moreDescription.setText(description);
        // Hidden only for null or "": a description of a single space stays visible as a blank
        // line.
        moreDescription.setVisibility(description == null || description.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Shows the lock glyph on rows that ask for the admin PIN.
     */
    public void setAdminIcon(boolean show) {
        // init never sets this visibility, so the lock's starting state is whatever the layout
        // declares.
        moreAdminIcon.setVisibility(show ? VISIBLE : GONE);
    }

    public void setDisabled(boolean disabled) {
        // Changes only the opacity; nothing is stored and clicks still reach the listener.
        setAlpha(disabled ? 0.4f : 1f);
    }
}
