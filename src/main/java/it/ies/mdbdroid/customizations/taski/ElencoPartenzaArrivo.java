/*
 * Maps rows of the local SQLite table ElencoPartenzaArrivo to objects, and builds the SQL that
 * creates, empties and bulk-fills that table from a JSON array. Each object is built from a query
 * cursor and at once derives a center point from its POLYGON geometry text. getDistanza then
 * projects a device location into a given coordinate system and measures the planar distance from
 * it to that center. The center and the projected point must therefore share one coordinate
 * system.
 */
package it.ies.mdbdroid.customizations.taski;

import android.database.Cursor;
import android.graphics.PointF;
import android.location.Location;

import it.ies.mdbdroid.MDBGeoHelper;
import it.ies.support.common.Common;
import it.ies.support.utils.Geom;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElencoPartenzaArrivo {

  private boolean abilita_geofencing;
  private String codecomune;
  private boolean escludi_vuotamenti;
  private int id_tipo;

  private String note;
  private boolean selected = false;
  Double[] center = null;

  public static String getSqlCancellation() {
    return "DELETE FROM ElencoPartenzaArrivo\n";
  }

  /**
   * Reads columns by position, so the query must select id, attiva, codice, descrizione, geometry,
   * punto_ottimizzazione, comune name, area prefix, area colour and area description in exactly
   * this order. The last four are not columns of the table built by getSqlCreation, so they must
   * come from elsewhere in the query. An integer flag counts as true only when it is exactly 1.
   */
  public ElencoPartenzaArrivo(Cursor cursor) {
    this.id = cursor.getInt(0);
    this.attiva = cursor.getInt(1) == 1;
    this.codice = cursor.getString(2);
    this.descrizione = cursor.getString(3);
    this.geometry = cursor.getString(4);
    this.punto_ottimizzazione = cursor.getInt(5) == 1;
    this.nomeComune = cursor.getString(6);
    this.prefissoArea = cursor.getString(7);
    this.coloreArea = cursor.getString(8);
    this.descrizioneArea = cursor.getString(9);
    // Runs last because setCenter reads the geometry set just above.
    setCenter();
  }

  public void setId(int id) {
    this.id = id;
  }

  private int id;
  private boolean attiva;
  private String codice, descrizione;
  private String descrizioneArea;
  private String nomeComune;
  private String prefissoArea;

  public String getPrefissoArea() {
    return prefissoArea;
  }

  public String getDescrizioneArea() {
    return descrizioneArea;
  }

  public String getCodice() {
    return codice;
  }

  public String getNote() {
    return note;
  }

  public String getDescrizione() {
    return descrizione;
  }

  public String getColor() {
    return coloreArea;
  }

  private String coloreArea;

  public String getGeometry() {
    return geometry;
  }

  private String geometry;
  private boolean punto_ottimizzazione;

  // Computes the center of a POLYGON geometry as the mean of its vertices
  public void setCenter() {
    String geometry = this.getGeometry();
    // For a non-POLYGON geometry, center stays null, and getDistanza returns null.
    if (!geometry.startsWith("POLYGON"))
      return;

    Pattern pattern = Pattern.compile("\\((.*?)\\)");
    Matcher matcher = pattern.matcher(geometry);

    Double[] c = new Double[]{0.0, 0.0};
    while (matcher.find()) {
      String s0 = matcher.group(1);
      if (s0.startsWith("("))
        s0 = s0.substring(1);
      if (s0.endsWith(")"))
        s0 = s0.substring(0, s0.length() - 1);
      if (!s0.startsWith("(") && !s0.endsWith(")")) {
        String[] arr = s0.split(",");
        // Skips a group with a single point. If no group qualifies, center ends as (0,0), not
        // null.
        if (arr.length > 1) {
          for (int i = 0; i < arr.length; i++) {
            String[] coords = arr[i].split(" ");
            c[0] += Double.parseDouble(coords[0]);
            c[1] += Double.parseDouble(coords[1]);
          }
          c[0] = c[0] / arr.length;
          c[1] = c[1] / arr.length;
        }
      }
    }
    // Sums are read from the whole c array, so each coordinate pair must be separated by exactly
    // one space.
    center = c;
  }

  public Double[] getCenter() {
    return center;
  }

  public static String getSqlCreation() {
    return "  CREATE TABLE IF NOT EXISTS ElencoPartenzaArrivo(\n" +
        "  id                     INTEGER  NOT NULL PRIMARY KEY\n" +
        "  ,abilita_geofencing    INTEGER\n" +
        "  ,attiva                INTEGER\n" +
        "  ,codecomune            TEXT\n" +
        "  ,codice                TEXT\n" +
        "  ,descrizione           TEXT\n" +
        "  ,escludi_vuotamenti    INTEGER\n" +
        "  ,geometry              TEXT\n" +
        "  ,id_tipo               INTEGER  NOT NULL\n" +
        "  ,punto_ottimizzazione  INTEGERL\n" +
        ");";
  }

  /**
   * Builds a single multi-row INSERT ending in "(...),(...)". Any element that raises
   * JSONException is printed and skipped, so the statement may hold fewer rows than the array. id,
   * abilita_geofencing, attiva, geometry and id_tipo are required, since get* throws without them.
   * The optional booleans default to 0 and the optional strings to "". Returns "" for an empty
   * array.
   */
  public static String getSqlInsert(JSONArray partenzeArrivi) {
    if (partenzeArrivi.length() == 0) {
      return "";
    }
    StringBuilder sqlBuilder = new StringBuilder("INSERT INTO ElencoPartenzaArrivo(" +
        "id,abilita_geofencing,attiva,codecomune,codice,descrizione,escludi_vuotamenti,geometry,id_tipo,punto_ottimizzazione ) VALUES ");
    for (int i = 0; i < partenzeArrivi.length(); i++) {
      try {
        JSONObject partenzaArrivo = partenzeArrivi.getJSONObject(i);
        sqlBuilder.append(String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s),",
            partenzaArrivo.getInt("id"),
            (partenzaArrivo.getBoolean("abilita_geofencing")) ? 1 : 0,
            (partenzaArrivo.getBoolean("attiva")) ? 1 : 0,
            Common.GetNULL_str_SQL(partenzaArrivo.has("codecomune") ? partenzaArrivo.getString("codecomune") : ""),
            Common.GetNULL_str_SQL(partenzaArrivo.has("codice") ? partenzaArrivo.getString("codice") : ""),
            Common.GetNULL_str_SQL(partenzaArrivo.has("descrizione") ? partenzaArrivo.getString("descrizione") : ""),
            (partenzaArrivo.has("escludi_vuotamenti") && partenzaArrivo.getBoolean("escludi_vuotamenti")) ? 1 : 0,
            Common.GetNULL_str_SQL(partenzaArrivo.getString("geometry")),
            partenzaArrivo.getInt("id_tipo"),
            (partenzaArrivo.has("punto_ottimizzazione") && partenzaArrivo.getBoolean("punto_ottimizzazione")) ? 1 : 0));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    String s = sqlBuilder.toString();
    // No row succeeded: only the header is left, so "" is returned instead of a broken INSERT.
    if (!s.endsWith(",")) return "";
    return s.substring(0, s.length() - 1);
  }

  public String toString() {
    return "ClassPojo [id = " + id + ", abilita_geofencing = " + abilita_geofencing + ", attiva = " + attiva + ", codecomune = " + codecomune + ", codice = " + codice + ", descrizione = " + descrizione + ", escludi_vuotamenti = " + escludi_vuotamenti + ", geometry = " + geometry + ", id_tipo = " + id_tipo + ", punto_ottimizzazione = " + punto_ottimizzazione + "]";
  }

  /**
   * Returns null when there is no location or no center. Otherwise it transforms the lat/lon
   * (source code "4326") into proj and returns Geom.distanza2d between the stored center and the
   * result.
   */
  public Double getDistanza(Location current, String proj) {
    if (current == null)
      return null;
    Double[] point1 = getCenter();
    if (point1 == null)
      return null;
    PointF currentPoint = MDBGeoHelper.getProjTransform(current.getLatitude(), current.getLongitude(), "4326", proj);
    Double[] point2 = new Double[]{(double) currentPoint.x, (double) currentPoint.y};
    return Geom.distanza2d(point1, point2);
  }

  public String getComune() {
    return nomeComune;
  }
}
