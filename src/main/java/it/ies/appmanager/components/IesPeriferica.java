/*
 * Compound row view that inflates ies_periferica into itself and keeps its child views in final
 * fields. The setters only change text, visibility, alpha or images. Apart from the disabled flag,
 * which callers read back with isDisabled, the view stores no peripheral data. It does not
 * override performClick, so the switch changes only through setSlide, not when the row is tapped.
 */
package it.ies.appmanager.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.appmanager.R;

/**
 * Row of one peripheral (reader or printer): image, title, description, the "Predefinita" mark and
 * its enabled state shown by a switch, or by an image (e.g. "add") set with setSlideDrawable.
 * The screens open the peripheral's own settings on a click.
 */
public class IesPeriferica extends LinearLayout {

    private final ImageView perifericaImage, perifericaSlideImage;
    private final TextView perifericaTitle, perifericaDescription, perifericaPredefinita;
    private final CompoundButton perifericaSlide;
    /**
     * False until setDisabled is called.
     */
    private boolean disabled;

    public IesPeriferica(Context context) {
        this(context, null);
    }

    public IesPeriferica(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true adds the layout's children to this LinearLayout, whose orientation and
        // gravity are then set in code.
        LayoutInflater.from(context).inflate(R.layout.ies_periferica, this, true);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        perifericaImage = findViewById(R.id.perifericaImage);
        perifericaSlideImage = findViewById(R.id.perifericaSlideImage);
        perifericaTitle = findViewById(R.id.perifericaTitle);
        perifericaDescription = findViewById(R.id.perifericaDescription);
        perifericaPredefinita = findViewById(R.id.perifericaPredefinita);
        perifericaSlide = findViewById(R.id.perifericaSlide);

        // Reuses the IesSlide styleable, so the iesTitle and iesDescription XML attributes work on
        // both views. From the one-argument constructor attrs is null, and both strings come back
        // null, which hides the description.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IesSlide);
        setTitle(a.getString(R.styleable.IesSlide_iesTitle));
        setDescription(a.getString(R.styleable.IesSlide_iesDescription));
        a.recycle();
    }

    public void setTitle(String title) {
        perifericaTitle.setText(title);
    }

    public void setDescription(String description) {
        perifericaDescription.setText(description);
        // Null or empty hides the description so it takes no space in the row.
        perifericaDescription.setVisibility(description == null || description.isEmpty() ? GONE : VISIBLE);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        // Only dims the row to 40% opacity and records the flag. Clicks still reach listeners, so
        // callers must check isDisabled themselves.
        setAlpha(disabled ? 0.4f : 1f);
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setSlide(boolean enabled) {
        perifericaSlide.setChecked(enabled);
    }

    public void setPredefinita(boolean predefinita) {
        perifericaPredefinita.setVisibility(predefinita ? VISIBLE : GONE);
    }

    public void setImage(Drawable image) {
        perifericaImage.setImageDrawable(image);
    }

    /**
     * Swaps the switch for an image. No method brings the switch back, so the row keeps the image
     * once this is set.
     */
    public void setSlideDrawable(int drawable) {
        perifericaSlide.setVisibility(GONE);
        perifericaSlideImage.setImageResource(drawable);
        perifericaSlideImage.setVisibility(VISIBLE);
    }
}
