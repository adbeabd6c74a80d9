/*
 * Holds one file for upload: its raw bytes together with a name, a type, categories, a note, its
 * source URI and an optional location. The four-argument constructor makes a record with isFull
 * false that carries a textual type and an empty uri. The other two constructors make full records
 * with a numeric type id, category IDs and a note, and they clean the file name first. isFull
 * tells a reader which set of fields was filled.
 */
package it.ies.mdbdroid.fragments;

import android.location.Location;

import it.ies.support.utils.Utils;

import java.util.List;

public class Attachment {
    private String fileName;
    private final byte[] dataInfo;
    private String attachType;
    private Integer attachTypeId;
    private List<Integer> categories;
    private String note;
    /**
     * False only for the four-argument constructor; those records leave attachTypeId, categories
     * and note null.
     */
    private final boolean isFull;
    private final String fullPath;
    private final String uri;
    private String mimeType;
    private Location location;

    public Attachment(String fileName, byte[] dataInfo, String attachType, String uri) {
        this.fileName = fileName;
        this.dataInfo = dataInfo;
        this.attachType = attachType;
        this.isFull=false;
        // In this form, fullPath keeps the given uri while the uri field is set to an empty
        // string.
        this.fullPath=uri;
        this.uri="";
        this.location=null;
    }

    public Attachment(String fileName, byte[] dataInfo, Integer attachTypeId, List<Integer> categories, String note, String uri, Location loc) {
        // Takes the text after the last '/' and replaces each character that is not a letter,
        // digit, dot or hyphen with '_'. For example, "/dir/my photo(1).jpg" becomes
        // "my_photo_1_.jpg", and a name with no dot gets ".jpeg" appended.
        String[] tokens = fileName.split("/");
        String tmp = tokens[tokens.length - 1];
        this.fullPath=uri;
        this.uri=uri;
        this.fileName = tmp.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        if(!this.fileName.contains("."))
            this.fileName=this.fileName+".jpeg";
        this.dataInfo = dataInfo;
        this.attachTypeId = attachTypeId;
        this.categories = categories;
        this.note = note;
        this.isFull=true;
        this.location=loc;
    }

    public Attachment(String fileName, byte[] dataInfo, Integer attachTypeId, List<Integer> categories, String note, String uri, Location loc, String mime) {
        String[] tokens = fileName.split("/");
        String tmp = tokens[tokens.length - 1];
        this.fullPath=uri;
        this.uri=uri;
        tmp=tmp.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
        this.fileName = tmp;
        // When a MIME type is given, the result of Utils.getExtensionFromMime is always appended,
        // even if the name already contains a dot. The ".jpeg" fallback applies only when mime is
        // null.
        if(mime!=null)
            this.fileName+= Utils.getExtensionFromMime(mime);
        else {
            if (!tmp.contains("."))
                this.fileName = this.fileName + ".jpeg";
        }
        this.dataInfo = dataInfo;
        this.attachTypeId = attachTypeId;
        this.categories = categories;
        this.note = note;
        this.isFull = true;
        this.location = loc;
    }

    public byte[] getDataInfo() {
        return dataInfo;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAttachType() {
        return attachType;
    }

    public Integer getAttachTypeId() {
        return attachTypeId;
    }

    public List<Integer> getCategories() {
        return categories;
    }

    public String getNote() {
        return note;
    }

    public boolean isFull(){
        return isFull;
    }

    public String getFullPath() {
        return fullPath;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Location is the only field that can change after construction.
     */
    public void setLocation(Location location) {
        this.location = location;
    }
}
