/*
 * A list entry exposing a description, a name and an id.
 */
package it.ies.mdbdroid.adapters;

/**
 * Elemento con descrizione, nome e id mostrato nelle liste (lookup, filtri)
 */
public interface DescriptionItem {
    String getDescription();

    String getName();

    String getId();
}
