/*
 * Serializable holder of a tree name plus its checked and expanded flags.
 */
package it.ies.support.models;

import java.io.Serializable;

public final class MainLayerTree implements Serializable {
    public String TreeName;
    public boolean Checked;
    public boolean Expanded;

    public MainLayerTree()
    {

    }
}
