/*
 * Callback for reading a class's elements: the index being processed, then the finished list.
 */
package it.ies.mdbdroid;

import it.ies.mdbdroid.managers.dataobjects.DBClassElement;

import java.util.List;

/**
 * Avanzamento della lettura degli elementi di una classe
 */
public interface SingleClassUpdateElement {
    void updateElement(int index);

    void updateList(List<DBClassElement> list);
}
