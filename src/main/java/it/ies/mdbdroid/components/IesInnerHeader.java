/*
 * Inner-section header built like IesHeader. It inflates its layout into itself, styles the back
 * arrow and icon with the fa_solid font, and forwards back-arrow clicks to an optional listener.
 */
package it.ies.mdbdroid.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import it.ies.mdbdroid.R;

/**
 * Testata delle sezioni interne di un elemento (es. allegati): freccia indietro, icona
 * (carattere FontAwesome) colorata, titolo, nota e numero di elementi.
 */
public class IesInnerHeader extends LinearLayout implements View.OnClickListener {
    private TextView innerBack;
    private TextView innerIcon;
    private TextView innerText;
    private TextView innerNote;
    private TextView innerCount;
    private OnClickBackListener mOnClickBackListener;

    public IesInnerHeader(Context context) {
        super(context);
        init(context);
    }

    public IesInnerHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IesInnerHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The views exist only after inflating into this view, so the lookups below must follow
        // it.
        LayoutInflater.from(context).inflate(R.layout.ies_inner_header, this, true);
        innerBack = findViewById(R.id.innerHeaderBack);
        innerIcon = findViewById(R.id.innerHeaderIcon);
        innerText = findViewById(R.id.innerHeaderText);
        innerNote = findViewById(R.id.innerHeaderNote);
        innerCount = findViewById(R.id.innerHeaderCount);
        innerBack.setTypeface(ResourcesCompat.getFont(context, R.font.fa_solid));
        // Both the arrow and the icon are text glyphs drawn with the fa_solid font, so any glyph
        // passed later must exist in that font.
        innerIcon.setTypeface(ResourcesCompat.getFont(context, R.font.fa_solid));
        innerBack.setOnClickListener(this);
    }

    /**
     * showBack mostra la freccia indietro, showIcon l'icona glyph nel colore color (valore ARGB).
     */
    public void setHeaderProperty(boolean showBack, boolean showIcon, String glyph, int color) {
        innerBack.setVisibility(showBack ? VISIBLE : GONE);
        innerIcon.setVisibility(showIcon ? VISIBLE : GONE);
        // Glyph and colour are set whether or not the icon is shown. color is a packed int, not a
        // string; for example, 0xFFFF0000 is opaque red.
        innerIcon.setText(glyph);
        innerIcon.setTextColor(color);
    }

    /**
     * Titolo, numero di elementi (mostrato se showCount) e nota (nascosta se null).
     */
    public void SetHeaderText(String text, int count, boolean showCount, String note) {
        innerText.setText(text);
        // The count text is always refreshed; showCount decides only whether it is visible.
        innerCount.setText(String.valueOf(count));
        innerCount.setVisibility(showCount ? VISIBLE : GONE);
        innerNote.setText(note);
        // A null note hides the view; an empty string leaves it visible and blank.
        innerNote.setVisibility(note != null ? VISIBLE : GONE);
    }

    public void setOnClickBackListener(OnClickBackListener listener) {
        mOnClickBackListener = listener;
    }

    @Override
    public void onClick(View v) {
        // A back click is ignored until a listener is set.
        if (mOnClickBackListener != null) {
            mOnClickBackListener.onBackClick();
        }
    }

    /**
     * Distinct from IesHeader.OnClickBackListener, so one object must implement both interfaces to
     * serve both headers.
     */
    public interface OnClickBackListener {
        void onBackClick();
    }
}
