/*
 * Holds one pending change of an element for the server: its id, reference, class and table, plus
 * new and deleted flags stored as ints. A non-zero flag reads as true, so isNew and isDeleted turn
 * 1 and 0 into booleans.
 */
package it.ies.mdbdroid;

/**
 * Riga di sync_status: un elemento inserito, modificato o cancellato da inviare al server
 */
public class SyncObject {
    private final String objectId;
    private final String idRefName;
    private final String idRefValue;
    private final String className;
    private final String tableName;
    /**
     * A value of 0 means false; any other value, such as 1, means true in isNew.
     */
    private final int isNew;
    private final int deleted;
    private final String inserted;
    private final String description;

    public SyncObject(String objectId, String idRefName, String idRefValue, String className, String tableName, int isNew, int deleted, String inserted, String description) {
        this.objectId = objectId;
        this.idRefName = idRefName;
        this.idRefValue = idRefValue;
        this.className = className;
        this.tableName = tableName;
        this.isNew = isNew;
        this.deleted = deleted;
        this.inserted = inserted;
        this.description = description;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getIdRefValue() {
        return idRefValue;
    }

    public String getClassName() {
        return className;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isNew() {
        return isNew != 0;
    }

    public boolean isDeleted() {
        return deleted != 0;
    }

    public String getInserted() {
        return inserted;
    }

    public String getDescription() {
        return description;
    }
}
