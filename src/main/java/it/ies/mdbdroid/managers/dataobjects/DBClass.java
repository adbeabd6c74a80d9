/*
 * Describes one class of the data model: its table, text templates, style, columns, filters and
 * documents. Simple values are kept as strings, so the style JSON is stored as text and parsed
 * again in getIconColor. The list getters replace a null list with an empty one, which lets the
 * other methods loop over columns without null checks. The column helpers find the key column,
 * build a quoted column list for queries and pick the visible columns of a group.
 */
package it.ies.mdbdroid.managers.dataobjects;

import it.ies.mdbdroid.adapters.IconDescriptionSizeItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe MDB: descrizione, tabella, template di descrizione/tooltip, colonne, filtri, documenti.
 * Viene salvata con Gson (CLASSES_INFO), quindi i campi sono solo tipi semplici e liste.
 */
public class DBClass implements IconDescriptionSizeItem {
    private String Id;
    private String Code;
    private String Description;
    private String DescriptionTemplate;
    private String TableName;
    private String TooltipFields;
    private boolean StartingClass;
    private String GeoRef;
    private String NDocField;
    private String NNoteField;
    private String StyleDef;
    private Integer RowsCount;
    private boolean customizationOn;
    private int refCustomId;
    private List<DBClassColumns> objectCols = new ArrayList<>();
    private List<DBClassFilters> objectFilters = new ArrayList<>();
    private List<DBClassDocuments> objectDocuments = new ArrayList<>();
    private List<DBDocumentTypes> documentsTypes = new ArrayList<>();
    private List<DBDocumentCategories> documentsCategories = new ArrayList<>();

    public DBClass() {
    }

    public DBClass(String code, String description, String descriptionTemplate, String nomeTabella, String tooltipFields, JSONObject styleDef, boolean startingClass, String geoRef) {
        // Id and Code both take the code, so getId and getCode return the same value for objects
        // built here.
        this.Id = code;
        this.Code = code;
        this.Description = description;
        this.DescriptionTemplate = descriptionTemplate;
        this.TableName = nomeTabella;
        this.TooltipFields = tooltipFields;
        this.StyleDef = styleDef == null ? null : styleDef.toString();
        this.StartingClass = startingClass;
        this.GeoRef = geoRef;
    }

    @Override
    public String getId() {
        return Id;
    }

    public String getCode() {
        return Code;
    }

    @Override
    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getDescriptionTemplate() {
        // Returns an empty string instead of null, so callers can use the template text directly.
        return DescriptionTemplate == null ? "" : DescriptionTemplate;
    }

    public String getTooltipFields() {
        return TooltipFields == null ? "" : TooltipFields;
    }

    public void setTooltipFields(String tooltipFields) {
        TooltipFields = tooltipFields;
    }

    public String getNomeTabella() {
        return TableName;
    }

    public void setNomeTabella(String nomeTabella) {
        TableName = nomeTabella;
    }

    public boolean getStartingClass() {
        return StartingClass;
    }

    public String getGeoRef() {
        return GeoRef;
    }

    public String getNDocField() {
        return NDocField;
    }

    public String getNNoteField() {
        return NNoteField;
    }

    /**
     * Una classe è georeferenziata se ha una colonna geometrica (DataType 8).
     */
    public boolean isGeoRefClass() {
        // The result depends only on the columns, not on the GeoRef field; with no columns it is
        // false.
        for (DBClassColumns c : getObjectCols()) {
            if (c.getDataType() == 8) return true;
        }
        return false;
    }

    public void setRowsCount(Integer rowsCount) {
        RowsCount = rowsCount;
    }

    /**
     * Numero di righe come testo decimale ("0" se non ancora contate).
     */
    public String getCount() {
        // A null count becomes "0", and 12 becomes "12".
        return String.valueOf(RowsCount == null ? 0 : RowsCount);
    }

    public void setStyleDef(JSONObject styleDef) {
        StyleDef = styleDef == null ? null : styleDef.toString();
    }

