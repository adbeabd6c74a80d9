/*
 * Inflates a title and subtitle layout and keeps both TextViews. It fills them from the iesTitle
 * and iesDescription attributes of the IesSimpleHeader styleable. Every later setHeaderText call
 * replaces both texts at once.
 */
package it.ies.support.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.support.R;

/**
 * Section header: a title and, beside it, a shorter text (a count, the selected item).
 */
public class IesHeader extends LinearLayout {

    /**
     * Assigned in init, which every constructor runs before anything else can call setHeaderText.
     */
    private TextView headerTitle, headerSubTitle;

    public IesHeader(Context context) {
        super(context);
        init(context, null);
    }

    public IesHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IesHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.ies_simple_header, this, true);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        headerTitle = findViewById(R.id.headerTitleText);
        headerSubTitle = findViewById(R.id.headerSubTitleText);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IesSimpleHeader);
        // The text taken from XML is never turned into capitals, since the flag is false here.
        setHeaderText(false, a.getString(R.styleable.IesSimpleHeader_iesTitle), a.getString(R.styleable.IesSimpleHeader_iesDescription));
        a.recycle();
    }

    /**
     * upperCase shows the title in capitals.
     */
    public void setHeaderText(boolean upperCase, String title, String subTitle) {
        // The null check keeps toUpperCase from being called on a missing title. toUpperCase uses
        // the default locale: "Documenti" becomes "DOCUMENTI".
        headerTitle.setText(upperCase && title != null ? title.toUpperCase() : title);
        // The subtitle is set as given, and null shows empty text. Unlike IesMore's description,
        // its visibility is not changed here.
        headerSubTitle.setText(subTitle);
    }
}
