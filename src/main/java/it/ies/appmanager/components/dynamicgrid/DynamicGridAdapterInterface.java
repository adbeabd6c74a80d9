/*
 * Lets a grid report its column count and check and apply item moves.
 */
package it.ies.appmanager.components.dynamicgrid;

public interface DynamicGridAdapterInterface {

    int getColumnCount();

    void reorderItems(int originalPosition, int newPosition);

    boolean canReorder(int position);

}