    /**
     * Colore "#rrggbb" dallo stile della classe, grigio se non definito.
     */
    public String getIconColor() {
        try {
            if (StyleDef != null) {
                // The style is parsed on every call. Text that is not valid JSON is logged and
                // gives the grey fallback. A "color" value is returned as stored, without checking
                // its format.
                JSONObject style = new JSONObject(StyleDef);
                if (style.has("color")) return style.getString("color");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "#808080";
    }

    public void setCustomizationOn(boolean customizationOn) {
        this.customizationOn = customizationOn;
    }

    public int getRefCustomId() {
        return refCustomId;
    }

    public void setRefCustomId(int refCustomId) {
        this.refCustomId = refCustomId;
    }

    public List<DBClassColumns> getObjectCols() {
        // A null list, for instance from setObjectCols(null) or from stored data, is replaced by
        // an empty one, so the methods below never loop over null.
        if (objectCols == null) objectCols = new ArrayList<>();
        return objectCols;
    }

    public void setObjectCols(List<DBClassColumns> objectCols) {
        this.objectCols = objectCols;
    }

    public void addCustomColumns(String json) {
        try {
            // If the JSON cannot be parsed, the error is logged and no column is added.
            getObjectCols().add(new DBClassColumns(new JSONObject(json)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public DBClassColumns GetCols(String name) {
        for (DBClassColumns c : getObjectCols()) {
            // Returns the first column whose name equals the argument exactly. Columns without a
            // name are skipped, and null is returned when none matches.
            if (c.getName() != null && c.getName().equals(name)) return c;
        }
        return null;
    }

    /**
     * La colonna chiave della classe.
     */
    public DBClassColumns getIdColsName() {
        // The first column marked as key wins. With none, the first column stands in as the key,
        // and only an empty column list gives null.
        for (DBClassColumns c : getObjectCols()) {
            if (c.isKey()) return c;
        }
        return getObjectCols().isEmpty() ? null : getObjectCols().get(0);
    }

    /**
     * Colonne memorizzate separate da virgola, la chiave per prima.
     */
    public String getColumnsCommaList() {
        DBClassColumns key = getIdColsName();
        // For example, columns id (key), a, g with DataType 99 and b give "id","a","b", each name
        // in double quotes. The key comes first even if it is not the first column, and it is
        // included even if its own DataType is 99.
        StringBuilder sb = new StringBuilder(key == null ? "" : "\"" + key.getName() + "\"");
        for (DBClassColumns c : getObjectCols()) {
            // The key is skipped by identity because it was written already; other columns of
            // DataType 99 are left out of the list.
            if (c == key || c.getDataType() == 99) continue;
            // A comma goes before a name only when something precedes it, so the list never starts
            // with a comma.
            if (sb.length() > 0) sb.append(",");
            sb.append("\"").append(c.getName()).append("\"");
        }
        return sb.toString();
    }

    /**
     * Colonne visibili del gruppo indicato.
     */
    public List<DBClassColumns> getVisibleElementsByGroup(Object group) {
        List<DBClassColumns> result = new ArrayList<>();
        for (DBClassColumns c : getObjectCols()) {
            // group is compared as text, so the Integer 2 matches the group name "2", and a null
            // group matches only the text "null".
            if (c.isVisible() && String.valueOf(group).equals(c.getGroupName())) result.add(c);
        }
        return result;
    }

    public List<DBClassFilters> getObjectFilters() {
        if (objectFilters == null) objectFilters = new ArrayList<>();
        return objectFilters;
    }

    public void setObjectFilters(List<DBClassFilters> objectFilters) {
        this.objectFilters = objectFilters;
    }

    /**
     * Documenti dell'oggetto con l'id indicato.
     */
    public List<DBClassDocuments> getObjectDocuments(String objectId) {
        List<DBClassDocuments> result = new ArrayList<>();
        // A null document list or a null objectId gives an empty result instead of an error.
        if (objectDocuments == null) return result;
        for (DBClassDocuments d : objectDocuments) {
            if (objectId != null && objectId.equals(d.getObjectId())) result.add(d);
        }
        return result;
    }

    public void setObjectDocuments(List<DBClassDocuments> objectDocuments) {
        this.objectDocuments = objectDocuments;
    }

    public List<DBDocumentTypes> getDocumentsTypes() {
        if (documentsTypes == null) documentsTypes = new ArrayList<>();
        return documentsTypes;
    }

    public void setDocumentsTypes(List<DBDocumentTypes> documentsTypes) {
        this.documentsTypes = documentsTypes;
    }

    public List<DBDocumentCategories> getDocumentsCategories() {
        if (documentsCategories == null) documentsCategories = new ArrayList<>();
        return documentsCategories;
    }

    public void setDocumentsCategories(List<DBDocumentCategories> documentsCategories) {
        this.documentsCategories = documentsCategories;
    }
}
