/*
 * Compound settings row that inflates ies_slide into itself, reads title and description from XML
 * attributes and keeps its on/off state in the inner switch. performClick toggles the switch in
 * response to user action, while setSlideStatus sets it from code without notifying the listener
 * or the interface. The disabled flag blocks the toggle but not the click.
 */
package it.ies.appmanager.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ies.appmanager.R;

/**
 * Settings row with a switch: title, description and the switch state. A click moves the switch
 * (unless the row is disabled) before the click listener runs, so isChecked() already gives the
 * new state there; a screen that implements iesSlideInterface is told as well.
 */
public class IesSlide extends LinearLayout {

    public interface iesSlideInterface {
        void slideMoved(Boolean status);
    }

    private TextView slideTitle, slideDescription;
    private CompoundButton slideSwitch;
    private boolean disabled;

    public IesSlide(Context context) {
        this(context, null);
    }

    public IesSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ies_slide, this, true);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        slideTitle = findViewById(R.id.slideTitle);
        slideDescription = findViewById(R.id.slideDescription);
        slideSwitch = findViewById(R.id.slideSwitch);

        // With null attrs both strings come back null, which leaves the title empty and hides the
        // description.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IesSlide);
        setTitle(a.getString(R.styleable.IesSlide_iesTitle));
        setDescription(a.getString(R.styleable.IesSlide_iesDescription));
        a.recycle();
    }

    @Override
    public boolean performClick() {
        // When disabled, neither the switch nor the interface changes, yet the listener below
        // still receives the click and sees the unchanged state.
        if (!disabled) {
            slideSwitch.setChecked(!slideSwitch.isChecked());
            // The callback fires only when the view's context object itself implements the
            // interface, and it receives the state after the toggle.
            if (getContext() instanceof iesSlideInterface)
                ((iesSlideInterface) getContext()).slideMoved(slideSwitch.isChecked());
        }
        // Runs the OnClickListener and returns whether one handled the click.
        return super.performClick();
    }

    public void setSlideStatus(boolean checked) {
        slideSwitch.setChecked(checked);
    }

    public boolean isChecked() {
        return slideSwitch.isChecked();
    }

    public void setTitle(String title) {
        slideTitle.setText(title);
    }

    public void setDescription(String description) {
        slideDescription.setText(description);
        slideDescription.setVisibility(description == null || description.isEmpty() ? GONE : VISIBLE);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        // Same 40% dimming as IesPeriferica; the flag is checked only in performClick.
        setAlpha(disabled ? 0.4f : 1f);
    }
}
