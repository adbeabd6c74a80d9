/*
 * Compound view that inflates its own layout into itself and exposes setters for visibility,
 * colour and texts. The back arrow is its only clickable part and forwards clicks to an optional
 * listener.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import it.ies.mdbdroid.R;

/**
 * Testata delle liste: freccia indietro, riquadro col colore della classe, titolo, filtro attivo
 * e numero di elementi.
 */
public class IesHeader extends LinearLayout implements View.OnClickListener {
    private TextView headerBack;
    private View headerColor;
    private TextView headerText;
    private TextView headerFilter;
    private TextView headerCount;
    private OnClickBackListener mOnClickBackListener;

    public IesHeader(Context context) {
        super(context);
        init(context);
    }

    public IesHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // attachToRoot true makes the inflated children part of this LinearLayout, so the lookups
        // below must come after the inflate.
        LayoutInflater.from(context).inflate(R.layout.ies_class_header, this, true);
        headerBack = findViewById(R.id.classHeaderBack);
        headerColor = findViewById(R.id.classHeaderColor);
        headerText = findViewById(R.id.classHeaderText);
        headerFilter = findViewById(R.id.classHeaderFilter);
        headerCount = findViewById(R.id.classHeaderCount);
        // The arrow is a text glyph; the fa_solid font is what draws it as an icon.
        headerBack.setTypeface(ResourcesCompat.getFont(context, R.font.fa_solid));
        headerBack.setOnClickListener(this);
    }

    /**
     * showBack mostra la freccia indietro, showColor il riquadro colorato (color "#rrggbb", null
     * lascia il colore precedente).
     */
    public void setHeaderProperty(boolean showBack, boolean showColor, String color) {
        headerBack.setVisibility(showBack ? VISIBLE : GONE);
        headerColor.setVisibility(showColor ? VISIBLE : GONE);
        if (color != null) {
            // Color.parseColor throws IllegalArgumentException on text it cannot parse, such as a
            // value missing the "#".
            headerColor.setBackgroundColor(Color.parseColor(color));
        }
    }

    /**
     * Titolo, numero di elementi (mostrato se showCount) e nome del filtro (nascosto se null).
     */
    public void SetHeaderText(String text, int count, boolean showCount, String filter) {
        headerText.setText(text);
        // The count text is always updated; showCount only controls whether it is visible.
        headerCount.setText(String.valueOf(count));
        headerCount.setVisibility(showCount ? VISIBLE : GONE);
        headerFilter.setText(filter);
        // Only null hides the filter; an empty string leaves a blank view visible.
        headerFilter.setVisibility(filter != null ? VISIBLE : GONE);
    }

    public void setOnClickBackListener(OnClickBackListener listener) {
        mOnClickBackListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, a back click does nothing.
        if (mOnClickBackListener != null) {
            mOnClickBackListener.onBackClick();
        }
    }

    /**
     * Callback for the back arrow, set through setOnClickBackListener; only one listener is held
     * at a time.
     */
    public interface OnClickBackListener {
        void onBackClick();
    }
}
