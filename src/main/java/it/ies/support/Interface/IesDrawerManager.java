/*
 * One callback receives an int position so the implementer can refresh its title and menu.
 */
package it.ies.support.Interface;

public interface IesDrawerManager {
    void updateTitleAndMenu(int position);
}
