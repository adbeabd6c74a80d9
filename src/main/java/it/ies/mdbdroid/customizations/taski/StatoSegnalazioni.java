/*
 * Serializable item with an id, a descrizione and a selection flag, exposed through the
 * IIdDescrizioneCheckbox methods so it can be handled through that interface's description, id and
 * selection accessors.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.Interface.IIdDescrizioneCheckbox;

import java.io.Serializable;

public class StatoSegnalazioni implements Serializable,
                                        IIdDescrizioneCheckbox {
    public int    id;
    public String descrizione;
    public boolean selected = false;

    public StatoSegnalazioni() {
    }

    public StatoSegnalazioni(int id, String description, boolean isSelected) {
        this.id = id;
        this.descrizione = description;
        this.selected = isSelected;
    }

    @Override
    public String getDescription() {
        return this.descrizione;
    }

    @Override
    public String getLongDescription() {
        return "";
    }

    /**
     * getUniqueId and getId both return the int id as text, so id 3 gives "3", while
     * getLongDescription is always empty.
     */
    @Override
    public String getUniqueId() {
        return String.valueOf(this.id);
    }

    public String getId() {
        return String.valueOf(this.id);
    }
    @Override
    public boolean getSelected() {
        return this.selected;
    }

    @Override
    public void setSetSelected(boolean isSelected) {
        this.selected = isSelected;
    }
}
