/*
 * Inflates its own layout and sets the icon TextView to the fa_solid font. It fills the icon and
 * the label from the iesIcon and iesTitle XML attributes. The disabled state is only a flag plus
 * reduced opacity, so clicks keep reaching the listener.
 */
package it.ies.support.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import it.ies.support.R;

/**
 * Flat button: icon glyph and label. The listener receives this view, so the screen reads the tag
 * given in the layout. A disabled button is greyed and still reports clicks: the screen asks
 * isDisabled() and explains why nothing happens.
 */
public class IesFlatButton extends LinearLayout {

    private boolean disabled = false;

    public IesFlatButton(Context context) {
        super(context);
        // Built from code, attrs is null, so both attributes read as null and the icon and label
        // start empty.
        init(context, null);
    }

    public IesFlatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IesFlatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // With attachToRoot true, the layout's views become this view's children, which is why the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.ies_flat_button, this, true);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView flatButtonIcon = findViewById(R.id.flatButtonIcon);
        TextView flatButtonText = findViewById(R.id.flatButtonText);
        flatButtonIcon.setTypeface(ResourcesCompat.getFont(context, R.font.fa_solid));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IesFlatButton);
        flatButtonIcon.setText(a.getString(R.styleable.IesFlatButton_iesIcon));
        flatButtonText.setText(a.getString(R.styleable.IesFlatButton_iesTitle));
        // The TypedArray must not be read after recycle(), so every value is taken out first.
        a.recycle();
    }

    public void setOnButtonClickListener(OnClickListener listener) {
        // The listener is set on the whole view, so onClick receives this button and not one of
        // its inner TextViews.
        setOnClickListener(listener);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        // At 40% opacity the icon and label both look greyed; isEnabled is not touched, so clicks
        // are still delivered.
        setAlpha(disabled ? 0.4f : 1f);
    }

    public boolean isDisabled() {
        return disabled;
    }
}
