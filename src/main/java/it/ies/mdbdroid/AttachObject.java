/*
 * Holds one attachment waiting for upload. It carries the owning element's id, the reference
 * column, the class and table, and the file with its type. The short constructor sets full to
 * false and leaves type id 0, no note and no categories. The long constructor sets full and those
 * extra fields. The position is set separately and stays 0,0 until setPosition is called.
 */
package it.ies.mdbdroid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Riga di attach_status: un allegato di un elemento da caricare sul server
 */
public class AttachObject {
    /**
     * This is the only identifying field that can change after construction, through setObjectId.
     */
    private String objectId;
    private final String columnRef;
    private final String className;
    private final String tableName;
    private final String fileName;
    private final File fileData;
    private final String fileType;
    /**
     * Tells which constructor built the object. Type id, note and categories are meaningful only
     * when it is true.
     */
    private final boolean full;
    private int fileTypeId;
    private String note;
    /**
     * Starts as an empty list. The full constructor replaces it with the caller's list itself, so
     * later changes to that list show here.
     */
    private List<Integer> categories = new ArrayList<>();
    private double latitude;
    private double longitude;

    public AttachObject(String objectId, String columnRef, String className, String tableName, String fileName, File fileData, String fileType) {
        this.objectId = objectId;
        this.columnRef = columnRef;
        this.className = className;
        this.tableName = tableName;
        this.fileName = fileName;
        this.fileData = fileData;
        this.fileType = fileType;
        this.full = false;
    }

    public AttachObject(String objectId, String columnRef, String className, String tableName, String fileName, File fileData, String fileType, int fileTypeId, String note, List<Integer> categories) {
        this.objectId = objectId;
        this.columnRef = columnRef;
        this.className = className;
        this.tableName = tableName;
        this.fileName = fileName;
        this.fileData = fileData;
        this.fileType = fileType;
        this.full = true;
        this.fileTypeId = fileTypeId;
        this.note = note;
        this.categories = categories;
    }

    /**
     * Until this is called, latitude and longitude are 0.0.
     */
    public void setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getClassName() {
        return className;
    }

    public String getFileName() {
        return fileName;
    }

    public File getFileData() {
        return fileData;
    }

    public boolean isFull() {
        return full;
    }

    public int getFileTypeId() {
        return fileTypeId;
    }

    public String getNote() {
        return note;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
