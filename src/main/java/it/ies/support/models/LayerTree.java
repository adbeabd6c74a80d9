/*
 * Serializable record of one layer entry: name, title, query and visibility flags, keyword, two
 * scale denominators, and the name and checked and expanded state of its main tree.
 */
package it.ies.support.models;

import java.io.Serializable;

public final class LayerTree implements Serializable {
    public String Name;
    public String Title;
    public boolean Queryable;
    public Double MinScaleDenominator;
    public Double MaxScaleDenominator;
    public boolean Visible;
    public boolean Checked;
    public String Keyword;
    public String TreeName;
    public String MainTreeName;
    public boolean MainTreeChecked;
    public boolean MainTreeExpanded;

    public LayerTree()
    {
        // Both scale denominators start at 0.0 rather than null.
        MinScaleDenominator = MaxScaleDenominator = 0.0;
    }

    /**
     * copy must be non-null. Every field is carried over except the two scale denominators, which
     * are reset to 0.0 instead of copied.
     */
    public LayerTree(LayerTree copy)
    {
        Name = copy.Name;
        Title = copy.Title;
        TreeName = copy.TreeName;
        Queryable = copy.Queryable;
        Visible = copy.Visible;
        Checked = copy.Checked;
        Keyword = copy.Keyword;
        MainTreeName = copy.MainTreeName;
        MainTreeChecked = copy.MainTreeChecked;
        MainTreeExpanded = copy.MainTreeExpanded;
        MinScaleDenominator = MaxScaleDenominator = 0.0;
    }
}
