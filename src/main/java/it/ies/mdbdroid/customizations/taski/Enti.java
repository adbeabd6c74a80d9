/*
 * Maps rows of the local Enti table to selectable items for a checkbox-style list via
 * IIdDescrizioneCheckbox, and builds the SQL to create, empty and fill that table from JSON.
 * Objects come from a cursor and start selected. The list interface exposes the description as the
 * unique id, description and long description.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;

import it.ies.support.Interface.IIdDescrizioneCheckbox;
import it.ies.support.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Enti implements IIdDescrizioneCheckbox {

  private String id;
  private String descrizione;
  private String id_enti_tipologia;
  public boolean selected = false;
  private Integer id_parent;

  /**
   * Expects columns id, descrizione, id_enti_tipologia and id_parent in this order. A parent value
   * of 0 or below becomes null, so only positive ids count as a parent.
   */
  public Enti(Cursor c) {
    this.id = c.getString(0);
    this.descrizione = c.getString(1);
    this.id_enti_tipologia = c.getString(2);
    this.id_parent = c.getInt(3) > 0 ? c.getInt(3) : null;
    // Every entity read from the database starts checked; setSetSelected changes it.
    this.selected = true;
  }

  public static String getSqlCancellation() {
    return "DELETE FROM Enti\n";
  }

  @Override
  public String toString() {
    return "Enti{" +
        "id='" + id + '\'' +
        ", descrizione='" + descrizione + '\'' +
        ", id_enti_tipologia='" + id_enti_tipologia + '\'' +
        '}';
  }

  public static String getSqlCreation() {
    return "  CREATE TABLE IF NOT EXISTS Enti(\n" +
        "  id          INTEGER  NOT NULL PRIMARY KEY\n" +
        "  ,descrizione VARCHAR(255) NOT NULL\n" +
        "  ,id_enti_tipologia INTEGER NOT NULL\n" +
        "  ,id_parent INTEGER\n" +
        ");";
  }

  /**
   * Builds a single multi-row INSERT. id and id_enti_tipologia are required ints, and a failing
   * element is printed and skipped. id_parent is written as the literal NULL when the key is
   * absent. If no element succeeds, the bare header is dropped and "" is returned, as for an empty
   * array.
   */
  public static String getSqlInsert(JSONArray arr) {
    if (arr.length() == 0) {
      return "";
    }
    StringBuilder sqlBuilder = new StringBuilder("INSERT INTO Enti(id,descrizione,id_enti_tipologia, id_parent) VALUES ");
    for (int i = 0; i < arr.length(); i++) {
      try {
        JSONObject obj = arr.getJSONObject(i);
        sqlBuilder.append(String.format("(%s,%s,%s,%s),",
            obj.getInt("id"),
            Utils.getValueOrNull(obj, "descrizione"),
            obj.getInt("id_enti_tipologia"),
            obj.has("id_parent") ? obj.getInt("id_parent") : "NULL"
        ));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    String s = sqlBuilder.toString();
    // Only the header was written, so there is nothing to insert.
    if (!s.endsWith(",")) return "";
    return s.substring(0, s.length() - 1);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDescrizione() {
    return descrizione;
  }

  public void setDescrizione(String descrizione) {
    this.descrizione = descrizione;
  }

  public String getId_enti_tipologia() {
    return id_enti_tipologia;
  }

  public void setId_enti_tipologia(String id_enti_tipologia) {
    this.id_enti_tipologia = id_enti_tipologia;
  }


  @Override
  public boolean getSelected() {
    return this.selected;
  }

  @Override
  public String getUniqueId() {
    return this.descrizione;
  }

  @Override
  public String getDescription() {
    return this.descrizione;
  }

  @Override
  public String getLongDescription() {
    return this.descrizione;
  }

  @Override
  public void setSetSelected(boolean selected) {
    this.selected = selected;
  }
}
