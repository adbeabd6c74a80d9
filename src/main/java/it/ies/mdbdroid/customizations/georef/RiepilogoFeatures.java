/*
 * Holds one checked flag, false until setChecked changes it, read back through getChecked.
 */
package it.ies.mdbdroid.customizations.georef;

public class RiepilogoFeatures {

    private boolean checked;

    public void setChecked(boolean isChecked) {
        checked = isChecked;
    }

    public boolean getChecked() {
        return checked;
    }
}
