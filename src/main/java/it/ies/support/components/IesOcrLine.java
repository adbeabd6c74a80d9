/*
 * Wraps one text string as a selectable checkbox entry. The unique id, id, short description and
 * long description all return that same string. The selected flag starts false and changes only
 * through setSetSelected.
 */
package it.ies.support.components;

import it.ies.support.Interface.IIdDescrizioneCheckbox;

public class IesOcrLine implements IIdDescrizioneCheckbox {
    private boolean Selected;
    private String title;

    public IesOcrLine(String title) {
        this.title = title ;
        this.Selected = false ;
    }

    @Override
    public boolean getSelected() {
        return this.Selected;
    }

    @Override
    public String getUniqueId() {
        return title;
    }

    public String getId() {
        return title;
    }

    @Override
    public String getDescription() {
        return title;
    }

    @Override
    public String getLongDescription() {
        return title;
    }

    @Override
    public void setSetSelected(boolean Selected) {
        this.Selected = Selected ;
    }
}
