/*
 * Only onDateTimeSet must be implemented; onDateTimeCancel does nothing unless a subclass
 * overrides it.
 */
package it.ies.mdbdroid.components.slidedatetimepicker;

import java.util.Date;

/**
 * Riceve la data/ora scelta nel {@link SlideDateTimePicker}; l'annullamento è facoltativo.
 */
public abstract class SlideDateTimeListener {

    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
