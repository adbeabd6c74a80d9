/*
 * Holds one document attached to a class object: a numeric id, the owning object's id, the file
 * name and the full path, all read through getters.
 */
package it.ies.mdbdroid.managers.dataobjects;

/**
 * Documento allegato a un oggetto di una classe
 */
public class DBClassDocuments {
    private int ID;
    private String ObjectId;
    private String FileName;
    private String FullPath;

    public int getId() {
        return ID;
    }

    public String getObjectId() {
        return ObjectId;
    }

    public String getFileName() {
        return FileName;
    }

    public String getFullPath() {
        return FullPath;
    }
}
