/*
 * Holds one vehicle record (id, category, description, plate, company, constraint flag) plus a
 * checked flag for a list screen, and builds the SQL text for a local MezziInfo table. The static
 * methods are independent of the instance fields: getSqlCreation defines the table,
 * getSqlCancellation empties it, and getSqlInsert turns a JSON array into one multi-row INSERT
 * statement. getSqlInsert fills in missing category and description values, then emits one tuple
 * per element.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MezziInfo {
	
	public static String getSqlCancellation(){
		return	"DELETE FROM MezziInfo\n";
	}
		
	private String descrizione;
    public String getDescrizione ()
    {
        return descrizione;
    }
    public void setDescrizione (String descrizione)
    {
        this.descrizione = descrizione;
    }
	
	private String categoria;
    public String getCategoria ()
    {
        return categoria;
    }
    
    public void setCategoria (String categoria)
    {
        this.categoria = categoria;
    }
    
    private String categoriaDesc;
    /**
     * Stores the category description separately from categoria; the parameter name is reused but
     * the value goes to categoriaDesc.
     */
    public void setCategoriaDescrizione(String categoria){
        categoriaDesc = categoria;
       
    }
    
    public String getCategoriaDescrizione(){
        return categoriaDesc;
    }
    
    private String rispetta_vincoli;
    public void setRispetta_vincoli(String rispetta_vincoli){
        this.rispetta_vincoli = rispetta_vincoli;
    }
    
    private String societa;
    public void setSocieta(String societa){
        this.societa = societa;
    }
    
    private String id;
    public String getId ()
    {
        return id;    
    }
    
    public void setId (String id)
    {
        this.id = id;    
    }
    
    private String targa;
    public String getTarga ()
    {
        // Only the getter substitutes the placeholder; setTarga stores null as is, and toString
        // prints the raw field.
        return targa==null?"( no targa )":targa;
    }
    
    /**
     * Boxed so getChecked can guard against null; it starts as false, so new records are
     * unchecked.
     */
    private Boolean checked = false;
    public void setChecked(boolean checked){
        this.checked = checked;
    }
    
    public boolean getChecked(){
        return this.checked==null?false:this.checked;
    }
    
    public void setTarga (String targa)
    {
        this.targa = targa;
    }

    
    @Override
    public String toString()
    {
        return "ClassPojo [descrizione = "+descrizione+", categoria = "+categoria+", rispetta_vincoli = "+rispetta_vincoli+", societa = "+societa+", id = "+id+", targa = "+targa+"]";
    }
    
    
    public static String getSqlCreation(){
    	
    	String table_Mezzi =  "  CREATE TABLE IF NOT EXISTS MezziInfo(\n"
    					+"    id               INTEGER  NOT NULL PRIMARY KEY\n"
    					+"    ,categoria        INTEGER  NOT NULL\n"
    					+"    ,descrizione      VARCHAR(255) NOT NULL\n"
    			  +"  ,targa            VARCHAR(255) \n"
    			  +"  ,societa          VARCHAR(255)\n"
    			  +"  ,rispetta_vincoli VARCHAR(255)\n"
    			  +");";
    	
    	return table_Mezzi;    	 
    	
    }
    
    public static String getSqlInsert(JSONArray objs){
    	
    	// An empty array yields an empty string rather than an INSERT with no rows, which would be
    	// invalid SQL.
    	if(objs.length()==0){
    		return "";
    	}
    	
    	StringBuilder builder = new StringBuilder("INSERT INTO MezziInfo(id,categoria,descrizione,targa,societa,rispetta_vincoli) VALUES ");
    	
    	for(int index = 0; index < objs.length(); index++){
    		try {
				JSONObject obj = objs.getJSONObject(index);
				// The defaults are written into the caller's JSONObject itself, so the array
				// passed in is modified as a side effect.
				if(!obj.has("categoria")){
					obj.put("categoria", 0);
				}
				
				if(!obj.has("descrizione")){
					obj.put("descrizione", "ND");
				}

                // getInt throws JSONException when id or categoria is missing or not numeric. The
                // catch below then skips only that element, and the remaining rows are still
                // added.
                builder.append(String.format("(%s,%s,%s,%s,%s,%s),"
                                            , obj.getInt("id")
                                            , obj.getInt("categoria")
                                            , Utils.getValueOrNull(obj, "descrizione")
                                            , Utils.getValueOrNull(obj, "targa")
                                            , Utils.getValueOrNull(obj, "societa")
                                            , Utils.getValueOrNull(obj, "rispetta_vincoli")
                                        )
                              );
    		} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	
    	String toret = builder.toString();
    	// If every element failed, the builder still ends with "VALUES " and has no comma, so an
    	// empty string is returned. Otherwise the final comma is cut, e.g. "...VALUES
    	// (1,0,...),(2,3,...)".
    	if (!toret.endsWith(",")) return "";
    	return toret.substring(0, toret.length()-1);
    }
}
