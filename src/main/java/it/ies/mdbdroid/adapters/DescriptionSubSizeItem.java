/*
 * A list entry with description texts, an info box (optionally computed from a given Location), a
 * geographic position, and document and note counts.
 */
package it.ies.mdbdroid.adapters;

import android.location.Location;

/**
 * Elemento di lista con descrizione, sotto-descrizione, box informativo, posizione e contatori documenti/note
 */
public interface DescriptionSubSizeItem {
    String getDescription();

    String getSubDescription();

    String getBoxInfo();

    String getBoxInfo(Location location);

    String getId();

    Location getGeoLocation();

    int getNDoc();

    int getNNote();
}
