/*
 * Holds operators for selection lists and builds their local table. getSqlCreation,
 * getSqlCancellation and getSqlInsert mirror a JSONArray of operators into OperatoriInfo. Each
 * instance holds display fields, a checked flag for selection and the category assignments that
 * callers attach. The getters for nome and cognome turn null into an empty string, so display code
 * never receives null from them.
 */
package it.ies.mdbdroid.customizations.taski;

import it.ies.support.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperatoriInfo{
    private String cognome;
    private List<OperatoriCategorieAssegnate> Lista_Categorie;
    private String rispetta_vincoli;
    private String nome;
    private String attivo;
    private String id;
    private String id_user;
    /**
     * Boxed, so getChecked treats a null value as false.
     */
    private Boolean checked = false;

    public static String getSqlCancellation() {
        return "DELETE FROM OperatoriInfo\n";
    }

    public String getCognome ()
    {
        return cognome == null ? "" : cognome;
    }

    /**
     * When no list has been set, a new empty list is returned on each call, so items added to it
     * are not kept; attach a list with setLista_Categorie.
     */
    public List<OperatoriCategorieAssegnate> getLista_Categorie() { return (Lista_Categorie == null) ? new ArrayList<OperatoriCategorieAssegnate>() : Lista_Categorie; }

    public void setLista_Categorie(List<OperatoriCategorieAssegnate> lista_categorie)
    {
        Lista_Categorie = lista_categorie;
    }

    public void setCognome (String cognome)
    {
        this.cognome = cognome;
    }

    public String getRispetta_vincoli ()
    {
        return rispetta_vincoli;
    }

    public void setRispetta_vincoli (String rispetta_vincoli)
    {
        this.rispetta_vincoli = rispetta_vincoli;
    }

    public String getNome ()
    {
        return nome == null ? "" : nome;
    }

    /**
     * Joins both names with a space, e.g. nome "A" and cognome "B" give "A B". When only one is
     * set it is returned alone; when both are null the format yields "null null".
     */
    public String getDescrizioneOperatore(){
        if (nome == null && cognome != null) return cognome;
        if (nome != null && cognome == null) return nome;
        return String.format("%s %s",nome,cognome);
    }

    public void setChecked (boolean value){ checked = value; }

    public boolean getChecked() { return (checked == null) ?  false : checked; }

    public void setNome (String nome)
    {
        this.nome = nome;
    }

    public String getId ()
    {
        return id;
    }

    public void setId (String id)
    {
        this.id = id;
    }

    public String getId_user ()
    {
        return id_user;
    }

    public void setId_user (String id_user)
    {
        this.id_user = id_user;
    }

    public String getAttivo ()
    {
        return attivo;
    }

    public void setAttivo (String attivo)
    {
        this.attivo = attivo;
    }

    @Override
    public String toString()
    {
        return "ClassPojo [cognome = "+cognome+", rispetta_vincoli = "+rispetta_vincoli+", nome = "+nome+", id = "+id+", id_user = "+id_user+", attivo = "+attivo+"]";
    }

    public static String getSqlCreation() {
        return "  CREATE TABLE IF NOT EXISTS OperatoriInfo(\n" +
                "  id               INTEGER  NOT NULL PRIMARY KEY\n" +
                "  ,nome             VARCHAR(255)\n" +
                "  ,cognome          VARCHAR(255)\n" +
                "  ,attivo           VARCHAR(255)\n" +
                "  ,id_user          INTEGER\n" +
                "  ,rispetta_vincoli VARCHAR(255)\n" +
                ");";
    }

    public static String getSqlInsert(JSONArray jsa){
        if (jsa.length() == 0) return "";
        StringBuilder sb = new StringBuilder("INSERT INTO OperatoriInfo(id,nome,cognome,attivo,id_user,rispetta_vincoli) VALUES ");
        for (int i = 0; i < jsa.length(); i++) {
            try {
                JSONObject jso = jsa.getJSONObject(i);
                // Operators without id_user are left out of the insert entirely, because id_user
                // is read with getInt.
                if (jso.has("id_user")) {
                    sb.append(String.format("(%s,%s,%s,%s,%s,%s),"
                            , jso.getInt("id")
                            , Utils.getValueOrNull(jso, "nome")
                            , Utils.getValueOrNull(jso, "cognome")
                            , Utils.getValueOrNull(jso, "attivo")
                            , jso.getInt("id_user")
                            , Utils.getValueOrNull(jso, "rispetta_vincoli")
                    ));
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If no operator qualified, only the header remains, so "" is returned; otherwise the
        // final comma is removed.
        String query = sb.toString();
        if (!query.endsWith(",")) return "";
        return query.substring(0,query.length()-1);
    }
}
