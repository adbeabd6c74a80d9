/*
 * Holds the metadata of one table column: data type, default value and its queries, label, length,
 * name, output format, and the key, visibility, storage and edit flags. Values come from the
 * setters or from a JSON object whose keys must match the field names exactly. The JSON
 * constructor copies each key by reflection. The consultation flag is set separately and changes
 * two derived answers: isExportable then follows only Visible, and isReadOnly always returns true.
 */
package it.ies.mdbdroid.managers.dataobjects;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe che cataloga tutte le informazioni di una colonna della tabella
 */
public class DBClassColumns {
    private static final String TAG = "DB_CLASS_COLUMNS";


    /**
     * The field names double as JSON keys, because the constructor finds each field with
     * getDeclaredField using the key text. If a field is renamed, that key no longer loads: the
     * error is printed and the field stays at its default.
     */
    private int DataType;
    private String DefaultValue;
    private String DefaultValueQuery;
    private String DefaultValueQueryOrder;
    private String Description;
    private boolean Exportable;
    private String Form;
    private String GroupName;
    private boolean IsKey;
    private String Label;
    private int Length;
    private String Name;
    private String OutputFormat;
    private boolean ReadOnly;
    private boolean Required;
    private boolean Stored;
    private boolean Visible;
    private int VisualizationType;
    private String InitValueQuery;

    /**
     * Neither field is in knowMembers, so the JSON constructor never sets them; isConsultazione
     * stays false until setConsultazione is called.
     */
    private String initValue;
    private boolean isConsultazione = false;


/**
 * Each entry must equal a declared field name. DefaultValueQueryOrder has a getter but no setter,
 * so it can be filled only through this list.
 */
private static final List<String> knowMembers = Arrays.asList("DataType", "DefaultValue", "DefaultValueQuery", "DefaultValueQueryOrder", "InitValueQuery", "Description", "Exportable", "Form", "GroupName", "IsKey", "Label", "Length", "Name", "OutputFormat", "ReadOnly", "Required", "Stored", "Visible", "VisualizationType");

    public DBClassColumns() {
    }

    public DBClassColumns(JSONObject jJsonObject) {
        // i membri noti vengono letti dal JSON e assegnati via reflection ai campi omonimi
        for (String mem : DBClassColumns.knowMembers) {
            try {
                // A missing key throws JSONException, and a null or a value of another type
                // IllegalArgumentException; either is printed before the loop continues. That
                // field keeps its Java default (0, false or null).
                Object o = jJsonObject.get(mem);
                // The set succeeds on private fields because the calling class owns them.
                // getClass() returns the runtime class, so the fields must be declared on that
                // class. JSON Integer and Boolean values unbox into the int and boolean fields.
                getClass().getDeclaredField(mem).set(this, o);
            } catch (JSONException | IllegalAccessException | NoSuchFieldException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public int getDataType() {
        return DataType;
    }

    public void setDataType(int dataType) {
        DataType = dataType;
    }

    public String getDefaultValue() {
        return DefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        DefaultValue = defaultValue;
    }

    public String getDefaultValueQuery() {
        return DefaultValueQuery;
    }

    public String getDefaultValueQueryOrder() {
        return DefaultValueQueryOrder;
    }

    public void setDefaultValueQuery(String defaultValueQuery) {
        DefaultValueQuery = defaultValueQuery;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }


    /**
     * Visible is required in both modes. For example, with Visible true and Exportable false, the
     * result is true in consultation and false otherwise.
     */
    public boolean isExportable() {
        if (this.isConsultazione)
            return this.Visible;
        else
            return Exportable && Visible;
    }


    public void setExportable(boolean exportable) {
        Exportable = exportable;
    }

    public String getForm() {
        return Form;
    }

    public void setForm(String form) {
        Form = form;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        GroupName = groupName;
    }

    public boolean isKey() {
        return IsKey;
    }

    public void setKey(boolean key) {
        IsKey = key;
    }

    public String getLabel() {
        return Label;
    }

    public void setLabel(String label) {
        Label = label;
    }

    public int getLength() {
        return Length;
    }

    public void setLength(int length) {
        Length = length;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getOutputFormat() {
        return OutputFormat;
    }

    public void setOutputFormat(String outputFormat) {
        OutputFormat = outputFormat;
    }

    public boolean isReadOnly() {
        // in consultazione il campo è sempre in sola lettura
        if (this.isConsultazione)
            return true;

        // i campi con valore di default incrementale non sono modificabili
        return ReadOnly || (getDefaultValue() != null && getDefaultValue().contains("<INC>"));
    }

    public void setReadOnly(boolean readOnly) {
        ReadOnly = readOnly;
    }

    public boolean isRequired() {
        return Required;
    }

    public void setRequired(boolean required) {
        Required = required;
    }

    public boolean isStored() {
        return Stored;
    }

    public void setStored(boolean stored) {
        Stored = stored;
    }

    public boolean isVisible() {
        return Visible;
    }

    public void setVisible(boolean visible) {
        Visible = visible;
    }

    public int getVisualizationType() {
        return VisualizationType;
    }

    public void setVisualizationType(int visualizationType) {
        VisualizationType = visualizationType;
    }

    /**
     * A null query comes back as "", so callers can call String methods on it without a check; an
     * unset query and an empty one look the same.
     */
    public String getInitValueQuery() {
        return this.InitValueQuery == null ? "" : this.InitValueQuery;
    }

    public void setInitValueQuery(String initValueQuery) {
        this.InitValueQuery = initValueQuery;
    }

    public String getInitValue() {
        return initValue;
    }

    public void setInitValue(String initValue) {
        this.initValue = initValue;
    }

    /**
     * No getter exists. The flag acts only through isExportable and isReadOnly, so it can be
     * switched at any time and takes effect on the next call.
     */
    public void setConsultazione(boolean isConsultazione) {
        this.isConsultazione = isConsultazione;
    }
}
