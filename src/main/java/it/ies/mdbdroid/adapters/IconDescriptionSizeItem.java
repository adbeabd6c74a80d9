package it.ies.mdbdroid.adapters;

import java.util.List;

/**
 * Elemento di lista con icona e descrizione (le classi)
 */
public interface IconDescriptionSizeItem {
    String getDescription();

    String getId();

    String getIconColor();

    String getCount();

    List<? extends DescriptionItem> getObjectFilters();
}
