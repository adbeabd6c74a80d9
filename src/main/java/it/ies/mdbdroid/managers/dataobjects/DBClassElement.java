/*
 * Models one record of a class, with raw column values in ColumnsValue and display-ready values in
 * ColumnsProcessedValue, plus an optional location, attachments and lookup tables. It serves list
 * views through DescriptionSubSizeItem: description, sub-description, box info and the document
 * and note counts. Edits write both maps in step, through setElaboratedValue, the per-column
 * setters, the attachment methods and restoreElement. ColumnsProcessedValue and lookupTables stay
 * null until their setters run, so they must be set before any method that reads them. getClone
 * copies the record with a new random id and one column reset to "0".
 */
package it.ies.mdbdroid.managers.dataobjects;

import android.location.Location;

import it.ies.mdbdroid.MDBHelper;
import it.ies.mdbdroid.adapters.DescriptionSubSizeItem;
import it.ies.mdbdroid.fragments.Attachment;
import it.ies.support.common.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class DBClassElement implements DescriptionSubSizeItem {
    /**
     * The constructors without an id take a random value from 0 to 999, so two elements can end up
     * with the same id.
     */
    private final String objectId;
    /**
     * The template and tooltip fields are kept only to pass on to clones; the evaluated texts
     * arrive through their own setters.
     */
    private final String DescriptionTemplate;
    private final String TooltipFields;
    private String EvaluatedDescription;
    private String EvaluatedSubDescription;
    private String EvaluatedBoxInfo;
    /**
     * The constructors store the caller's map itself, not a copy, so puts made here are visible to
     * anyone holding that map.
     */
    private HashMap<String, Object> ColumnsValue;
    private HashMap<String, Object> ColumnsProcessedValue;
    private HashMap<String, Object> columnsInitValue;
    private boolean isAGeoObject;
    /**
     * geoLocationInit is the baseline that restoreElement returns to. setGeoLocation moves it, and
     * updateGeoLocation does not.
     */
    private Location geoLocationInit;
    private Location geoLocation;
    /**
     * These fields name the columns that hold the document and note counts; a null name makes the
     * matching count 0.
     */
    private String nDocField;
    private String nNoteField;
    private List<Attachment> attachments;
    private HashMap<String, List<MDBHelper.LookUpTable>> lookupTables;

    private boolean cloned;

    @Override
    public String getDescription() {
        return this.EvaluatedDescription == null ? "" : this.EvaluatedDescription;
    }

    @Override
    public String getSubDescription() {
        return this.EvaluatedSubDescription == null ? "" : this.EvaluatedSubDescription;
    }

    @Override
    public String getBoxInfo() {
        // Unlike the two descriptions, box info is returned as stored and may be null.
        return this.EvaluatedBoxInfo;
    }

    @Override
    public String getBoxInfo(Location location) {
        return "";
    }

    @Override
    public String getId() {
        // String.valueOf turns a null id into the text "null".
        return String.valueOf(this.objectId);
    }

    public HashMap<String, Object> getColumnsValue() {
        return this.ColumnsValue;
    }

    /**
     * The copy is shallow: only the map is new, and the value objects are shared. Puts on the copy
     * leave this element unchanged.
     */
    public HashMap<String, Object> getColumnsCopy() {
        HashMap<String, Object> columnsValueCopy = new HashMap<>();
        for (String key : ColumnsValue.keySet())
            columnsValueCopy.put(key, ColumnsValue.get(key));
        return columnsValueCopy;
    }

    public DBClassElement(String id, String descriptionTemplate, String tooltipFields, HashMap<String, Object> columnValue) {
        this.objectId = id;
        this.DescriptionTemplate = descriptionTemplate;
        this.TooltipFields = tooltipFields;
        this.ColumnsValue = columnValue;
        this.isAGeoObject = false;
    }

    public DBClassElement(String descriptionTemplate, String tooltipFields, HashMap<String, Object> columnValue) {
        this.objectId = String.valueOf(new Random().nextInt(1000));
        this.DescriptionTemplate = descriptionTemplate;
        this.TooltipFields = tooltipFields;
        this.ColumnsValue = columnValue;
        this.isAGeoObject = false;
    }

    public DBClassElement(String descriptionTemplate, String tooltipFields, HashMap<String, Object> columnValue, boolean isAGeoObject) {
        this.objectId = String.valueOf(new Random().nextInt(1000));
        this.DescriptionTemplate = descriptionTemplate;
        this.TooltipFields = tooltipFields;
        this.ColumnsValue = columnValue;
        this.isAGeoObject = isAGeoObject;
    }

    public DBClassElement(String objectId, String descriptionTemplate, String tooltipFields, HashMap<String, Object> columnValue, boolean isAGeoObject) {
        this.objectId = objectId;
        this.DescriptionTemplate = descriptionTemplate;
        this.TooltipFields = tooltipFields;
        this.ColumnsValue = columnValue;
        this.isAGeoObject = isAGeoObject;
    }

    public void setNNoteField(String nNoteField) {
        this.nNoteField = nNoteField;
    }

    public void setNDocField(String nDocField) {
        this.nDocField = nDocField;
    }

    public void setEvaluatedDescription(String evaluatedDescription) {
        this.EvaluatedDescription = evaluatedDescription;
    }

    public void setEvaluatedSubDescription(String evaluatedSubDescription) {
        this.EvaluatedSubDescription = evaluatedSubDescription;
    }

    public void setEvaluatedBoxInfo(String evaluatedBoxInfo) {
        this.EvaluatedBoxInfo = evaluatedBoxInfo;
    }

    /**
     * A JSONObject value gives "". A null value gives null for INT and FLOAT, "FALSE" for BOOLEAN
     * and "" otherwise. For any other type, an Integer 5 gives "5", a String is returned as is,
     * and a Double 3.5 fails the String cast, which is caught and gives "".
     */
    public String getValue(String column, String dataType) {
        Object o = this.ColumnsValue.get(column);
        String objectClass = "";
        if (o instanceof JSONObject) {
            return objectClass;
        } else {
            if (o == null) {
                if (dataType.equals("INT") || dataType.equals("FLOAT")) {
                    return null;
                } else if (dataType.equals("BOOLEAN"))
                    return "FALSE";
                else
                    return "";
            } else if (dataType.equals("INT") || dataType.equals("FLOAT")) {
                return String.valueOf(this.ColumnsValue.get(column));
            } else if (dataType.equals("BOOLEAN")) {
                Object obj = this.ColumnsValue.get(column);
                // obj.equals(null) is true for the org.json NULL sentinel, which maps to "FALSE".
                // A non-Boolean value fails the cast with ClassCastException, which is outside the
                // try and reaches the caller.
                return (obj == null || obj.equals(null) || (boolean) obj == false) ? "FALSE" : "TRUE";
            } else {
                try {
                    if (o.getClass().getName().equals("java.lang.Integer")) {
                        return String.valueOf(this.ColumnsValue.get(column));
                    } else {
                        return (String) this.ColumnsValue.get(column);
                    }
                } catch (Exception e) {
                    return objectClass;
                }
            }
        }
    }

    public void setGeoLocation(Location geoLoc) {
        // Both the current and the initial location are set, so this call also resets the point
        // that restoreElement rolls back to.
        this.geoLocationInit = this.geoLocation = geoLoc;
        this.isAGeoObject = true;
    }

    public void updateGeoLocation(Location geoLoc) {
        this.geoLocation = geoLoc;
        this.isAGeoObject = true;
    }

    @Override
    public Location getGeoLocation() {
        return this.geoLocation;
    }

    @Override
    public int getNDoc() {
        // The count is read through getValue as INT. A missing value gives null and so 0; a stored
        // "3", as the attachment methods write it, gives 3; text that is not a number throws
        // NumberFormatException.
        if (this.nDocField == null)
            return 0;
        else {
            String idAttr = this.nDocField;
            String value = this.getValue(idAttr, "INT");
            int nDoc = value == null ? 0 : Integer.parseInt(value);
            return nDoc;
        }
    }

    @Override
    public int getNNote() {
        if (this.nNoteField == null)
            return 0;
        else {
            String idAttr = this.nNoteField;
            String value = this.getValue(idAttr, "INT");
            int nNote = value == null ? 0 : Integer.parseInt(value);
            return nNote;
        }
    }

    public HashMap<String, Object> getColumnsProcessedValue() {
        return this.ColumnsProcessedValue;
    }

    public void setColumnsProcessedValue(HashMap<String, Object> columnsProcessedValue) {
        this.ColumnsProcessedValue = columnsProcessedValue;
    }

    public HashMap<String, Object> getColumnsProcessedCopy() {
        HashMap<String, Object> columnsValueCopy = new HashMap<>();
        for (String key : ColumnsProcessedValue.keySet())
            columnsValueCopy.put(key, ColumnsProcessedValue.get(key));
        return columnsValueCopy;
    }

    public String getElaboratedValue(String columnsName, String dataType, String defaultValue) {
        if (dataType.equals("INT")) {
            // String.valueOf(null) yields "null", hence the check on the next line. For example, a
            // processed 7 gives "7"; a missing value with default "5" gives "5" if
            // Common.tryParseInt accepts it; a default of "abc" gives "".
            String lastValue = String.valueOf(this.ColumnsProcessedValue.get(columnsName));
            if (!lastValue.isEmpty() && !lastValue.equals("null")) {
                defaultValue = lastValue;
            } else if (!defaultValue.isEmpty() && Common.tryParseInt(defaultValue)) {
                defaultValue = defaultValue;
            } else {
                defaultValue = "";
            }

            return defaultValue;
        } else if (dataType.equals("FLOAT")) {
            String lastValue = String.valueOf(this.ColumnsProcessedValue.get(columnsName));
            if (!lastValue.isEmpty() && !lastValue.equals("null")) {
                // Commas become dots before parsing, and the output has two decimals: "3,14159"
                // gives "3.14". String.format uses the default locale, so the separator written
                // can be a comma.
                defaultValue = String.format("%.2f", Double.parseDouble(lastValue.replace(",", ".")));
            } else if (!defaultValue.isEmpty() && Common.tryParseFloat(defaultValue)) {
                defaultValue = defaultValue;
            } else {
                defaultValue = "";
            }

            return defaultValue;
        } else {
            // A Boolean maps to "TRUE" or "FALSE". A BOOLEAN value stored as text, and every other
            // type, fall through to the String cast below.
            if (dataType.equals("BOOLEAN")) {
                Object value = this.ColumnsProcessedValue.get(columnsName);
                if (value instanceof Boolean) {
                    return (boolean) value ? "TRUE" : "FALSE";
                }
            }
            return (String) this.ColumnsProcessedValue.get(columnsName);
        }
    }

    public void setLookupTables(HashMap<String, List<MDBHelper.LookUpTable>> lookupTables) {
        this.lookupTables = lookupTables;
    }

    public List<MDBHelper.LookUpTable> getLookupTable(String table) {
        // An unknown table name gives a new empty list, so callers can iterate without a null
        // check; lookupTables itself must already be set.
        if (this.lookupTables.containsKey(table)) {
            return this.lookupTables.get(table);
        } else
            return new ArrayList<>();
    }

    /**
     * An initial value of null or "null" leaves both maps untouched. For data type 9 the text
     * becomes a Boolean, true only for exactly "TRUE". The processed map takes elaborated when it
     * is given, otherwise the same value as the raw map. For example, ("1", "One", c, other type)
     * stores "1" raw and "One" processed.
     */
    public void setElaboratedValue(String elaValueInit, String elaborated, String columnsName, DBClassColumns dbClassColumns) {
        if (elaValueInit != null) {
            if (!elaValueInit.equals("null")) {
                // il tipo 9 è booleano
                if(dbClassColumns.getDataType() == 9){
                    Boolean elaValue = elaValueInit.equals("TRUE") ? true : false;
                    this.ColumnsValue.put(columnsName, elaValue);
                }
                else
                    this.ColumnsValue.put(columnsName, elaValueInit);
                if (elaborated != null) {
                    this.ColumnsProcessedValue.put(columnsName, elaborated);
                } else {
                    if(dbClassColumns.getDataType() == 9){
                        Boolean elaboretedValue = elaValueInit.equals("TRUE") ? true : false;
                        this.ColumnsProcessedValue.put(columnsName, elaboretedValue);
                    }
                    else
                        this.ColumnsProcessedValue.put(columnsName, elaValueInit);
                }
            }
        }

    }

    /**
     * If a non-empty list exists, the new items are appended to that same list object. Otherwise
     * the given list reference replaces it. For example, 2 existing plus 3 new gives a count of
     * "5".
     */
    public void setAttachments(List<Attachment> attachments) {
        if (this.attachments != null && this.attachments.size() > 0) {
            this.attachments.addAll(attachments);
        } else {
            this.attachments = attachments;
        }

        /*
         * Keeps the attachment count column in sync with the attachments.
         */
        String idAttr = this.nDocField;
        if (idAttr != null && this.attachments != null) {
            // The count is stored as a String in both maps; getNDoc parses it back through
            // getValue.
            this.ColumnsProcessedValue.put(this.nDocField, String.valueOf(this.attachments.size()));
            this.ColumnsValue.put(this.nDocField, String.valueOf(this.attachments.size()));
        }

    }

    /**
     * This method and the setters after it write a key only where it already exists, so an element
     * without that column gains no new entry. The altitude is stored as a Double.
     */
    public void setAltitude(double altitude) {
        if (this.ColumnsProcessedValue.containsKey("quota"))
            this.ColumnsProcessedValue.put("quota", altitude);
        if (this.ColumnsValue.containsKey("quota"))
            this.ColumnsValue.put("quota", altitude);

    }

    /**
     * The raw map takes the correction code, and the processed map takes its display text.
     */
    public void setFixType(String correztioneValue, String correctionProcessed) {
        if (this.ColumnsProcessedValue.containsKey("correzione"))
            this.ColumnsProcessedValue.put("correzione", correctionProcessed);
        if (this.ColumnsValue.containsKey("correzione"))
            this.ColumnsValue.put("correzione", correztioneValue);
    }

    public void setDateTime(String dateTime) {
        if (this.ColumnsProcessedValue.containsKey("data"))
            this.ColumnsProcessedValue.put("data", dateTime);
        if (this.ColumnsValue.containsKey("data"))
            this.ColumnsValue.put("data", dateTime);
    }

    public void setIdDevice(String idDevice) {
        if (this.ColumnsProcessedValue.containsKey("id_dispositivo"))
            this.ColumnsProcessedValue.put("id_dispositivo", idDevice);
        if (this.ColumnsValue.containsKey("id_dispositivo"))
            this.ColumnsValue.put("id_dispositivo", idDevice);
    }

    /**
     * The raw map takes the operator value, and the processed map takes the name and last name for
     * display.
     */
    public void setOperatore(String operatore, String nameLastName) {
        if (this.ColumnsProcessedValue.containsKey("operatore"))
            this.ColumnsProcessedValue.put("operatore", nameLastName);
        if (this.ColumnsValue.containsKey("operatore"))
            this.ColumnsValue.put("operatore", operatore);
    }

    /**
     * Only keys already in ColumnsValue are restored. Raw values come from columnsValue and
     * processed values from newElement, and a key missing from either source becomes null. The
     * location returns to geoLocationInit.
     */
    public void restoreElement(HashMap<String, Object> columnsValue, DBClassElement newElement, DBClass dbClass) {
        HashMap<String, Object> colums = newElement.getColumnsProcessedValue();
        for (String key : this.ColumnsValue.keySet()) {
            Object lastValue = colums.get(key);
            Object newValue = columnsValue.get(key);
            this.ColumnsValue.put(key, newValue);
            this.ColumnsProcessedValue.put(key, lastValue);

        }
        //restore default geoLocation
        this.geoLocation = this.geoLocationInit;
    }

    public List<Attachment> getAttachments() {
        return this.attachments;
    }

    /**
     * A non-geographic element counts as located, so only geo elements with no location yet return
     * false.
     */
    public boolean isGeoPointSetted() {
        if (!this.isAGeoObject)
            return true;
        else if (this.geoLocation == null)
            return false;
        else
            return true;
    }

    /**
     * The clone gets a new random id, shallow copies of both maps, the shared lookup tables, and
     * the current location as its own baseline. The processed map must be set before voidCol,
     * because voidCol writes into it.
     */
    public DBClassElement getClone(DBClassColumns column) {
        DBClassElement newElement = new DBClassElement(this.DescriptionTemplate, this.TooltipFields, this.getColumnsCopy(), this.isAGeoObject);
        newElement.setLookupTables(this.lookupTables);
        newElement.setColumnsProcessedValue(this.getColumnsProcessedCopy());
        newElement.setGeoLocation(this.geoLocation);
        newElement.setNNoteField(this.nNoteField);
        newElement.setNDocField(this.nDocField);
        newElement.voidCol(column);
        newElement.setCloned(true);

        return newElement;
    }

    private void voidCol(DBClassColumns column) {
        // With no elaborated value, both maps get "0"; for data type 9 they get Boolean false
        // instead, since "0" is not "TRUE".
        this.setElaboratedValue("0", null, column.getName(), column);
    }

    public void setCloned(boolean cloned) {
        this.cloned = cloned;
    }

    public boolean isCloned() {
        return this.cloned;
    }

    public void setColumnsInitValue(HashMap<String, Object> columnsInitValue) {
        this.columnsInitValue = columnsInitValue;
    }

    public HashMap<String, Object> getColumnsInitValue() {
        return this.columnsInitValue;
    }

    /**
     * A null or empty list is replaced by a new ArrayList, so an empty list passed earlier through
     * setAttachments is dropped rather than added to.
     */
    public void addAttachments(Attachment attachment) {
        if (this.attachments != null && this.attachments.size() > 0) {
            this.attachments.add(attachment);
        } else {
            this.attachments = new ArrayList<>();
            this.attachments.add(attachment);
        }

        /*
         * Keeps the attachment count column in sync with the attachments.
         */
        String idAttr = this.nDocField;
        if (idAttr != null && this.attachments != null) {
            this.ColumnsProcessedValue.put(this.nDocField, String.valueOf(this.attachments.size()));
            this.ColumnsValue.put(this.nDocField, String.valueOf(this.attachments.size()));
        }

    }
}
