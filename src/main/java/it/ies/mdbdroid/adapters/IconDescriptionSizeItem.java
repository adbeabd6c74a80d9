package it.ies.mdbdroid.adapters;

/**
 * Elemento di lista con icona e descrizione (le classi)
 */
public interface IconDescriptionSizeItem {
    String getDescription();

    String getId();
}
