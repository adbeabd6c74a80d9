/*
 * Items implement these so a list can show them and flip their selection through setSetSelected.
 */
package it.ies.support.Interface;

/**
 * An element of a checkable list (CheckBoxAdapter): id, description and selection state.
 */
public interface IIdDescrizioneCheckbox {
    boolean getSelected();
    String getUniqueId();
    String getDescription();
    String getLongDescription();
    void setSetSelected(boolean selected);
}
